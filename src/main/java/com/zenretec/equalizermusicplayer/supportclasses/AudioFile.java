package com.zenretec.equalizermusicplayer.supportclasses;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The current song, shared by the screens and MusicService: its MediaStore id, title, artist and
 * album art.
 */
public class AudioFile
{
    public static long id;
    public static String song_name, artist_name;
    public static Bitmap bmp;

    private final long mId;

    public AudioFile(long id)
    {
        mId = id;
    }

    public Uri getUri()
    {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mId);
    }

    /**
     * Milliseconds as m:ss.
     */
    public static String formatDuration(long ms)
    {
        long seconds = ms / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
