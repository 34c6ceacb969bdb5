// Stand-in for the device and the system around the app, which Robolectric lacks: the media
// library on a folder of audio files, playback durations for ShadowMediaPlayer, an accelerometer,
// and the system creating MusicService and handing its binder to bindService.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.zenretec.equalizermusicplayer.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class Device
{
    /**
     * Sets the device up with the songs in the folder and starts MusicService, as the system does
     * for the app's bindService.
     */
    public static MusicService setUp(File folder) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        MediaLibrary.folder = folder;
        for (MediaLibrary.Song song : Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY).songs)
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id)),
                    new ShadowMediaPlayer.MediaInfo((int) song.duration, 0));
        }
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Intent intent = new Intent(app, MusicService.class);
        MusicService service = Robolectric.buildService(MusicService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MusicService.class), service.onBind(intent));
        settle();
        return service;
    }

    /** A finger on the view at (x, y), in the view's own pixels: the given actions at once. */
    public static void touch(View view, float x, float y, int... actions)
    {
        long now = SystemClock.uptimeMillis();
        for (int action : actions)
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Lets the work the app handed to other threads finish: AsyncTasks, and Glide's image loads,
     * which come back through the main looper. Done once nothing has come back for 200 ms.
     */
    public static void settle() throws InterruptedException
    {
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        for (int quiet = 0; quiet < 20; quiet++)
        {
            Thread.sleep(10);
            if (!main.isIdle())
            {
                main.idle();
                quiet = 0;
            }
        }
    }
}
