// Stand-in for Firebase Cloud Messaging (a push service): topic subscriptions succeed; no message ever arrives.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Task.forResult(null);
    }
}
