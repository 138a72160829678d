/*
 * openWavFile reads the header up to the first sample and leaves the stream there. readFrames then
 * decodes frames straight from that stream, counting against the frame total taken from the data
 * chunk's size. readFrames relies on the format fields read from the fmt chunk, so that chunk must
 * come before data. Any header failure closes the stream before the exception leaves openWavFile.
 */
package com.fennenia.framework;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads PCM WAV files: a RIFF/WAVE header, a "fmt " chunk and a "data" chunk of little-endian
 * samples (8-bit ones unsigned), channels interleaved. Other chunks are skipped.
 */
public class WavFile {
    private InputStream mInput;
    private int mChannels;
    private long mSampleRate;
    private int mBytesPerSample;
    private long mNumFrames;
    /**
     * Frames handed out so far; it never exceeds mNumFrames.
     */
    private long mFramesRead = 0;

    private WavFile() {
    }

    public static WavFile openWavFile(File file) throws IOException, WavFileException {
        WavFile wav = new WavFile();
        wav.mInput = new BufferedInputStream(new FileInputStream(file));
        try {
            wav.ReadHeader();
        } catch (WavFileException | IOException e) {
            wav.close();
            throw e;
        }
        return wav;
    }

    private void ReadHeader() throws IOException, WavFileException {
        if (!ReadTag().equals("RIFF")) {
            throw new WavFileException("not a RIFF file");
        }
        // The RIFF size is read and ignored; the chunk sizes drive the parse.
        ReadLittleEndian(4);
        if (!ReadTag().equals("WAVE")) {
            throw new WavFileException("not a WAVE file");
        }
        boolean format = false;
        while (true) {
            String tag;
            try {
                tag = ReadTag();
            } catch (EOFException e) {
                // Running out of bytes while looking for a chunk tag means there is no data chunk;
                // an EOF inside a chunk passes out as an IOException.
                throw new WavFileException("no data chunk");
            }
            long size = ReadLittleEndian(4);
            if (tag.equals("fmt ")) {
                // Format code 1 is integer PCM; any other code is refused.
                if (ReadLittleEndian(2) != 1) {
                    throw new WavFileException("not PCM");
                }
                mChannels = (int) ReadLittleEndian(2);
                mSampleRate = ReadLittleEndian(4);
                // Skips the byte rate (4 bytes) and block align (2 bytes), which follow from the
                // other fields.
                ReadLittleEndian(6);
                int bits = (int) ReadLittleEndian(2);
                // Bits round up to whole bytes: 12-bit samples take 2 bytes, and 24-bit samples
                // take 3.
                mBytesPerSample = (bits + 7) / 8;
                if (mChannels < 1 || mSampleRate < 1 || mBytesPerSample < 1 || mBytesPerSample > 4) {
                    throw new WavFileException("bad format chunk");
                }
                // 16 bytes have been read; the rest of the chunk and its pad byte are skipped.
                // Size 18 skips 2, and the odd size 17 skips 1 + 1 = 2.
                Skip(size - 16 + (size & 1));
                format = true;
            } else if (tag.equals("data")) {
                if (!format) {
                    throw new WavFileException("data before format");
                }
                // Frames are data bytes divided by bytes per sample times channels: 176400 bytes
                // of 16-bit stereo make 44100 frames, and a trailing partial frame is dropped.
                mNumFrames = size / ((long) mBytesPerSample * mChannels);
                // Returns with the stream at the first sample.
                return;
            } else {
                // Unknown chunks, such as LIST, are skipped together with their pad byte.
                Skip(size + (size & 1));
            }
        }
    }

    private String ReadTag() throws IOException {
        byte[] tag = new byte[4];
        for (int i = 0; i < 4; i++) {
            tag[i] = (byte) ReadByte();
        }
        // In US-ASCII each tag byte is one char, so equals can compare the result with the
        // four-letter tags.
        return new String(tag, "US-ASCII");
    }

    private int ReadByte() throws IOException {
        int b = mInput.read();
        if (b < 0) {
            // End of stream becomes an exception, so every caller gets the full count of bytes it
            // asked for.
            throw new EOFException();
        }
        return b;
    }

    private long ReadLittleEndian(int bytes) throws IOException {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            // Byte i fills bits 8i and up: the bytes 0x34 and 0x12 read as 0x1234.
            value |= (long) ReadByte() << (8 * i);
        }
        return value;
    }

    private void Skip(long bytes) throws IOException {
        // Reading byte by byte makes a short file raise EOFException, where InputStream.skip may
        // skip fewer bytes without saying so.
        while (bytes > 0) {
            ReadByte();
            bytes--;
        }
    }

    public long getSampleRate() {
        return mSampleRate;
    }

    public long getNumFrames() {
        return mNumFrames;
    }

    /**
     * Reads up to frames frames into buffer as integer samples, channels interleaved; returns how
     * many frames it read.
     */
    public int readFrames(int[] buffer, int frames) throws IOException {
        int read = 0;
        // Stops after the requested frames or at the end of the data chunk, whichever comes first;
        // the buffer needs frames times channels ints.
        while (read < frames && mFramesRead < mNumFrames) {
            for (int c = 0; c < mChannels; c++) {
                long raw = ReadLittleEndian(mBytesPerSample);
                // The shift pair sign-extends: moving the sample's top bit to bit 63 and shifting
                // back arithmetically fills the high bits. A 16-bit 0xFFFF becomes -1, and an
                // 8-bit 255 becomes 127.
                int bits = 8 * mBytesPerSample;
                // 8-bit samples are unsigned around 128; wider ones are signed.
                buffer[read * mChannels + c] = bits == 8 ? (int) raw - 128 : (int) (raw << (64 - bits) >> (64 - bits));
            }
            read++;
            mFramesRead++;
        }
        // A result of 0 means the data chunk has been read to its end.
        return read;
    }

    public void close() throws IOException {
        mInput.close();
    }
}
