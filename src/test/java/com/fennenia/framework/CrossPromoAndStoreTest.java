/*
 * Checks the game's ways out to other activities: the cross-promo screen, launching or finding
 * another app, the store page, an email chooser, and its dialog and toast helpers. Each test
 * starts from a ready game and reads the intents Robolectric recorded instead of launching
 * anything. Where an activity must exist, the package manager shadow is given one first.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 22-24: cross-promo, other apps and the store, email, alert and toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class CrossPromoAndStoreTest {
    @Test
    public void crossPromoSceneStartsItsActivityAndBackLeavesIt() {
        GameActivity game = Games.Ready();
        game.GotoCrossPromoScene();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(CrossPromoActivity.class.getName(), started.getComponent().getClassName());
        // The recorded intent is replayed into a real activity build so its content view can be
        // checked.
        CrossPromoActivity promo = Robolectric.buildActivity(CrossPromoActivity.class, started).setup().get();
        assertTrue(((android.view.ViewGroup) promo.findViewById(android.R.id.content)).getChildAt(0) instanceof CrossPromoView);
        promo.onBackPressed();
        assertTrue(promo.isFinishing());
    }

    @Test
    public void launchAppStartsTheFreeEditionsLauncherOrElseOpensTheStore() {
        GameActivity game = Games.Ready();
        // The launcher lives in the package name with free appended. LaunchApp on com.example.game
        // starts it, while a package with no such launcher gets its market page.
        ComponentName launcher = new ComponentName("com.example.gamefree", "com.example.gamefree.Main");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        game.LaunchApp("com.example.game");
        assertEquals(launcher, shadowOf(game).getNextStartedActivity().getComponent());
        game.LaunchApp("com.example.other");
        assertEquals("market://details?id=com.example.other", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeFallsBackToTheWebLinkThenToAToast() {
        GameActivity game = Games.Ready();
        // With activity checking on, starting an intent that no activity resolves throws, which is
        // how the fallbacks are reached.
        shadowOf(game.getApplication()).checkActivities(true);
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.example.game")),
                new android.content.pm.ResolveInfo());
        // isAmazon is static, so it is reset in finally to keep later tests on the default store.
        DDMActivity.isAmazon = true;
        try {
            game.OpenAppInStore("com.example.game");
            assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.example.game",
                    shadowOf(game).getNextStartedActivity().getDataString());
        } finally {
            DDMActivity.isAmazon = false;
        }
        // With isAmazon off, nothing registered resolves the store intents, so only the toast is
        // left.
        game.OpenAppInStore("com.example.game");
        assertEquals("Please go to App Store and search the app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailAlertAndToast() {
        GameActivity game = Games.Ready();
        game.SendEmail("Hi", "<b>Body</b>", "me@localhost", "/tmp/picture.jpg", 0);
        // The activity started is a chooser; the mail intent itself sits in its EXTRA_INTENT.
        Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The HTML body arrives as styled text whose plain string drops the tags, and the
        // attachment path becomes a file URI.
        assertEquals("Body", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals(Uri.parse("file:///tmp/picture.jpg"), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        game.Alert("Title", "Message");
        assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        game.ShowShortToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }
}
