package com.zenretec.equalizermusicplayer.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The equalizer preset list: one row of the given TextView layout per preset name.
 */
public class PresetList extends ArrayAdapter<String>
{
    public PresetList(Context context, int layout, List<String> presets)
    {
        super(context, layout, presets);
    }
}
