/*
 * Activity that returns typed text in the same shape as a speech recognition result. It shows an
 * editable field prefilled with "Play music" and a submit button. Submitting returns RESULT_OK
 * with the text as a one-element list under RecognizerIntent.EXTRA_RESULTS, so a caller reading
 * that extra can handle it like recognized speech.
 */
package com.sollevel.malith.naginimusic;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class DemoVoice extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Leaving without pressing submit reports cancellation.
        setResult(RESULT_CANCELED);

        final EditText editText = new EditText(this);
        editText.setText("Play music");
        Button submit = new Button(this);
        submit.setText("submit");


        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(editText);
        linearLayout.addView(submit);


        setContentView(linearLayout);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list always has exactly one entry, the field's current text, even if it is
                // empty.
                ArrayList<String> recognizedTexts = new ArrayList<>();

                recognizedTexts.add(editText.getText().toString());

                setResult(RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, recognizedTexts));
                DemoVoice.this.finish();
            }
        });


    }


}
