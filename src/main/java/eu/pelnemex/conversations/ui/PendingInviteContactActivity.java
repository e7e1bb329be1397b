package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.pelnemex.conversations.friends.FriendRequestManager;

import tech.azhar.android.livetalk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the friend requests received (status "1"); a tap opens the sender's profile, where the
 * request can be accepted.
 */
public class PendingInviteContactActivity extends XmppActivity {

    private final List<FriendRequestManager.Request> requests = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        ListView listView = (ListView) findViewById(R.id.contact_list);
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        emptyText.setText("No friend requests.");
        listView.setEmptyView(emptyText);
        adapter = new ArrayAdapter<>(this, R.layout.contact_list_item, R.id.contact_display_name);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendRequestManager.Request request = requests.get(position);
                Intent intent = new Intent(PendingInviteContactActivity.this, MyProfileDetailsActivity.class);
                intent.putExtra("profileId", request.jid.split("@")[0]);
                intent.putExtra("profileName", request.name);
                intent.putExtra("profileFbId", request.fbId);
                startActivity(intent);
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
        requests.clear();
        adapter.clear();
        for (FriendRequestManager.Request request : friendStore.getRequests("1")) {
            requests.add(request);
            adapter.add(request.name);
        }
    }
}
