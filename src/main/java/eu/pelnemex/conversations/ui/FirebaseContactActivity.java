package eu.pelnemex.conversations.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.ContactEntry;
import eu.pelnemex.conversations.friends.FriendRequestManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tech.azhar.android.livetalk.R;

/**
 * Contact list for sending friend requests, one by tap or several through a modal multi-selection.
 * A stored USER_NAME setting is required; without it the user is sent to the login dialog instead.
 */
public class FirebaseContactActivity extends FirebaseContactActivity2 {

    private Set<String> selectedKeys;
    private Set<Contact> selectedContacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.selectedKeys = new HashSet<>();

        // Multi-selection is enabled only when the starting intent sets "multiple" to true.
        if (getIntent().getBooleanExtra("multiple",false)) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // The position indexes getItems(), and each entry must be a Contact for this
                    // cast.
                    Contact c = (Contact) getItems().get(position);
                    // selectedContacts is a set, so the same contact checked twice is held once.
                    if (checked) {
                        selectedContacts.add(c);
                    } else {
                        selectedContacts.remove(c);
                    }
                    int size = selectedContacts.size();
                    mode.getMenu().findItem(R.id.selection_submit).setTitle("Invite");
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    getMenuInflater().inflate(R.menu.select_multiple, menu);
                    // The selection starts empty each time action mode begins, so earlier picks do
                    // not carry over.
                    selectedContacts = new HashSet<>();
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean ret = false;
                    if (item.getItemId()==R.id.selection_submit) {
                        // The list follows the set's iteration order, not the order of rows on
                        // screen.
                        final List<Contact> contactList = updateCountryPath();
                        // Only the first contact's domain is tested. An empty selection skips that
                        // test and depends on USER_NAME alone.
                        if ((contactList.size()>0 && contactList.get(0).getJid().getDomain().equals("abc.com")) || getPreferences().getString("USER_NAME",null)==null) {
                            showLoginDialog();
                        }
                        else {
                            FriendRequestManager requestManager = FriendRequestManager.getInstance(getApplicationContext());
                            for (int i = 0; i < contactList.size(); i++) {
                                Contact contact = contactList.get(i);
                                requestManager.sendRequest(contact.getAccount(),contact.getJid().toBareJid().toString(),"0",contact.getDisplayName());
                                friendStore.addFriendRequest(contact.getAccount(),contact.getJid().toBareJid(),false);
                                // Sent contacts leave the displayed list so they cannot be
                                // requested again from it.
                                getItems().remove(contact);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                   Toast.makeText(getApplicationContext(),"Friend requests sent.",Toast.LENGTH_SHORT).show();
                                }
                            });
                            clearHeader();
                            // Ends the selection, so no checked position is left pointing at
                            // another row once the sent ones are gone.
                            mode.finish();
                            // True marks the click as handled; the login path returns false.
                            ret = true;
                        }
                    }
                    return ret;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }
            });
        }
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactEntry c = (ContactEntry) getItems().get(position);
                // A single tap goes through the same login gate, testing the tapped entry's
                // domain.
                if (c.getJid().getDomain().equals("abc.com") || getPreferences().getString("USER_NAME",null)==null) {
                    showLoginDialog();
                }
                else {
                    showFriendRequestDialog((Contact) c);
                }
            }
        });
    }

    private void showFriendRequestDialog(final Contact contact) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Friend request");
        alertDialog.setMessage("Do you want to send friend request?");
        alertDialog.setNeutralButton(getString(R.string.cancel), null);
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The confirmation toast appears before the request is sent.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"Friend request sent.",Toast.LENGTH_SHORT).show();
                    }
                });
                FriendRequestManager.getInstance(getApplicationContext()).sendRequest(contact.getAccount(),contact.getJid().toBareJid().toString(),"0",contact.getDisplayName());
                friendStore.addFriendRequest(contact.getAccount(),contact.getJid().toBareJid(),false);
                getItems().remove(contact);
                clearHeader();
            }
        });
        alertDialog.create().show();
    }

    @Override
    public void showLoginDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Login");
        alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        alertDialog.setMessage("You need login to continue chat/call.");
        alertDialog.setNeutralButton(getString(R.string.cancel), null);
        alertDialog.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCountryDialog();
            }
        });
        alertDialog.create().show();
    }

    private void showCountryDialog() {
        Class cls = null;
        try {
            // The landing screen is looked up by name at runtime.
            cls = Class.forName("eu.pelnemex.conversations.ui.threebytes.LandingActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(FirebaseContactActivity.this, cls);
        // The flags reuse an existing landing instance and clear screens above it; finish() keeps
        // Back from returning here.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        i.putExtra("fourceFBLogin", false);
        startActivity(i);
        finish();
    }
    @Override
    protected void setHeaderText(String s) {
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLoadComplete() {

    }

    /**
     * Copies the selection into an indexable list; empty when nothing is selected.
     */
    private List<Contact> updateCountryPath() {
        List<Contact> contactList = new ArrayList<>();
        for(Contact contact:selectedContacts){
            contactList.add(contact);
        }
        return contactList;
    }
}
