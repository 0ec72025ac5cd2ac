/*
 * Shows a dialog with one song's tags and file facts. onCreate reads the "path" extra, shows a
 * loading text and starts a background MainThread. That thread gathers tags, size, modification
 * date and header info into the activity's details and headerDetails lists, then posts an empty
 * message to MainHandler. The handler runs on the main thread, where loadDetails created it, swaps
 * in the list layout and fills the views from fixed indices of details. Both helpers hold the
 * activity through a WeakReference and stop silently on any Throwable. The artist, album and genre
 * labels open a SongListDisplayActivity for the matching group.
 */
package com.sollevel.malith.naginimusic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.TagOptionSingleton;

public class SongDetailsActivity extends AppCompatActivity {

    /**
     * details holds eleven strings in a fixed order (title, artist, album, genre, year, length,
     * track, disc, size, date, full path), and MainHandler reads them by index; headerDetails is
     * read at indices 0 to 4.
     */
    List<String> details,headerDetails;
    String path;
    private MainHandler handler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Themes.loadTheme(getApplicationContext());
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity);
        (findViewById(R.id.dialog_activity)).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        path=getIntent().getStringExtra("path");
        // A missing file shows a toast and finishes at once, so no thread or handler is created.
        if (new File(path).exists()) {
            ((TextView) findViewById(R.id.dialog_text)).setText("LOADING");
            loadDetails();
        } else {
            LoadStaticFields.getToast(this, 2, "File Not Available", true).show();
            finish();
        }
    }


    public void loadDetails() {
        // The handler must exist before the thread starts, because the thread's last step sends
        // through activity.handler; built here on the main thread, it delivers handleMessage
        // there.
        handler=new MainHandler(this);
        // onDestroy clears details, so a non-null list means the data is already loaded and no
        // second thread is started.
        if(details==null) {
            MainThread t = new MainThread(this);
            t.start();
        }

    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        details=null;
        try{
            // Drops any pending message so handleMessage does not run after destruction; when
            // onCreate finished early the handler is still null, and the catch absorbs the
            // resulting exception.
            handler.removeCallbacksAndMessages(null);
        }
        catch(Throwable t){
            Log.e("",""+t);
        }
        handler=null;
    }

    static class MainThread extends Thread{
        private WeakReference<SongDetailsActivity> activity;
        public MainThread(SongDetailsActivity activity){
            this.activity=new WeakReference<>(activity);
        }
        @Override
        public void run(){
            // Any failure, including activity.get() returning null once the activity is gone, ends
            // the thread without sending a message, so the dialog stays on LOADING.
            try {
                Log.e("main thread", "start");
                String path=activity.get().path;
                File newFile=new File(path);
                String title = LoadStaticFields.getTitle(path);
                String artist = LoadStaticFields.getArtist(path);
                String album = LoadStaticFields.getAlbum(path);
                String genre = LoadStaticFields.getGenre(path);
                String fullPath=newFile.getAbsolutePath();
                // Rounds the size in MiB to two decimals: 3,500,000 bytes / 1048576 = 3.3379,
                // times 100 = 333.79, rounded to 334, and divided by 100 on the next line gives
                // 3.34.
                long size=Math.round(newFile.length()/1048576.0*100);
                double sizeInMb= size/100.0;
                long lastModified= newFile.lastModified();
                Calendar dateTime=Calendar.getInstance();
                dateTime.setFirstDayOfWeek(Calendar.SUNDAY);
                // Calendar.getInstance uses the device's default time zone, so the date shown is
                // the local date of the last change, as day/month/year with no zero padding.
                dateTime.setTimeInMillis(lastModified);
                // Calendar.MONTH is zero-based
                String dateModified=""+dateTime.get(Calendar.DATE)+"/"+(dateTime.get(Calendar.MONTH)+1)+"/"+dateTime.get(Calendar.YEAR);
                // Puts jaudiotagger into its Android mode before AudioFileIO.read below.
                TagOptionSingleton.getInstance().setAndroid(true);
                String year=null,trackNumber,discNo;
                // Any failure while reading the file's tags sets year to "Unknown" and track and
                // disc to "<>". A null year from getYear also lands here, through the replace call
                // below.
                try {
                    AudioFile audio = AudioFileIO.read(newFile);
                    year = LoadStaticFields.getYear(audio);
                    trackNumber=LoadStaticFields.getTrackNumber(path)+"";
                    discNo=LoadStaticFields.getDiscNo(path)+"";
                    // trackNumber is built with +"", so it is never null; a blank or all-space
                    // value becomes "<>". The disc number gets no such check.
                    if (trackNumber.replace(" ", "").equals(""))
                        trackNumber = "<>";
                    if (year.replace(" ", "").equals(""))
                        year = "<>";
                } catch (Throwable t) {
                    Log.e("Error",""+t);
                    year = "Unknown";
                    trackNumber = "<>";
                    discNo = "<>";
                }

                long duration = LoadStaticFields.getLength(path);
                String length = MusicPlayerService.getTimeAsString((int) duration);
                // The add order below fixes the indices MainHandler reads, so any insertion or
                // reordering must change those reads as well.
                activity.get().details = new ArrayList<>();
                activity.get().details.add(title);
                activity.get().details.add(artist);
                activity.get().details.add(album);
                activity.get().details.add(genre);
                activity.get().details.add(year);
                activity.get().details.add(length);
                activity.get().details.add(trackNumber);
                activity.get().details.add(discNo);
                activity.get().details.add(sizeInMb + " MB");
                activity.get().details.add(dateModified + "");
                activity.get().details.add(fullPath);
                activity.get().headerDetails = LoadStaticFields.getHeaderDetails(path);
                // The message carries no data; it only wakes the handler. If onDestroy already
                // cleared the handler, the call throws and the outer catch ends the thread.
                activity.get().handler.obtainMessage().sendToTarget();
                Log.e("main thread ", "over");

            }catch(Throwable t){
                return;
            }
        }

    }

    static class MainHandler extends Handler{
        private WeakReference<SongDetailsActivity> activity;
        public MainHandler(SongDetailsActivity activity){
            this.activity=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message message){
            // Any Throwable, such as a collected activity or a missing view, stops filling the
            // views part way through.
            try {
                Log.e("handler", "called");
                // Replaces the LOADING layout. The background is set again because the new layout
                // has a new root view.
                activity.get().setContentView(R.layout.dialog_listview);
                (activity.get().findViewById(R.id.dialog_activity)).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                Log.e("handler", "view set");
                final List<String> details=activity.get().details;
                List<String> headerDetails = activity.get().headerDetails;
                TextView t1 = activity.get().findViewById(R.id.title);
                TextView t2 =  activity.get().findViewById(R.id.artist);
                TextView t3 =  activity.get().findViewById(R.id.album);
                TextView t4 =  activity.get().findViewById(R.id.genre);
                TextView trackNumber = activity.get().findViewById(R.id.trackNumber);
                TextView discNumber = activity.get().findViewById(R.id.discNumber);
                TextView t5 =  activity.get().findViewById(R.id.year);
                TextView t6 =  activity.get().findViewById(R.id.duration);
                TextView t7 =  activity.get().findViewById(R.id.dateModified);
                TextView t8 =  activity.get().findViewById(R.id.path);
                CustomGridView t9 = activity.get().findViewById(R.id.gridView);
                t1.setText(activity.get().details.get(0));
                t2.setText(activity.get().details.get(1));
                t2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the artist at click time. Only a name found in
                        // LoadStaticFields.artists opens a list, and its first index is the group
                        // position: with artists [A, B, C] and artist B, pos is 1.
                        String artist = activity.get().details.get(1);
                        if (LoadStaticFields.artists != null && LoadStaticFields.artists.contains(artist)) {
                            int pos = LoadStaticFields.artists.indexOf(artist);
                            if (SongListDisplayActivity.activityList != null) {
                                // Finishes at most one open artist list already showing this
                                // group, so the new one replaces it rather than stacking a
                                // duplicate; both branches then start the same intent.
                                for (int i = 0; i < SongListDisplayActivity.activityList.size(); i++) {
                                    SongListDisplayActivity activity = SongListDisplayActivity.activityList.get(i);
                                    if (activity.view.equals("artists") && activity.groupPosition == pos) {
                                        activity.finish();
                                        break;

                                    }
                                }
                                Intent i = new Intent(activity.get().getApplicationContext(), SongListDisplayActivity.class);
                                i.putExtra("view", "artists");
                                i.putExtra("groupPosition", pos);
                                activity.get().startActivity(i);
                            } else {
                                Intent i = new Intent(activity.get().getApplicationContext(), SongListDisplayActivity.class);
                                i.putExtra("view", "artists");
                                i.putExtra("groupPosition", pos);
                                activity.get().startActivity(i);
                            }
                        }
                    }
                });
                t3.setText(details.get(2));
                t3.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        // Reads from the details list captured when the views were filled, not
                        // from the activity's current field. It then uses the same lookup and
                        // finish-then-start steps as the artist label, with the "albums" view.
                        String album = details.get(2);
                        if(LoadStaticFields.albums!=null&&LoadStaticFields.albums.contains(album)){
                            int pos=LoadStaticFields.albums.indexOf(album);
                            if (SongListDisplayActivity.activityList != null) {
                                for (int i = 0; i < SongListDisplayActivity.activityList.size(); i++) {
                                    SongListDisplayActivity activity = SongListDisplayActivity.activityList.get(i);
                                    if (activity.view.equals("albums") && activity.groupPosition == pos) {
                                        activity.finish();
                                        break;

                                    }
                                }
                                Intent i = new Intent(activity.get().getApplicationContext(), SongListDisplayActivity.class);
                                i.putExtra("view", "albums");
                                i.putExtra("groupPosition", pos);
                                activity.get().startActivity(i);
                                return;
                            }
                            Intent i = new Intent(activity.get().getApplicationContext(), SongListDisplayActivity.class);
                            i.putExtra("view", "albums");
                            i.putExtra("groupPosition", pos);
                            activity.get().startActivity(i);
                        }
                    }
                });
                t4.setText(details.get(3));
                t4.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        String genre = details.get(3);
                        if(LoadStaticFields.genres!=null&&LoadStaticFields.genres.contains(genre)){
                            int pos=LoadStaticFields.genres.indexOf(genre);
                            if (SongListDisplayActivity.activityList != null) {
                                for (int i = 0; i < SongListDisplayActivity.activityList.size(); i++) {
                                    SongListDisplayActivity activity = SongListDisplayActivity.activityList.get(i);
                                    // Matches the view key "genre", the same string that
                                    // SongListDisplayActivity switches on.
                                    if (activity.view.equals("genre") && activity.groupPosition == pos) {
                                        activity.finish();
                                        break;

                                    }
                                }
                                Intent i = new Intent(activity.get().getApplicationContext(), SongListDisplayActivity.class);
                                i.putExtra("view", "genre");
                                i.putExtra("groupPosition", pos);
                                activity.get().startActivity(i);
                            } else {
                                Intent i = new Intent(activity.get().getApplicationContext(), SongListDisplayActivity.class);
                                i.putExtra("view", "genre");
                                i.putExtra("groupPosition", pos);
                                activity.get().startActivity(i);
                            }
                        }
                    }
                });
                t5.setText(details.get(4));
                t6.setText(details.get(5));
                trackNumber.setText(details.get(6));
                discNumber.setText(details.get(7));
                // Index 9 is the date. The size at index 8 appears only in the grid below, and the
                // path label uses activity.path rather than index 10.
                t7.setText(details.get(9));
                // Without header details the grid is left empty, so the size is not shown either.
                if(headerDetails!=null){
                    List<String> fieldName=new ArrayList<>();
                    List<String> values=new ArrayList<>();
                    // fieldName and values pair by position: six labels, then size followed by the
                    // five header entries, with " Hz" added to the sampling rate.
                    fieldName.add("Size :");
                    fieldName.add("Format :");
                    fieldName.add("Bit Rate :");
                    fieldName.add("Channels :");
                    fieldName.add("Encoding :");
                    fieldName.add("Sampling Rate :");
                    values.add(details.get(8));
                    values.add(headerDetails.get(0));
                    values.add(headerDetails.get(1));
                    values.add(headerDetails.get(2));
                    values.add(headerDetails.get(3));
                    values.add(headerDetails.get(4)+" Hz");
                    t9.setAdapter(new GridViewAdapterForFileInfo(activity.get().getApplicationContext(),fieldName,values));
                }
                t8.setText(activity.get().path);
                Log.e("handler", "over");

            }catch(Throwable t){
                return;
            }
        }
    }

}
