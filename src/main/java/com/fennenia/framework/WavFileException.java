/*
 * Checked exception that carries only a message, handed unchanged to Exception.
 */
package com.fennenia.framework;

/**
 * Thrown by WavFile for a file that is not a PCM WAV file it can read.
 */
public class WavFileException extends Exception {
    public WavFileException(String message) {
        super(message);
    }
}
