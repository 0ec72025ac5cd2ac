/*
 * Creates and upgrades the app's SQLite databases, one helper per database name, kept in a static
 * cache so every caller asking for the same name shares one open helper. The database name picks
 * what onCreate builds: playlist registry and default playlist tables, song and artwork tables,
 * purchase flags, or a zip list table. onUpgrade brings older schemas up to version 6 by relying
 * on switch fall-through, so older versions also run every newer version's steps. Where tag data
 * has to be re-read, it queues DBDealer threads that start only after the schema steps.
 * closeConnections closes and drops the cache only once every listed activity and service is gone.
 */
package com.sollevel.malith.naginimusic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Process;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class MyDataBaseHelper extends SQLiteOpenHelper {
    /**
     * table_names is the playlist registry: each row pairs an internal table name with the name
     * shown to users, and the default rows below leave playListId NULL.
     */
    private final String commandToCreateInitialTable="CREATE TABLE table_names(_id INTEGER PRIMARY KEY,tableName VARCHAR(100),displayName VARCHAR(100),mediaStoreSync INTEGER,playListId INTEGER)";
    private String databaseName;
    private Context context;
    /**
     * The stored tableName comes from LoadStaticFields.getTableName on the display name, the same
     * call used to name the CREATE TABLE statements, so registry rows and real tables line up.
     */
    private final String toEnterDefaultPlayLists="INSERT INTO table_names (tableName,displayName,mediaStoreSync) VALUES  " +
                                                 "('"+ LoadStaticFields.getTableName("Most Played")+"','Most Played',0)";
    private final String toCreateDefaultPlayListTable="CREATE TABLE "+LoadStaticFields.getTableName("Most Played")+" "+
                                                      "(_id INTEGER PRIMARY KEY,songPath TEXT,numberOfTimes INTEGER)";

    private final String toCreateDefaultPlayListFavoritesTable="CREATE TABLE "+LoadStaticFields.getTableName("My Favorites")+" (_id INTEGER PRIMARY KEY," +
                                                               "songPath TEXT,playOrder INTEGER )";
    private final String getToEnterDefaultPlayListFavorites="INSERT INTO table_names (tableName,displayName,mediaStoreSync) VALUES ('" +
                                                            LoadStaticFields.getTableName("My Favorites")+"','My Favorites',0)";

    private final String toCreateDefaultPlayListLastPlayListTable="CREATE TABLE "+LoadStaticFields.getTableName("Last Play List")+" (_id INTEGER PRIMARY KEY," +
            "songPath TEXT )";
    private final String getToEnterDefaultPlayListLastPlayList="INSERT INTO table_names (tableName,displayName,mediaStoreSync) VALUES ('" +
            LoadStaticFields.getTableName("Last Play List")+"','Last Play List',0)";

    private final String toCreateDefaultPlayListRecentlyPlayed="CREATE TABLE "+LoadStaticFields.getTableName("Recently Played")+" "+
            "(_id INTEGER PRIMARY KEY,songPath TEXT,time INTEGER)";
    private final String getToEnterDefaultPlayListRecentlyPlayed="INSERT INTO table_names (tableName,displayName,mediaStoreSync) VALUES " +
            "('"+ LoadStaticFields.getTableName("Recently Played")+"','Recently Played',0)";

    private final String getToEnterDefaultPlayListRecentlyAdded="INSERT INTO table_names (tableName,displayName,mediaStoreSync) VALUES " +
            "('"+ LoadStaticFields.getTableName("Recently Added")+"','Recently Added',0)";

    /**
     * The same column list is repeated literally in onUpgrade's rebuild of allSongs, so a change
     * here needs the same change there.
     */
    private final String allSongsTableCreate="CREATE TABLE allSongs (_id INTEGER PRIMARY KEY,songPath TEXT,songTitle TEXT,duration" +
            " INTEGER,artist TEXT,album TEXT,trackNo INTEGER,discNumber INTEGER,genre TEXT,location" +
            " INTEGER,bookmarkStart INTEGER,bookmarkEnd INTEGER,albumArt BLOB )";

    private final String createAlbumArtTable="CREATE TABLE albumArts (_id INTEGER PRIMARY KEY,album TEXT,albumArt BLOB )";
    private final String createArtistArtTable="CREATE TABLE artistArts (_id INTEGER PRIMARY KEY,artist TEXT,artistArt BLOB )";
    private final String createGenreArtTable="CREATE TABLE genreArts (_id INTEGER PRIMARY KEY,genre TEXT,genreArt BLOB )";

    private final String internalTableCreate="CREATE TABLE internal (_id INTEGER PRIMARY KEY,songPath TEXT,songTitle TEXT )";

    private final String permanentLastPlayListCreate="CREATE TABLE last_play_list (_id INTEGER PRIMARY KEY,songPath TEXT,songTitle TEXT)";

    private final String createTableReverbPresetProfiles="CREATE TABLE reverbProfiles (_id INTEGER PRIMARY KEY,name TEXT,decayHFRatio INTEGER," +
                                                      "decayTime INTEGER," +
                                                      "density INTEGER,diffusion INTEGER,reflectionsDelay INTEGER,reflectionsLevel " +
                                                      "INTEGER,reverbDelay INTEGER," +
                                                      "reverbLevel INTEGER,roomHFLevel INTEGER,roomLevel INTEGER )";
    /**
     * The Default profile sets every numeric field to 0, while Custom below supplies only a name,
     * so its other columns start as NULL.
     */
    final String createDefaultReverb="INSERT INTO reverbProfiles (name,decayHFRatio,decayTime,density," +
                                    "diffusion,reflectionsDelay,reflectionsLevel,reverbDelay,reverbLevel,roomHFLevel,roomLevel) VALUES " +
            "('Default',0,0,0,0,0,0,0,0,0,0)";
    final String createCustomReverb="INSERT INTO reverbProfiles (name) VALUES ('Custom')";

    /**
     * Each item row starts with status 0 and payId NULL.
     */
    private final String createTablePurchases="CREATE TABLE purchases (_id INTEGER PRIMARY KEY,item TEXT,status INTEGER,payId INTEGER )";
    private final String enterWhiteListPurchase="INSERT INTO purchases (item,status) VALUES ('whiteList',0)";

    private final String enterDurationFilterPurchase="INSERT into purchases (item,status) VALUES ('durationFilter',0)";

    private final String enterFourthClickPurchase="INSERT into purchases (item,status) VALUES ('fourthClick',0)";

    private final String enterExportImportPlaylistPurchase = "INSERT INTO purchases (item,status) VALUES ('exportImportPlaylist',0)";

    private final String enterCustomEqualizerPurchase = "INSERT INTO purchases (item,status) VALUES ('customEqualizer',0)";

    private final String createZipListTable="CREATE TABLE zipList (_id INTEGER PRIMARY KEY,uri TEXT,playlistName TEXT)";

    /**
     * Null until the first getDBHelper call, and set back to null by closeConnections so the next
     * call builds a fresh cache.
     */
    private static List<MyDataBaseHelper> myDataBaseHelpers;
    private MyDataBaseHelper(Context context,String databaseName){
        // Version 6 is the schema target: opening a database file created at a lower version makes
        // SQLiteOpenHelper call onUpgrade with that old version.
        super(context,databaseName,null,6);
        this.databaseName=databaseName;
        this.context=context;
    }
    /**
     * Returns the cached helper whose databaseName equals the argument, or creates, caches and
     * returns a new one; synchronized so two threads can't add duplicate helpers for one name.
     */
    public static synchronized MyDataBaseHelper getDBHelper(Context context,String databaseName){
        if(myDataBaseHelpers==null)
            myDataBaseHelpers=new ArrayList<MyDataBaseHelper>();
        for(MyDataBaseHelper helper:myDataBaseHelpers){
            if(helper.databaseName.equals(databaseName))
                return helper;
        }
        // The application context is stored, so a cached helper does not keep the calling activity
        // alive.
        MyDataBaseHelper myDataBaseHelper=new MyDataBaseHelper(context.getApplicationContext(),databaseName);
        myDataBaseHelpers.add(myDataBaseHelper);
        return myDataBaseHelper;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("db","OnCreate :"+databaseName);
        // A name not matched by any case creates no tables at all.
        switch (databaseName){
            // Registers five playlists, but only four get a table here: Recently Added exists only
            // as a registry row.
            case "playLists":
                db.execSQL(commandToCreateInitialTable);
                db.execSQL(getToEnterDefaultPlayListRecentlyPlayed);
                db.execSQL(toCreateDefaultPlayListRecentlyPlayed);
                db.execSQL(toEnterDefaultPlayLists);
                db.execSQL(toCreateDefaultPlayListTable);
                db.execSQL(getToEnterDefaultPlayListFavorites);
                db.execSQL(toCreateDefaultPlayListFavoritesTable);
                db.execSQL(getToEnterDefaultPlayListRecentlyAdded);
                db.execSQL(getToEnterDefaultPlayListLastPlayList);
                db.execSQL(toCreateDefaultPlayListLastPlayListTable);
                break;
            // Song metadata, the internal and permanent last play lists, and album, artist and
            // genre artwork tables.
            case "songLists":
                db.execSQL(allSongsTableCreate);
                db.execSQL(internalTableCreate);
                db.execSQL(permanentLastPlayListCreate);

                db.execSQL(createAlbumArtTable);
                db.execSQL(createArtistArtTable);
                db.execSQL(createGenreArtTable);

                break;
            // Seeds five purchasable items, each with status 0.
            case "purchases":
                db.execSQL(createTablePurchases);
                db.execSQL(enterWhiteListPurchase);
                db.execSQL(enterDurationFilterPurchase);
                db.execSQL(enterFourthClickPurchase);
                db.execSQL(enterExportImportPlaylistPurchase);
                db.execSQL(enterCustomEqualizerPurchase);
                break;
            case "FileLists":
                db.execSQL(createZipListTable);
                break;

        }
    }
    /**
     * True only when the main activity, music player activity and service, instant player activity
     * and service, and equalizer activity are each null or destroyed, and the widget and voice
     * command flags say destroyed.
     */
    private static boolean canCloseConnections(){
        return (LoadStaticFields.mainActivity==null||LoadStaticFields.isMainActivityDestroyed)
         &&(LoadStaticFields.musicPlayerActivity==null||LoadStaticFields.musicPlayerActivity.isDestroyed)
        && (LoadStaticFields.musicPlayerService==null||LoadStaticFields.musicPlayerService.isDestroyed)
        &&(InstantPlayerActivity.activity==null||InstantPlayerActivity.activity.isDestroyed)
        &&(InstantPlayerService.service==null||InstantPlayerService.service.isDestroyed) && WidgetActivity.isDestroyed
                &&(MyEqualizerActivity.activity==null||MyEqualizerActivity.activity.isDestroyed)&& VoiceCommandReceiverActivity.isDestroyed;
    }
    /**
     * Does nothing while any component checked by canCloseConnections is still alive; otherwise
     * closes every cached helper and empties the cache.
     */
    static synchronized void closeConnections(){
        if(canCloseConnections()) {
            if(myDataBaseHelpers!=null) {
                for (MyDataBaseHelper dataBaseHelper : myDataBaseHelpers) {
                    dataBaseHelper.close();
                }
                myDataBaseHelpers.clear();
            }
            myDataBaseHelpers=null;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Threads are only collected here and started at the end, after all schema changes for
        // this upgrade have been issued.
        List<DBDealer> dealers=new ArrayList<DBDealer>();
        if(databaseName.equals("playLists")){
            // Missing breaks are deliberate here: version 1 runs its own step and then the
            // Recently Added insert for versions 2 and 3; versions 4 and 5 match no case and
            // change nothing.
            switch (oldVersion){
                case 1:
                    // Adds a playOrder column, set to 0, to every table named in the registry.
                    Cursor cursor=db.query("table_names",new String[]{"tableName"},null,null,null,null,null);
                    String tableName;
                    if(cursor.moveToFirst()){
                        while(!cursor.isAfterLast()){
                            tableName=cursor.getString(cursor.getColumnIndex("tableName"));
                            // A failure on one table is logged and the loop moves on to the next
                            // registry row.
                            try{
                                db.execSQL("ALTER TABLE "+tableName+" ADD playOrder INTEGER");
                                ContentValues contentValues=new ContentValues();
                                contentValues.put("playOrder", 0);
                                db.update(tableName, contentValues, null, null);
                            }catch (Throwable e){
                                Log.e("error adding column",""+e);
                            }
                            cursor.moveToNext();
                        }
                    }

                    try {
                        cursor.close();
                    }catch (Throwable e){
                        Log.e("","" + e);
                    }

                // Reached directly from versions 2 and 3 and by fall-through from version 1; adds
                // the Recently Added registry row that onCreate also creates.
                case 3:
                case 2:{
                    ContentValues values=new ContentValues();
                    values.put("tableName",LoadStaticFields.getTableName("Recently Added"));
                    values.put("displayName","Recently Added");
                    db.insert("table_names","false",values);
                    break;
                }
            }

        }
        if(databaseName.equals("songLists")){
            switch (oldVersion){
                // Version 5 skips the column work and goes straight to the bookmark steps after
                // the switch.
                case 5:
                    break;
                case 2:
                // Versions 1 and 2 rebuild allSongs by renaming the old table, creating the
                // current layout and copying rows across.
                case 1: {
                    try {
                        db.execSQL("ALTER TABLE allSongs RENAME TO allSongsOld");
                        db.execSQL("CREATE TABLE allSongs (_id INTEGER PRIMARY KEY,songPath TEXT,songTitle TEXT,duration" +
                                " INTEGER,artist TEXT,album TEXT,trackNo INTEGER,discNumber INTEGER,genre TEXT,location" +
                                " INTEGER,bookmarkStart INTEGER,bookmarkEnd INTEGER,albumArt BLOB )");
                        // Only these seven columns are copied; trackNo, discNumber, the bookmarks
                        // and albumArt stay NULL until the steps below fill them.
                        db.execSQL("INSERT INTO allSongs (songPath,songTitle,duration,artist,album,genre,location) " +
                                "SELECT songPath,songTitle,duration,artist,album,genre,location FROM allSongsOld");
                        db.execSQL("DROP TABLE allSongsOld");
                    }catch (Throwable e){
                        Log.e("songLists", "update error rename location :" + e);
                    }
                    try{
                        db.execSQL("ALTER TABLE allSongs ADD COLUMN BLOB");
                    }catch (Throwable e){
                        Log.e("songLists", "update error insert column :" + e);
                    }
                }
                // Versions 1 and 2 fall through to here; their rebuilt table already has trackNo
                // and discNumber, so the ALTERs below fail and are logged.
                case 4:
                case 3:
                    // If the ALTERs fail because the columns already exist, the zero defaults and
                    // the tag re-read thread still run.
                    try {
                        db.execSQL("ALTER TABLE allSongs ADD trackNo INTEGER");
                        db.execSQL("ALTER TABLE allSongs ADD discNumber INTEGER");
                    }catch (Throwable e){
                        Log.e("update orderInAlbum","" + e);
                    }
                    try {
                        ContentValues values=new ContentValues();
                        values.put("trackNo", 0);
                        values.put("discNumber", 0);
                        db.update("allSongs", values, null, null);
                        // Queues a thread that re-reads track and disc numbers from each file's
                        // tags, replacing the zeros just written.
                        dealers.add(new DBDealer(context,0));
                    }catch (Throwable e){
                        Log.e("update orderInAlbum","" + e);
                    }
                    break;
                // Any version outside 1 to 5 returns here, so it skips both the bookmark steps and
                // the queued threads.
                default:
                    // other versions need no bookmark columns
                    return;

            }
            // Reached by versions 1 to 5; for versions 1 and 2 the columns already exist, so this
            // ALTER fails and only the defaults below apply.
            try {
                db.execSQL("ALTER TABLE allSongs ADD bookmarkStart INTEGER");
                db.execSQL("ALTER TABLE allSongs ADD bookmarkEnd INTEGER");
            }catch (Throwable e){
                Log.e("update bookmarks",""+e);
            }
            try {
                ContentValues contentValues=new ContentValues();
                contentValues.put("bookmarkStart",0);
                contentValues.put("bookmarkEnd",-1);
                // Every row gets bookmarkStart 0 and bookmarkEnd -1.
                db.update("allSongs",contentValues,null,null);
            }catch (Throwable e1){
                Log.e("bookmarks defaults",""+e1);
                try{
                    // On failure the exception text is written to a fixed file path, and any error
                    // while writing it is ignored.
                    File errorLogFile=new File("/storage/extSdCard/logerror.txt");
                    errorLogFile.createNewFile();
                    FileWriter writer=new FileWriter(errorLogFile);
                    writer.append(e1.toString() + " /n " +e1.getMessage());
                    writer.flush();
                    writer.close();
                }catch (Throwable e2){

                }
            }
        }
        // Threads start only now, once every schema step above has run.
        for(DBDealer dealer:dealers)
            dealer.start();

    }
    /**
     * Background worker for upgrade jobs, picked by an int code; errors inside run are caught and
     * logged, never thrown.
     */
    private static class DBDealer extends Thread{
        private int action;
        private Context context;
        public DBDealer(Context context,int action){
            this.action=action;
            this.context=context;
        }
        @Override
        public void run(){
            try{
                // Only code 0 does any work: it refreshes trackNo and discNumber for every
                // allSongs row; any other code ends the thread at once.
                if(action==0){
                    int threadPriority=Process.THREAD_PRIORITY_BACKGROUND;
                    Log.e("db deal","started");
                    // The thread runs at background priority.
                    Process.setThreadPriority(threadPriority);
                    // Fetches the songLists helper through the shared cache, so it uses the same
                    // helper as the code that queued it.
                    SQLiteDatabase db=MyDataBaseHelper.getDBHelper(context,"songLists").getWritableDatabase();
                    Cursor cursor=db.query("allSongs", new String[]{"songPath"}, null, null, null, null, null);
                    try {
                    ContentValues contentValues;
                    if(cursor.moveToFirst()) {
                        String songPath;
                        while (!cursor.isAfterLast()) {
                            songPath = cursor.getString(cursor.getColumnIndex("songPath"));
                            contentValues = new ContentValues();
                            contentValues.put("trackNo", LoadStaticFields.getTrackNoFromTag(songPath));
                            contentValues.put("discNumber",LoadStaticFields.getDiscNoFromTag(songPath));
                            // Rows are matched by songPath, so rows sharing one path all get the
                            // values read for that path.
                            db.update("allSongs", contentValues, "songPath =?", new String[]{songPath});
                            cursor.moveToNext();
                        }
                    }
                    } finally {
                        cursor.close();
                    }
                    Log.e("db deal","over");
                }
            }catch (Throwable e){
                Log.e("db dealer error:",""+e);
            }
        }
    }
}
