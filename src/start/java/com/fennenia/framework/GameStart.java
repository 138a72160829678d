/*
 * Runs the game once from start to finish and reports what happened instead of asserting anything.
 * The activity is built through setup. The render callbacks are then driven by hand in the order a
 * GL thread would call them. Only after that is the loading video completed and the main looper
 * drained. What the engine received is read back from the log tag Engine, and the decor view is
 * drawn into a bitmap.
 */
package com.fennenia.framework;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start (README): launches the game on Robolectric with a landscape phone screen and plays
 * the parts of the device that Robolectric lacks: the GL thread's surface, with the GPU stand-in,
 * and the end of the loading video. Prints what the engine stand-in was told and saves a
 * screenshot at target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class GameStart {
    @Test
    public void start() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        View game = activity.absLayout.getChildAt(0);
        GL10 gl = StubGL10.Create(4096, "GL_OES_framebuffer_object");
        // The renderer gets its surface size from the game view's layout parameters, so the
        // renderer and the view agree on dimensions.
        activity.Render().onSurfaceCreated(gl, null);
        activity.Render().onSurfaceChanged(gl, game.getLayoutParams().width, game.getLayoutParams().height);
        activity.Render().onDrawFrame(gl);
        VideoView video = (VideoView) ((ViewGroup) activity.videoViewManager.GetRootContainer()).getChildAt(0);
        System.out.println("loading video: " + shadowOf(video).getVideoPath());
        // Robolectric never plays media, so completion is fired by hand. Idling the main looper
        // afterwards runs whatever the completion posted.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("device type " + activity.GetDeviceType() + ", scale " + activity.mScaleOfGame
                + ", initialized " + activity.Initialized());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            System.out.println("engine was told: " + item.msg);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The relative path resolves against the working directory, so target must already exist
        // or FileOutputStream throws.
        File file = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
