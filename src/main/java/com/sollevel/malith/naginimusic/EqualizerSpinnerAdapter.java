/*
 * Drives the preset spinner from MyEqualizerActivity.presetNames and shows each name in both the
 * closed view and the dropdown. In the dropdown, user-made presets also get a delete icon.
 * Deleting removes the name from the stored name list, clears that preset's own preferences,
 * reloads the list, installs a fresh adapter and then restores the selection. The row that is
 * currently selected is refused with a toast.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.List;

public class EqualizerSpinnerAdapter extends ArrayAdapter<String> {

    List<String> names;
    Context context;

    public EqualizerSpinnerAdapter(List<String> names, Context context) {
        // The base adapter and names both point at the shared presetNames list, so the count and
        // labels follow that list. The -1 resource is never inflated, because both view methods
        // are overridden.
        super(context, -1, MyEqualizerActivity.presetNames);
        this.context=context;
        this.names=MyEqualizerActivity.presetNames;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view is reused; one is inflated only when none is given.
        if (convertView==null){
            LayoutInflater layoutInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.equalizer_text_view_preset_item, parent, false);
        }

        TextView text= (TextView) convertView.findViewById(R.id.presetText);
        text.setText(names.get(position));
        return convertView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        if (convertView==null){
            LayoutInflater layoutInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.equalizer_text_view_preset_item, parent, false);
        }

        TextView text= (TextView) convertView.findViewById(R.id.presetText);
        text.setText(names.get(position));

        ImageView delete= (ImageView) convertView.findViewById(R.id.delete);
        // only user-made presets can be deleted
        if (position>= MyEqualizerActivity.equalizer.getNumberOfPresets() && position != MyEqualizerActivity.presetNames.size()-1){
            delete.setImageResource(R.drawable.ic_delete);
        }else{
            // Clearing the image matters because rows are recycled and may still hold the icon
            // from a user preset.
            delete.setImageBitmap(null);
        }
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sp=MyEqualizerActivity.spinner.getSelectedItemPosition();
                Log.e("selected",sp+" position:"+position);

                // The deleted entry is below the selection, so the selected index stays the same.
                if (position>sp){

                    SharedPreferences spr = context.getSharedPreferences(context.getPackageName()+"customEqPresetNames",context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=spr.edit();
                    editor.remove(MyEqualizerActivity.presetNames.get(position));
                    editor.apply();

                    // The name must be read before loadPresetList rebuilds presetNames, or the
                    // wrong file would be cleared.
                    SharedPreferences sp2 = context.getSharedPreferences(context.getPackageName()+MyEqualizerActivity.presetNames.get(position),context.MODE_PRIVATE);
                    SharedPreferences.Editor e=sp2.edit();
                    e.clear();
                    e.apply();
                    MyEqualizerActivity.activity.loadPresetList();
                    // A new adapter is set so the dropdown shows the reloaded list.
                    MyEqualizerActivity.spinner.setAdapter(new EqualizerSpinnerAdapter(MyEqualizerActivity.presetNames,context));
                    MyEqualizerActivity.spinner.setSelection(sp);
                    LoadStaticFields.getToast(context,0,"Successfully Deleted",true).show();

                }else if(position<sp){


                    SharedPreferences spr = context.getSharedPreferences(context.getPackageName()+"customEqPresetNames",context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=spr.edit();
                    editor.remove(MyEqualizerActivity.presetNames.get(position));
                    editor.apply();

                    SharedPreferences sp2 = context.getSharedPreferences(context.getPackageName()+MyEqualizerActivity.presetNames.get(position),context.MODE_PRIVATE);
                    SharedPreferences.Editor e=sp2.edit();
                    e.clear();
                    e.apply();
                    MyEqualizerActivity.activity.loadPresetList();
                    MyEqualizerActivity.spinner.setAdapter(new EqualizerSpinnerAdapter(MyEqualizerActivity.presetNames,context));
                    // the deleted entry was above the selection, so it moves up by one
                    MyEqualizerActivity.spinner.setSelection(sp-1);
                    LoadStaticFields.getToast(getContext().getApplicationContext(),0,"Successfully Deleted",false).show();


                }else{
                    // Equal indices mean the selected preset, which is not deleted.
                    LoadStaticFields.getToast(getContext().getApplicationContext(),2,"Preset is in use",false).show();
                }
            }
        });


        // Rows take the theme's dropdown color because setting a background replaces the inflated
        // one.
        convertView.setBackgroundColor(Themes.SPINNER_DROPDOWN_BACKGROUND_COLOR);
        return convertView;
    }
}
