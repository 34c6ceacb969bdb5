// The start: runs the app under Robolectric, standing in for a device, on a folder of audio files
// (-Dmusic=<folder>), and prints what its screens show. -Dtap=<names> taps views one after the
// other, each a view id (imageViewPlay, imageViewNext, ...) or rowN for the song list's row N;
// a second passes after each tap.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretec.equalizermusicplayer.R;
import com.zenretec.equalizermusicplayer.activity.MainActivity;
import com.zenretec.equalizermusicplayer.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        MusicService service = Device.setUp(new File(System.getProperty("music", "music")));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.settle();
        View screen = activity.findViewById(android.R.id.content);

        ListView songs = screen.findViewById(R.id.songList);
        System.out.println("Songs:");
        for (int row = 0; row < songs.getCount(); row++)
        {
            View item = songs.getAdapter().getView(row, null, songs);
            System.out.println("  " + row + ". " + text(item, R.id.name) + " - " + text(item, R.id.artist_name)
                    + "  " + text(item, R.id.duration));
        }
        show(screen, service);
        for (String tap : System.getProperty("tap", "").split(","))
        {
            if (tap.isEmpty())
                continue;
            if (tap.startsWith("row"))
            {
                int row = Integer.parseInt(tap.substring(3));
                songs.performItemClick(songs.getChildAt(row), row, row);
            } else
                screen.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName())).performClick();
            Device.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("After " + tap + ":");
            show(screen, service);
        }
    }

    private static void show(View screen, MusicService service)
    {
        System.out.println("Player (" + service.mState + "): " + text(screen, R.id.textViewSongTitle) + " - " + text(screen, R.id.textViewArtistName)
                + "  " + text(screen, R.id.textViewStartTime) + " / " + text(screen, R.id.textViewTotalTime));
        StringBuilder bands = new StringBuilder();
        for (int bar : new int[]{R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4, R.id.bar5})
            bands.append(' ').append(((SeekBar) screen.findViewById(bar)).getProgress() + DeviceEqualizer.MIN_LEVEL);
        System.out.println("Effects: " + text(screen, R.id.textViewPresetName) + ", band levels (mB):" + bands);
    }

    private static CharSequence text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText();
    }
}
