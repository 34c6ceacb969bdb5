/*
 * Tests playback through the player screen and MusicService: play and pause, stepping and
 * wrapping, repeat and shuffle, the progress bar and its times, completion, shake to skip, the
 * foreground notification, audio focus, player errors, album art and an empty library. Most tests
 * begin with startAndPlay, which taps a row and lets 300 ms of looper time pass, so the song is
 * already playing when the checks run.
 */
package com.zenretec.equalizermusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretec.equalizermusicplayer.activity.MainActivity;
import com.zenretec.equalizermusicplayer.fragments.PlayerFragment;
import com.zenretec.equalizermusicplayer.services.MusicService;
import com.zenretec.equalizermusicplayer.supportclasses.AudioFile;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;

import device.Device;

import java.util.HashSet;
import java.util.Set;

public class PlayerTest extends AppOnDevice
{
    // Sorted by title: Alpha 0, Beta 1, Gamma 2. Only Alice's album has a cover.
    private static final String[] SONGS = {"Alice/Alpha:2", "Alice/Beta:70", "Bob/Gamma:2"};

    private void startAndPlay(int row) throws Exception
    {
        start(SONGS, "Alice");
        tapRow(row);
        pass(300);
    }

    private String title()
    {
        return ((TextView) view(R.id.textViewSongTitle)).getText().toString();
    }

