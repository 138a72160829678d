/*
 * A WebView that starts loading its URL when it is constructed; closing detaches it from its
 * parent, which must be a ViewGroup.
 */
package com.fennenia.framework;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A web page that the engine lays over the game. The back key closes it while it is on top.
 */
public class DDMWebDialog extends WebView {
    public DDMWebDialog(Context context, String url) {
        super(context);
        loadUrl(url);
    }

    public void closeDlg() {
        ((ViewGroup) getParent()).removeView(this);
    }
}
