/*
 * Shows the now-playing screen and drives playback through a MusicService. Button taps, seekbar
 * drags and a shake gesture become calls on the service. A Runnable reposts itself on a Handler
 * every 200 ms to copy position, duration, title, artist and play state back into the views. Track
 * changes move the service's index i over its parallel id, song and artist arrays, copy that entry
 * into AudioFile's static fields, then ask the service to play. The shuffle and repeat toggles
 * exclude each other, the service is bound in onStart and unbound in onDestroy, and the
 * accelerometer listener follows onResume and onPause.
 */
package com.zenretec.equalizermusicplayer.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretec.equalizermusicplayer.R;
import com.zenretec.equalizermusicplayer.services.MusicService;
import com.zenretec.equalizermusicplayer.supportclasses.AudioFile;

import java.util.Random;

public class PlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private View rootView;
    private ImageView imageViewPlay, imageViewNext, imageViewRept, imageViewPrev, imageViewShuffle;
    private AudioManager audioManager;
    /**
     * Static, so each call to initializeView overwrites them with the views of the most recently
     * created fragment.
     */
    public static ImageView imageViewSongIcon, imageViewAlbumArt, imageViewBlur;
    private TextView textViewStatdurr, textViewTotaldurr, textViewArtistName, textViewSongTitle;
    private SeekBar seekbarSongProgress;
    /**
     * After any onClick at most one of these flags is true; shffl and rpt hold the same choice as
     * 1 or 0 in static fields.
     */
    public boolean isShuffle = false, isRepeat = false;
    public static int shffl = 0, rpt = 0;
    private SensorManager mSensorManager;
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity
    /**
     * Starts as a locally constructed object and is replaced by the bound instance in
     * onServiceConnected. It is set to null on disconnect, which the null checks in playPause,
     * onProgressChanged and the sensor listener test for.
     */
    private MusicService mService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_player, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Views must be looked up before initializeListeners attaches listeners to them.
        initializeView();
        initializeListeners();
    }

    private void initializeView()
    {
        // Until binding completes, the Updater and the buttons call this local object rather than
        // the running service.
        mService = new MusicService();
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        mAccel = 0.00f;
        // Both readings start at gravity so the first event is compared with a device at rest.
        // From zero, a resting first reading of 9.81 would give mAccel 9.81, above the shake
        // threshold of 5, and skip a song at once.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
        imageViewPlay = (ImageView) rootView.findViewById(R.id.imageViewPlay);
        imageViewNext = (ImageView) rootView.findViewById(R.id.imageViewNext);
        imageViewPrev = (ImageView) rootView.findViewById(R.id.imageViewPrev);
        imageViewRept = (ImageView) rootView.findViewById(R.id.imageViewRepeat);
        imageViewShuffle = (ImageView) rootView.findViewById(R.id.imageViewShuffle);
        imageViewBlur = (ImageView) rootView.findViewById(R.id.imageViewBlur);
        imageViewAlbumArt = (ImageView) rootView.findViewById(R.id.imageViewAlbmArt);
        imageViewSongIcon = (ImageView) rootView.findViewById(R.id.songImage);
        textViewArtistName = (TextView) rootView.findViewById(R.id.textViewArtistName);
        textViewSongTitle = (TextView) rootView.findViewById(R.id.textViewSongTitle);
        textViewStatdurr = (TextView) rootView.findViewById(R.id.textViewStartTime);
        textViewTotaldurr = (TextView) rootView.findViewById(R.id.textViewTotalTime);
        seekbarSongProgress = (SeekBar) rootView.findViewById(R.id.seekbarSongProgress);

    }

    private void initializeListeners()
    {
        imageViewPlay.setOnClickListener(this);
        imageViewPrev.setOnClickListener(this);
        imageViewNext.setOnClickListener(this);
        imageViewShuffle.setOnClickListener(this);
        imageViewRept.setOnClickListener(this);
        seekbarSongProgress.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Turning repeat on also clears shuffle, both the flag and its icon. Turning it off
            // zeroes both static ints.
            case R.id.imageViewRepeat:
                if (isRepeat)
                {
                    isRepeat = false;
                    rpt = 0;
                    shffl = 0;
                    imageViewRept.setImageResource(R.drawable.repeat);
                } else
                {
                    isRepeat = true;
                    rpt = 1;
                    shffl = 0;
                    isShuffle = false;
                    imageViewRept.setImageResource(R.drawable.repeat_selected_one);
                    imageViewShuffle.setImageResource(R.drawable.shffle);
                }

                break;
            case R.id.imageViewPrev:
                playPrevSong();
                break;
            case R.id.imageViewPlay:
                playPause();
                break;
            case R.id.imageViewNext:
                playNextSong();
                break;
            case R.id.imageViewShuffle:
                // Mirror of the repeat case: turning shuffle on clears repeat and resets the
                // repeat icon.
                if (isShuffle)
                {
                    isShuffle = false;
                    shffl = 0;
                    rpt = 0;
                    imageViewShuffle.setImageResource(R.drawable.shffle);
                } else
                {
                    isShuffle = true;
                    shffl = 1;
                    rpt = 0;
                    isRepeat = false;
                    imageViewShuffle.setImageResource(R.drawable.shffle_selected);
                    imageViewRept.setImageResource(R.drawable.repeat);
                }

                break;

            default:
                break;
        }
    }
    public ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to MusicService, cast the IBinder and get the MusicService instance
            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
            // From here on, every call goes to the bound service instance.
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            mService = null;
        }
    };
    /**
     * A Handler built with no Looper uses the thread that creates the fragment. That is the main
     * thread, so Updater can touch views directly.
     */
    private Handler updateHandler = new Handler();

    /**
     * One chain of these runs per onStart. Each run reads the service state and posts itself
     * again.
     */
    private class Updater implements Runnable
    {
        @Override
        public void run()
        {
            if (MusicService.mPlayer != null)
            {
                // Position comes from the service, duration straight from the static player.
                final int position = mService.getPosition();
                final int duration = MusicService.mPlayer.getDuration();
                textViewStatdurr.setText(AudioFile.formatDuration(position));
                textViewTotaldurr.setText(AudioFile.formatDuration(duration));
                // Max is set before progress so the new progress is not clamped to an old max.
                // After the no-player branch set max to 0, setting progress 30000 first would
                // clamp it to 0.
                seekbarSongProgress.setMax(duration);
                seekbarSongProgress.setProgress(position);

                if (mService.s == 0)
                {
                    mService.s = 1;
                }
                textViewSongTitle.setText(AudioFile.song_name);
                textViewArtistName.setText(AudioFile.artist_name);

                // Stopped and Paused both show the play icon; only Playing shows pause.
                switch (mService.mState)
                {
                    case Stopped:
                        imageViewPlay.setImageResource(R.drawable.play_selector);
                        break;
                    case Paused:
                        imageViewPlay.setImageResource(R.drawable.play_selector);
                        break;
                    case Playing:
                        imageViewPlay.setImageResource(R.drawable.pause_selector);

                        break;
                }
            } else
            {
                // With no player the bar is emptied and the play icon shown.
                seekbarSongProgress.setMax(0);
                seekbarSongProgress.setProgress(0);
                imageViewPlay.setImageResource(R.drawable.play_selector);

            }

            // Reposting keeps the loop alive until onStop removes all callbacks from this Handler.
            updateHandler.postDelayed(this, 200); // five times a second
        }
    }

    /**
     * Repeat reloads the current index and shuffle picks one at random. Otherwise it steps back
     * and wraps: with 5 songs, index 0 goes to 4. With an empty list no index is chosen, but the
     * play request is still sent.
     */
    private void playPrevSong()
    {
        // The three arrays are read at the same index i as parallel lists, so each branch copies
        // one consistent entry into AudioFile.
        if (mService.id_arr != null)
        {
            if (isRepeat)
            {
                AudioFile.id = mService.id_arr[mService.i];
                AudioFile.song_name = mService.songs_arr[mService.i];
                AudioFile.artist_name = mService.artist_arr[mService.i];
            } else if (isShuffle)
            {
                Random rand = new Random();
                mService.i = rand.nextInt(mService.songs_arr.length);
                AudioFile.id = mService.id_arr[mService.i];
                AudioFile.song_name = mService.songs_arr[mService.i];
                AudioFile.artist_name = mService.artist_arr[mService.i];
            } else if (mService.i > 0)
            {
                mService.i--;
                AudioFile.id = mService.id_arr[mService.i];
                AudioFile.song_name = mService.songs_arr[mService.i];
                AudioFile.artist_name = mService.artist_arr[mService.i];

            } else
            {
                mService.i = mService.songs_arr.length - 1;
                AudioFile.id = mService.id_arr[mService.i];
                AudioFile.song_name = mService.songs_arr[mService.i];
                AudioFile.artist_name = mService.artist_arr[mService.i];
            }
        }

        if (mService != null)
        {
            mService.processPlayNowRequest();
        }
    }

    /**
     * Works like playPrevSong in the forward direction. Repeat keeps i, and shuffle draws any
     * index, including the current one. Otherwise it steps forward and wraps: with 5 songs, index
     * 4 goes to 0.
     */
    private void playNextSong()
    {
        if (mService.id_arr != null)
        {
            if (isRepeat)
            {
                AudioFile.id = mService.id_arr[mService.i];
                AudioFile.song_name = mService.songs_arr[mService.i];
                AudioFile.artist_name = mService.artist_arr[mService.i];
            } else if (isShuffle)
            {
                Random rand = new Random();
                // nextInt(length) returns a value from 0 to length - 1, so every song can be
                // picked.
                mService.i = rand.nextInt(mService.songs_arr.length);
                AudioFile.id = mService.id_arr[mService.i];
                AudioFile.song_name = mService.songs_arr[mService.i];
                AudioFile.artist_name = mService.artist_arr[mService.i];
            } else if (mService.i < mService.id_arr.length - 1)
            {
                mService.i++;
                AudioFile.id = mService.id_arr[mService.i];
                AudioFile.song_name = mService.songs_arr[mService.i];
                AudioFile.artist_name = mService.artist_arr[mService.i];
            } else
            {
                mService.i = 0;
                AudioFile.id = mService.id_arr[mService.i];
                AudioFile.song_name = mService.songs_arr[mService.i];
                AudioFile.artist_name = mService.artist_arr[mService.i];
            }
        }

        // Playback is requested only after AudioFile holds the newly chosen entry.
        if (mService != null)
        {
            mService.processPlayNowRequest();
        }
    }


    /**
     * With a player, this toggles play and pause. Without one, it copies the current index's
     * metadata into AudioFile, but only if the list is non-empty, then starts playback.
     */
    private void playPause()
    {

        if (mService != null)
        {
            if(MusicService.mPlayer != null)
            {
                mService.processPlayPauseRequest();
            }
            else
            {
                if (mService.id_arr != null) {
                    AudioFile.id = mService.id_arr[mService.i];
                    AudioFile.song_name = mService.songs_arr[mService.i];
                    AudioFile.artist_name = mService.artist_arr[mService.i];
                }
                mService.processPlayNowRequest();
            }
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // fromUser filters out the setProgress calls made by Updater. Without it, every 200 ms
        // refresh would seek the player back to the position it just reported.
        if (fromUser && mService != null)
            mService.setPosition(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStart()
    {
        super.onStart();
        Intent intent = new Intent(getActivity(), MusicService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. Binding completes
        // asynchronously, so the first Updater runs may still use the local mService.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        updateHandler.postDelayed(new Updater(), 200); // five times a second
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stops the updater posted in onStart; the next onStart posts a new one.
        updateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the binding made in onStart.
        getActivity().unbindService(mConnection);
    }

    // Shaking the device skips to the next song while playing
    private final SensorEventListener mSensorListener = new SensorEventListener()
    {

        @Override
        public void onSensorChanged(SensorEvent se)
        {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            // Magnitude of the acceleration vector, including gravity.
            mAccelCurrent = (float) Math.sqrt((x * x + y * y + z * z));
            float delta = mAccelCurrent - mAccelLast;
            // Each event decays the old value by 10% and adds the latest change. At rest delta is
            // 0 and mAccel shrinks toward 0. A jump from 9.8 to 16 adds 6.2 and crosses the
            // threshold of 5.
            mAccel = mAccel * 0.9f + delta;

            if (mService != null && MusicService.mPlayer != null)
            {
                if (mAccel > 5)
                {
                    // Shakes while paused or stopped do nothing.
                    if (MusicService.mPlayer.isPlaying())
                    {
                        playNextSong();
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers again after onPause removed the listener.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // No sensor events arrive while the fragment is paused.
        mSensorManager.unregisterListener(mSensorListener);
    }
}
