/*
 * Fragment showing one text line in the loading colours of the current theme. The instance that
 * most recently created its view is stored in the static testFragment, and setText writes to that
 * instance's view rather than to its own. The static is cleared on detach, so setText reaches no
 * instance before a view is created or after detach.
 */
package com.sollevel.malith.naginimusic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TestFragment extends Fragment {

    static TestFragment testFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_test, container, false);
        testFragment = this;
        v.setBackgroundColor(Themes.LOADING_BACKGROUND_COLOR);
        ((TextView) v.findViewById(R.id.tfTextVw)).setTextColor(Themes.LOADING_TEXT_COLOR);

        return v;
    }


    public void setText(String t) {
        ((TextView) testFragment.getView().findViewById(R.id.tfTextVw)).setText(t);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        testFragment = null;
    }
}
