/*
 * Reads a WAV file once, in the constructor, and splits it into windows of sampleRate/25 samples,
 * that is 40 ms each. For each window it stores the square root of the peak sample. GetVolume then
 * maps a playback time to its window and scales that gain to 0–10. If opening fails before the
 * window count is set, mNumFrames stays 0 and every volume is 0.
 */
package com.fennenia.framework;

import java.io.File;
import java.io.IOException;

public class WavVisualize {
    private int mSampleRate;
    private int[] mFrameGains;
    private int mNumFrames = 0;
    private int samplesPerFrame = 1024;
    public long durationTimeUs = 0;

    public WavVisualize(String filename) {
        WavFile wavFile = null;
        try {
            wavFile = WavFile.openWavFile(new File(filename));
            mSampleRate = (int) wavFile.getSampleRate();
            // At 44100 Hz, this gives 1764 samples per window.
            samplesPerFrame = mSampleRate / 25;

            // Integer division drops a trailing partial window.
            mNumFrames = (int) (wavFile.getNumFrames() / samplesPerFrame);
            mFrameGains = new int[mNumFrames];
            // The multiplication happens before the division so the integer duration keeps its
            // precision.
            durationTimeUs = (1000000L * wavFile.getNumFrames()) / mSampleRate;

            int[] buf = new int[samplesPerFrame];
            int max;
            int j;

            for( int i = 0 ; i < mNumFrames ; ++i ) {
                wavFile.readFrames(buf, samplesPerFrame);
                // A window with no sample above -1 keeps max at -1. Math.sqrt then gives NaN,
                // which the int cast turns into 0.
                max = -1;
                for(j =0 ; j < samplesPerFrame ; ++j)
                {
                    if(max < buf[j])
                    {
                        max = buf[j];
                    }
                }
                // The square root compresses the range: a full-scale 16-bit peak of 32767 becomes
                // 181.
                mFrameGains[i] = (int) Math.sqrt(max);
            }
        } catch (WavFileException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (wavFile != null) {
                    wavFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void Release()
    {
    }

    public int GetVolume(long timePosUs)
    {
        // Zero for a negative time, or when the file is shorter than one window or could not be read.
        if(mNumFrames == 0 || timePosUs < 0)
        {
            return 0;
        }
        // For example, 1,000,000 µs at 44100 Hz is 44100 samples, and 44100 / 1764 gives window
        // 25.
        int frameIndex = (int) (timePosUs * mSampleRate / 1000000L / samplesPerFrame);
        if(frameIndex >= mNumFrames)
        {
            // Times past the end map to the last window.
            frameIndex = mNumFrames - 1;
        }

        int result = 0;
        try {
            // Gain 120 gives 9, and gains below 22 give 0.
            result = (mFrameGains[frameIndex] - 10) / 12;
        }
        catch (Exception e)
        {
            result = 0;
        }

        // The loudest gain, 181, gives (181-10)/12 = 14, which is capped here to 10.
        if(result > 10)
        {
            result = 10;
        }
        return result;
    }
}
