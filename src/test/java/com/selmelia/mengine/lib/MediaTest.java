/*
 * Exercises the engine's media layer as the engine calls it: MAudio sound effects on an
 * AudioTrack, MMusic background players on MediaPlayer, MVideo playback with its touch and key
 * forwarding, and MSubtitle captions on the video layout. Sound tests capture every chunk written
 * to the track through a ShadowAudioTrack listener that can block on a latch, which freezes
 * playback at a known byte count. Music tests record each created MediaPlayer and give every
 * source a 4000 ms length; video tests take the newest layout added to the activity and drive its
 * listeners by hand. Positions and timers advance through run, while audio threads are waited on
 * in real time.
 */
package com.selmelia.mengine.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.view.*;
import android.widget.*;

import com.obrara.christmas.litny.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

/** Sound effects, music, video and subtitles as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends GameRun {
    /**
     * Every byte written to the track, in order; reset before each sound.
     */
    ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    /**
     * Replaced for each sound; the blocking listener waits on it for up to 5 s per chunk.
     */
    CountDownLatch gate;
    AudioTrack track;
    /**
     * MediaPlayers in creation order, filled by the create listener.
     */
    List<MediaPlayer> players = new ArrayList<>();

    /**
     * Polls in real time for up to 300 × 10 ms = 3 s, since audio is written on its own thread.
     */
    static void until(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(c.getAsBoolean());
    }

    /**
     * Reads the named float field of the last track seen, by reflection.
     */
    float vol(String f) {
        return ReflectionHelpers.<Float>getField(track, f);
    }

    /**
     * 8000 Hz, 16-bit, not looping, pitch 1.5, with a new gate and an empty capture for each
     * sound.
     */
    MAudio audio(byte[] data, int channels, float pan) {
        gate = new CountDownLatch(1);
        pcm.reset();
        return MAudio.CreateAudioAndPlay(data, data.length, 8000, channels, 16, false, 1.5f, pan);
    }

    @Test
    public void soundEffect() throws Exception {
        startGame();
        // the device takes each chunk; the first one waits for the gate
        ShadowAudioTrack.addAudioDataListener((t, b, f) -> {
            track = t;
            pcm.write(b, 0, b.length);
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        byte[] data = new byte[1024];
        new Random(1).nextBytes(data);
        for (int channels = 1; channels <= 2; channels++) { // a quarter played, mono or stereo
            MAudio a = audio(data, channels, 0);
            // The first 256-byte chunk is held in the listener; suspending then opening the gate
            // must leave the capture at 256 bytes, reported as 25 progress (256 of 1024 bytes).
            a.suspend();
            gate.countDown();
            Thread.sleep(100);
            assertEquals(256, pcm.size());
            assertTrue(a.isPlaying());
            assertEquals(25, a.getProgress());
            assertEquals(1.5f, track.getPlaybackParams().getPitch(), 0);
            // Resuming plays the rest byte for byte, and progress returns to 0 at the end.
            a.resume();
            until(() -> !a.isPlaying());
            assertArrayEquals(data, pcm.toByteArray());
            assertEquals(0, a.getProgress());
        }

        // Pan 50 halves the left volume and keeps the right at 1; setVolume(0.25) then scales the
        // right to 0.25.
        MAudio b = audio(data, 2, 50);
        until(() -> pcm.size() == 256);
        assertEquals(0.5f, vol("mLeftVolume"), 0);
        assertEquals(1f, vol("mRightVolume"), 0);
        b.setVolume(0.25f);
        assertEquals(0.25f, vol("mRightVolume"), 0);
        // Stopping while the first chunk is held ends the sound: once the gate opens the track is
        // released and nothing more is written.
        b.stop();
        assertFalse(b.isPlaying());
        gate.countDown();
        until(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
        assertEquals(256, pcm.size());
    }

    @Test
    public void loopingSoundStartsOverAndStopsWhileSuspended() throws Exception {
        startGame();
        byte[] data = new byte[512];
        new Random(2).nextBytes(data);
        CompletableFuture<MAudio> a = new CompletableFuture<>();
        ShadowAudioTrack.addAudioDataListener((t, b, f) -> { // held once played three times over
            track = t;
            pcm.write(b, 0, b.length);
            // The future lets the audio thread reach the MAudio created below even if writing
            // starts before it is returned.
            if (pcm.size() == 3 * data.length) a.join().suspend();
        });
        a.complete(MAudio.CreateAudioAndPlay(data, data.length, 8000, 1, 16, true, 1f, 0));
        until(() -> pcm.size() == 3 * data.length);
        Thread.sleep(100);
        assertTrue(a.get().isPlaying());
        // Bytes 1024 to 1536 are the third pass, so each loop restarts from the first byte.
        assertArrayEquals(Arrays.copyOfRange(pcm.toByteArray(), 1024, 1536), data);
        // Stopping while suspended releases the track without any further writes.
        a.get().stop();
        until(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
        assertEquals(3 * data.length, pcm.size());
    }

    String music() throws Exception {
        startGame();
        // Every source reports a 4000 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        File f = new File(activity.getFilesDir(), "song.mp3");
        // An empty file on disk gives a real file path to play.
        new FileOutputStream(f).close();
        return f.getPath();
    }

    static boolean playing(String p) {
        return MMusic.isBackgroundMusicPlayingJNI(p);
    }

    @Test
    public void musicByAssetAndFile() throws Exception {
        // Once with an asset name and once with a file path; each round creates one player, taken
        // from players.
        for (String p : new String[] {"music.ogg", music()}) {
            MMusic.createBackgroundPlayer(p);
            // The start offset is in seconds: 1.5 s plus 500 ms of play gives 2000 ms.
            MMusic.playBackgroundMusic(p, 0.5f, 1.5f);
            run(500);
            MediaPlayer m = players.remove(0);
            assertTrue(m.isLooping());
            assertEquals(0.5f, shadowOf(m).getLeftVolume(), 0);
            assertTrue(playing(p));
            assertEquals(4000f, MMusic.getBackgroundMusicLength(p), 0);
            assertEquals(2000f, MMusic.getBackgroundMusicPosition(p), 0);
            MMusic.pauseBackgroundMusic(p);
            assertFalse(playing(p));
            // After a pause, offset 0 resumes where it stopped: 2000 + 100 = 2100.
            MMusic.playBackgroundMusic(p, 0.5f, 0f);
            run(100);
            assertEquals(2100f, MMusic.getBackgroundMusicPosition(p), 0);
            MMusic.pauseBackgroundMusic(p); // paused, then stopped: the next play starts afresh at its offset
            MMusic.stopBackgroundMusic(p);
            // After a stop, play starts at its offset again: 1000 + 100 = 1100.
            MMusic.playBackgroundMusic(p, 0.5f, 1f);
            run(100);
            assertTrue(playing(p));
            assertEquals(1100f, MMusic.getBackgroundMusicPosition(p), 0);
            MMusic.stopBackgroundMusic(p);
            assertFalse(playing(p));
            MMusic.destroyBackgroundPlayer(p);
            // A destroyed player reports a length of 0.
            assertEquals(0f, MMusic.getBackgroundMusicLength(p), 0);
        }
    }

    @Test
    public void musicVolumeClampAndUnknownPath() throws Exception {
        String p = music(), u = "none.ogg";
        MMusic.createBackgroundPlayer(p);
        ShadowMediaPlayer s = shadowOf(players.get(0));
        // Volume is clamped to 0..1 and applied to both channels of the player.
        MMusic.setBackgroundVolume(p, 1.4f);
        assertEquals(1f, MMusic.getBackgroundVolume(p), 0);
        assertEquals(1f, s.getRightVolume(), 0);
        MMusic.setBackgroundVolume(p, -0.2f);
        assertEquals(0f, MMusic.getBackgroundVolume(p), 0);
        assertEquals(0f, s.getLeftVolume(), 0);
        // For a path with no player, calls do nothing and queries return 0 or false.
        MMusic.setBackgroundVolume(u, 0.5f);
        MMusic.playBackgroundMusic(u, 0.5f, 0f);
        assertEquals(0f, MMusic.getBackgroundVolume(u), 0);
        assertEquals(0f, MMusic.getBackgroundMusicLength(u), 0);
        assertEquals(0f, MMusic.getBackgroundMusicPosition(u), 0);
        assertFalse(playing(u));
    }

    @Test
    public void musicPausedInBackgroundResumesAlone() throws Exception {
        String a = "music.ogg", b = music();
        MMusic.createBackgroundPlayer(a);
        MMusic.createBackgroundPlayer(b);
        MMusic.playBackgroundMusic(a, 1f, 0f);
        // Backgrounding pauses the playing music; a play request for b during the pause is not
        // honoured, and resuming restarts only a, which was playing when the app was paused.
        controller.pause();
        assertFalse(playing(a));
        MMusic.playBackgroundMusic(b, 1f, 0f);
        controller.resume();
        assertTrue(playing(a));
        assertFalse(playing(b));
        MMusic.playBackgroundMusic(b, 1f, 0f);
        MMusic.pauseBackgroundMusic(b); // paused by the engine: stays paused
        controller.pause().resume();
        assertTrue(playing(a));
        assertFalse(playing(b));
    }

    /**
     * run(50) lets the posted UI work attach the video layout, which is then the last child of the
     * content root.
     */
    FrameLayout video(String path) {
        startGame();
        MVideo.createBackgroundPlayer();
        MVideo.playVideo(path, false);
        run(50);
        ViewGroup lay = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (FrameLayout) lay.getChildAt(lay.getChildCount() - 1);
    }

    @Test
    public void video() {
        // A volume set before playback is applied when the player is prepared, and later changes
        // reach the live player.
        MVideo.setVolume(0.3f);
        FrameLayout layout = video("videos/intro.mp4");
        VideoView v = (VideoView) layout.getChildAt(0);
        // The directory and the .mp4 extension are dropped, leaving the raw resource intro.
        assertEquals("android.resource://com.obrara.christmas.litny/raw/intro", shadowOf(v).getVideoURIString());
        MediaPlayer mp = new MediaPlayer();
        shadowOf(v).getOnPreparedListener().onPrepared(mp);
        assertEquals(0.3f, shadowOf(mp).getLeftVolume(), 0);
        MVideo.setVolume(0.7f);
        run(10);
        assertEquals(0.7f, shadowOf(mp).getLeftVolume(), 0);
        CountDownLatch busy = new CountDownLatch(1); // the engine reads touches late
        activity.mGLView.queueEvent(() -> {
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        for (int a = 0; a < 2; a++) { // down, up; on the video, then on the layout around it
            // Action a is 0 (down) then 1 (up).
            MotionEvent e = MotionEvent.obtain(0, 0, a, 10, 20, 0);
            activity.dispatchTouchEvent(e);
            e.setLocation(1, 2); // recycled once dispatched
            activity.dispatchKeyEvent(new KeyEvent(a, KeyEvent.KEYCODE_VOLUME_UP));
            activity.dispatchKeyEvent(new KeyEvent(a, KeyEvent.KEYCODE_ENTER));
            e = MotionEvent.obtain(0, 0, a, 30, 40, 0);
            shadowOf(layout).getOnTouchListener().onTouch(layout, e);
            e.setLocation(1, 2);
        }
        busy.countDown();
        awaitSG("MVideo.nativeOnTouchEnd(30.00, 40.00)");
        // Only ENTER (66) is forwarded, not VOLUME_UP, and touches keep their dispatch-time
        // coordinates although the events are reused afterwards.
        assertEquals(List.of("MVideo.nativeOnTouchBegin(10.00, 20.00)", "MVideo.nativeOnKeyDown(66)",
                "MVideo.nativeOnTouchBegin(30.00, 40.00)", "MVideo.nativeOnTouchEnd(10.00, 20.00)", "MVideo.nativeOnKeyUp(66)",
                "MVideo.nativeOnTouchEnd(30.00, 40.00)"), sg().subList(sg().size() - 6, sg().size()));
        v.seekTo(1200);
        // The position follows a seek, and a paused video reports 0.
        assertEquals(1200, MVideo.getCurrentPosition());
        MVideo.pause();
        assertFalse(MVideo.isVideoPlaying());
        assertEquals(0, MVideo.getCurrentPosition());
        MVideo.resume();
        assertTrue(MVideo.isVideoPlaying());
        ViewGroup lay = (ViewGroup) layout.getParent();
        MVideo.pause(); // a paused video's layout stays for the next one
        // The base name alone plays in the same layout.
        MVideo.playVideo("intro", false);
        run(10);
        assertTrue(MVideo.isVideoPlaying());
        assertEquals(lay, layout.getParent());
        // Completion removes the layout and tells the engine.
        shadowOf(v).getOnCompletionListener().onCompletion(mp);
        assertNull(layout.getParent());
        awaitSG("MVideo.nativeOnComplete()");
    }

    @Test
    public void videoBaseName() {
        startGame();
        // Only the directory and a final .mp4 are dropped: intro.x.mp4 leaves intro.x, and
        // intro/a.mp4 leaves a, neither of which exists.
        assertTrue(MVideo.isVideoExists("a/b/intro.mp4"));
        assertTrue(MVideo.isVideoExists("intro"));
        assertFalse(MVideo.isVideoExists("intro.x.mp4"));
        assertFalse(MVideo.isVideoExists("intro/a.mp4"));
    }

    /**
     * Every caption reads "Hello" at size 12 with frame position (7, 9).
     */
    static MSubtitle sub(boolean main, float dur, float px, float ax, float py, float ay) {
        MSubtitle s = new MSubtitle();
        s.mText = "Hello";
        s.mSize = 12;
        s.mMainSubtitle = main;
        s.mDuration = dur;
        s.mPivotX = px;
        s.mAnchorX = ax;
        s.mPivotY = py;
        s.mAnchorY = ay;
        s.mFramePosX = 7;
        s.mFramePosY = 9;
        return s;
    }

    @Test
    public void subtitles() {
        FrameLayout layout = video("intro");
        // A main caption stays until removed; the one with duration 2 lasts 2 s, still present at
        // 1990 ms and gone with a completion callback by 2010 ms; the captions become children 1
        // and 2 after the video.
        MVideo.addString(sub(true, 0, 0.5f, 0.5f, 1, 1));
        MVideo.addString(sub(false, 2, 0, 0, 0, 0));
        run(10);
        TextView main = (TextView) layout.getChildAt(1), timed = (TextView) layout.getChildAt(2);
        assertEquals("Hello", main.getText().toString());
        MVideo.removeMainSubtitle();
        run(10);
        assertNull(main.getParent());
        run(1980);
        assertEquals(layout, timed.getParent());
        assertFalse(sg().contains("MSubtitle.nativeOnComplete()"));
        run(20);
        assertNull(timed.getParent());
        awaitSG("MSubtitle.nativeOnComplete()");
        // Stop discards a pending caption, leaves only the video in the layout and detaches the
        // layout.
        MVideo.addString(sub(false, 60, 0, 0, 0, 0));
        MVideo.stop();
        run(10);
        assertEquals(1, layout.getChildCount());
        assertNull(layout.getParent());
        awaitSG("MVideo.nativeOnComplete()");
    }

    @Test
    public void subtitleGravityOrMargins() {
        FrameLayout layout = video("intro");
        // The main caption uses bottom and centre gravity, the video's width and the frame
        // position as margins; other captions use frame position + layout size × anchor − own size
        // × pivot, so left = 7 + width × 0.3 − text width × 0.5 and top = 9 + height × 0.2 − text
        // height.
        MVideo.addString(sub(true, 0, 0.5f, 0.5f, 1, 1));
        MVideo.addString(sub(false, 60, 0.5f, 0.3f, 1, 0.2f));
        run(10);
        FrameLayout.LayoutParams g = lp(layout, 1), m = lp(layout, 2);
        View t = layout.getChildAt(2);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, g.gravity);
        assertEquals(layout.getChildAt(0).getWidth(), g.width);
        assertEquals(7, g.leftMargin);
        assertEquals(9, g.topMargin);
        assertEquals(Gravity.NO_GRAVITY, m.gravity);
        assertEquals(7 + (int) (layout.getWidth() * 0.3f) - (int) (t.getMeasuredWidth() * 0.5f), m.leftMargin);
        assertEquals(9 + (int) (layout.getHeight() * 0.2f) - t.getMeasuredHeight(), m.topMargin);
    }

    static FrameLayout.LayoutParams lp(ViewGroup g, int i) {
        return (FrameLayout.LayoutParams) g.getChildAt(i).getLayoutParams();
    }
}
