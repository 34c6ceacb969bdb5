// The start: runs the app under Robolectric, standing in for a device, on a folder of audio files
// (-Dmusic=<folder>), and prints what its screens show. -Dtap=<steps> then takes steps one after
// the other, printing the screens a second after each: a view id taps that view (imageViewPlay,
// textViewPresetName, ...); id@x:y touches it at that fraction of its width and height (bar1@0.5:0.25,
// volume@1:0.5); rowN taps row N of the open list (the presets when shown, else the songs); waitN
// lets N seconds pass; and the device's own events: shake, headphones (plugs them in), duck,
// focusloss, focusgain, error (the player fails).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretec.equalizermusicplayer.R;
import com.zenretec.equalizermusicplayer.activity.MainActivity;
import com.zenretec.equalizermusicplayer.fragments.PlayerFragment;
import com.zenretec.equalizermusicplayer.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    private static final Map<String, Integer> FOCUS = Map.of(
            "duck", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            "focusloss", AudioManager.AUDIOFOCUS_LOSS,
            "focusgain", AudioManager.AUDIOFOCUS_GAIN);

    @Test
    public void start() throws Exception
    {
        MusicService service = Device.setUp(new File(System.getProperty("music", "music")));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.settle();
        View screen = activity.findViewById(android.R.id.content);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        ListView songs = screen.findViewById(R.id.songList);
        System.out.println("Songs:");
        for (int row = 0; row < songs.getCount(); row++)
        {
            View item = songs.getAdapter().getView(row, null, songs);
            System.out.println("  " + row + ". " + text(item, R.id.name) + " - " + text(item, R.id.artist_name)
                    + "  " + text(item, R.id.duration));
        }
        show(screen, service, audio);
        for (String step : System.getProperty("tap", "").split(","))
        {
            if (step.isEmpty())
                continue;
            String[] touch = step.split("[@:]");
            PopupWindow presets = shadowOf(activity.getApplication()).getLatestPopupWindow();
            if (step.matches("row\\d+"))
            {
                ListView list = presets != null && presets.isShowing() ? (ListView) presets.getContentView() : songs;
                int row = Integer.parseInt(step.substring(3));
                // A row step calls the list's item-click handling directly, with the row as both
                // position and id, so no touch events reach the list as they would from a finger
                // on a device.
                list.performItemClick(list.getChildAt(row), row, row);
            } else if (step.matches("wait\\d+"))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(step.substring(4))));
            else if (step.equals("shake"))
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                        sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, 20}).build());
            else if (step.equals("headphones"))
                audio.setWiredHeadsetOn(true);
            else if (FOCUS.containsKey(step))
                shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(FOCUS.get(step));
            else if (step.equals("error"))
                shadowOf(MusicService.mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            else
            {
                View view = screen.findViewById(activity.getResources().getIdentifier(touch[0], "id", activity.getPackageName()));
                // A step with no coordinates goes through performClick, which runs the click
                // listener without the down and up touch events that a real tap delivers; id@x:y
                // sends those events instead.
                if (touch.length < 3)
                    view.performClick();
                else
                    Device.touch(view, view.getWidth() * Float.parseFloat(touch[1]), view.getHeight() * Float.parseFloat(touch[2]),
                            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
            }
            Device.settle();
            // idleFor moves the main looper's clock forward and runs whatever falls due, so the
            // second after each step passes at once rather than in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("After " + step + ":");
            show(screen, service, audio);
        }
    }

    private static void show(View screen, MusicService service, AudioManager audio)
    {
        System.out.println("Player (" + service.mState + (PlayerFragment.rpt == 1 ? ", repeat" : "")
                + (PlayerFragment.shffl == 1 ? ", shuffle" : "") + "): " + text(screen, R.id.textViewSongTitle)
                + " - " + text(screen, R.id.textViewArtistName) + "  " + text(screen, R.id.textViewStartTime)
                + " / " + text(screen, R.id.textViewTotalTime));
        StringBuilder art = new StringBuilder("Album art (icon, large, blurred):");
        for (int view : new int[]{R.id.songImage, R.id.imageViewAlbmArt, R.id.imageViewBlur})
        {
            Drawable shown = ((ImageView) screen.findViewById(view)).getDrawable();
            art.append(shown == null ? " none" : shadowOf(shown).getCreatedFromResId() == R.drawable.large_icon ? " large_icon" : " cover");
        }
        System.out.println(art);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        if (notification != null && !shadowOf(service).isForegroundStopped())
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TEXT));
        StringBuilder bands = new StringBuilder();
        for (int bar : new int[]{R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4, R.id.bar5})
            bands.append(' ').append(((SeekBar) screen.findViewById(bar)).getProgress() + DeviceEqualizer.range[0]);
        System.out.println("Effects: " + text(screen, R.id.textViewPresetName) + ", band levels (mB):" + bands
                + ", volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                + " (knob " + screen.findViewById(R.id.imageViewVolumeKnob).getRotation() + "°), balance knob "
                + screen.findViewById(R.id.imageViewBalancesKnob).getRotation() + "°"
                + (MusicService.mPlayer == null ? "" : " (left " + shadowOf(MusicService.mPlayer).getLeftVolume()
                + ", right " + shadowOf(MusicService.mPlayer).getRightVolume() + ")"));
        View hint = screen.getRootView().findViewById(android.support.design.R.id.snackbar_text);
        if (hint != null && hint.isShown())
            System.out.println("Hint: " + ((TextView) hint).getText());
    }

    private static CharSequence text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText();
    }
}
