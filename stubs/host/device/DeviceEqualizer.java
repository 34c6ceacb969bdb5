// Stand-in for a device's equalizer, which Robolectric's ShadowEqualizer lacks: five bands from
// -1500 to 1500 mB, unless a test gives another device's range, and the ten presets, in the order
// the app lists them. Its levels are those of the device's one output mix, shared by every
// Equalizer. Named in src/test/resources/robolectric.properties.
package device;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer
{
    public static short[] range = {-1500, 1500};

    private static final short[][] PRESETS = {
            {300, 0, 0, 0, 300},       // Normal
            {500, 300, -200, 400, 400}, // Classical
            {600, 0, 200, 400, 100},   // Dance
            {0, 0, 0, 0, 0},           // Flat
            {300, 0, 0, 200, -100},    // Folk
            {400, 100, 900, 300, 0},   // Heavy Metal
            {500, 300, 0, 100, 300},   // Hip Hop
            {400, 200, -200, 200, 500}, // Jazz
            {-100, 200, 500, 100, -200}, // Pop
            {500, 300, -100, 300, 500}, // Rock
    };

    private static short[] levels = new short[5];

    /** Equalizers made and not yet released, each holding one of the device's effects. */
    public static int held;

    public DeviceEqualizer()
    {
        held++;
    }

    @Implementation
    @Override
    protected void native_release()
    {
        held--;
        super.native_release();
    }

    @Implementation
    protected short[] getBandLevelRange()
    {
        return range.clone();
    }

    @Implementation
    protected short getBandLevel(short band)
    {
        return levels[band];
    }

    @Implementation
    protected void setBandLevel(short band, short level)
    {
        levels[band] = level;
    }

    @Implementation
    protected void usePreset(short preset)
    {
        levels = PRESETS[preset].clone();
    }
}
