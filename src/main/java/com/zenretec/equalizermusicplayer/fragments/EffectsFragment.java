/*
 * Drives an equalizer screen. Five vertical sliders map to bands 0 to 4 of an Equalizer. Two arc
 * knobs set the music stream volume and the left/right balance of the service's player, and a
 * label opens a popup of named presets. Setup in onActivityCreated runs in a fixed order: views
 * are bound, then the equalizer is created and the sliders are seeded from its levels, and only
 * then are listeners attached. After that, moving a slider writes a band level. Choosing a preset
 * applies it and moves the sliders to match, and the equalizer is released with the view.
 */
package com.zenretec.equalizermusicplayer.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretec.equalizermusicplayer.R;
import com.zenretec.equalizermusicplayer.adapter.PresetList;
import com.zenretec.equalizermusicplayer.services.MusicService;
import com.zenretec.equalizermusicplayer.supportclasses.SeekArc;
import com.zenretec.equalizermusicplayer.supportclasses.VerticalSeekBar;

import java.util.ArrayList;

public class EffectsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, SeekArc.OnSeekArcChangeListener, View.OnClickListener {

    /**
     * Static, so code outside the fragment can reach the volume knob and arc. Each
     * onActivityCreated overwrites them with the widgets of the newest view.
     */
    public static ImageView imageViewVolumeKnob;
    public static SeekArc volume;
    private View rootView;
    private VerticalSeekBar bar1;
    private VerticalSeekBar bar2;
    private VerticalSeekBar bar3;
    private VerticalSeekBar bar4;
    private VerticalSeekBar bar5;
    private TextView textViewpresetName;
    private ImageView imageViewBalanceKnob;
    private ArrayList<String> presets_name;
    private SeekArc balance;
    private Equalizer equalizer;
    /**
     * Band level bounds in millibels from getBandLevelRange. They shift values between equalizer
     * levels and slider progress, which starts at zero.
     */
    private short maxEQLevel;
    private short minEQLevel;
    /**
     * Scratch copy of bands 0 to 4 read back after a preset is applied, then handed to setBand.
     */
    private int[] bandValue = new int[5];
    private MusicService musicService;
    private short band;
    private AudioManager audioManager;
    private ListView presetlist;
    private PopupWindow presetPopupWindow;

    public EffectsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflates the layout
        rootView = inflater.inflate(R.layout.fragment_effects, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setUpEqualizer reads bar1 to bar5, so initializeView must run before it.
        // initializeListeners must stay last for the reason given inside setUpEqualizer.
        initializeView();
        setUpEqualizer();
        initializeListeners();
    }

    private void initializeView() {
        // Balance changes go through this instance's mPlayer field and do nothing while that field
        // is null.
        musicService = new MusicService();
        // to stream the media and adjust the volume
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        bar1 = (VerticalSeekBar) rootView.findViewById(R.id.bar1);
        bar2 = (VerticalSeekBar) rootView.findViewById(R.id.bar2);
        bar3 = (VerticalSeekBar) rootView.findViewById(R.id.bar3);
        bar4 = (VerticalSeekBar) rootView.findViewById(R.id.bar4);
        bar5 = (VerticalSeekBar) rootView.findViewById(R.id.bar5);
        textViewpresetName = (TextView) rootView.findViewById(R.id.textViewPresetName);
        imageViewVolumeKnob = (ImageView) rootView.findViewById(R.id.imageViewVolumeKnob);
        imageViewBalanceKnob=(ImageView)rootView.findViewById(R.id.imageViewBalancesKnob);
        volume = (SeekArc) rootView.findViewById(R.id.volume);
        balance=(SeekArc)rootView.findViewById(R.id.balance);

        // Rotation and progress of 150 both mark the centre of the balance knob. At that value
        // onProgressChanged gives both channels a volume of 1.
        imageViewBalanceKnob.setRotation(150);
        balance.setProgress(150);
        imageViewBalanceKnob.invalidate();

        volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        int p = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//current music stream volume
        volume.setProgress(p);
        // The knob turns 20 degrees per volume step, so a stream volume of 7 shows as 140 degrees.
        // The arc progress is the raw stream volume index.
        imageViewVolumeKnob.setRotation(p*20);
    }

