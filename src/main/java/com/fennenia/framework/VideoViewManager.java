/*
 * The constructor builds the views, installs the listeners and sets the source. It then starts
 * playback at once when immediately is true; otherwise onPrepared starts it. Completion and error
 * run the same Runnable, so the activity gets one signal for both.
 */
package com.fennenia.framework;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A full-screen black container with a centred VideoView. An http(s) URL plays from the network;
 * any other name is an asset, copied to the cache folder first since a VideoView plays only paths
 * and URIs. The end of playback, or a failure, reaches ctx.OnVideoFinished on the UI thread.
 */
public class VideoViewManager {
    private VideoView videoView;
    private FrameLayout rootContainer;

    public VideoViewManager(String url, final DDMActivity ctx, boolean immediately) {
        rootContainer = new FrameLayout(ctx);
        rootContainer.setBackgroundColor(Color.BLACK);
        // Consumes the touches, so none reaches the game below while the video plays.
        rootContainer.setClickable(true);
        videoView = new VideoView(ctx);
        // WRAP_CONTENT lets the VideoView size itself to the video's aspect, centred on the black
        // background.
        rootContainer.addView(videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        final Runnable finished = new Runnable() {
            public void run() {
                ctx.OnVideoFinished();
            }
        };
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Posted to the UI thread, so OnVideoFinished always runs there.
                ctx.runOnUiThread(finished);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ctx.runOnUiThread(finished);
                // Returning true marks the error as handled, so the VideoView shows no error
                // dialog and does not also call the completion listener.
                return true;
            }
        });
        if (!immediately) {
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                }
            });
        }

        // Only the scheme prefix decides, and the test is case-sensitive.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            videoView.setVideoURI(Uri.parse(url));
        } else {
            // The asset is copied again on every play, overwriting the earlier copy.
            File file = new File(ctx.getCacheDir(), url);
            try {
                DDMCommon.CopyStream(ctx.getAssets().open(url), new FileOutputStream(file));
            } catch (IOException e) {
                // The player then fails on the missing file, and the error listener ends the video.
                Log.e("VideoViewManager", "no video asset " + url);
            }
            videoView.setVideoPath(file.getPath());
        }
        if (immediately) {
            videoView.start();
        }
    }

    public View GetRootContainer() {
        return rootContainer;
    }

    public void stop() {
        videoView.stopPlayback();
    }
}
