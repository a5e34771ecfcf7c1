package com.ralterel.sdk;

import java.util.UUID;

/**
 * Stand-in for the Ralterel ad/push SDK's client (outside code, not served by the registry and
 * not rebuilt here). Holds only what the app calls: the static {@link #configuration} and
 * {@link #getSubscribedToken()}. No network: the subscription token is a random id made once per
 * process.
 */
public class RalterelClient {

    /** Receives the push subscription token. */
    public interface UserSubscriptionListener {
        void onSubscribed(String token);
    }

    /** Client settings the app changes at start-up. */
    public static class Configuration {
        /** Hands the listener the current token at once. */
        public void setUserSubscriptionListener(UserSubscriptionListener listener) {
            if (listener != null)
                listener.onSubscribed(getInstance().getSubscribedToken());
        }

        public void setNotificationSmallIcon(int iconResId) {
        }
    }

    public static Configuration configuration = new Configuration();

    private static RalterelClient sInstance;

    private final String mSubscribedToken = UUID.randomUUID().toString();

    public static synchronized RalterelClient getInstance() {
        if (sInstance == null)
            sInstance = new RalterelClient();
        return sInstance;
    }

    /** Never null. */
    public String getSubscribedToken() {
        return mSubscribedToken;
    }
}
