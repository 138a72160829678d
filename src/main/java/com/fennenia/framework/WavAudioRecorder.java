/*
 * Records mono 16-bit PCM at 44100 Hz from the microphone into a temporary raw file, then wraps
 * that data in a WAV header at the path the caller asked for. StartRecord sets up the AudioRecord
 * and starts a writer thread that loops while the shared isRecording flag is set. StopRecord
 * clears the flag, waits for the writer to finish, releases the recorder and then builds the WAV
 * file. All state is static, so only one recording is tracked at a time, and StopRecord must
 * follow StartRecord.
 */
package com.fennenia.framework;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavAudioRecorder {

	private static final int frequency = 44100;
	private static int channel = AudioFormat.CHANNEL_IN_MONO;
	private static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	private static final short recorder_bpp = 16;
	
	/**
	 * Written by the caller's thread and polled by the writer thread; volatile makes the stop
	 * visible to the writer loop.
	 */
	private static volatile boolean isRecording = false;
	private static AudioRecord audioRecord = null;
	private static Thread writer = null;

	private static String saveFilePathName = null;
	private static String tmpFilePathName = null;
	
	private static int recBufSize = 0;
	
	public static void StartRecord(String filePathName)
	{
		saveFilePathName = filePathName;
		
		// The minimum buffer size sets both the recorder's buffer and the chunk size of each read
		// and copy.
		recBufSize = AudioRecord.getMinBufferSize(frequency,channel,audioEncoding);
		
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,channel,audioEncoding,recBufSize);
		audioRecord.startRecording();
		
		isRecording = true;
		(writer = new Thread(new Runnable(){
			@Override
			public void run() {
				writeAudioDataToFile();
			}
		},"AudioRecorder Thread")).start();
	}
	
	public static void StopRecord()
	{
		if(audioRecord != null)
		{
			isRecording = false;
			// The join makes sure the writer has closed the temp file before it is copied. It also
			// makes sure that tmpFilePathName, which the writer thread sets, is seen here.
			try { writer.join(); } catch (InterruptedException e) { }
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
			
			// The raw data is kept when the WAV file could not be written.
			if (copyWaveFile(tmpFilePathName, saveFilePathName)) {
				File tmpFile = new File(tmpFilePathName);
				tmpFile.delete();
			}
		}
	}
	
	private static boolean copyWaveFile(String inFilename,String outFilename){
		byte[] data = new byte[recBufSize];

		try (FileInputStream in = new FileInputStream(inFilename);
             RandomAccessFile randFile = new RandomAccessFile(outFilename, "rw")) {
			// The raw size is cast to int because the WAV size fields are 32-bit.
			int dataLength = (int) in.getChannel().size();
			// For one second of audio, dataLength is 88200, so the RIFF size is 88236 (the 44-byte
			// header minus the 8-byte RIFF preamble). The byte rate 88200 is 44100 samples × 1
			// channel × 2 bytes.
			WriteWaveFileHeader(randFile, dataLength, dataLength + 36, frequency, (short) 1, 88200);
			int count;
			while((count = in.read(data)) != -1){
                randFile.write(data, 0, count);
            }
            return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static void WriteWaveFileHeader(RandomAccessFile randFile, int totalAudioLen, int totalDataLen, int sampleRate, short channels, int byteRate) throws IOException {
		
		// Truncates any existing file so no bytes from an older, longer file remain after the new
		// data.
		randFile.setLength(0);
		randFile.writeBytes("RIFF");
		// RandomAccessFile writes big-endian, and WAV fields are little-endian, so every number is
		// byte-reversed.
		randFile.writeInt(Integer.reverseBytes(totalDataLen));
		randFile.writeBytes("WAVE");
		randFile.writeBytes("fmt ");
		// 16 is the size of the PCM fmt chunk, and the following 1 is the PCM format code.
		randFile.writeInt(Integer.reverseBytes(16));
		randFile.writeShort(Short.reverseBytes((short) 1));
		randFile.writeShort(Short.reverseBytes(channels));
		randFile.writeInt(Integer.reverseBytes(sampleRate));
		randFile.writeInt(Integer.reverseBytes(byteRate));
		// This is the block align: 1 channel × 16 bits / 8 = 2 bytes per sample frame.
		randFile.writeShort(Short.reverseBytes((short) (channels * recorder_bpp / 8)));
		randFile.writeShort(Short.reverseBytes(recorder_bpp));
		randFile.writeBytes("data");
		randFile.writeInt(Integer.reverseBytes(totalAudioLen));
	}

	private static void writeAudioDataToFile(){
		// The temp name comes from the current millisecond time under the app's files directory,
		// and it is set on the writer thread.
		tmpFilePathName = DDMActivity.sInstance.getFilesDir() + "/" + System.currentTimeMillis() +".wav";
        byte[] data = new byte[recBufSize];
        int read;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpFilePathName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(null != fos){
            // The read in progress finishes before the flag is checked again, so the loop ends one
            // read after StopRecord.
            while(isRecording){
                read = audioRecord.read(data, 0, recBufSize);
                // Failed reads are skipped, and only the bytes read are written.
                if(read > 0){
                    try {
                        fos.write(data, 0, read);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
            	fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