    /**
     * The drawable resource an ImageView was given, used to check icon changes.
     */
    private int icon(int id)
    {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPausesAndResumes() throws Exception
    {
        start(SONGS, "Alice");
        // With nothing chosen yet, play starts the first song by title, Alpha.
        tap(R.id.imageViewPlay);
        pass(300);
        assertEquals("Alpha", title());
        // The foreground notification carries the song title as its text.
        assertEquals("Alpha", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(MusicService.mPlayer.isPlaying());
        assertEquals(R.drawable.pause_selector, icon(R.id.imageViewPlay));

        tap(R.id.imageViewPlay);
        pass(300);
        assertEquals(MusicService.State.Paused, service.mState);
        assertFalse(MusicService.mPlayer.isPlaying());
        assertEquals(R.drawable.play_selector, icon(R.id.imageViewPlay));

        tap(R.id.imageViewPlay);
        pass(300);
        assertTrue(MusicService.mPlayer.isPlaying());
        assertEquals(R.drawable.pause_selector, icon(R.id.imageViewPlay));
    }

    @Test
    public void nextAndPreviousStepAndWrap() throws Exception
    {
        startAndPlay(1);
        // From Beta, next goes to Gamma and then wraps to Alpha; previous wraps back to Gamma and
        // then goes to Beta.
        String[] expected = {"Gamma", "Alpha", "Gamma", "Beta"};
        int[] taps = {R.id.imageViewNext, R.id.imageViewNext, R.id.imageViewPrev, R.id.imageViewPrev};
        for (int k = 0; k < taps.length; k++)
        {
            tap(taps[k]);
            pass(300);
            assertEquals(expected[k], title());
        }
        assertTrue(MusicService.mPlayer.isPlaying());
    }

    @Test
    public void repeatAndShuffleExcludeEachOther() throws Exception
    {
        start(SONGS);
        // One repeat tap sets rpt to 1 with the repeat-one icon. Turning shuffle on clears rpt and
        // restores the plain repeat icon, and a second shuffle tap leaves both at 0.
        tap(R.id.imageViewRepeat);
        assertEquals(1, PlayerFragment.rpt);
        assertEquals(R.drawable.repeat_selected_one, icon(R.id.imageViewRepeat));
        tap(R.id.imageViewShuffle);
        assertEquals(1, PlayerFragment.shffl);
        assertEquals(0, PlayerFragment.rpt);
        assertEquals(R.drawable.shffle_selected, icon(R.id.imageViewShuffle));
        assertEquals(R.drawable.repeat, icon(R.id.imageViewRepeat));
        tap(R.id.imageViewShuffle);
        assertEquals(0, PlayerFragment.shffl + PlayerFragment.rpt);
        assertEquals(R.drawable.shffle, icon(R.id.imageViewShuffle));
    }

    @Test
    public void repeatReplaysTheLastSongOnNextPreviousAndCompletion() throws Exception
    {
        startAndPlay(2);
        // With repeat on, next and previous both stay on Gamma. After 2500 ms, past Gamma's 2
        // seconds, completion starts Gamma again and service.i stays 2.
        tap(R.id.imageViewRepeat);
        for (int id : new int[]{R.id.imageViewNext, R.id.imageViewPrev})
        {
            tap(id);
            pass(300);
            assertEquals("Gamma", title());
        }
        pass(2500);
        assertEquals(2, service.i);
        assertEquals("Gamma", title());
    }

    @Test
    public void shufflePicksAtRandomAtTheLastSong() throws Exception
    {
        startAndPlay(2);
        tap(R.id.imageViewShuffle);
        Set<Integer> afterNext = new HashSet<>(), afterCompletion = new HashSet<>();
        // Each of 30 rounds sets service.i back to 2, the last song, and then tries next and
        // completion once each. Seeing 2 alongside some other value shows the pick is random.
        for (int k = 0; k < 30; k++)
        {
            service.i = 2;
            view(R.id.imageViewNext).performClick();
            afterNext.add(service.i);
            service.i = 2;
            service.onCompletion(MusicService.mPlayer);
            afterCompletion.add(service.i);
        }
        // Stepping on would always wrap to 0.
        assertTrue(afterNext.contains(2) && afterNext.size() > 1);
        assertTrue(afterCompletion.contains(2) && afterCompletion.size() > 1);
    }

    @Test
    public void progressShowsTimesAndDraggingSeeks() throws Exception
    {
        startAndPlay(1);
        // 300 ms from startAndPlay plus 2000 ms is 2300 ms, shown as 0:02; Beta's 70 seconds show
        // as 1:10 and set the bar's max in milliseconds.
        pass(2000);
        assertEquals("0:02", ((TextView) view(R.id.textViewStartTime)).getText());
        assertEquals("1:10", ((TextView) view(R.id.textViewTotalTime)).getText());
        SeekBar bar = view(R.id.seekbarSongProgress);
        assertEquals(70000, bar.getMax());
        assertTrue(bar.getProgress() >= 2000);

        // Halfway along the track between the paddings, so the seek lands near 70000 / 2 = 35000
        // ms, shown as 0:35.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        Device.touch(bar, x, bar.getHeight() / 2f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        pass(300);
        assertEquals(35000, MusicService.mPlayer.getCurrentPosition(), 1000);
        assertEquals("0:35", ((TextView) view(R.id.textViewStartTime)).getText());
    }

    @Test
    public void progressStopsWhileTheAppIsStoppedAndComesBack() throws Exception
    {
        startAndPlay(1);
        TextView position = view(R.id.textViewStartTime);
        // While stopped, the label keeps its earlier 0:00. After coming back, 300 + 2000 + 300 =
        // 2600 ms gives 0:02, so playback went on and only the label waited.
        controller.pause().stop();
        pass(2000);
        assertEquals("0:00", position.getText());
        controller.restart().resume();
        pass(300);
        assertEquals("0:02", position.getText());
    }

    @Test
    public void aFinishedSongMovesOnAndWraps() throws Exception
    {
        startAndPlay(0);
        // Alpha lasts 2 seconds, so 2500 ms later completion has moved on to Beta; from Gamma, the
        // last song, completion wraps to Alpha.
        pass(2500);
        assertEquals("Beta", title());
        tapRow(2);
        pass(2500);
        assertEquals("Alpha", title());
        assertTrue(MusicService.mPlayer.isPlaying());
    }

    @Test
    public void shakingSkipsOnlyWhilePlaying() throws Exception
    {
        startAndPlay(0);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A reading of 20 on the z axis counts as a shake and moves from row 0 to 1; after
        // pausing, even a larger reading moves nothing.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 20}).build());
        assertEquals(1, service.i);
        tap(R.id.imageViewPlay);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 20, 20}).build());
        assertEquals(1, service.i);
    }

    @Test
    public void notificationShowsTheSongAndOpensTheApp() throws Exception
    {
        startAndPlay(1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Beta", notification.extras.getString(Notification.EXTRA_TEXT));
        // A large icon is expected for Beta, a song in Alice's folder with its cover; pausing
        // takes the service out of the foreground.
        assertNotNull(notification.getLargeIcon());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        tap(R.id.imageViewPlay);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void focusLossPausesOrDucksAndGainResumes() throws Exception
    {
        startAndPlay(0);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A duckable loss keeps playing at volume 0.1, a transient loss pauses, and a gain resumes
        // at full volume 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(MusicService.mPlayer.isPlaying());
        assertEquals(0.1f, shadowOf(MusicService.mPlayer).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(MusicService.mPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(MusicService.mPlayer.isPlaying());
        assertEquals(1f, shadowOf(MusicService.mPlayer).getLeftVolume(), 0.001f);
    }

    @Test
    public void aPlayerErrorRestartsTheSongUnlessItFailedToPrepare() throws Exception
    {
        startAndPlay(1);
        MediaPlayer failed = MusicService.mPlayer;
        // An error while playing builds a new player and restarts the same song, Beta.
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        pass(300);
        assertNotSame(failed, MusicService.mPlayer);
        assertTrue(MusicService.mPlayer.isPlaying());
        assertEquals("Beta", AudioFile.song_name);

        // Next leaves the new player Preparing; an error at that point ends with no player and the
        // Stopped state.
        view(R.id.imageViewNext).performClick();
        assertEquals(MusicService.State.Preparing, service.mState);
        shadowOf(MusicService.mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, 0);
        pass(300);
        assertNull(MusicService.mPlayer);
        assertEquals(MusicService.State.Stopped, service.mState);
    }

    @Test
    public void albumArtOrTheLargeIconShowsOnThePlayer() throws Exception
    {
        // Alpha uses Alice's cover, so none of the three views shows large_icon. Previous from
        // Alpha wraps to Gamma, whose folder has no cover, and then all three show large_icon.
        startAndPlay(0);
        Device.settle();
        for (int id : new int[]{R.id.imageViewAlbmArt, R.id.songImage, R.id.imageViewBlur})
            assertNotEquals(R.drawable.large_icon, icon(id));
        tap(R.id.imageViewPrev);
        Device.settle();
        assertEquals("Gamma", AudioFile.song_name);
        for (int id : new int[]{R.id.imageViewAlbmArt, R.id.songImage, R.id.imageViewBlur})
            assertEquals(R.drawable.large_icon, icon(id));
    }

    @Test
    public void playPreviousAndNextOnAnEmptyLibraryDoNothing() throws Exception
    {
        // With no songs, play, previous and next leave no player and the Stopped state.
        start(new String[0]);
        tap(R.id.imageViewPlay);
        tap(R.id.imageViewPrev);
        tap(R.id.imageViewNext);
        assertNull(MusicService.mPlayer);
        assertEquals(MusicService.State.Stopped, service.mState);
    }
}
