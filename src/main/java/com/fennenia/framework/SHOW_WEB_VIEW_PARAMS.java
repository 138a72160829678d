/*
 * Two public strings that the sender fills and the receiver reads; there is no logic.
 */
package com.fennenia.framework;

/**
 * What MSG_SHOW_WEB_VIEW carries for ShowWebView.
 */
public class SHOW_WEB_VIEW_PARAMS {
    public String url;
    public String pageTitle;
}
