/*
 * Drives GameActivity through its lifecycle on a landscape 640x360dp xhdpi screen. It covers
 * start-up with the loading video, the rate prompt, playing videos, touches, the back key, pause
 * and resume, network changes, exit and the device facts. Games builds the activity and plays the
 * GL surface and the video's end, and the tests read the engine's messages from the log. The
 * helpers send input straight to the views rather than through the window, so only the game's own
 * routing is tested.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 1-9: start, rate prompt, video, touches, back key, pause and resume, network status, exit,
 * device facts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class GameActivityTest {
    /**
     * True if any direct child of the absolute layout is of the given type; nested views are not
     * searched.
     */
    private static boolean Shows(DDMActivity game, Class<?> type) {
        for (int i = 0; i < game.absLayout.getChildCount(); i++) {
            if (type.isInstance(game.absLayout.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static void Touch(DDMActivity game) {
        // Sends an ACTION_DOWN at (10, 20) to the first child, the GL view.
        game.absLayout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
    }

    private static void Back(DDMActivity game) {
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startPlaysTheLoadingVideoThenInitializesAfterGlReady() {
        GameActivity game = Games.Start();
        assertEquals(Color.BLACK, ((ColorDrawable) game.absLayout.getBackground()).getColor());
        AbsoluteLayout.LayoutParams gl = (AbsoluteLayout.LayoutParams) game.absLayout.getChildAt(0).getLayoutParams();
        // The 640x360dp xhdpi screen is 1280x720 pixels. The GL view is 1278 wide, so (1280 -
        // 1278) / 2 = 1 centres it at x 1.
        assertEquals("1278x720 at 1,0", gl.width + "x" + gl.height + " at " + gl.x + "," + gl.y);
        assertTrue(shadowOf(Games.Video(game)).getVideoPath().endsWith("/Loading-ip5.mp4"));
        // Robolectric never prepares media, so the prepared callback is fired by hand before
        // playback is checked.
        shadowOf(Games.Video(game)).getOnPreparedListener().onPrepared(null);
        assertTrue(Games.Video(game).isPlaying());

        Games.EndVideo(game);
        // With the video over but GL not ready, an ImageView waiting screen is shown and the
        // engine is not yet initialized.
        assertTrue(Shows(game, ImageView.class));
        assertFalse(game.Initialized());
        Games.GlReady(game);
        assertTrue(game.Initialized());
        assertFalse(Shows(game, ImageView.class));
        // Init with the GL view size is the first thing the engine hears. The use count goes from
        // 0 to 1, and the connectivity receiver is registered.
        assertEquals("Init 1278 720", Games.Engine().get(0));
        assertEquals(1, new PreferenceState(game).getUseCount());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void glReadyBeforeTheVideoEndsInitializesWithoutTheWaitingScreen() {
        GameActivity game = Games.Start();
        // Initialization needs both GL ready and the video over, whichever comes last. Here the
        // video ends last, so no waiting screen is ever left behind.
        Games.GlReady(game);
        assertFalse(game.Initialized());
        Games.EndVideo(game);
        assertTrue(game.Initialized());
        assertFalse(Shows(game, ImageView.class));
    }

    @Test
    public void ratePromptOnTheFifthCountStopsForGoodOnDontAskAgain() {
        PreferenceState preference = new PreferenceState(RuntimeEnvironment.getApplication());
        // Counts preset before start so that the rate dialog appears on starting.
        preference.saveUseCount(2);
        preference.saveRateIt(5);
        GameActivity game = Games.Ready();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying Fennenia?", shadowOf(dialog).getTitle());
        // Item 1 stores rateItFinishMagic, after which DoRate shows no dialog.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(DDMActivity.rateItFinishMagic, preference.getRateIt());
        // Reset clears the recorded dialog so the null check below sees only what DoRate shows.
        ShadowAlertDialog.reset();
        preference.saveRateIt(DDMActivity.rateItFinishMagic);
        game.DoRate();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratePromptYesOpensTheStorePageAndOtherCountsAskNothing() {
        PreferenceState preference = new PreferenceState(RuntimeEnvironment.getApplication());
        preference.saveUseCount(2);
        GameActivity game = Games.Ready();
        // Item 0 opens the store page for the app's own package.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("market://details?id=com.fennenia.framework",
                shadowOf(game).getNextStartedActivity().getData().toString());
        ShadowAlertDialog.reset();
        preference.saveRateIt(3);
        game.DoRate();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void videoBlocksTouchesAndItsKeyReachesTheEngineAtTheEnd() {
        GameActivity game = Games.Ready();
        // The message's arg1 is the key reported when the video ends, and obj is the URL to play.
        game.MsgHandler().handleMessage(Message.obtain(null, DDMActivity.MSG_PLAY_VIDEO, 7, 0, "http://localhost/intro.mp4"));
        assertTrue(Games.Video(game).isPlaying());
        assertEquals("http://localhost/intro.mp4", shadowOf(Games.Video(game)).getVideoURIString());
        Touch(game);
        assertFalse(Games.Engine().toString().contains("OnTouch"));
        Games.EndVideo(game);
        // Ending the video sends its key, drops the video manager and lets touches through again.
        assertTrue(Games.Engine().contains("DoCallBack 7"));
        assertTrue(game.videoViewManager == null);
        Touch(game);
        assertTrue(Games.Engine().contains("OnTouch 0 0 10.0 20.0"));
    }

    @Test
    public void httpVideoOfflineGivesTheAlert() {
        GameActivity game = Games.Ready();
        // With no active network, an http video refuses to start and shows the alert instead.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        game.ShowVideoView("http://localhost/intro.mp4", 7, true);
        assertNull(game.videoViewManager);
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void backKeyClosesTheTopOverlayFirstThenTellsTheEngine() {
        GameActivity game = Games.Ready();
        game.ShowWebView("http://localhost/page.html", "Page");
        game.ShowVideoView("Loading-ip5.mp4");
        // Each back press closes one overlay, in the order web view, video, web dialog. Only the
        // fourth press, with none left open, reaches the engine as OnBackKey.
        Back(game);
        assertFalse(Shows(game, android.webkit.WebView.class));
        assertTrue(game.videoViewManager != null);
        Back(game);
        assertNull(game.videoViewManager);
        DDMWebDialog dialog = new DDMWebDialog(game, "http://localhost/dialog.html");
        game.absLayout.addView(dialog);
        Back(game);
        assertNull(dialog.getParent());
        assertFalse(Games.Engine().contains("OnBackKey"));
        Back(game);
        assertTrue(Games.Engine().contains("OnBackKey"));
    }

    @Test
    public void pauseAndResumeKeepTheRemainingTimeOfADelayedSound() throws InterruptedException {
        GameActivity game = Games.Ready();
        SoundManager sounds = game.Render().mSoundManager;
        sounds.PlaySound(sounds.CreateSound("music.mp3", false), false, 1000, false);
        // Due time of the sound delayed by 1000 ms; resuming must push it back by at least the 300
        // ms spent paused.
        long due = sounds.delaySounds.get(0).milliSeconds;
        Games.controller.pause();
        Thread.sleep(300);
        Games.controller.resume();
        assertTrue(sounds.delaySounds.get(0).milliSeconds - due >= 300);
    }

    @Test
    public void networkChangesReachTheEngine() {
        GameActivity game = Games.Ready();
        ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true);
        // The type name is set by reflection so the engine is told WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(manager).setActiveNetworkInfo(wifi);
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling after each broadcast delivers it before the network state changes again.
        Games.Idle();
        shadowOf(manager).setActiveNetworkInfo(null);
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Games.Idle();
        assertTrue(Games.Engine().toString(), Games.Engine().contains("OnNetworkStatusChanged true WIFI"));
        assertTrue(Games.Engine().contains("OnNetworkStatusChanged false null"));
    }

    @Test
    public void exitMessageTellsTheEngineAndEndsTheGame() {
        final GameActivity game = Games.Ready();
        // The exit message must reach System.exit, and Exits reports whether it did.
        assertTrue(Games.Exits(new Runnable() {
            public void run() {
                game.MsgHandler().handleMessage(Message.obtain(null, DDMActivity.MSG_EXIT_GAME));
            }
        }));
        assertTrue(Games.Engine().contains("OnExit"));
        assertTrue(game.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void deviceFactsOfATablet() {
        GameActivity game = Games.Start();
        // A 1024x768 mdpi screen is taken as device type 2, with scale 1 and the iPad loading
        // video.
        assertEquals(2, game.GetDeviceType());
        assertFalse(game.IsIphone5());
        assertEquals(1.0f, game.mScaleOfGame, 0);
        assertTrue(shadowOf(Games.Video(game)).getVideoPath().endsWith("/loading-ipad.mp4"));
        // With no Android ID, the device id falls back to the literal UnkonwnDevice, spelled as
        // the code has it.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("UnkonwnDevice", game.GetDeviceID());
        assertEquals(game.getFilesDir() + "/Downloads", game.GetDownloadFolder());
    }

    @Test
    public void deviceTypeIsTheNearestShape() {
        // Each resolution gets the type whose shape is nearest. 2048x1530 and 2732x2048 are both
        // near 4:3, yet they give types 2 and 4.
        assertEquals(3, DeviceResolutionManager.FindDeviceType(2400, 1080));
        assertEquals(1, DeviceResolutionManager.FindDeviceType(1920, 1200));
        assertEquals(2, DeviceResolutionManager.FindDeviceType(2048, 1530));
        assertEquals(4, DeviceResolutionManager.FindDeviceType(2732, 2048));
        // The expected 1.6875 equals 1080 / 640.
        assertEquals(1.6875f, DeviceResolutionManager.GetScaleForType(2400, 1080, 3), 0.0001f);
    }
}
