/*
 * Tests the WAV recorder, driven by GameActivity's StartWavRecorder and StopWavRecorder, and
 * WavVisualize's loudness per time window. Wav builds the 44-byte header that both need. In the
 * recorder test it rebuilds the exact file expected from the bytes the shadow microphone handed
 * out; in the loudness tests it writes the input file.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Jobs 19 and 20: WAV recording and its loudness.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class WavTest {
    private static File Folder() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * A 16-bit mono 44.1 kHz PCM WAV file, its 44-byte header written, its data to come.
     */
    private static ByteBuffer Wav(int dataLength) {
        // The position is left at 44 so callers append the samples. The RIFF size is dataLength +
        // 36, the byte rate 88200 is 44100 samples of 2 bytes each, and the block align is 2.
        return ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
                .putInt(dataLength + 36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataLength);
    }

    @Test
    public void recordingIsAWavFileOfAllTheMicrophoneGave() throws Exception {
        // A microphone that takes 20 ms to fill each buffer; given counts the bytes it handed out.
        AtomicInteger given = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 7);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                given.addAndGet(size);
                return size;
            }
        });
        GameActivity game = Games.Ready();
        String path = Folder() + "/voice.wav";
        game.StartWavRecorder(path);
        // About five 20 ms reads fit in 100 ms, but the count varies, so the expected data length
        // is taken from given.
        Thread.sleep(100);
        game.StopWavRecorder();
        // Gives the recorder time to finish the file before it is read.
        Thread.sleep(100);
        ByteBuffer wav = Wav(given.get());
        while (wav.hasRemaining()) {
            wav.put((byte) 7);
        }
        // Every byte the microphone gave must be in the file, with none lost at the stop, behind a
        // header that counts exactly those bytes.
        assertArrayEquals(wav.array(), Files.readAllBytes(new File(path).toPath()));
        // The recording leaves no other .wav in the folder.
        assertArrayEquals(new String[]{"voice.wav"}, Folder().list((folder, name) -> name.endsWith(".wav")));
        // Unsaved, its data stays.
        game.StartWavRecorder(Folder() + "/none/voice.wav");
        game.StopWavRecorder();
        // The failed save into a missing folder still leaves a second .wav in the files folder.
        assertEquals(2, Folder().list((folder, name) -> name.endsWith(".wav")).length);
    }

    @Test
    public void loudnessOfEachWindowOfAWavFile() throws Exception {
        // A second at peak 14400, a quiet second, a second at peak 32000.
        ByteBuffer wav = Wav(6 * 44100);
        for (int i = 0; i < 3 * 44100; i++) {
            wav.putShort((short) ((i % 2 * 2 - 1) * (i < 44100 ? 14400 : i < 88200 ? 0 : 32000)));
        }
        File file = new File(Folder(), "loud.wav");
        Files.write(file.toPath(), wav.array());
        WavVisualize loudness = new WavVisualize(file.getPath());
        // 132300 samples at 44100 per second make 3,000,000 µs.
        assertEquals(3000000, loudness.durationTimeUs);
        assertEquals(9, loudness.GetVolume(500000));
        assertEquals(0, loudness.GetVolume(1500000));
        assertEquals(10, loudness.GetVolume(2999999));
        // A time past the end reads the last window, giving 10, and a negative time reads 0.
        assertEquals(10, loudness.GetVolume(60000000));
        assertEquals(0, loudness.GetVolume(-1));
    }

    @Test
    public void aFileThatIsNotWavGivesZeroEverywhere() throws Exception {
        File file = new File(Folder(), "note.wav");
        // Eleven bytes of text with no valid header; the constructor must not throw on it.
        Files.write(file.toPath(), "not a sound".getBytes());
        WavVisualize loudness = new WavVisualize(file.getPath());
        assertEquals(0, loudness.durationTimeUs);
        assertEquals(0, loudness.GetVolume(0));
    }
}
