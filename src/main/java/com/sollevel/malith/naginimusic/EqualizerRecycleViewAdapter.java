/*
 * Builds one list row per band of an audio equalizer, and each row has a vertical seek bar, the
 * band's level in dB and its center frequency. The constructor picks which Equalizer to drive from
 * the mode and from MusicPlayerService's custom equalizer. It also fills
 * MyEqualizerActivity.bandMap from saved preferences before any row is bound. A user drag writes
 * the level to the equalizer, to bandMap, to the last-preset store and, when a user preset is
 * selected, to that preset's own preferences. State is shared through static fields (equalizer,
 * seekBars, and the activity's spinner, presetNames and bandMap), so the spinner and presetNames
 * must be set before a bar is moved.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollevel.malith.naginimusic.Log.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EqualizerRecycleViewAdapter extends RecyclerView.Adapter<EqualizerRecycleViewAdapter.MyViewHolder> {

    /**
     * Set by each construction and read by every row and by getItemCount, so the newest adapter
     * decides which engine all of them drive.
     */
    static Equalizer equalizer;
    /**
     * Holds the engine this class created itself, so the next construction can release it.
     */
    private static Equalizer ownEqualizer;
    Context context;
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView centerFrequency,setFrequency;
        VerticalSeekBar seekBar;
        public MyViewHolder(View view) {
            super(view);
            setFrequency= (TextView) view.findViewById(R.id.setFrequency);
            seekBar= (VerticalSeekBar) view.findViewById(R.id.seekBar);
            centerFrequency= (TextView) view.findViewById(R.id.centerFrequency);
        }
    }

    public EqualizerRecycleViewAdapter(Context context, int mode){

        // Mode 0 follows the music player service; any other mode uses the instant player's
        // engine.
        if (mode==0){
            if (MusicPlayerService.customEqualizer==null){
                equalizer=MusicPlayerService.equalizer;
            }else{
                // Releases the engine from an earlier construction first, so only one self-made
                // engine exists at a time.
                if (ownEqualizer!=null){
                    ownEqualizer.release();
                }
                // Priority 0 on audio session 0.
                ownEqualizer=new Equalizer(0,0);
                equalizer=ownEqualizer;
            }
        }else{
            equalizer=InstantPlayerService.equalizer;
        }
        this.context=context;

        // Rebuilt on every construction, keyed by band index, with the level in millibels and 0
        // when no key is saved.
        MyEqualizerActivity.bandMap=new HashMap<>();
        for (short i=0;i<equalizer.getNumberOfBands();i++){
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName()+"eqPresets",context.MODE_PRIVATE);
            MyEqualizerActivity.bandMap.put(i,(short) sp.getInt("eqBand"+i,0));
            Log.e("putting",""+sp.getInt("eqBand"+i,-1));
        }
        seekBars = new ArrayList<>();
    }
    static List<VerticalSeekBar> seekBars;
    MyViewHolder myViewHolder;


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater= (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view1 = layoutInflater.inflate(R.layout.recycle_view_item_eq, parent, false);
        myViewHolder= new MyViewHolder(view1);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final EqualizerRecycleViewAdapter.MyViewHolder holder, final int position) {

        final TextView setFrequency= holder.setFrequency;

        final VerticalSeekBar seekBar=holder.seekBar;

        // Both bounds come from getBandLevelRange in millibels, so bar progress values are
        // millibels too.
        seekBar.setMax(equalizer.getBandLevelRange()[1]);
        seekBar.setMin(equalizer.getBandLevelRange()[0]);

        // band level is in millibels; shown in dB with two decimals
        double db=(double) equalizer.getBandLevel((short) position)/100;
        // For a level of -350 mB, db is -3.5, then -350 after scaling, so the text reads "-3.5
        // dB".
        db=Math.round(db*100);
        setFrequency.setText((double)Math.round(db)/100+" dB");

        // The bar position comes from bandMap and the text from the live equalizer. With no map
        // entry, a recycled bar keeps its old progress.
        if (MyEqualizerActivity.bandMap!=null){
            if (MyEqualizerActivity.bandMap.get((short) position)!=null){
                Log.e("from map", "at "+position+" "+(MyEqualizerActivity.bandMap.get((short) position)));
                seekBar.setProgress(MyEqualizerActivity.bandMap.get((short) position));
            }else{
                Log.e("from map","at "+position+" null called");
            }
        }

        seekBar.setListener(new VerticalSeekBarPositionChanged() {
            @Override
            public void onPositionChanged(final float value, boolean fromUser) {

                // Changes not flagged as from the user are ignored, so nothing is stored for them.
                if (fromUser) {
                    int sPosition=MyEqualizerActivity.spinner.getSelectedItemPosition();

                    // custom presets (not the last "custom" entry) store their own band levels
                    if (sPosition>= equalizer.getNumberOfPresets() && sPosition!=MyEqualizerActivity.presetNames.size()-1){
                        // With 5 built-in presets and 8 names, index 6 writes key
                        // "eqBand"+position into the prefs file named after that preset.
                        SharedPreferences sp = context.getSharedPreferences(context.getPackageName()+MyEqualizerActivity.presetNames.get(sPosition),context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=sp.edit();
                        editor.putInt("eqBand"+position,(int) value);
                        editor.apply();
                        editor.clear();
                    }else{
                        // A built-in or last-entry selection switches the spinner to the last
                        // entry, so a hand-edited curve shows under that name.
                        MyEqualizerActivity.spinner.setSelection(MyEqualizerActivity.presetNames.size()-1);
                    }

                    try {
                        // The float value is truncated to a short, so fractional drag positions
                        // are dropped.
                        equalizer.setBandLevel((short) position,(short) value);
                        if (!equalizer.getEnabled()){
                            try {
                                // Enabling only happens when the service has no custom equalizer.
                                // The level is then written again, either way.
                                if (MusicPlayerService.customEqualizer==null){
                                    MusicPlayerService.equalizer.setEnabled(true);
                                    equalizer.setEnabled(true);
                                    MyEqualizerActivity.equalizer.setEnabled(true);
                                }
                                EqualizerRecycleViewAdapter.equalizer.setBandLevel((short)position,(short) value);
                            }catch (Throwable e){
                                Log.e("error enable",""+e);
                            }
                        }

                    }catch (Throwable e){
                        Log.e("set band error",""+e);
                    }
                    // Stored even if setBandLevel threw, so a rebind shows the value the user
                    // chose.
                    MyEqualizerActivity.bandMap.put((short) position,(short) value);

                    LoadStaticFields.saveLastPreset((short)position,(short)value,context);

                    double db=(double) value/100;
                    db=Math.round(db*100);

                    setFrequency.setText((double)Math.round(db)/100+" dB");
                }
            }

        });

        // Stored at the row's index, padding the list when rows are bound out of order.
        while (seekBars.size()<=position){
            seekBars.add(null);
        }
        seekBars.set(position,seekBar);

        TextView centerFrequency= holder.centerFrequency;

        // center frequency is in milliHertz
        int cf=equalizer.getCenterFreq((short) position);

        // 1,000,000 mHz is 1 kHz. 60000 gives "60 Hz", and 3600000 gives "3.6 kHz".
        int cfL=1000000;
        if (cf>=cfL){
            centerFrequency.setText(new DecimalFormat("0.#").format(cf/(double)cfL)+" kHz");
        }else{
            // Integer division truncates, so 999999 mHz shows as "999 Hz".
            centerFrequency.setText(cf/1000+" Hz");
        }

    }

    @Override
    public int getItemCount() {
        // The constructor must already have set equalizer.
        return equalizer.getNumberOfBands();
    }
}
