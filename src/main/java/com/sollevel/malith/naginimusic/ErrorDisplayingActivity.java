/*
 * Shows the text passed in the "error" extra in a dialog-styled activity with no title, and the OK
 * button closes it.
 */
package com.sollevel.malith.naginimusic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ErrorDisplayingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String error = intent.getStringExtra("error");
        // Without the extra there is nothing to show, so the activity closes before any layout is
        // set.
        if (error==null){
            finish();
            return;
        }

        // The theme is loaded and applied before setContentView, so the layout and dialog drawable
        // pick it up.
        Themes.loadTheme(getApplicationContext());
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.error_dispalying_activity_layout);

        findViewById(R.id.background).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);

        TextView stackTrace= (TextView) findViewById(R.id.stackTraceContent);
        stackTrace.setText(error);
        Button okay= (Button) findViewById(R.id.okButton);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
