/*
 * Lets the user choose which playlist a newly placed playlist widget will show. It reads the
 * widget id from the launching intent and lists the playlist names. On a tap it draws the widget's
 * first view and stores the name under the widget's key in the preferences file PlayListWidget
 * reads. It then returns RESULT_OK with the id.
 */
package com.sollevel.malith.naginimusic;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.List;

public class PlayListWidgetConfigurationActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle( "Select a playlist" );
        // A cancel result is set first, so if the activity closes without a pick, whether by back
        // or by a missing id, the host drops the widget.
        setResult(RESULT_CANCELED);

        Bundle bundle = getIntent().getExtras();

        if( bundle != null ){

            // "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID, the key the host
            // uses for the new widget's id.
            final int appWidgetId = bundle.getInt( "appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID );

            if( appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ){
                finish();
            }
            else{

                final List<String> playListNames = new ArrayList<>();
                // The names are the key set of the returned map, listed in whatever order that map
                // iterates.
                playListNames.addAll( LoadStaticFields.getPlayListNames( PlayListWidgetConfigurationActivity.this ).keySet() );

                SimpleListViewAdapter adapter =   new SimpleListViewAdapter(playListNames, PlayListWidgetConfigurationActivity.this);

                setContentView( R.layout.select_play_list_for_widget );
                ListView listView = findViewById( R.id.listView );
                listView.setAdapter( adapter );

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        Animation animation = AnimationUtils.loadAnimation( view.getContext(), R.anim.slide_out );
                        view.startAnimation( animation );

                        // The same list backs the adapter, so position i maps directly to the
                        // tapped name.
                        String playListName = playListNames.get( i );

                        Intent resultValue = new Intent().putExtra( "appWidgetId", appWidgetId );

                        // The host expects the widget id back in the OK result to keep the widget.
                        setResult(RESULT_OK, resultValue );


                        RemoteViews view1 = PlayListWidget.getRemoteView( PlayListWidgetConfigurationActivity.this.getApplicationContext(), playListName, appWidgetId );

                        // The host does not call onUpdate for a widget that has a configuration
                        // step, so the first view is pushed here.
                        AppWidgetManager.getInstance( PlayListWidgetConfigurationActivity.this.getApplicationContext() ).updateAppWidget( appWidgetId, view1 );

                        Log.e("id", appWidgetId + "");

                        SharedPreferences preferences = PlayListWidgetConfigurationActivity.this.getSharedPreferences(getPackageName()+"playListWidgetConfigs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("playListName"+appWidgetId, playListName);
                        // commit writes synchronously before finish, so a later onUpdate finds the
                        // stored name.
                        editor.commit();

                        finish();
                    }
                });

            }

        }
        else{
            finish();
        }
    }

}
