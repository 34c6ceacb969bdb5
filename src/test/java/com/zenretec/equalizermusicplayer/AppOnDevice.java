/*
 * Base for the app tests. start writes each song as a silent WAV file under an artist folder in a
 * temporary folder, adds any cover images, hands the folder to Device.setUp, which returns the
 * service the tests inspect, and brings up MainActivity. The helpers then tap views and list rows
 * and move the main looper's clock. After each test, the statics that outlive a test are put back.
 */
package com.zenretec.equalizermusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.zenretec.equalizermusicplayer.activity.MainActivity;
import com.zenretec.equalizermusicplayer.fragments.PlayerFragment;
import com.zenretec.equalizermusicplayer.services.MusicService;
import com.zenretec.equalizermusicplayer.supportclasses.AudioFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import device.Device;
import device.DeviceEqualizer;

/**
 * The app started from MainActivity on the device stand-in, with a library of WAV files written
 * to a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppOnDevice
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected MusicService service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Starts the app on songs given as "artist/title:seconds"; an artist given in covers gets a
     * cover image beside its songs.
     */
    protected void start(String[] songs, String... covers) throws Exception
    {
        // 8000 samples a second, 8 bits, mono, signed, little-endian, so one frame is one byte.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        for (String song : songs)
        {
            // "Alice/Apple:65" splits into the path Alice/Apple, giving Alice/Apple.wav, and 65
            // seconds, giving 8000 * 65 = 520000 zero bytes of silence.
            String[] parts = song.split(":");
            File file = new File(folder.getRoot(), parts[0] + ".wav");
            // Creates the artist folder that the path names.
            file.getParentFile().mkdirs();
            int frames = 8000 * Integer.parseInt(parts[1]);
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames]), format, frames),
                    AudioFileFormat.Type.WAVE, file);
        }
        for (String artist : covers)
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), artist + "/cover.png"));
        service = Device.setUp(folder.getRoot());
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Device.settle();
    }

    protected <T extends View> T view(int id)
    {
        return activity.findViewById(id);
    }

    protected void tap(int id) throws InterruptedException
    {
        view(id).performClick();
        Device.settle();
    }

    protected void tapRow(int row) throws InterruptedException
    {
        ListView songs = view(R.id.songList);
        // getChildAt counts only rows laid out on screen, so the row must be visible.
        songs.performItemClick(songs.getChildAt(row), row, row);
        Device.settle();
    }

    protected void pass(long millis)
    {
        // Runs the main-looper tasks that fall due within the given span of Robolectric's clock,
        // so timed playback and progress updates happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void resetStatics() throws ReflectiveOperationException
    {
        // Glide keeps one instance, with its running jobs, for the whole run: each test gets its own.
        Field glide = Glide.class.getDeclaredField("glide");
        glide.setAccessible(true);
        glide.set(null, null);
        Field applicationManager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        applicationManager.setAccessible(true);
        applicationManager.set(RequestManagerRetriever.get(), null);
        // These statics live beyond a single test, so each is put back to its starting value.
        AudioFile.id = 0;
        AudioFile.song_name = AudioFile.artist_name = null;
        AudioFile.bmp = null;
        PlayerFragment.rpt = PlayerFragment.shffl = 0;
        MusicService.mPlayer = null;
        // Back to the -1500 to 1500 range that the tests expect, since a test may narrow it.
        DeviceEqualizer.range = new short[]{-1500, 1500};
    }
}
