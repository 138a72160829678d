/*
 * OnNetworkStatusChanged is the only entry point: it stores the connection state and starts a
 * worker thread when connected and none is running. The worker reads the whole config first, then
 * fetches each missing file in order, checking the flag between files. Files already present are
 * never fetched again, so a later pass resumes where an earlier one stopped. The listener runs on
 * the worker thread, and only after a pass reaches the end of the list.
 */
package com.fennenia.framework;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the download folder filled with the files that the config names. The config is a plain
 * text file, one file name a line, relative to the config URL. Work starts on a background thread
 * when the network comes up and stops after the current file when it goes.
 */
public class DownloadManager {
    /**
     * Told once every named file is in the folder.
     */
    public interface DownloadListener {
        void OnAllFilesDownloaded();
    }

    private final String mConfigUrl;
    private final String mDownloadFolder;
    private final DownloadListener mListener;
    /**
     * Written under the lock and read without it by the worker; volatile makes a disconnect
     * visible to the running loop.
     */
    private volatile boolean mConnected = false;
    /**
     * Only touched inside the synchronized method.
     */
    private Thread mThread;

    public DownloadManager(String configUrl, String downloadFolder, DownloadListener listener) {
        mConfigUrl = configUrl;
        mDownloadFolder = downloadFolder;
        mListener = listener;
    }

    public synchronized void OnNetworkStatusChanged(boolean isConnected, String typeName) {
        mConnected = isConnected;
        // A running thread is not restarted, so repeated connect events start at most one worker.
        if (isConnected && (mThread == null || !mThread.isAlive())) {
            mThread = new Thread(new Runnable() {
                public void run() {
                    DownloadAll();
                }
            }, "DownloadManager");
            mThread.start();
        }
    }

    private void DownloadAll() {
        try {
            URL config = new URL(mConfigUrl);
            List<String> names = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(config.openStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped, and spaces around a name are dropped.
                if (!line.trim().isEmpty()) {
                    names.add(line.trim());
                }
            }
            reader.close();

            File folder = new File(mDownloadFolder);
            // Makes the folder and any missing parents.
            folder.mkdirs();
            for (String name : names) {
                // A disconnect ends the pass without calling the listener; the next connect starts
                // a new pass.
                if (!mConnected) {
                    return;
                }
                File target = new File(folder, name);
                // Presence alone counts as done; neither size nor content is checked.
                if (target.exists()) {
                    continue;
                }
                // Written under another name first, so a broken transfer leaves no partial file.
                File part = new File(target.getPath() + ".part");
                // new URL(config, name) resolves the name like a relative link, replacing the
                // config URL's last path segment with it.
                DDMCommon.CopyStream(new URL(config, name).openStream(), new FileOutputStream(part));
                // Only this rename makes a finished download visible to the exists check above.
                part.renameTo(target);
            }
            if (mListener != null) {
                mListener.OnAllFilesDownloaded();
            }
        } catch (IOException e) {
            // Any failure ends the whole pass without calling the listener; files finished before
            // it stay in the folder.
            Log.e("DownloadManager", "download failed: " + e);
        }
    }
}
