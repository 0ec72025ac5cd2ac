/*
 * Reads every row of one named play list table newest first and sorts the songs into Today,
 * Yesterday, This Week, This Month and Earlier by comparing calendar fields with the current time.
 * The result is shown in an expandable list through the grouping adapter. `onCreate` shows a
 * "Preparing" layout and starts a `LoadRunner` task, which runs `loadLists` off the main thread.
 * The task then messages `MainHandler`, which swaps in the list layout and attaches the adapter.
 * Both helpers hold the activity weakly, and `onDestroy` cancels the task, clears pending messages
 * and resets the shared flags.
 */
package com.sollevel.malith.naginimusic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AdvancedGroupedPlayListViewActivity extends AppCompatActivity {

    /**
     * Comes from the "playListName" intent extra and selects the table through `getTableName`.
     */
    String playListName;
    long dayInMillis;
    /**
     * Taken once per load, so every row is compared against the same instant.
     */
    Long nowTimeInMillis;
    List<String> songTitles;
    List<String> songPaths;
    List<Long> enteredTimes;
    /**
     * Set from the background thread by `LoadRunner`; `onCreate` uses them to avoid starting a
     * second load and to show an already finished one.
     */
    boolean asyncStarted=false;
    boolean asyncFinished;
    private LoadRunner asyncTask;
    private MainHandler handler;
    AdvancedGroupPlayListViewExpandableListAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        playListName=getIntent().getStringExtra("playListName");
        setContentView(R.layout.activity_rescan_layout);
        findViewById(R.id.mainPlayListViewLayout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        ((TextView)findViewById(R.id.textViewBackground)).setText("Preparing");
        handler=new MainHandler(this);
        // If a load already finished, the handler shows the list right away without reloading.
        if(asyncFinished){
            handler.obtainMessage().sendToTarget();
        }
        if(!asyncStarted){
            asyncTask=new LoadRunner(this);
            asyncTask.execute();
        }
    }

    public void loadLists(){
        // Uses the "playLists" database through the shared helper.
        SQLiteDatabase database=MyDataBaseHelper.getDBHelper(getApplicationContext(),"playLists").getReadableDatabase();
        // Rows come back newest first, and that order carries into each group's lists, so each
        // group also lists newest first.
        Cursor cursor=database.rawQuery("SELECT songPath,time FROM "+LoadStaticFields.getTableName(playListName)+" ORDER BY time DESC",null);
        songPaths=new ArrayList<>();
        songTitles=new ArrayList<>();
        enteredTimes=new ArrayList<>();
        // When the table is empty `moveToFirst` returns false, all lists stay empty, and the five
        // groups still appear, each showing "No Songs".
        if(cursor.moveToFirst()){
            while(!cursor.isAfterLast()){
                songPaths.add(cursor.getString(cursor.getColumnIndex("songPath")));
                enteredTimes.add(cursor.getLong(cursor.getColumnIndex("time")));
                cursor.moveToNext();
            }
        }

        // Titles are added in path order, so `songPaths`, `songTitles` and `enteredTimes` share
        // indexes.
        for(String path:songPaths){
            songTitles.add(LoadStaticFields.getTitle(path));
        }

        cursor.close();

        Date date=new Date();
        nowTimeInMillis=date.getTime();
        // 24 × 60 × 60 × 1000 = 86,400,000 ms in one day.
        dayInMillis=24L*60L*60L*1000L;

        final List<String> heading=new ArrayList<>();
        final HashMap<String,List<String>> contents=new HashMap<>();
        final HashMap<String,List<String>> titles=new HashMap<>();
        heading.add("Today");
        heading.add("Yesterday");
        heading.add("This Week");
        heading.add("This Month");
        heading.add("Earlier");

        List<String> todayList=new ArrayList<>();
        List<String> todayTitles=new ArrayList<>();
        List<String> yesterdayList=new ArrayList<>();
        List<String> yesterdayTitles=new ArrayList<>();
        List<String> thisWeekList=new ArrayList<>();
        List<String> thisWeekTitles=new ArrayList<>();
        List<String> thisMonthList=new ArrayList<>();
        List<String> thisMonthTitles=new ArrayList<>();
        List<String> earlierList=new ArrayList<>();
        List<String> earlierTitles=new ArrayList<>();


        // Sort each song into a group by comparing its played time with the current date
        for(int i=0;i<songPaths.size();i++){
            // `Calendar.getInstance` uses the default time zone and locale, so day and week
            // boundaries follow the device's settings, including its first day of the week.
            Calendar calendar=Calendar.getInstance();
            calendar.setTimeInMillis(enteredTimes.get(i));
            int dayOfYear=calendar.get(Calendar.DAY_OF_YEAR);
            int weekOfYear=calendar.get(Calendar.WEEK_OF_YEAR);
            // The week-based year is paired with `WEEK_OF_YEAR`, so a week spanning New Year
            // compares correctly. For example, Dec 31 and Jan 2 can both fall in week 1 of the
            // same week year.
            int weekYear=calendar.getWeekYear();
            int month=calendar.get(Calendar.MONTH);
            int year=calendar.get(Calendar.YEAR);
            calendar.setTimeInMillis(nowTimeInMillis);
            int dayOfYearNow=calendar.get(Calendar.DAY_OF_YEAR);
            int weekOfYearNow=calendar.get(Calendar.WEEK_OF_YEAR);
            int weekYearNow=calendar.getWeekYear();
            int monthNow=calendar.get(Calendar.MONTH);
            int yearNow=calendar.get(Calendar.YEAR);
            // Moving the current date back one day crosses years correctly. When now is Jan 1,
            // this gives Dec 31 of the previous year, which is then compared with the row's year
            // and day.
            calendar.add(Calendar.DAY_OF_YEAR,-1);
            boolean playedYesterday=calendar.get(Calendar.YEAR)==year&&calendar.get(Calendar.DAY_OF_YEAR)==dayOfYear;
            // The rules are checked in order: the same day goes to Today, the day before to
            // Yesterday, the same week (even across a month or year boundary) to This Week, the
            // same month to This Month, and anything else to Earlier.
            if(year==yearNow&&dayOfYear==dayOfYearNow){
                todayList.add(songPaths.get(i));
                todayTitles.add(songTitles.get(i));
            }else if(playedYesterday){
                yesterdayList.add(songPaths.get(i));
                yesterdayTitles.add(songTitles.get(i));
            }else if(weekYear==weekYearNow&&weekOfYear==weekOfYearNow){
                thisWeekList.add(songPaths.get(i));
                thisWeekTitles.add(songTitles.get(i));
            }else if(year==yearNow&&month==monthNow){
                thisMonthList.add(songPaths.get(i));
                thisMonthTitles.add(songTitles.get(i));
            }else{
                earlierList.add(songPaths.get(i));
                earlierTitles.add(songTitles.get(i));
            }
            calendar.clear();
        }

        // Every heading gets an entry in both maps, so the adapter's lookups by heading find a
        // list for each of the five groups.
        for(String title:heading){
            int status;
            switch(title){
                case "Today":
                    status=0;
                    break;
                case "Yesterday":
                    status=1;
                    break;
                case "This Week":
                    status=2;
                    break;
                case "This Month":
                    status=3;
                    break;
                default:
                    status=-1;
            }

            switch(status){
                case 0:
                    contents.put(title,todayList);
                    titles.put(title,todayTitles);
                    break;
                case 1:
                    contents.put(title,yesterdayList);
                    titles.put(title,yesterdayTitles);
                    break;
                case 2:
                    contents.put(title,thisWeekList);
                    titles.put(title,thisWeekTitles);
                    break;
                case 3:
                    contents.put(title,thisMonthList);
                    titles.put(title,thisMonthTitles);
                    break;
                default:
                    contents.put(title,earlierList);
                    titles.put(title,earlierTitles);

            }
        }

        // The adapter gets this activity as its context and is also stored in a static field of
        // `LoadStaticFields`, where other code can reach it.
        adapter=new AdvancedGroupPlayListViewExpandableListAdapter(this,heading,contents,titles);
        LoadStaticFields.advancedGroupPlayListViewExpandableListAdapter=adapter;

    }


    /**
     * Holds the activity through a weak reference so a running load does not keep a destroyed
     * activity in memory.
     */
    static class LoadRunner extends AsyncTask<Void,Void,Void> {

        private WeakReference<AdvancedGroupedPlayListViewActivity> activity;

        public LoadRunner(AdvancedGroupedPlayListViewActivity context){
            activity=new WeakReference<>(context);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Any `Throwable`, including the one raised when the weak reference has been cleared,
            // ends the load silently. Message 1 is sent before `asyncFinished` is set.
            try{
                activity.get().asyncStarted=true;
                activity.get().loadLists();
                activity.get().handler.obtainMessage(1).sendToTarget();
                activity.get().asyncFinished=true;
            }catch(Throwable e){}
            return null;
        }
    }

    /**
     * Created in `onCreate` on the main thread, so its messages are handled there. The empty
     * message from `onCreate` and message 1 from the task are treated the same.
     */
    static class MainHandler extends Handler {
        private WeakReference<AdvancedGroupedPlayListViewActivity> activity;

        public MainHandler(AdvancedGroupedPlayListViewActivity context){
            activity=new WeakReference<>(context);
        }
        @Override
        public void handleMessage(Message msg) {
            try{
                // Replacing the content view drops the "Preparing" layout, so the header and list
                // views can only be found after this call.
                activity.get().setContentView(R.layout.activity_play_list_view_layout);
                activity.get().findViewById(R.id.mainPlayListViewLayout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                TextView textView=activity.get().findViewById(R.id.headerTextView);
                textView.setText("Recently Played");
                textView.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
                ExpandableListView advanceGroupedGroupPlayListView=activity.get().findViewById(R.id.advanceGroupedPlayListView);
                advanceGroupedGroupPlayListView.setAdapter(activity.get().adapter);
            }catch(Throwable e){}
    }
}

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(asyncTask!=null) {
            // Cancels the task with interruption allowed, then resets the flags so a later
            // `onCreate` starts a fresh load.
            asyncTask.cancel(true);
            asyncTask = null;
        }
        asyncStarted=false;
        asyncFinished=false;
        try{
            // Removing pending messages stops the handler from touching this destroyed activity's
            // views.
            handler.removeCallbacksAndMessages(null);
        }catch(Throwable e){
            Log.e("",""+e);
        }
        handler=null;
        adapter=null;

    }
}
