package com.fennenia.framework;

/**
 * What CreateVideoRecord returns; nothing calls members of it.
 */
public interface IVideoRecord {
}
