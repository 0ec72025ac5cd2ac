/*
 * Shows a fixed-text waiting screen and exposes the running instance through a static field while
 * it exists.
 */
package com.sollevel.malith.naginimusic;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LoadingActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it does not keep a destroyed instance.
     */
    static LoadingActivity activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.loading_view);
        TextView title = findViewById(R.id.dialog_title);
        title.setText("Please Wait");
    }

    @Override
    public void onBackPressed() {
        // Back is not passed to super, so it only shows a toast and the screen stays open.
        LoadStaticFields.getToast(getApplicationContext(), 0, "It won't take long", false).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activity = null;
    }
}
