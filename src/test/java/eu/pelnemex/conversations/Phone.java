package eu.pelnemex.conversations;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import com.threebytes.callapi.CallService;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import eu.pelnemex.conversations.ui.threebytes.CallEventsBroadcastReceiver;

/**
 * A phone registered with the calling SDK. The phone the app runs on has no prefix; another phone
 * has its own settings, its own database files and an inbox for the events sent to it.
 */
public class Phone extends Activity {
    /** Prefix of this phone's settings and database files; null for the phone the app runs on. */
    private String prefix;
    private final List<Intent> inbox = new ArrayList<>();
    private Context app;

    /** Registers a user of this name from the app's phone, or from a phone of its own. */
    public static Phone register(String name, boolean other) {
        Phone phone = Robolectric.buildActivity(Phone.class).create().get();
        phone.prefix = other ? name + "_" : null;
        CallService.getDefaultInstance().registerForChat(null, name, "female", "", "", "", phone, null);
        Host.idle();
        return phone;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences(prefix == null ? name : prefix + name, mode);
    }

    @Override
    public Context getApplicationContext() {
        if (prefix == null) return super.getApplicationContext();
        if (app == null) {
            app = new ContextWrapper(super.getApplicationContext()) {
                @Override
                public Context getApplicationContext() {
                    return this;
                }

                @Override
                public SharedPreferences getSharedPreferences(String name, int mode) {
                    return Phone.this.getSharedPreferences(name, mode);
                }

                @Override
                public File getDatabasePath(String name) {
                    return super.getDatabasePath(prefix + name);
                }

                @Override
                public void sendBroadcast(Intent intent) {
                    inbox.add(intent);
                }
            };
        }
        return app;
    }

    public String id() {
        return CallService.getDefaultInstance().getUserId(this);
    }

    public Intent last() {
        return inbox.get(inbox.size() - 1);
    }

    /** Hands the events received so far to the app's event receiver on this phone. */
    public void deliver() {
        for (Intent event : inbox) new CallEventsBroadcastReceiver().onReceive(getApplicationContext(), event);
        inbox.clear();
    }
}
