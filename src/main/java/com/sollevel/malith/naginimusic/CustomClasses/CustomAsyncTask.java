/*
 * Runs doInBackground on its own thread, then sends a message so onPostExecute gets the result on
 * the thread that created the task; the result travels in a handler field set just before sending.
 */
package com.sollevel.malith.naginimusic.CustomClasses;

import android.os.Handler;
import android.os.Message;

import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;

public abstract class CustomAsyncTask extends Thread {

	private volatile boolean isCancelled = false;

	public abstract Object doInBackground();

	public abstract void onPostExecute(Object object);

	public abstract void onCancelled();

	/**
	 * A no-argument Handler binds to the creating thread's Looper, so the task must be constructed
	 * on a thread that has one.
	 */
	private MyHandler handler = new MyHandler(CustomAsyncTask.this);

	public void execute(){
		this.start();
	}

	/**
	 * onCancelled runs at once on the calling thread; the background work is not stopped, and its
	 * result is only withheld if this flag is set before run checks it.
	 */
	public void cancel(boolean b) {
		if(b){
			isCancelled = true;
			this.onCancelled();
		}
	}

	@Override
	public void run() {
		handler.setObject(doInBackground());
		if(!isCancelled) {
			handler.obtainMessage().sendToTarget();
		}
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	private static class MyHandler extends Handler {

		private WeakReference<CustomAsyncTask> customAsyncTaskWeakReference;
		private Object object;

		MyHandler(CustomAsyncTask customAsyncTask) {
			customAsyncTaskWeakReference = new WeakReference<>(customAsyncTask);
		}

		private void setObject(Object object) {
			this.object = object;
		}

		@Override
		public void handleMessage(Message msg) {
			if (customAsyncTaskWeakReference != null) {
				try {
					// If the task has been collected, get() returns null and the resulting
					// exception is caught and logged like any other.
					customAsyncTaskWeakReference.get().onPostExecute(object);
				}catch (Throwable e){
					Log.e("Custom Async Handle", e + "");
				}
			}
		}
	}

}