    //registers the listener
    private void initializeListeners() {

        bar1.setOnSeekBarChangeListener(this);
        bar2.setOnSeekBarChangeListener(this);
        bar3.setOnSeekBarChangeListener(this);
        bar4.setOnSeekBarChangeListener(this);
        bar5.setOnSeekBarChangeListener(this);
        textViewpresetName.setOnClickListener(this);
        volume.setOnSeekArcChangeListener(this);

        balance.setOnSeekArcChangeListener(this);
    }

    //sets up the equilizer
    private void setUpEqualizer() {
        // Priority 0 on audio session 0 attaches the equalizer to the global output mix rather
        // than to a single player's session.
        equalizer = new Equalizer(0, 0);
        equalizer.setEnabled(true);
        minEQLevel = equalizer.getBandLevelRange()[0];
        maxEQLevel = equalizer.getBandLevelRange()[1];
        // Listeners are registered after this, so setting the sliders writes nothing back to the
        // equalizer.
        bar1.setMax(maxEQLevel - minEQLevel);
        // Each bar spans max minus min, and its progress is the band level minus min. With a range
        // of -1500 to 1500, the max is 3000 and a level of 0 sits at 1500. Bands 0 to 4 are read,
        // so the code relies on the equalizer reporting at least five bands.
        bar1.setProgress(equalizer.getBandLevel((short) 0) - minEQLevel);
        bar2.setMax(maxEQLevel - minEQLevel);
        bar2.setProgress(equalizer.getBandLevel((short) 1) - minEQLevel);
        bar3.setMax(maxEQLevel - minEQLevel);
        bar3.setProgress(equalizer.getBandLevel((short) 2) - minEQLevel);
        bar4.setMax(maxEQLevel - minEQLevel);
        bar4.setProgress(equalizer.getBandLevel((short) 3) - minEQLevel);
        bar5.setMax(maxEQLevel - minEQLevel);
        bar5.setProgress(equalizer.getBandLevel((short) 4) - minEQLevel);
    }

    //applies the slider position to its equalizer band
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The slider id picks the band, and progress is shifted back by minEQLevel. Progress 0
        // sets the lowest level and progress at the bar max sets the highest. fromUser is not
        // checked, so every reported change is applied.
        switch (seekBar.getId()) {
            case R.id.bar1:
                equalizer.setBandLevel((short) 0, (short) (minEQLevel + progress));
                break;

            case R.id.bar2:
                equalizer.setBandLevel((short) 1, (short) (minEQLevel + progress));
                break;

            case R.id.bar3:
                equalizer.setBandLevel((short) 2, (short) (minEQLevel + progress));
                break;

            case R.id.bar4:
                equalizer.setBandLevel((short) 3, (short) (minEQLevel + progress));
                break;

            case R.id.bar5:
                equalizer.setBandLevel((short) 4, (short) (minEQLevel + progress));
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    //on progress change rotates the knob and invalidate the progress
    //in this method we can control the volume
    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        switch (seekArc.getId()) {
            case R.id.volume:
                //rotates the knob 20 degrees per volume step
                imageViewVolumeKnob.setRotation(progress*20);
                imageViewVolumeKnob.invalidate();//called to redraw the bitmap object on rotation

                // FLAG_SHOW_UI makes the system show its volume panel on each change.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
                break;

            // For balancing left speaker and right speaker
             case R.id.balance:
                // Progress 150 is the centre. At or below it the left channel stays at 1 and the
                // right scales as progress/150, so 75 gives right 0.5 and 0 mutes the right
                // channel.
                if(progress <=150) {
                    if(musicService.mPlayer != null){
                        musicService.mPlayer.setVolume(1, (float) (progress / 150.0));
                    }
                    // Knob rotation in degrees equals the progress directly, unlike the volume
                    // knob's 20 degrees per step.
                    imageViewBalanceKnob.setRotation(progress);
                    imageViewBalanceKnob.invalidate();
                }
                else {
                    if(musicService.mPlayer != null) {
                        // Above the centre the right channel stays at 1 and the left drops by
                        // (progress - 150)/150, so 225 gives left 0.5 and 300 would mute the left.
                        musicService.mPlayer.setVolume((float) (1.0 - (progress - 150) / 150.0), 1.0f);
                    }
                    imageViewBalanceKnob.setRotation(progress);
                    imageViewBalanceKnob.invalidate();
                }
                break;

        }
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
        // Only releasing the balance arc triggers the headphone hint. Releasing the volume arc
        // does nothing here.
        switch (seekArc.getId()) {
           case  R.id.balance:
               showToast();
               break;

        }
    }

