/*
 * Shows a purchase dialog for the full version and runs the billing flow through BillHandler.
 * onCreate creates and connects the handler, then wires the buy button to start the purchase with
 * this activity. BillHandler reports back through onPurchase or onFail, and each of these ends the
 * screen. onDestroy releases the handler.
 */
package com.sollevel.malith.naginimusic;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Buys the full version, which unlocks the item named by the "item" extra, through BillHandler
 * and reports the outcome that BillHandler.Notifier gives.
 */
public class ItemPurchaseActivity extends AppCompatActivity implements BillHandler.Notifier {

    /**
     * Created and connected in onCreate and released in onDestroy; it calls back into this
     * activity as its Notifier.
     */
    private BillHandler billHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Themes.loadTheme(this);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity);
        findViewById(R.id.big_dialog_layout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        // The activity is passed both as context and as the Notifier that receives the outcome.
        billHandler = new BillHandler(this, this);
        billHandler.connect();

        AppCompatTextView title = findViewById(R.id.title);
        AppCompatTextView content = findViewById(R.id.content);
        AppCompatButton buyButton = findViewById(R.id.buy_button);
        // The layout's ad button is used here as the cancel button.
        AppCompatButton cancelButton = findViewById(R.id.ad_button);
        title.setTextColor(Themes.EXPANDABLE_LIST_TITLE_COLOR);
        content.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
        title.setText("Buy Pro");
        content.setText("The full version of the app is completely ad free and hassle free and provides unlimited access to all the features of the app on all of your devices with a single small payment.");
        cancelButton.setText("Cancel");
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the flow with this activity as host; the outcome comes later through
                // onPurchase or onFail.
                billHandler.purchaseFull(ItemPurchaseActivity.this);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onPurchase() {
        // Ends the screen right after the confirmation toast.
        LoadStaticFields.getToast(this, Toast.LENGTH_SHORT, "Purchase successful", true).show();
        finish();
    }

    @Override
    public void onFail(int type) {
        String message;
        // failure codes reported by BillHandler
        switch (type) {
            // Only the codes listed below get their own message; any other code gets the generic
            // one.
            case 7:
                message = "No internet access";
                break;
            case 6:
                message = "Could not make a connection with Google Play.";
                break;
            case 4:
                message = "Item already purchased !";
                break;
            case 2:
                message = "Something went wrong with the process. Please retry.";
                break;
            default:
                message = "Purchase was unsuccessful.";
                break;
        }
        // The dialog is themed through a wrapper so it uses the app's alert style.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, Themes.ALERT_DIALOG_STYLE));
        builder.setTitle("Error");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        // Any dismissal, by OK or by cancelling, finishes the activity, so a failure always ends
        // the screen once the dialog closes.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy before the handler was created.
        if (billHandler != null) {
            billHandler.destroy();
        }
    }
}
