/*
 * Tests the effects screen. Band sliders and presets change the equalizer's band levels, the
 * sliders follow the device's level range, and a recreated screen keeps the same equalizer count.
 * The volume and balance knobs set the music volume, the player's channel volumes and the knob
 * image rotations, and a headphone hint appears when no headphones are on. Knob turns go through
 * turn, which touches the arc at a given angle.
 */
package com.zenretec.equalizermusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretec.equalizermusicplayer.services.MusicService;

import org.junit.Test;

import device.Device;
import device.DeviceEqualizer;

public class EffectsTest extends AppOnDevice
{
    private static final String[] SONGS = {"Alice/Alpha:60", "Bob/Beta:60"};
    private static final int[] BARS = {R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4, R.id.bar5};

    /** Touches the knob's arc at the angle, in degrees clockwise from straight up, and lets go. */
    private void turn(int arc, double degrees) throws InterruptedException
    {
        View view = view(arc);
        // SeekArc reads only the angle of the touch, so any distance from the centre works; a
        // third of the smaller side keeps the point inside the view.
        double r = Math.min(view.getWidth(), view.getHeight()) / 3.0, a = Math.toRadians(degrees);
        // x grows with sin and y shrinks with cos, matching the clockwise-from-up angle that
        // SeekArc computes.
        Device.touch(view, (float) (view.getWidth() / 2.0 + r * Math.sin(a)), (float) (view.getHeight() / 2.0 - r * Math.cos(a)),
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        Device.settle();
    }

    private PopupWindow presets()
    {
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private View hint()
    {
        // Null when no snackbar is on screen.
        return activity.findViewById(android.support.design.R.id.snackbar_text);
    }

    @Test
    public void draggingABandSliderSetsItsLevel() throws Exception
    {
        start(SONGS);
        SeekBar bar = view(R.id.bar2);
        // bottom is where progress 0 lies and track is the usable height, following
        // VerticalSeekBar's touch formula.
        int bottom = bar.getHeight() - bar.getPaddingLeft(), track = bottom - bar.getPaddingRight();
        // Three quarters up the track: 2250 is 0.75 of 3000, the width of the -1500 to 1500 range,
        // and the band level is 2250 - 1500 = 750.
        Device.touch(bar, bar.getWidth() / 2f, bottom - 0.75f * track, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(2250, bar.getProgress());
        assertEquals(750, new Equalizer(0, 0).getBandLevel((short) 1));
        // A touch at the very bottom gives progress 0, the lowest level, -1500.
        Device.touch(bar, bar.getWidth() / 2f, bottom, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(-1500, new Equalizer(0, 0).getBandLevel((short) 1));
    }

    @Test
    public void choosingAPresetAppliesItAndMovesTheSliders() throws Exception
    {
        start(SONGS);
        tap(R.id.textViewPresetName);
        assertTrue(presets().isShowing());
        ListView list = (ListView) presets().getContentView();
        assertEquals(10, list.getCount());
        assertEquals("Rock", list.getAdapter().getItem(9));
        list.performItemClick(null, 9, 9);
        assertFalse(presets().isShowing());
        assertEquals("Rock", ((TextView) view(R.id.textViewPresetName)).getText());
        int[] rock = {500, 300, -100, 300, 500};
        Equalizer equalizer = new Equalizer(0, 0);
        for (int band = 0; band < 5; band++)
        {
            assertEquals(rock[band], equalizer.getBandLevel((short) band));
            // Slider progress is the level shifted up by 1500, so -100 shows as 1400.
            assertEquals(rock[band] + 1500, ((SeekBar) view(BARS[band])).getProgress());
        }
        // A tap on the preset name opens the list when it is closed and closes it when it is open.
        tap(R.id.textViewPresetName);
        assertTrue(presets().isShowing());
        tap(R.id.textViewPresetName);
        assertFalse(presets().isShowing());
    }

    @Test
    public void slidersKeepTheLevelsOnADeviceWithAnotherRange() throws Exception
    {
        // The range is narrowed and a preset applied before start, so the sliders must show levels
        // that were already set, now shifted by 1200.
        DeviceEqualizer.range = new short[]{-1200, 1200};
        Equalizer equalizer = new Equalizer(0, 0);
        equalizer.usePreset((short) 1);
        start(SONGS);
        int[] classical = {500, 300, -200, 400, 400};
        for (int band = 0; band < 5; band++)
        {
            assertEquals(classical[band], equalizer.getBandLevel((short) band));
            assertEquals(classical[band] + 1200, ((SeekBar) view(BARS[band])).getProgress());
        }
        tap(R.id.textViewPresetName);
        ((ListView) presets().getContentView()).performItemClick(null, 9, 9);
        int[] rock = {500, 300, -100, 300, 500};
        for (int band = 0; band < 5; band++)
        {
            assertEquals(rock[band], equalizer.getBandLevel((short) band));
            assertEquals(rock[band] + 1200, ((SeekBar) view(BARS[band])).getProgress());
        }
    }

    @Test
    public void aRecreatedScreenKeepsOneEqualizer() throws Exception
    {
        start(SONGS);
        // Equal held counts before and after recreation mean the new screen added no equalizer.
        int held = DeviceEqualizer.held;
        controller.recreate();
        Device.settle();
        assertEquals(held, DeviceEqualizer.held);
    }

    @Test
    public void turningTheVolumeKnobSetsTheMusicVolume() throws Exception
    {
        start(SONGS);
        // 90 degrees, the 3 o'clock point, lies 240 degrees along the arc, and the knob image's
        // rotation is expected to match.
        turn(R.id.volume, 90);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(240f, view(R.id.imageViewVolumeKnob).getRotation(), 0f);
    }

    @Test
    public void turningTheBalanceKnobSetsTheChannelsAndHintsAtHeadphones() throws Exception
    {
        start(SONGS);
        tapRow(0);
        // -75 degrees lies 75 along the arc: the left channel stays full, the right drops to half,
        // and with no headphones the hint shows.
        turn(R.id.balance, -75);
        assertEquals(1f, shadowOf(MusicService.mPlayer).getLeftVolume(), 0.001f);
        assertEquals(0.5f, shadowOf(MusicService.mPlayer).getRightVolume(), 0.001f);
        assertEquals(75f, view(R.id.imageViewBalancesKnob).getRotation(), 0f);
        assertEquals("Plug in Headphone To Enjoy Better Effects...", ((TextView) hint()).getText().toString());
    }

    @Test
    public void balanceAtAndAboveTheCentre() throws Exception
    {
        start(SONGS);
        tapRow(0);
        // Straight up, at the centre, both channels stay full; +75 mirrors -75 and halves the left
        // instead.
        turn(R.id.balance, 0);
        assertEquals(1f, shadowOf(MusicService.mPlayer).getLeftVolume(), 0.001f);
        assertEquals(1f, shadowOf(MusicService.mPlayer).getRightVolume(), 0.001f);
        turn(R.id.balance, 75);
        assertEquals(0.5f, shadowOf(MusicService.mPlayer).getLeftVolume(), 0.001f);
        assertEquals(1f, shadowOf(MusicService.mPlayer).getRightVolume(), 0.001f);
        assertEquals(225f, view(R.id.imageViewBalancesKnob).getRotation(), 0f);
    }

    @Test
    public void noHintWithWiredOrBluetoothHeadphones() throws Exception
    {
        start(SONGS);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A wired headset or Bluetooth A2DP, either one, is enough to keep the hint away.
        audio.setWiredHeadsetOn(true);
        turn(R.id.balance, 30);
        assertNull(hint());
        audio.setWiredHeadsetOn(false);
        audio.setBluetoothA2dpOn(true);
        turn(R.id.balance, 30);
        assertNull(hint());
    }
}
