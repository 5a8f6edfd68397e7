/*
 * Watches accelerometer readings for a possible drop and opens the Guardian activity with an
 * "areYouOk" ping once enough low-force readings build up. onSensorChanged keeps the count, and
 * notifySent then blocks further prompts until ResendResetRunnable clears the flag 15 seconds
 * later.
 */
package com.priderel.vws.MyGuardian.Activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

public class DropReceiver implements SensorEventListener {

    //accelerometer thresholds
    private double lowThreshold;
    private double highThreshold;
    private int passesToTrigger;

    // sensitivity values
    public static final String LOW_SENSITIVITY = "Low";
    public static final String HIGH_SENSITIVITY = "High";
    public static final String MEDIUM_SENSITIVITY = "Medium";

    private boolean registeredStatus = false;
    /**
     * Set by notifySent and cleared by ResendResetRunnable; while true, reaching the trigger count
     * starts no activity.
     */
    private boolean shouldNotResend = false;
    private Context context;
    /**
     * Low-force readings since the last reading above the high threshold; readings between the two
     * thresholds neither add to it nor reset it.
     */
    private int thresholdPasses = 0;

    public DropReceiver(Context context, String sensitivitySetting) {
        this.context = context;
    }

    public boolean isRegistered() {
        return registeredStatus;
    }

    public void setRegistered(boolean registeredStatus) {
        this.registeredStatus = registeredStatus;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x_acceleration = event.values[0];
        float y_acceleration = event.values[1];
        float z_acceleration = event.values[2];

                    /*Calculate the net force*/
        double Gforce = Math.sqrt(x_acceleration * x_acceleration
                + y_acceleration * y_acceleration
                + z_acceleration * z_acceleration);

        // The force is the length of the acceleration vector, e.g. (3, 4, 0) gives 5.
        if (Gforce < lowThreshold)
        {
            //Low threshold violated. This shows a possible drop
            thresholdPasses++;
        } else if (Gforce > highThreshold) {
            // the value has gone back above normal, reset count
            thresholdPasses = 0;
        }
        // The check uses equality, so the prompt fires once as the count reaches the trigger
        // value; further low readings count past it without firing until a high reading resets it.
        if (thresholdPasses == passesToTrigger && !shouldNotResend) {
            notifySent();
            Intent intent = new Intent(context, Guardian.class);
            intent.putExtra("areYouOk", "ping").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void notifySent() {
        shouldNotResend = true;
        // Handler() binds to the Looper of the calling thread, so the reset runs there.
        Handler handler = new Handler();
        // Allow resending after 15 seconds
        handler.postDelayed(new ResendResetRunnable(), 15000);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used
    }

    class ResendResetRunnable implements Runnable {
        @Override
        public void run() {
            shouldNotResend = false;
        }
    }
}
