package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quaviro.livetalk.MainActivity;

import eu.pelnemex.conversations.friends.FriendRequestManager;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import tech.azhar.android.livetalk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen after sign-in: the account's contacts (friends, then sent and received requests).
 * A tap on a friend opens the conversation; the menu leads to the random match, the people lists,
 * the friend requests and the settings.
 */
public class StartConversationActivity extends XmppActivity {

    private final List<FriendRequestManager.Request> contacts = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        ListView listView = (ListView) findViewById(R.id.contact_list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new ArrayAdapter<>(this, R.layout.contact_list_item, R.id.contact_display_name);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendRequestManager.Request contact = contacts.get(position);
                if ("3".equals(contact.status)) {
                    try {
                        switchToConversation(xmppConnectionService.createConversation(contact.name, Jid.fromString(contact.jid), false));
                    } catch (InvalidJidException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (xmppConnectionServiceBound) {
            loadItems();
        }
    }

    @Override
    void loadItems() {
        // A referral kept from before sign-up ("referrer", a profile id) is sent once.
        String referrer = getPreferences().getString("referrer", null);
        if (referrer != null) {
            try {
                xmppConnectionService.sendFriendRequest(getPreferences().getString("referrerName", referrer),
                        Jid.fromString(referrer + "@" + getPreferences().getString("XMPP_SERVER", "")), false);
                getPreferences().edit().remove("referrer").apply();
            } catch (InvalidJidException e) {
                e.printStackTrace();
            }
        }
        contacts.clear();
        adapter.clear();
        String[] statuses = {"3", "0", "1"};
        String[] labels = {"friend", "invited", "wants to be your friend"};
        for (int i = 0; i < statuses.length; i++) {
            for (FriendRequestManager.Request request : friendStore.getRequests(statuses[i])) {
                contacts.add(request);
                adapter.add(request.name + " - " + labels[i]);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.start_conversation, menu);
        configureFriendRequestsItem(menu.findItem(R.id.action_friend_requests), this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_random_match) {
            startActivity(new Intent(this, MainActivity.class));
            return true;
        } else if (id == R.id.action_people) {
            Intent intent = new Intent(this, FirebaseContactActivity.class);
            intent.putExtra("searchType", "new");
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
