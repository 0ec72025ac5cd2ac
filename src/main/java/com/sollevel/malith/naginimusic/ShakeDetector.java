/*
 * Turns accelerometer readings into shake counts for a listener. onSensorChanged converts each
 * reading to g-force and ignores peaks within 500 ms of the last counted one. It resets the count
 * after more than 3 s without a counted peak, then posts a delayed message to a
 * CommonStaticHandler whose method reports the count. Readings are ignored until a listener is
 * set.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.sollevel.malith.naginimusic.Log.Log;

public class ShakeDetector implements SensorEventListener {
    private OnShakeListener onShakeListener;
    /**
     * Static and shared by all instances; every constructor overwrites it from the mainSettings
     * "shakeThreshold" value, which defaults to 2.
     */
    public static float SHAKE_THRESHOLD_GRAVITY = 2f;
    private long mShakeTimestamp;
    private int mShakeCount;
    public interface OnShakeListener{
        public void onShake(int shakeCount);
    }

    private CommonStaticHandler postHandler;

    public ShakeDetector(Context context){
        SHAKE_THRESHOLD_GRAVITY=context.getSharedPreferences(context.getPackageName()+"mainSettings",Context.MODE_PRIVATE).getFloat("shakeThreshold",2);
        postHandler=new CommonStaticHandler(new CommonStaticHandlerMethod() {
            @Override
            public void runMethod() {
                onShakeListener.onShake(mShakeCount);
            }
        });
    }

    public void setOnShakeListener(OnShakeListener onShakeListener){
        this.onShakeListener=onShakeListener;
    }
    @Override
    public void onSensorChanged(SensorEvent event) {

        if(onShakeListener!=null){
            float x=event.values[0];
            float y=event.values[1];
            float z=event.values[2];
            float gX=x/SensorManager.GRAVITY_EARTH;
            float gY=y/SensorManager.GRAVITY_EARTH;
            float gZ=z/SensorManager.GRAVITY_EARTH;

            // The magnitude of the acceleration in g; a device at rest reads about 1, so the
            // default threshold of 2 needs roughly twice gravity.
            float gForce=(float)Math.sqrt((double)(gX*gX)+(double)(gY*gY)+(double)(gZ*gZ));

            if(gForce>SHAKE_THRESHOLD_GRAVITY){
                Log.e("shake","threshold reached");
                final long now=System.currentTimeMillis();
                // Peaks within 500 ms of the last counted one belong to the same shake.
                if(mShakeTimestamp+500>now){
                    Log.e("shake","returning");
                    return;
                }

                // Example: peaks at 0, 700 and 1400 ms count 1, 2 and 3; a peak at 5000 ms starts
                // over at 1.
                if(mShakeTimestamp+3000<now){
                    Log.e("shake","registered");
                    mShakeCount=0;
                }
                mShakeTimestamp=now;
                ++mShakeCount;

                // The report is delayed 500 ms, and the handler method reads mShakeCount when it
                // runs rather than when this peak was seen.
                postHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postHandler.obtainMessage().sendToTarget();
                    }
                }, 500);
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
