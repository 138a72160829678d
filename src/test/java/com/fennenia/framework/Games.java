/*
 * Shared helpers that bring a GameActivity to known states and read back what its engine was told.
 * Start keeps the controller in a static field so tests can later pause, resume or stop the same
 * activity. Ready then makes GL ready before ending the video. Each step idles the main looper so
 * that posted work has run before the caller checks.
 */
package com.fennenia.framework;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts the launcher as the system does and plays the device's parts (GL surface,
 * end of a video); reads what the engine stand-in was told.
 */
class Games {
    /**
     * Replaced by every Start, so it always points at the latest activity built.
     */
    static ActivityController<GameActivity> controller;

    static GameActivity Start() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        return controller.get();
    }

    /**
     * Started, GL view ready and loading video over.
     */
    static GameActivity Ready() {
        GameActivity game = Start();
        GlReady(game);
        EndVideo(game);
        return game;
    }

    static void GlReady(DDMActivity game) {
        View view = game.absLayout.getChildAt(0);
        game.Render().onSurfaceCreated(StubGL10.Create(2048, ""), null);
        // Null is passed as the GL object, and the size comes from the GL view's layout
        // parameters.
        game.Render().onSurfaceChanged(null, view.getLayoutParams().width, view.getLayoutParams().height);
        Idle();
    }

    static VideoView Video(DDMActivity game) {
        return (VideoView) ((ViewGroup) game.videoViewManager.GetRootContainer()).getChildAt(0);
    }

    static void EndVideo(DDMActivity game) {
        shadowOf(Video(game)).getOnCompletionListener().onCompletion(null);
        Idle();
    }

    static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the action with System.exit turned into an exception, so the test JVM stays; tells
     * whether the action called it.
     */
    static boolean Exits(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission keeps everything except exit working while this manager is
            // installed.
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            // Removed in finally so later tests run without it, even if the action throws
            // something else.
            System.setSecurityManager(null);
        }
    }

    /**
     * What the engine stand-in was told, in order.
     */
    static List<String> Engine() {
        List<String> told = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            told.add(item.msg);
        }
        return told;
    }
}
