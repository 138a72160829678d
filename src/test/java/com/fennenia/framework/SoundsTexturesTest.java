/*
 * Robolectric tests that check the renderer's SoundManager and TextureManager on a game started by
 * Games.Ready. Sound tests first call Sounds, which registers every media duration with
 * ShadowMediaPlayer before any sound is created, so each duration assertion shows which file a
 * sound came from. Texture tests either call Textures, which hands onSurfaceCreated a StubGL10
 * with a chosen size limit and extension string, or read the manager right after Ready. Png writes
 * the files-folder pictures that compete with the assets.
 */
package com.fennenia.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Jobs 17 and 18: the renderer's sounds and textures, as the engine uses them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class SoundsTexturesTest {
    // A 50x26 picture among the assets (the framework's).
    private static final String ART = "webkit/android-weberror.png";
    private GameActivity game;
    private SoundManager sounds;

    // Counts stopped effect streams; robolectric.properties gives it to all tests.
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        /**
         * Static, so the count is shared by every shadow instance and never cleared on its own; a
         * test must zero it before counting, as the effect test does.
         */
        static int stops;

        @Implementation
        protected void stop(int stream) {
            stops++;
        }
    }

    /**
     * Starts the game; the media stand-in plays files song.mp3 (1 s), jingle.ogg (2 s), assets (3 s).
     */
    private void Sounds() throws IOException {
        game = Games.Ready();
        // Any file-descriptor data source is keyed as "asset", so the one 3000 ms entry on the
        // next line answers for every sound opened that way, whatever its name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        String[] files = {"song.mp3", "jingle.ogg"};
        for (int i = 0; i < 2; i++) {
            File file = new File(game.getFilesDir(), files[i]);
            // The files are empty; only their presence and the registered duration matter: i=0
            // gives song.mp3 1000 ms and i=1 gives jingle.ogg 2000 ms.
            new FileOutputStream(file).close();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000 * (i + 1), 0));
        }
        sounds = game.Render().mSoundManager;
    }

    private TextureManager Textures(int maxSize, String extensions) {
        game = Games.Ready();
        // The EGLConfig is null; the manager learns its limits only from the stub's glGetIntegerv
        // and glGetString answers.
        game.Render().onSurfaceCreated(StubGL10.Create(maxSize, extensions), null);
        return game.Render().mTextureManager;
    }

    private void Png(String name, int width, int height) throws IOException {
        File file = new File(game.getFilesDir(), name);
        // Creates subfolders such as webkit, so a name with a path lands at the same relative path
        // as the matching asset.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void musicPlaysFromTheAssetsOrTheFilesFolder() throws IOException {
        Sounds();
        // The durations tell the source: song.mp3 gives 1000 from the files folder, jingle.caf
        // gives 2000 and so must be served by jingle.ogg, and Loading-ip5.mp4 gives 3000 as an
        // asset.
        int[] ids = {sounds.CreateSound("song.mp3", false), sounds.CreateSound("jingle.caf", false), sounds.CreateSound("Loading-ip5.mp4", false)};
        for (int i = 0; i < 3; i++) {
            sounds.PlaySound(ids[i], false, 0, true);
            assertTrue(sounds.IsSoundPlaying(ids[i], false));
            assertEquals(1000 * (i + 1), sounds.GetSoundDuration(ids[i]));
        }
        sounds.StopSound(ids[0], false);
        assertFalse(sounds.IsSoundPlaying(ids[0], false));
        sounds.ReleaseSound(ids[1], false);
        // A released music sound reports duration 0 rather than failing.
        assertEquals(0, sounds.GetSoundDuration(ids[1]));
    }

    @Test
    public void delayedPlayStartsInTheFirstFrameWhenDueAndStopCancelsIt() throws Exception {
        Sounds();
        int a = sounds.CreateSound("song.mp3", false);
        int b = sounds.CreateSound("jingle.ogg", false);
        sounds.PlaySound(a, false, 150, false);
        sounds.PlaySound(b, false, 150, false);
        // b is stopped while still queued, so the first frame must already have dropped it,
        // leaving one delayed entry.
        sounds.StopSound(b, false);
        game.Render().onDrawFrame(null);
        assertEquals(1, sounds.delaySounds.size());
        // The queued a already counts as playing before its 150 ms are up.
        assertTrue(sounds.IsSoundPlaying(a, false));
        // 200 ms exceeds the 150 ms delay, so the next frame finds a due, starts it and empties
        // the queue.
        Thread.sleep(200);
        game.Render().onDrawFrame(null);
        assertTrue(sounds.delaySounds.isEmpty());
        assertTrue(sounds.IsSoundPlaying(a, false));
        assertFalse(sounds.IsSoundPlaying(b, false));
    }

    @Test
    public void effectPlayedBeforeItLoadedPlaysWhenTheLoadCompletes() throws IOException {
        Sounds();
        int effect = sounds.CreateSound("Loading-ip5.mp4", true);
        // Played before its SoundPool sample finished loading, so nothing reaches playedSounds
        // yet.
        sounds.PlaySound(effect, true, 0, true);
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sounds, "soundPool"));
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(pool, "playedSounds");
        assertTrue(played.isEmpty());
        int sample = ReflectionHelpers.getField(sounds.effectMap.get(effect), "soundId");
        // Fires the pool's load listener for this effect's sample with status 0, a successful
        // load, which must start the held play.
        ReflectionHelpers.<SoundPool.OnLoadCompleteListener>getField(pool, "listener").onLoadComplete(null, sample, 0);
        assertEquals(1, played.size());
        // Looping true must reach SoundPool as loop -1, which repeats forever.
        assertEquals(-1, played.get(0).loop);
        Pool.stops = 0;
        sounds.PlaySound(effect, true, 0, true);
        sounds.StopSound(effect, true);
        // Replaying an effect that is already playing and then stopping it must call
        // SoundPool.stop exactly twice.
        assertEquals(2, Pool.stops);
    }

    @Test
    public void pauseHoldsThePlayingMusicAndResumeRestartsIt() throws IOException {
        Sounds();
        int a = sounds.CreateSound("song.mp3", false);
        int b = sounds.CreateSound("jingle.ogg", false);
        sounds.PlaySound(a, false, 0, false);
        sounds.PlaySound(b, false, 0, false);
        // b is stopped before the pause, so resume must restart only a, the one that was playing.
        sounds.StopSound(b, false);
        Games.controller.pause();
        assertFalse(sounds.IsSoundPlaying(a, false));
        Games.controller.resume();
        assertTrue(sounds.IsSoundPlaying(a, false));
        assertFalse(sounds.IsSoundPlaying(b, false));
    }

    @Test
    public void texturesComeFromTheAssetsBeforeTheFilesFolder() throws IOException {
        // The extension allows non-power-of-two textures, so each result's texture size equals its
        // picture size. A result holds the texture name, the picture width and height, then the
        // texture width and height; names 1 and 2 come from the stub's counter.
        TextureManager textures = Textures(2048, "GL_APPLE_texture_2D_limited_npot");
        Png("webkit/android-weberror-ip5.png", 8, 8);
        // The asset wins over the -ip5 file written just above, although -ip5 comes first on this
        // screen; with false it keeps 50x26, with true it is doubled to 100x52.
        assertArrayEquals(new int[]{1, 50, 26, 50, 26}, textures.GetTexture(ART, false));
        assertArrayEquals(new int[]{2, 100, 52, 100, 52}, textures.GetTexture(ART, true));
    }

    @Test
    public void eachDeviceTypeTakesTheFirstPictureInItsSuffixOrder() throws IOException {
        String[] qualifiers = {"w480dp-h320dp-land", "w1024dp-h768dp-land", "w640dp-h360dp-land", "w1024dp-h768dp-land-xhdpi"};
        String[] suffixes = {"@2x", "-ip5", "", "-ipad", "-ipad@2x"};
        int[] scales = {2, 2, 1, 2, 4};
        // orders[type - 1] lists suffix indexes from most to least preferred for that device;
        // unlisted suffixes are never picked, so type 1 ignores -ip5 and both -ipad pictures.
        int[][] orders = {{0, 2}, {3, 4, 0, 2}, {1, 0, 2}, {4, 3, 0, 2}};
        for (int type = 1; type <= 4; type++) {
            // Set before Ready so that the new activity is built for this screen.
            RuntimeEnvironment.setQualifiers(qualifiers[type - 1]);
            game = Games.Ready();
            TextureManager textures = game.Render().mTextureManager;
            for (int i = 0; i < 5; i++) {
                // Picture i, once scaled to the device, is k x k(i+1).
                Png("art" + suffixes[i] + ".png", scales[i], scales[i] * (i + 1));
            }
            // k is the device's picture scale. For type 2, -ipad (2x8) is found first and stays
            // 2x8, then -ipad@2x (4x20) is halved to 2x10.
            int k = type == 4 ? 4 : 2;
            for (int i : orders[type - 1]) {
                int[] found = textures.GetTexture("art.png", true);
                assertEquals("type " + type, k + "x" + k * (i + 1), found[1] + "x" + found[2]);
                // Deleting the found picture makes the next call fall through to the next suffix
                // in the order.
                new File(game.getFilesDir(), "art" + suffixes[i] + ".png").delete();
            }
            // With no allowed picture left, all five fields are 0, even though pictures with
            // unlisted suffixes remain.
            assertArrayEquals(new int[5], textures.GetTexture("art.png", true));
        }
    }

    @Test
    public void withoutNpotTexturesArePaddedToPowersOfTwoAndClamped() {
        TextureManager textures = Textures(64, "");
        // 50x26 is padded to the next powers of two, 64x32.
        assertArrayEquals(new int[]{1, 50, 26, 64, 32}, textures.GetTexture(ART, false));
        // 100x52 would pad to 128x64, but both sides are clamped to the 64 limit, while the
        // reported picture size stays 100x52.
        assertArrayEquals(new int[]{2, 100, 52, 64, 64}, textures.GetTexture(ART, true));
    }
}
