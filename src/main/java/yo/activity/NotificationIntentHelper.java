/*
 * Holds the extra keys of notification intents and recognises intents that carry the
 * FIREBASE_ORIGIN marker. The stateless INSTANCE is created eagerly in the static block.
 */
package yo.activity;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import app.util.Strings;

/**
 * Utilities for notification intents.
 */
public final class NotificationIntentHelper {
    public static final NotificationIntentHelper INSTANCE;
    public static final String TITLE_EXTRA = "title";
    public static final String MESSAGE_EXTRA = "message";
    public static final String ID_EXTRA = "id";
    public static final String ORIGIN_EXTRA = "origin";
    public static final String FIREBASE_ORIGIN = "firebase-notification";

    private NotificationIntentHelper() {
    }

    static {
        INSTANCE = new NotificationIntentHelper();
    }

    public static final boolean isFirebaseNotification(final Intent intent) {
        // Both the MAIN action and an origin extra equal to FIREBASE_ORIGIN are needed.
        // Intrinsics.areEqual accepts null, so an intent without an action returns false.
        return Intrinsics.areEqual("android.intent.action.MAIN", intent.getAction()) && Strings.isEqual(intent.getStringExtra(ORIGIN_EXTRA), FIREBASE_ORIGIN);
    }
}
