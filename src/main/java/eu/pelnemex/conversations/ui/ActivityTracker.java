package eu.pelnemex.conversations.ui;

import android.content.Context;

import eu.pelnemex.conversations.services.CallStateReporter;

/**
 * Counts the app's screens in front of the user. When the count drops below zero the user has
 * left the app, e.g. pressed Home on the incoming call screen.
 */
public final class ActivityTracker {

    public static int counter;

    private ActivityTracker() {
    }

    /**
     * The user left the app from a call screen: the call is not taken, so the user is reported
     * as not in a call.
     */
    public static void handleUserLeave(Context context) {
        CallStateReporter.reportState("N", context.getApplicationContext());
    }
}
