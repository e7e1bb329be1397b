package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.ui.StartConversationActivity;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @Before
    public void setUp() {
        Host.device("user@gmail.com");
    }

    /** J2: a registered user with name and gender goes straight to the main screen. */
    @Test
    public void registeredUserOpensMainScreen() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("USER_ID", "7").putString("XMPP_SERVER", "livetalk.localhost")
                .putString("USER_NAME", "Ann").putString("USER_GENDER", "female").apply();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        Intent next = Host.nextStarted(landing);
        assertEquals(StartConversationActivity.class.getName(), next.getComponent().getClassName());
        StartConversationActivity main = Host.launch(next);
        assertTrue(main.getTitle().length() > 0);
    }
}
