package com.zenretec.equalizermusicplayer.supportclasses;

/**
 * Implemented by the activity that hosts the song list, which plays the tapped row.
 */
public interface Playable
{
    void playListSong(int position);
}
