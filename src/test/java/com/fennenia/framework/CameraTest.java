/*
 * Checks the square camera overlay: its buttons, taking and saving a picture, switching the lens
 * and releasing the camera. Open registers two cameras with Robolectric before the overlay is
 * built, so the view can find a back and a front lens. It then gives the overlay two buttons with
 * keys 7 and 8. The tests reach the view's private camera by reflection to feed it a picture and
 * to check that it was released.
 */
package com.fennenia.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Job 16: the square camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class CameraTest {
    private static GameActivity Open(boolean front) {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Index 0 gets CAMERA_FACING_BACK and index 1 gets CAMERA_FACING_FRONT, whose values
            // are 0 and 1. The orientation is 90 for the back lens and 90 + 180 = 270 for the
            // front one.
            info.facing = id;
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
        }
        GameActivity game = Games.Ready();
        game.CreateSquareCameraView(front, new int[]{7, 8}, new String[]{"Shoot", "Back"}, new int[]{20, 20}, new int[]{Color.RED, Color.BLUE});
        return game;
    }

    @Test
    public void buttonsGiveTheirKeysAndAPictureIsSavedSquare() throws Exception {
        GameActivity game = Open(false);
        String[] texts = {"Shoot", "Back"};
        for (int i = 0; i < 2; i++) {
            ArrayList<View> found = new ArrayList<View>();
            game.absLayout.findViewsWithText(found, texts[i], View.FIND_VIEWS_WITH_TEXT);
            assertTrue(found.get(0).isShown());
            found.get(0).performClick();
            // Button i reports its own key, 7 then 8, with true appended.
            assertTrue(Games.Engine().contains("DoCallBack " + (7 + i) + " true"));
        }
        DDMTextureCameraView view = game.mSquareCameraView.GetCameraView();
        Camera camera = ReflectionHelpers.getField(view, "mCamera");
        String path = game.getCacheDir() + "/square.jpg";
        game.TakeCurrentPicture(path, 9, true, 640, 300);
        // Taking the picture only asks the camera; the callback for key 9 must wait until the JPEG
        // arrives.
        assertFalse(Games.Engine().contains("DoCallBack 9"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Robolectric's camera delivers nothing, so a 320x240 frame is passed in directly. It is
        // saved as a 300x300 square, and key 9 is reported exactly once.
        view.onPictureTaken(jpeg.toByteArray(), camera);
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(path));
        assertEquals("300x300", saved.getWidth() + "x" + saved.getHeight());
        assertEquals(1, Collections.frequency(Games.Engine(), "DoCallBack 9"));

        View container = game.mSquareCameraView.GetContainer();
        game.DestroyCameraView();
        assertNull(container.getParent());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void switchTurnsTheFrontCameraIntoTheBackOne() {
        GameActivity game = Open(true);
        assertTrue(game.IsFrontCamera());
        game.SwitchCamera();
        assertTrue(game.IsBackCamera());
        assertFalse(game.IsFrontCamera());
        Camera replaced = ReflectionHelpers.getField(game.mSquareCameraView.GetCameraView(), "mCamera");
        // Building a new overlay over an existing one must release the camera the old view held.
        game.CreateSquareCameraView(false, new int[0], new String[0], new int[0], new int[0]);
        assertTrue(shadowOf(replaced).isReleased());
    }
}
