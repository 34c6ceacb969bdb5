/*
 * Builds a three-tab pager of song list, player and effects screens, starts and binds
 * MusicService, and plays a tapped list row through that service. onCreate sets up the pager and
 * tabs, then starts the service and binds mConnection. The binding fills mService, which
 * playListSong reads, so a row can only be played after the connection has arrived. onDestroy
 * releases the binding.
 */
package com.zenretec.equalizermusicplayer.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.zenretec.equalizermusicplayer.R;
import com.zenretec.equalizermusicplayer.fragments.EffectsFragment;
import com.zenretec.equalizermusicplayer.fragments.PlayerFragment;
import com.zenretec.equalizermusicplayer.fragments.SongFragment;
import com.zenretec.equalizermusicplayer.services.MusicService;
import com.zenretec.equalizermusicplayer.supportclasses.AudioFile;
import com.zenretec.equalizermusicplayer.supportclasses.Playable;

/**
 * Holds the three screens (songs, player, effects) in tabs and plays the songs tapped in the list
 * through MusicService.
 */
public class MainActivity extends AppCompatActivity implements Playable
{
    /**
     * Pager index of the player screen, used both to build that page and to switch to it after a
     * row is played.
     */
    private static final int PLAYER_PAGE = 1;
    private ViewPager viewPager;
    private MusicService mService;

    /**
     * Keeps mService in step with the binding: it is set from the LocalBinder on connect and
     * cleared when the service goes away.
     */
    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mService = ((MusicService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The number of entries in this array sets the page count, so it needs three titles for
        // the three screens.
        final String[] titles = getResources().getStringArray(R.array.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // All three screens stay created, so the player's views exist before the first song plays.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
        {
            @Override
            public Fragment getItem(int position)
            {
                // Position 0 gets the list and PLAYER_PAGE the player; any other position, here 2,
                // gets the effects screen.
                switch (position)
                {
                    case 0:
                        return new SongFragment();
                    case PLAYER_PAGE:
                        return new PlayerFragment();
                    default:
                        return new EffectsFragment();
                }
            }

            @Override
            public int getCount()
            {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position)
            {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // The service is started before it is bound, so under Android's rules it keeps running
        // after unbindService in onDestroy instead of stopping with its last binding.
        Intent intent = new Intent(this, MusicService.class);
        startService(intent);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    public void playListSong(int position)
    {
        // The list and the service read the same title-sorted library, so a row's position is the
        // song's index in the service's arrays.
        mService.i = position;
        // The shared current-song fields are filled before the play request, so the service and
        // the screens both see the new song.
        AudioFile.id = mService.id_arr[position];
        AudioFile.song_name = mService.songs_arr[position];
        AudioFile.artist_name = mService.artist_arr[position];
        mService.processPlayNowRequest();
        // Shows the player tab once playback has been asked for.
        viewPager.setCurrentItem(PLAYER_PAGE);
    }
}
