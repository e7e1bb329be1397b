package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.ui.threebytes.OutgoingCallActivity;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import tech.azhar.android.livetalk.R;

/**
 * One conversation (extra "conversationJid"): its messages, including the call notes the service
 * adds, and a menu to call, video call, block/unblock and open the contact's profile.
 */
public class ConversationActivity extends XmppActivity {

    private Jid jid;
    private String name;
    private Conversation conversation;
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        name = getIntent().getStringExtra("conversationName");
        setTitle(name);
        try {
            jid = Jid.fromString(getIntent().getStringExtra("conversationJid"));
        } catch (InvalidJidException e) {
            finish();
            return;
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.messages_view)).setAdapter(adapter);
    }

    @Override
    void loadItems() {
        conversation = xmppConnectionService.createConversation(name, jid, false);
        adapter.clear();
        for (Message message : conversation.getMessages()) {
            adapter.add(message.getBody());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String localpart = jid.getLocalpart();
        if (id == R.id.action_video_call || id == R.id.action_call) {
            Intent intent = new Intent(this, OutgoingCallActivity.class);
            // OutgoingCallActivity joins appPrefix and remoteId, so the id goes without "ar".
            intent.putExtra("remoteId", localpart.startsWith("ar") ? localpart.substring(2) : localpart);
            intent.putExtra("remoteName", name);
            intent.putExtra("videoStatus", id == R.id.action_video_call);
            intent.putExtra("appPrefix", "ar");
            startActivity(intent);
            return true;
        } else if (id == R.id.action_block) {
            BlockDialog.showBlockDialog(this, xmppConnectionService, conversation.getAccount().getRoster().getContact(jid));
            return true;
        } else if (id == R.id.action_contact_details) {
            Intent intent = new Intent(this, MyProfileDetailsActivity.class);
            intent.putExtra("profileId", localpart);
            intent.putExtra("profileName", name);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
