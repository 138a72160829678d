/*
 * Checks taking a picture from the album or the camera app, the permission prompt, and whether
 * stopping in the background ends the game. Pick and Shot start a ready game on CapturePicture and
 * then play the other app's side. They write the JPEG the game expects and deliver the activity
 * result. Saved reads the file the game wrote at cacheDir/out and pairs its size with the engine
 * log, so one string checks both. Keys 5 and 6 passed to CapturePicture come back as DoCallBack on
 * success and on cancel.
 */
package com.fennenia.framework;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Jobs 13-15, and job 8's exit on stop in the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class PicturesTest {
    /**
     * The media scanner, asked by the platform about the camera app's file (any provider will do).
     */
    public static class Scanner extends SearchRecentSuggestionsProvider {
        /**
         * Returning true lets Robolectric finish creating the provider.
         */
        public boolean onCreate() {
            return true;
        }

        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            // Answers any call with the file URI of the given path.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
    }

    private static String Jpeg(String path, int w, int h) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return path;
    }

    private static void Written(Intent request, int w, int h) throws Exception {
        // Writes where the request's EXTRA_OUTPUT points, as the camera or crop app would.
        Jpeg(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), w, h);
    }

    private static String Saved(GameActivity game) throws Exception {
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(game.getCacheDir() + "/out"));
        return saved.getWidth() + "x" + saved.getHeight() + " " + Games.Engine();
    }

    private static GameActivity Pick() {
        GameActivity game = Games.Ready();
        game.CapturePicture(false, 50, 50, game.getCacheDir() + "/out", 5, 6);
        // peek leaves the intent queued so tests can still take it with getNextStartedActivity.
        assertEquals(Intent.ACTION_PICK, shadowOf(game).peekNextStartedActivity().getAction());
        return game;
    }

    private static void Answer(GameActivity game, String asked, int... results) {
        String[] permissions = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        assertEquals(asked, String.join(" ", permissions));
        for (int i = 0; i < results.length; i++) {
            // A result of 0, PERMISSION_GRANTED, also grants the permission to the shadow app, so
            // later checks agree with the result delivered.
            if (results[i] == 0) {
                shadowOf(game.getApplication()).grantPermissions(permissions[i]);
            }
        }
        game.onRequestPermissionsResult(DDMActivity.ACTIVITY_REQUEST_PERMISSION, permissions, results);
    }

    private static GameActivity Shot(boolean cropActivity) throws Exception {
        GameActivity game = Games.Ready();
        shadowOf(game.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        // Advances the main looper clock by 200 ms so work the game posted with a delay has run.
        ShadowLooper.idleMainLooper(200);
        // Registered under MediaStore.AUTHORITY, where the media calls go.
        Robolectric.setupContentProvider(Scanner.class, MediaStore.AUTHORITY);
        game.CapturePicture(true, 40, 40, game.getCacheDir() + "/out", 5, 6);
        Intent capture = shadowOf(game).getNextStartedActivity();
        Written(capture, 200, 100); // the camera app's photo
        // With checking on, the crop intent has no activity to resolve, so the game must crop the
        // 200x100 photo itself. With checking off, the crop intent is simply recorded.
        shadowOf(game.getApplication()).checkActivities(!cropActivity);
        shadowOf(game).receiveResult(capture, Activity.RESULT_OK, null);
        return game;
    }

    private static boolean StopsInTheBackground(GameActivity game) {
        // Marks the app cached, as if nothing of it were in front, before pause and stop.
        game.getSystemService(ActivityManager.class).getRunningAppProcesses().get(0).importance = IMPORTANCE_CACHED;
        return Games.Exits(new Runnable() {
            public void run() {
                Games.controller.pause().stop();
            }
        });
    }

    @Test
    public void albumPictureIsTurnedUprightScaledAndSaved() throws Exception {
        GameActivity game = Pick();
        ExifInterface exif = new ExifInterface(Jpeg(game.getCacheDir() + "/photo", 200, 100));
        // The 200x100 photo is tagged as turned 90 degrees, so upright it is 100x200, and it is
        // saved at 50x100.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        Intent picked = new Intent().setData(Uri.fromFile(new File(game.getCacheDir(), "photo")));
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertEquals("50x100 [Init 1278 720, DoCallBack 5]", Saved(game));
    }

    @Test
    public void albumCancelGivesTheCancelKeyOnce() {
        GameActivity game = Pick();
        Intent pick = shadowOf(game).getNextStartedActivity();
        shadowOf(game).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // The second cancel must not report key 6 again.
        shadowOf(game).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("[Init 1278 720, DoCallBack 6]", Games.Engine().toString());
    }

    @Test
    public void cameraPictureIsCroppedAndMovedToThePath() throws Exception {
        GameActivity game = Shot(true);
        Intent crop = shadowOf(game).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop app's 40x40 output is moved to the game's path.
        Written(crop, 40, 40);
        shadowOf(game).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals("40x40 [Init 1278 720, DoCallBack 5]", Saved(game));
    }

    @Test
    public void withoutACropActivityTheGameCropsAndZooms() throws Exception {
        // The game cuts and scales the 200x100 photo to 40x40 itself.
        assertEquals("40x40 [Init 1278 720, DoCallBack 5]", Saved(Shot(false)));
    }

    @Test
    public void permissionsAreAskedAgainUntilGrantedThenTheFolderIsMade() {
        GameActivity game = Games.Ready();
        ShadowLooper.idleMainLooper(200);
        // Camera is granted and audio denied, so no folder is made and a Try again dialog appears.
        // Its first item asks again for only the missing audio permission.
        Answer(game, CAMERA + " " + RECORD_AUDIO, 0, -1);
        assertNull(game.mExternalAppFolder);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Try again!", dialog.getItems()[0]);
        dialog.clickOnItem(0);
        Answer(game, RECORD_AUDIO, 0);
        assertTrue(new File(game.mExternalAppFolder).isDirectory());
    }

    @Test
    public void stopInTheBackgroundEndsTheGame() {
        assertTrue(StopsInTheBackground(Games.Ready()));
        assertTrue(Games.Engine().contains("OnExit"));
    }

    @Test
    public void stopWhileTheAlbumPickerIsOpenKeepsTheGame() {
        // An open album picker keeps the game alive through stop.
        assertFalse(StopsInTheBackground(Pick()));
    }

    @Test
    public void stopWhileTheCameraAppIsOpenKeepsTheGame() {
        GameActivity game = Games.Ready();
        // An open camera app counts the same, even with an empty path.
        game.CapturePicture(true, 40, 40, "", 5, 6);
        assertFalse(StopsInTheBackground(game));
    }
}
