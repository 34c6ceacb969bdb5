// Stand-in for the device's media library (MediaStore), which Robolectric lacks: a ContentProvider
// for the authority "media" over a folder of audio files, <folder>/<artist>/<title>.wav (WAV, AIFF
// or AU, the formats javax.sound.sampled reads). Each folder of songs is an album; an image file
// beside the songs is its cover.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class MediaLibrary extends ContentProvider
{
    static File folder;

    /** One song of the library: the row MediaStore gives for it. */
    static class Song
    {
        long id, albumId, duration;
        String title, artist;
    }

    /** The library's songs, numbered in path order, and the album folders, numbered from 1. */
    private static List<Song> read(List<Path> albums) throws IOException
    {
        List<Song> songs = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> paths = Files.walk(folder.toPath()))
        {
            files = paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path file : files)
        {
            AudioFileFormat format;
            try
            {
                format = AudioSystem.getAudioFileFormat(file.toFile());
            } catch (UnsupportedAudioFileException notAudio)
            {
                continue;
            }
            Song song = new Song();
            song.id = songs.size() + 1;
            String name = file.getFileName().toString();
            song.title = name.substring(0, name.lastIndexOf('.'));
            song.artist = file.getParent().getFileName().toString();
            song.duration = Math.round(format.getFrameLength() * 1000.0 / format.getFormat().getFrameRate());
            if (!albums.contains(file.getParent()))
                albums.add(file.getParent());
            song.albumId = albums.indexOf(file.getParent()) + 1;
            songs.add(song);
        }
        return songs;
    }

    private SQLiteDatabase db;
    private final List<Path> albums = new ArrayList<>();
    List<Song> songs;

    /** Reads the folder once into a table of its songs in an in-memory SQLite database. */
    @Override
    public boolean onCreate()
    {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, duration INTEGER, album_id INTEGER)");
        try
        {
            songs = read(albums);
            for (Song song : songs)
            {
                ContentValues row = new ContentValues();
                row.put("_id", song.id);
                row.put("title", song.title);
                row.put("artist", song.artist);
                row.put("duration", song.duration);
                row.put("album_id", song.albumId);
                db.insert("audio", null, row);
            }
        } catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Answers from the table, as MediaStore does. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Opens content://media/external/audio/albumart/ID: the cover image in that album's folder. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        try
        {
            int album = Integer.parseInt(uri.getLastPathSegment()) - 1;
            if (album >= 0 && album < albums.size())
            {
                try (Stream<Path> files = Files.list(albums.get(album)))
                {
                    Optional<Path> cover = files.filter(f -> f.toString().toLowerCase().matches(".*\\.(png|jpe?g)"))
                            .sorted().findFirst();
                    if (cover.isPresent())
                        return ParcelFileDescriptor.open(cover.get().toFile(), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } catch (IOException | NumberFormatException e)
        {
            // no such album
        }
        throw new FileNotFoundException("No album art: " + uri);
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