    @Override
    public void onClick(View v) {
        // Compared by reference with the bound label, the only view this fragment registers for
        // clicks.
        if (v == textViewpresetName) {
            setUpPreset();
        }
    }

    private void setUpPreset() {
        // The list is rebuilt on each click. Its order is what ties a name to a preset, because
        // the clicked position is passed to usePreset as the preset index.
        presets_name = new ArrayList<>();
        presets_name.add("Normal");
        presets_name.add("Classical");
        presets_name.add("Dance");
        presets_name.add("Flat");
        presets_name.add("Folk");
        presets_name.add("Heavy Metal");
        presets_name.add("Hip Hop");
        presets_name.add("Jazz");
        presets_name.add("Pop");
        presets_name.add("Rock");

        presetlistdialog();

        // Acts as a toggle. A click while the popup is showing closes it; otherwise the popup
        // drops down under the label with no offset.
        if (presetPopupWindow.isShowing())
            presetPopupWindow.dismiss();
        else
            presetPopupWindow.showAsDropDown(textViewpresetName, 0, 0);
    }

    //shows the preset options
    public void presetlistdialog() {
        // A fresh view, adapter and item listener are built on every call, reading the
        // presets_name list that setUpPreset has just filled.
        View presetView = getActivity().getLayoutInflater().inflate(R.layout.presetlist, null);

        presetlist = (ListView) presetView.findViewById(R.id.listView1);

        presetlist.setAdapter(new PresetList(getActivity(), R.layout.spinner_item, presets_name));

        presetlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The label changes before the preset is applied, whatever the position.
                textViewpresetName.setText(presets_name.get(position));

                // Each case applies the preset whose number equals the position. It then reads
                // bands 0 to 4 back, because the preset's levels are only known to the equalizer,
                // and moves the sliders through setBand. A position outside 0 to 9 changes only
                // the label.
                switch (position) {
                    case 0:
                        equalizer.usePreset((short) 0); //normal preset
                        for (int i = 0; i < 5; i++) {
                            bandValue[i] = equalizer.getBandLevel((short) i);
                        }
                        setBand(bandValue);
                        break;

                    case 1:
                        equalizer.usePreset((short) 1); //classical preset
                        for (int i = 0; i < 5; i++) {
                            bandValue[i] = equalizer.getBandLevel((short) i);
                        }
                        setBand(bandValue);
                        break;

                    case 2:
                        equalizer.usePreset((short) 2); //dance preset
                        for (int i = 0; i < 5; i++) {
                            bandValue[i] = equalizer.getBandLevel((short) i);
                        }
                        setBand(bandValue);
                        break;

                    case 3:
                        equalizer.usePreset((short) 3); //flat preset
                        for (int i = 0; i < 5; i++) {
                            bandValue[i] = equalizer.getBandLevel((short) i);
                        }
                        setBand(bandValue);
                        break;

                    case 4:
                        equalizer.usePreset((short) 4); //folk preset
                        for (int i = 0; i < 5; i++) {
                            bandValue[i] = equalizer.getBandLevel((short) i);
                        }
                        setBand(bandValue);
                        break;

                    case 5:
                        equalizer.usePreset((short) 5); //heavy metal preset
                        for (int i = 0; i < 5; i++) {
                            bandValue[i] = equalizer.getBandLevel((short) i);
                        }
                        setBand(bandValue);
                        break;

                    case 6:
                        equalizer.usePreset((short) 6); //hip hop preset
                        for (int i = 0; i < 5; i++) {
                            bandValue[i] = equalizer.getBandLevel((short) i);
                        }
                        setBand(bandValue);
                        break;

                    case 7:
                        equalizer.usePreset((short) 7); //jazz preset
                        for (int i = 0; i < 5; i++) {
                            bandValue[i] = equalizer.getBandLevel((short) i);
                        }
                        setBand(bandValue);
                        break;

                    case 8:
                        equalizer.usePreset((short) 8); //pop preset
                        for (int i = 0; i < 5; i++) {
                            bandValue[i] = equalizer.getBandLevel((short) i);
                        }
                        setBand(bandValue);
                        break;

                    case 9:
                        equalizer.usePreset((short) 9); //rock preset
                        for (int i = 0; i < 5; i++) {
                            bandValue[i] = equalizer.getBandLevel((short) i);
                        }
                        setBand(bandValue);
                        break;
                }
                // The popup closes after any pick, including one outside the handled positions.
                if (presetPopupWindow.isShowing())
                    presetPopupWindow.dismiss();
            }
        });

        // creating the popupWindow
        if (presetPopupWindow == null) {
            // Built only on the first call, sized to the label's width at that moment. Later calls
            // reuse this window.
            presetPopupWindow = new PopupWindow(presetView, textViewpresetName.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            presetPopupWindow.setOutsideTouchable(true);
            // An empty ColorDrawable background together with outside touch lets a tap outside the
            // popup dismiss it. Focusable lets the popup receive key events such as back.
            presetPopupWindow.setBackgroundDrawable(new ColorDrawable());
            presetPopupWindow.setFocusable(true);
        }
    }

    //sets up the band
    public void setBand(int[] bandvalue) {
        // A null bar1 stands for views not yet bound, in which case nothing moves. Otherwise each
        // bar's progress becomes its band level minus minEQLevel, for example level 300 with min
        // -1500 gives 1800. updateThumb is then called on every bar after all progress values are
        // set.
        if(bar1!=null) {
            bar1.setProgress(bandvalue[0] - minEQLevel);
            bar2.setProgress(bandvalue[1] - minEQLevel);
            bar3.setProgress(bandvalue[2] - minEQLevel);
            bar4.setProgress(bandvalue[3] - minEQLevel);
            bar5.setProgress(bandvalue[4] - minEQLevel);
            bar1.updateThumb();
            bar2.updateThumb();
            bar3.updateThumb();
            bar4.updateThumb();
            bar5.updateThumb();
        }
    }

    @Override
    public void onDestroyView() {
        // After release the equalizer must not be used again. Slider or preset events arriving
        // after this point would reach a released object.
        super.onDestroyView();
        // Each view gets its own Equalizer in onActivityCreated, so this one goes with the view.
        equalizer.release();
    }

    private void showToast(){
        // The hint appears only when neither a wired headset nor Bluetooth A2DP output is active.
        // It is shown as a short Snackbar attached to the activity's content view.
        if (!audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothA2dpOn()){
            Snackbar snackbar = Snackbar
                    .make(getActivity().findViewById(android.R.id.content), "Plug in Headphone To Enjoy Better Effects...", Snackbar.LENGTH_SHORT);
                    snackbar.show();
        }
    }
}
