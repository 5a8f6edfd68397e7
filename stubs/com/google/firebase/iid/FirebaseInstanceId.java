// Stand-in for Firebase instance id (firebase-iid) FirebaseInstanceId: the push token last handed in
// through FirebaseInstanceIdService (null before any).
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
