/*
 * Shows a dialog-styled activity whose message, button labels and click listeners are static
 * fields filled in through Builder. Builder.show starts the activity from the application context,
 * which requires FLAG_ACTIVITY_NEW_TASK. onCreate reads the fields, and onDestroy clears them when
 * shouldRemoveOnDestroy is set. The static activity reference lets Builder.dismiss finish the
 * instance on screen.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.sollevel.malith.naginimusic.Log.Log;

public class CustomAlertDialogActivity extends AppCompatActivity {

    /**
     * Shared by every Builder and instance, so the last values set before the activity is created
     * are the ones shown.
     */
    static String message, positiveButton, negativeButton;
    static View.OnClickListener positiveButtonOnclick, negativeButtonOnclick;
    static CustomAlertDialogActivity activity;
    static boolean shouldRemoveOnDestroy = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Themes.loadTheme(this);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        setContentView(R.layout.custom_dialog_design);
        findViewById(R.id.contentPanel).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        // With no message there is nothing to show, so the activity finishes at once and its
        // destroy clears the remaining fields.
        if (message != null) {
            AppCompatTextView messageTV = this.findViewById(com.google.android.material.R.id.message);
            messageTV.setText(message);
            // A listener is attached only when its button text was given; otherwise the layout's
            // own text and behavior stay.
            if (positiveButton != null) {
                AppCompatTextView button = this.findViewById(R.id.button1);
                button.setText(positiveButton);
                if (positiveButtonOnclick != null)
                    button.setOnClickListener(positiveButtonOnclick);
            }
            if (negativeButton != null) {
                AppCompatTextView button = this.findViewById(R.id.button2);
                button.setText(negativeButton);
                if (negativeButtonOnclick != null)
                    button.setOnClickListener(negativeButtonOnclick);
            }
        } else {
            shouldRemoveOnDestroy = true;
            finish();
        }
    }


    public void dismiss() {
        finish();
    }

    static class Builder {
        Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public void setMessage(String s) {
            message = s;
        }

        public void setNegativeButton(String s, View.OnClickListener onClickListener) {
            negativeButton = s;
            negativeButtonOnclick = onClickListener;
        }

        public void setPositiveButton(String s, View.OnClickListener onClickListener) {
            positiveButton = s;
            positiveButtonOnclick = onClickListener;
        }

        public void show() {
            context.getApplicationContext().startActivity(new Intent(context.getApplicationContext(), CustomAlertDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        public void dismiss() {
            try {
                // Throws if no instance is alive, as activity is null then; the catch absorbs
                // that.
                activity.dismiss();
            } catch (Throwable e) {
                Log.e("Error", e + "");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When false, the fields survive this destroy and a later instance shows the same dialog.
        if (shouldRemoveOnDestroy) {
            message = null;
            positiveButton = null;
            positiveButtonOnclick = null;
            negativeButton = null;
            negativeButtonOnclick = null;
        }
        activity = null;
    }
}
