package com.zenretec.equalizermusicplayer.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;

import com.zenretec.equalizermusicplayer.R;
import com.zenretec.equalizermusicplayer.activity.MainActivity;
import com.zenretec.equalizermusicplayer.fragments.PlayerFragment;
import com.zenretec.equalizermusicplayer.supportclasses.AudioFile;
import com.zenretec.equalizermusicplayer.supportclasses.AudioFocusHelper;
import com.zenretec.equalizermusicplayer.supportclasses.BlurTransformation;
import com.zenretec.equalizermusicplayer.supportclasses.MusicFocusable;
import com.bumptech.glide.Glide;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Lifecycle: onCreate loads the song list, clients bind through LocalBinder and call the public
 * methods, and MediaPlayer callbacks move between tracks.
 */
@SuppressLint("NewApi")
public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MusicFocusable, MediaPlayer.OnErrorListener {

    public static ArrayList<String> songlist;

    static final String TAG = "Music Equalizer";
    public static MediaPlayer mPlayer = null;
    private AudioFocusHelper mAudioFocusHelper = null;
    View view;
    LayoutInflater inflater;
    /**
     * Index of the current track in the parallel arrays songs_arr, id_arr, artist_arr, durr and
     * albmidlong.
     */
    public int i = 0;
    public NotificationManager mNotificationManager;
    public ArrayList<String> songs;
    public String[] songs_arr;
    /**
     * Stays null until LoadSongName finishes, and stays null when the device has no songs.
     */
    public Long[] id_arr;
    public Long[] durr;
    public String[] artist_arr;
    public Long[] albmidlong;
    public int s = 0;

    /**
     * Preparing covers the time from prepareAsync until onPrepared, and Paused keeps the player so
     * it can resume without preparing again.
     */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    };

    public State mState = State.Stopped;

    enum PauseReason {
        UserRequest,
        FocusLoss,
    };

    boolean mStartPlayingAfterRetrieve = false;

    Uri mWhatToPlayAfterRetrieve = null;

    PauseReason mPauseReason = PauseReason.UserRequest;

    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    };

    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    /**
     * The volume while another app holds focus and lets us duck, a tenth of full volume.
     */
    public final float DUCK_VOLUME = 0.1f;

    final int NOTIFICATION_ID = 1;

    Notification mNotification = null;

    /**
     * Makes sure the media player exists and has been reset. This will create
     * the media player if needed, or reset the existing media player if one
     * already exists.
     */
    void createMediaPlayerIfNeeded() {


        // Listeners and the wake mode are set only when the player is created, so a reset player
        // keeps them.
        if (mPlayer == null) {

            mPlayer = new MediaPlayer();

            // A partial wake lock keeps the CPU running while audio plays with the screen off.
            mPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
        }
        else
            mPlayer.reset();
    }


    @Override
    public void onCreate() {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        view = inflater.inflate(R.layout.fragment_player, null);
        // Loads asynchronously, so the song arrays can still be null when the first play request
        // arrives.
        new LoadSongName().execute();

        // Below SDK 8 there is no helper, so focus is treated as always held and the request and
        // abandon calls do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        else
            mAudioFocus = AudioFocus.Focused;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_STICKY;  // Means we started the service, but don't want it to
        // stop; assume we'll perform the stop explicitly
    }


    public void processPlayPauseRequest() {
        switch (mState) {
            case Stopped:
                tryToGetAudioFocus();
                playNextSong();
                break;
            case Paused:
                // Resumes the prepared player where it stopped, without preparing again.
                tryToGetAudioFocus();
                mState = State.Playing;
                setUpAsForeground(null);
                configAndStartMediaPlayer();
                break;
            case Playing:
            case Preparing:
                mState = State.Paused;
                mPlayer.pause();
                // false keeps the player so a later resume can continue from the same position.
                relaxResources(false);
                giveUpAudioFocus();
                break;
        }
    }
    public void processPlayNowRequest()
    {
        tryToGetAudioFocus();
        playNextSong();
    }
    public void setPosition(int pos)
    {
        if(mPlayer != null)
        {
        mPlayer.seekTo(pos);}
    }
    /**
     * stopForeground(true) also removes the notification. Pass true only when the player will not
     * be needed again.
     */
    void relaxResources(boolean releaseMediaPlayer) {

        stopForeground(true);
        if (releaseMediaPlayer && mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    void giveUpAudioFocus() {
        // The state is cleared only when the helper reports that focus was abandoned.
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    /**
     * Reconfigures MediaPlayer according to audio focus settings and
     * starts/restarts it. This method starts/restarts the MediaPlayer
     * respecting the current audio focus state. So if we have focus, it will
     * play normally; if we don't have focus, it will either leave the
     * MediaPlayer paused or set it to the duck volume, depending on what is
     * allowed by the current focus settings. This method assumes mPlayer !=
     * null, so if you are calling it, you have to do so from a context where
     * you are sure this is the case.
     */
    void configAndStartMediaPlayer() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause,
            // even if mState
            // is State.Playing. But we stay in the Playing state so that we
            // know we have to resume
            // playback once we get the focus back.
            if (mPlayer.isPlaying())
                mPlayer.pause();
            return;
        } else if (mAudioFocus == AudioFocus.NoFocusCanDuck)
            mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        else
            mPlayer.setVolume(1.0f, 1.0f); // we can be loud
        if (!mPlayer.isPlaying())
            mPlayer.start();
    }

    void say(String message) {

    }

    void tryToGetAudioFocus() {

        // If the request fails the state is left as it is, and configAndStartMediaPlayer then
        // decides whether to play.
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    /**
     * Plays AudioFile.id, not id_arr[i]. Callers set AudioFile.id first, as onCompletion and
     * LoadSongName do.
     */
    void playNextSong() {
        mState = State.Stopped;
        relaxResources(false);


        // When there are no songs nothing is played and the state stays Stopped.
        s = 0;
        // The song list may not be loaded yet, or the device may have no songs
        int length = id_arr != null ? id_arr.length : 0;

        try {
            if (length != 0) {

                createMediaPlayerIfNeeded();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // reset() in createMediaPlayerIfNeeded must run first, because setDataSource works
                // only on an idle player.
                mPlayer.setDataSource(getApplicationContext(), new AudioFile(AudioFile.id).getUri());

                try {
                    // openInputStream throws FileNotFoundException when the album has no artwork,
                    // which sends control to the fallback below.
                    InputStream in = getApplicationContext().getContentResolver().openInputStream(getImageUri(albmidlong[i]));
                    AudioFile.bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    Glide.with(getApplicationContext()).load(getImageUri(albmidlong[i])).error(R.drawable.large_icon).into(PlayerFragment.imageViewSongIcon);
                    Glide.with(getApplicationContext()).load(getImageUri(albmidlong[i])).error(R.drawable.large_icon).into(PlayerFragment.imageViewAlbumArt);
                    Glide.with(getApplicationContext()).load(getImageUri(albmidlong[i])).error(R.drawable.large_icon).bitmapTransform(new BlurTransformation(getApplicationContext())).into(PlayerFragment.imageViewBlur);

                } catch (FileNotFoundException e) {
                    // No album art: fall back to the default icon
                    AudioFile.bmp = BitmapFactory.decodeResource(getResources(), R.drawable.large_icon);
                    Glide.with(getApplicationContext()).load(getImageUri(albmidlong[i])).error(R.drawable.large_icon).into(PlayerFragment.imageViewSongIcon);
                    Glide.with(getApplicationContext()).load(getImageUri(albmidlong[i])).error(R.drawable.large_icon).into(PlayerFragment.imageViewAlbumArt);
                    Glide.with(getApplicationContext()).load(getImageUri(albmidlong[i])).error(R.drawable.large_icon).bitmapTransform(new BlurTransformation(getApplicationContext())).into(PlayerFragment.imageViewBlur);
                }

                // The state must be Preparing before prepareAsync, because onPrepared moves it to
                // Playing and starts playback.
                mState = State.Preparing;
                setUpAsForeground("Music (loading)");
                mPlayer.prepareAsync();
            }
        } catch (IOException e) {
            e.printStackTrace();

        }

    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Repeat keeps i unchanged and replays the same track, shuffle picks at random, and
        // otherwise i steps on, wrapping from the last index to 0.
        if (PlayerFragment.rpt == 1) {

            AudioFile.id = id_arr[i];
            AudioFile.song_name = songs_arr[i];
            AudioFile.artist_name = artist_arr[i];

        } else if (PlayerFragment.shffl == 1) {
            Random rand = new Random();
            // Picks uniformly from 0 to length - 1. For example, with 5 songs this is nextInt(5),
            // which gives 0 to 4 and may repeat the current track.
            i = rand.nextInt(id_arr.length);
            AudioFile.id = id_arr[i];
            AudioFile.song_name = songs_arr[i];
            AudioFile.artist_name = artist_arr[i];

        } else if (id_arr.length - 1 > i) {
            i++;
            AudioFile.id = id_arr[i];
            AudioFile.song_name = songs_arr[i];
            AudioFile.artist_name = artist_arr[i];
        } else {
            i = 0;
            AudioFile.id = id_arr[i];
            AudioFile.song_name = songs_arr[i];
            AudioFile.artist_name = artist_arr[i];
        }
        playNextSong();

    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mState = State.Playing;
        // Posts under id 1, the same id as the foreground notification, so it replaces that
        // notification instead of adding a second one.
        updateNotification(AudioFile.song_name);
        configAndStartMediaPlayer();
    }

    void updateNotification(String text) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notifyIntent);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentTitle("Music Player");
        mBuilder.setContentText(AudioFile.song_name);
        mBuilder.setSmallIcon(R.drawable.music_icon);

        // Reassigns the shared bitmap, so each call scales the result of the previous one, always
        // to 72 by 72.
        AudioFile.bmp = Bitmap.createScaledBitmap(AudioFile.bmp, 72, 72, true);

        mBuilder.setLargeIcon(AudioFile.bmp);
        mBuilder.setContentIntent(notifyPendingIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    void setUpAsForeground(String text) {


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, MainActivity.class);


        mBuilder.setLargeIcon(AudioFile.bmp);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notifyIntent);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentTitle("Music Player");

        mBuilder.setContentText(AudioFile.song_name);

        mBuilder.setSmallIcon(R.drawable.music_icon);

        AudioFile.bmp = Bitmap.createScaledBitmap(AudioFile.bmp, 72, 72, true);

        mBuilder.setLargeIcon(AudioFile.bmp);
        mBuilder.setContentIntent(notifyPendingIntent);
        // Foreground status keeps the service running while music plays in the background.
        startForeground(NOTIFICATION_ID, mBuilder.build());

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A song that fails while it is being prepared can't be played, so it is not tried again.
        boolean played = mState != State.Preparing;
        mState = State.Stopped;
        relaxResources(true);
        giveUpAudioFocus();
        if (played)
            processPlayNowRequest();
        // Returning true marks the error as handled, so onCompletion is not called afterwards. A
        // song that had played is played again from AudioFile.id on a new player.
        return true;
    }

    @Override
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;
        // restart media player with new focus settings
        if (mState == State.Playing)
            configAndStartMediaPlayer();
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mPlayer != null && mPlayer.isPlaying())
            configAndStartMediaPlayer();
    }

    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        mState = State.Stopped;
        relaxResources(true);
        giveUpAudioFocus();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The binder hands out this instance directly, so clients must run in the same process.
     */
    public final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public MusicService getService() {
            // Return this instance so clients can call public methods
            return MusicService.this;
        }
    }

    public int getPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;

    }

    public class LoadSongName extends AsyncTask<Object, Object, Object> {

        ArrayList<String> songs;
        ArrayList<Long> sngid;
        ArrayList<Long> durationarr;
        ArrayList<String> songartist;
        ArrayList<Long> albmid;
        public int count;
        public Cursor cursor;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            songs = new ArrayList<>();
            sngid = new ArrayList<>();
            albmid = new ArrayList<>();
            durationarr = new ArrayList<>();
            songartist = new ArrayList<>();
        }


        @Override
        protected Object doInBackground(Object... params) {

            String[] projection = {
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM_ID
            };

            // Title order fixes the index order that i walks through in onCompletion.
            String ORDER = MediaStore.Audio.Media.TITLE + " ASC";
            cursor = getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    ORDER);

            count = cursor.getCount();
            if (cursor.moveToFirst()) {

                int songname = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                int songid = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                int artist = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                int duration = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
                int albmidint = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);

                do {
                    songs.add(cursor.getString(songname));
                    sngid.add(cursor.getLong(songid));
                    songartist.add(cursor.getString(artist));
                    durationarr.add(cursor.getLong(duration));
                    albmid.add(cursor.getLong(albmidint));


                    // The arrays are rebuilt after every row, so after the loop each holds all
                    // rows at matching indexes.
                    songs_arr = songs.toArray(new String[songs.size()]);
                    id_arr = sngid.toArray(new Long[sngid.size()]);
                    artist_arr = songartist.toArray(new String[songartist.size()]);
                    durr = durationarr.toArray(new Long[durationarr.size()]);
                    albmidlong = albmid.toArray(new Long[albmid.size()]);

                } while (cursor.moveToNext());
            }
            cursor.close();




            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // id_arr stays null when no songs were found
            if (id_arr != null && id_arr.length != 0) {
                AudioFile.id = id_arr[0];
            }


        }
    }

    public Uri getImageUri(Long albm_id) {

        final Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");

        return ContentUris.withAppendedId(sArtworkUri, albm_id);


    }

}
