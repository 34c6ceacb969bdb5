/*
 * Lists all audio entries in the external MediaStore, sorted by title, each with its title,
 * artist, formatted duration and album-art thumbnail, and loads a banner ad. The query runs once
 * in onActivityCreated. Its rows are collected into lists and turned into parallel arrays that the
 * adapter reads by row position. Tapping a row passes that position to the host activity through
 * Playable.playListSong. The host must therefore implement Playable, and the data must be loaded
 * before the adapter is attached.
 */
package com.zenretec.equalizermusicplayer.fragments;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.equalizermusicplayer.R;
import com.zenretec.equalizermusicplayer.supportclasses.AudioFile;
import com.zenretec.equalizermusicplayer.supportclasses.Playable;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class SongFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private View rootView;
    private ListView songList;
    /**
     * Parallel arrays: the same index is the same MediaStore row. They stay null when the query
     * returns no rows.
     */
    private String[] songs_arr, artist_arr;
    private Long[] id_arr, durr, albmidlong;
    private ArrayList<Long> durationarr, albmid;
    private ArrayList<String> songs, songartist;
    private ArrayList<Long> sngid;
    private AdView adView;
    private InterstitialAd interstitial;
    private Playable playable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_song, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the host activity does not implement Playable.
        playable = (Playable) getActivity();
        initializeView();
        // Runs before initializeListeners, because the adapter set there reads the arrays this
        // fills.
        getDataFromCursor();
        initializeListeners();
        setAd();
    }

    private void setAd()
    {
        adView = (AdView)rootView.findViewById(R.id.adView);
        // A default request with no extra targeting options.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    private void getDataFromCursor()
    {
        songs = new ArrayList<>();
        sngid = new ArrayList<>();
        albmid = new ArrayList<>();
        durationarr = new ArrayList<>();
        songartist = new ArrayList<>();
        // The projection limits the query to these five columns.
        String[] proj = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID};

        String ORDER = MediaStore.Audio.Media.TITLE + " ASC";

        // A null selection returns every row of the external audio table.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, ORDER);
        cursor.getCount();

        // On an empty result moveToFirst is false and the arrays stay null, which the adapter's
        // getCount handles.
        if (cursor.moveToFirst())
        {
            // Column indices are looked up once, outside the loop.
            int songname = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int songid = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int artist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int duration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int albmidint = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            do
            {
                songs.add(cursor.getString(songname));
                sngid.add(cursor.getLong(songid));
                songartist.add(cursor.getString(artist));
                durationarr.add(cursor.getLong(duration));
                albmid.add(cursor.getLong(albmidint));
                // The arrays are rebuilt from the lists after each row, so once the loop ends they
                // hold all rows in title order.
                songs_arr = songs.toArray(new String[songs.size()]);
                id_arr = sngid.toArray(new Long[sngid.size()]);
                artist_arr = songartist.toArray(new String[songartist.size()]);
                durr = durationarr.toArray(new Long[durationarr.size()]);
                albmidlong = albmid.toArray(new Long[albmid.size()]);
            } while (cursor.moveToNext());
        }

        // All values are already copied out, so the cursor can be released.
        cursor.close();

    }

    private void initializeListeners()
    {
        songList.setAdapter(new ItemAdapter());
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the index into the title-sorted arrays behind this list.
                playable.playListSong(position);
            }
        });
    }

    private void initializeView()
    {
        songList = (ListView) rootView.findViewById(R.id.songList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder
    {
        TextView text;
        TextView artist_name;
        TextView duration;
        ImageView image;
    }

    class ItemAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // No songs found leaves the array unset
            return songs_arr == null ? 0 : songs_arr.length;
        }

        @Override
        public Object getItem(int position)
        {
            // The position serves as both item and id, because rows are identified only by their
            // array index.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Only new rows are inflated and looked up; recycled rows take their holder back from
            // the tag.
            if (convertView == null)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.name);
                holder.image = (ImageView) convertView.findViewById(R.id.thumb);
                holder.artist_name = (TextView) convertView.findViewById(R.id.artist_name);
                holder.duration = (TextView) convertView.findViewById(R.id.duration);
                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(songs_arr[position]);
            holder.artist_name.setText(artist_arr[position]);
            holder.duration.setText(AudioFile.formatDuration(durr[position]));
            // Glide loads the album-art URI for this row's album id and shows music_icon if the
            // load fails.
            Glide.with(getActivity()).load(getImageUri(albmidlong[position])).error(R.drawable.music_icon).into(holder.image);
            return convertView;
        }
    }

    public Uri getImageUri(Long albm_id)
    {
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(sArtworkUri, albm_id);
    }

}
