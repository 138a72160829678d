/*
 * Hosts a CrossPromoView as the whole content of its own activity, with no other state or logic.
 */
package com.fennenia.framework;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the cross-promo panel on its own; the back key leaves it.
 */
public class CrossPromoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new CrossPromoView(this));
    }
}
