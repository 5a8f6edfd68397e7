// Stand-in for Firebase instance id (firebase-iid) FirebaseInstanceIdService: whoever starts it with a
// "token" extra (the host, a test) hands in a new push token, and onTokenRefresh runs.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("token")) {
            FirebaseInstanceId.getInstance().token = intent.getStringExtra("token");
            onTokenRefresh();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
