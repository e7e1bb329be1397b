package eu.pelnemex.conversations.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import tech.azhar.android.livetalk.R;

/**
 * Shows the user who referred this install (extra "referrer", a profile id like "ar42") and sends
 * that user a friend request.
 */
public class InviteContactActivity extends XmppActivity {

    private String referrer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contact);
        referrer = getIntent().getStringExtra("referrer");
        ((TextView) findViewById(R.id.invite_referrer_name)).setText(referrer);
        findViewById(R.id.invite_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvite();
            }
        });
    }

    private void sendInvite() {
        String jid = referrer + "@" + getPreferences().getString("XMPP_SERVER", "");
        try {
            xmppConnectionService.sendFriendRequest(referrer, Jid.fromString(jid), false);
            friendStore.saveRequest(referrer, jid, "0", null);
            Toast.makeText(getApplicationContext(), "Invite request sent.", Toast.LENGTH_SHORT).show();
        } catch (InvalidJidException e) {
            // No XMPP_SERVER before sign-up.
            Toast.makeText(getApplicationContext(), "Sign in first to send the invite.", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
