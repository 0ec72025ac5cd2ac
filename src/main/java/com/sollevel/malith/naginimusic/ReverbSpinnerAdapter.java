/*
 * Spinner adapter for reverb preset names, whose drop-down rows carry a delete icon for presets
 * that are not static. getView and getDropDownView both fill custom_spinner_item with the name at
 * a position. The icon's listener removes that name from the reverbProfileNames preferences,
 * clears the preset's own preferences file, removes it from the shared names list and keeps
 * MyEqualizerActivity's spinner on the preset that was selected.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class ReverbSpinnerAdapter extends ArrayAdapter<List<String>> {

    Context context;
    List<String> names;
    /**
     * names is the same list given to ArrayAdapter, so removing from it also changes the adapter's
     * items.
     */
    public ReverbSpinnerAdapter(List names, Context context) {
        // The resource id is -1 because both view methods inflate their own layout.
        super(context, -1,names);
        this.context=context;
        this.names=names;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row=convertView;
        if(row==null) {
            LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row=inflater.inflate(R.layout.custom_spinner_item,parent,false);
        }
        TextView textView=row.findViewById(R.id.text1);
        textView.setText(names.get(position));
        return row;
    }

    @Override
    public View getDropDownView(final int position, View row, ViewGroup parent) {

        if(row==null) {
            LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row=inflater.inflate(R.layout.custom_spinner_item,parent,false);
        }

        TextView textView=row.findViewById(R.id.text1);
        textView.setText(names.get(position));
        ImageView imageView=row.findViewById(R.id.reverbDeleteProfile);
        // Static presets get no delete icon.
        if(MyEqualizerActivity.isStaticPreset(names.get(position))){
            imageView.setImageBitmap(null);
        }else{
            imageView.setImageResource(R.drawable.ic_delete_black_24px);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myAnim = AnimationUtils.loadAnimation(v.getContext(), R.anim.bounce);
                v.startAnimation(myAnim);
                // The currently selected preset cannot be deleted.
                if(MyEqualizerActivity.reverbPresetSpinner.getSelectedItemPosition()==position){
                    LoadStaticFields.getToast(v.getContext(),1,"Present is in use !",false).show();
                }else {
                    SharedPreferences profileNames=v.getContext().getSharedPreferences(v.getContext().getPackageName()+"reverbProfileNames",Context.MODE_PRIVATE);
                    SharedPreferences reverbPreset=v.getContext().getSharedPreferences(v.getContext().getPackageName()+"reverbPreset"+names.get(position),Context.MODE_PRIVATE);

                    SharedPreferences.Editor profileNamesEditor=profileNames.edit();
                    profileNamesEditor.remove(names.get(position));

                    SharedPreferences.Editor reverbPresetEditor=reverbPreset.edit();
                    reverbPresetEditor.clear();

                    // apply() writes both preference changes asynchronously.
                    profileNamesEditor.apply();
                    reverbPresetEditor.apply();

                    // The selection is read before the removal so it can be shifted afterwards:
                    // deleting position 1 while 3 is selected moves the selection to 2.
                    int selectedPosition=MyEqualizerActivity.reverbPresetSpinner.getSelectedItemPosition();
                    names.remove(position);

                    ReverbSpinnerAdapter.this.notifyDataSetChanged();
                    // Keeps the spinner on the preset in use after earlier rows shift up.
                    if(position<selectedPosition){
                        MyEqualizerActivity.reverbPresetSpinner.setSelection(selectedPosition-1);
                    }
                }
            }
        });

        row.setBackgroundColor(Themes.SPINNER_DROPDOWN_BACKGROUND_COLOR);
        return row;
    }
}
