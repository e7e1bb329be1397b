package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts SettingsFragment. After a quit the fragment sets result 500 and finishes this activity;
 * the XmppActivity that started it for result then closes.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
