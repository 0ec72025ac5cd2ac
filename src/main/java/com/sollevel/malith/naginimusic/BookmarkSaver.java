/*
 * Writes a song's bookmark start and end into the allSongs table on a separate thread started by
 * save(). A static list tracks unfinished savers: a new saver for the same path flags the older
 * ones cancelled, and a finished saver removes itself, dropping the list when it empties.
 */
package com.sollevel.malith.naginimusic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.List;

class BookmarkSaver extends Thread {
    private volatile boolean isCancelled=false;
    private static List<BookmarkSaver> threads;
    private Context context;
    private String path;
    long bstart,end;

    BookmarkSaver(Context context,String path,long bstart,long end){
        this.context=context;
        this.path=path;
        this.bstart=bstart;
        this.end=end;
        // Class-level lock shared with run, which also changes the list.
        synchronized (BookmarkSaver.class) {
        if(threads==null)
          threads =new ArrayList<>();
        else{
            // iterate over a copy since cancel() removes from the list
            for(BookmarkSaver thread : new ArrayList<>(threads)){
                if(thread.path.equals(path))
                    thread.cancel();
            }
        }
        threads.add(this);
        }

    }

    @Override
    public void run() {

        try {
            SQLiteDatabase db = MyDataBaseHelper.getDBHelper(context, "songLists").getWritableDatabase();
            ContentValues values=new ContentValues();
            values.put("bookmarkStart",bstart);
            values.put("bookmarkEnd",end);
            // Checked only before the update; a saver cancelled after this point still writes its
            // values.
            if(isCancelled)
                return;
            db.update("allSongs",values, "songPath =?", new String[]{path});
            synchronized (BookmarkSaver.class) {
                if(threads!=null) {
                    threads.remove(this);
                    if(threads.size()==0)
                        threads=null;
                }
            }
        } catch (Throwable e) {
            Log.e("b thread main",e+"");
        }
    }

    void save(){
        start();
    }

    private void cancel(){
        isCancelled=true;
        // Unsynchronized here; its only caller runs inside the constructor's synchronized block.
        threads.remove(this);
    }
}
