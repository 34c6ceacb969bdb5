/*
 * Tests the app as a whole: the three tabs, the service being started and bound, the song list's
 * order, text and thumbnails, an empty library, and playing a tapped row.
 */
package com.zenretec.equalizermusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.equalizermusicplayer.services.MusicService;

import org.junit.Test;

public class AppTest extends AppOnDevice
{
    /**
     * Sorted by title, the rows become Apple, Mango, Zebra; Apple lasts 65 seconds, shown as 1:05.
     */
    private static final String[] SONGS = {"Bob/Zebra:5", "Alice/Apple:65", "Alice/Mango:3"};

    @Test
    public void startShowsThreeScreensAndConnectsToTheService() throws Exception
    {
        start(SONGS);
        TabLayout tabs = view(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Effects", tabs.getTabAt(2).getText());
        assertTrue(view(R.id.songList).isShown());
        // Views of the player and effects pages exist right after start, since all three pages are
        // kept created.
        assertTrue(view(R.id.textViewSongTitle) != null && view(R.id.bar1) != null);
        assertEquals(MusicService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Two bound connections are expected, not just the activity's own.
        assertEquals(2, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void songListShowsEverySongSortedByTitle() throws Exception
    {
        start(SONGS, "Alice");
        ListView list = view(R.id.songList);
        assertEquals(3, list.getCount());
        // Each row reads title, artist and m:ss duration, for example 3 seconds as 0:03.
        String[] rows = {"Apple Alice 1:05", "Mango Alice 0:03", "Zebra Bob 0:05"};
        for (int row = 0; row < rows.length; row++)
        {
            View item = list.getChildAt(row);
            assertEquals(rows[row], text(item, R.id.name) + " " + text(item, R.id.artist_name) + " " + text(item, R.id.duration));
        }
        // Bob's album has no cover: the music icon; Alice's shows its cover.
        assertEquals(R.drawable.music_icon, shadowOf(((ImageView) list.getChildAt(2).findViewById(R.id.thumb)).getDrawable()).getCreatedFromResId());
        assertNotEquals(R.drawable.music_icon, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.thumb)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyLibraryGivesNoRows() throws Exception
    {
        start(new String[0]);
        assertEquals(0, ((ListView) view(R.id.songList)).getCount());
    }

    @Test
    public void tappingARowPlaysThatSong() throws Exception
    {
        start(SONGS);
        // Row 1 is Mango after sorting; the test expects the pager on page 1, the player, and
        // playback running a second later.
        tapRow(1);
        pass(1000);
        assertEquals("Mango", text(activity.findViewById(android.R.id.content), R.id.textViewSongTitle));
        assertEquals(1, ((ViewPager) view(R.id.viewPager)).getCurrentItem());
        assertTrue(MusicService.mPlayer.isPlaying());
    }

    private static CharSequence text(View root, int id)
    {
        // Reads a TextView's text by id under root, for list rows and the whole screen alike.
        return ((TextView) root.findViewById(id)).getText();
    }
}
