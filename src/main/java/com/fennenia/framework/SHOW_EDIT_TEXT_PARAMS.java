/*
 * A plain mutable holder with no logic: the sender fills the public fields and the receiver reads
 * them.
 */
package com.fennenia.framework;

/**
 * What MSG_SHOW_EDIT_TEXT carries for ShowEditText. Positions and sizes are game coordinates.
 */
public class SHOW_EDIT_TEXT_PARAMS {
    public String hint;
    public String text;
    /**
     * Asset path of the font; null or empty for the default one.
     */
    public String font;
    public int x, y, w, h;
    public int gravity;
    /**
     * 0 for no limit.
     */
    public int maxLength;
    public int callbackDone;
}
