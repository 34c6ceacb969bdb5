package com.zenretec.equalizermusicplayer.supportclasses;

/**
 * Told by AudioFocusHelper when music audio focus is gained or lost.
 */
public interface MusicFocusable
{
    void onGainedAudioFocus();

    /**
     * canDuck is true when playback may go on at a lowered volume.
     */
    void onLostAudioFocus(boolean canDuck);
}
