// Stand-in for Firebase messaging (firebase-messaging) FirebaseMessagingService: takes the pushes that
// whoever starts it hands in (the host, a test): the intent's string extras are the data, except
// "gcm.notification.body", the notification body. A RemoteMessage can also go to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : intent.getExtras().keySet())
                if (intent.getExtras().get(key) instanceof String) data.put(key, intent.getStringExtra(key));
            String body = data.remove("gcm.notification.body");
            onMessageReceived(new RemoteMessage(data, body));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
