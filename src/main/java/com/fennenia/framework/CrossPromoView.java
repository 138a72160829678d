/*
 * Builds a fixed, centred label view entirely in code, with no click handling and no data behind
 * it.
 */
package com.fennenia.framework;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the maker's cross-promotion panel, an ad service that is not rebuilt here: a
 * full-screen panel with a title and nothing behind it.
 */
public class CrossPromoView extends TextView {
    public CrossPromoView(Context context) {
        super(context);
        setText("More games");
        // The one-argument setTextSize uses scaled pixels, so the 32 follows the user's font size
        // setting.
        setTextSize(32);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(40, 40, 90));
        setGravity(Gravity.CENTER);
    }
}
