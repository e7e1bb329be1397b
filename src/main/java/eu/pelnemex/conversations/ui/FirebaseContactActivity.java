/*
 * Lists people read from a Firebase Realtime Database path and lets the user send them friend
 * requests. The path comes from the "searchType" extra, and the floating menu or the country
 * dialog can switch it later. Each path change detaches the old listeners, rebuilds the reference
 * from serverUrl plus queryPath, and calls loadItems again. loadItems turns each incoming child
 * into a roster Contact and puts it at the head of items. The scroll state, loadedCount and
 * pageSize decide when a prompt or the "new entries" snackbar appears. onPause and onStop detach
 * the listeners and hide the floating menu; onResume rebuilds the options menu, which shows the
 * floating menu again.
 */
package eu.pelnemex.conversations.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.threebytes.callapi.CallService;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.ContactEntry;
import eu.pelnemex.conversations.friends.FriendRequestManager;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;
import eu.pelnemex.conversations.ui.adapter.ContactListAdapter;
import eu.pelnemex.conversations.ui.threebytes.FirebaseUser;

import tech.azhar.android.livetalk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List screen filled from a Firebase query chosen by the "searchType" extra, for sending friend
 * requests, one by tap or several through a modal multi-selection.
 * A stored USER_NAME setting is required; without it the user is sent to the login dialog instead.
 */
public class FirebaseContactActivity extends XmppActivity {

	/**
	 * The node currently listened to, always rebuilt from serverUrl + queryPath whenever queryPath
	 * changes.
	 */
	DatabaseReference reference;
	ChildEventListener childListener;
	ValueEventListener valueListener;
	/**
	 * The window of the last pageSize children under reference; listeners are attached to it and
	 * must be removed from it before it is replaced.
	 */
	Query query;

	/**
	 * Static, so its value is shared by every instance of this screen. It is reset to 0 on each
	 * menu action and each reload, and after the first prompt it keeps showPrompt from firing
	 * again.
	 */
	public static int promptShown=0;

	public ListView getListView() {
		return listView;
	}

	/**
	 * setHeaderText ignores its argument and only refreshes the adapter, so this call just redraws
	 * the list after items changed.
	 */
	protected void clearHeader() {

		setHeaderText(null);

	}

	public List<ContactEntry> getItems() {
		return items;
	}

	public ArrayAdapter<ContactEntry> getAdapter() {
		return adapter;
	}

	private ListView listView ;
	private final List<ContactEntry> items = new ArrayList<>();
	private ArrayAdapter<ContactEntry> adapter;

	TextView emptyText;
	private String serverUrl;
	private String queryPath;
	private boolean loading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_contact_firebase);


		listView = (ListView) findViewById(R.id.choose_contact_list);
		listView.setFastScrollEnabled(true);

		emptyText = (TextView) findViewById(android.R.id.empty);
		emptyText.setText("Please wait..");

		listView.setEmptyView(emptyText);


		adapter = new ContactListAdapter(this, items);
		listView.setAdapter(adapter);

		// The "searchType" extra must be present, because startsWith on a null value throws here.
		// Paths starting with "profileliked" are used exactly as given.
		if (getIntent().getStringExtra("searchType").startsWith("profileliked")) {
			getActionBar().setTitle("Likes - " + getIntent().getStringExtra("profileName"));
			queryPath = getIntent().getStringExtra("searchType");

		} else {
			// Every other type gets an "f" suffix, so "trending" becomes "trendingf". A "nearby"
			// type is then replaced with the country path.
			queryPath = getIntent().getStringExtra("searchType") + "f";
			if (queryPath.startsWith("nearby")) {
				updateCountryPath();
			}
		}

		// Falls back to a fixed database URL when the call service has none configured for
		// "firebase".
		serverUrl = CallService.getDefaultInstance().getServerUrl("firebase",getApplicationContext());
		if (serverUrl == null) {
			serverUrl = "https://vivid-heat-6340.firebaseio.com/";
		}
		// Only the reference is built here; nothing is read from the database until loadItems
		// attaches listeners to a query on it.
		reference = FirebaseDatabase.getInstance().getReferenceFromUrl(serverUrl + queryPath);



		snackbar = (RelativeLayout) findViewById(R.id.snackbar);
		snackbarMessage = (TextView) findViewById(R.id.snackbar_message);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Kept so that onChildAdded only counts unseen entries while the user is scrolled
				// away from the top. Returning to row 0 clears that count and hides the snackbar.
				FirebaseContactActivity.this.firstVisibleItem=firstVisibleItem;
				if (firstVisibleItem == 0) {
					unseenCount = 0;
					if (snackbar.getVisibility() == View.VISIBLE) {
						snackbar.setVisibility(View.INVISIBLE);
					}
				}
			}
		});


		setupFabMenu();

        this.selectedKeys = new HashSet<>();

        // Modal multi-selection is only enabled when the caller passes "multiple" as true. Without
        // it, only single taps send requests.
        if (getIntent().getBooleanExtra("multiple",false)) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // The cast holds because loadItems only ever adds Contact objects to items.
                    Contact c = (Contact) getItems().get(position);
                    if (checked) {
                        selectedContacts.add(c);
                    } else {
                        selectedContacts.remove(c);
                    }
                    mode.getMenu().findItem(R.id.selection_submit).setTitle("Invite");
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    getMenuInflater().inflate(R.menu.select_multiple, menu);
                    // Each new selection mode starts with an empty set, so contacts checked in an
                    // earlier mode are not carried over.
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
                        final List<Contact> contactList = getSelectedContactList();
                        // Only the first contact of the list built from a HashSet is checked, so
                        // which selected contact's domain decides is not defined. Users at the
                        // default server value, or with no stored USER_NAME, are sent to log in
                        // instead.
                        if ((contactList.size()>0 && contactList.get(0).getJid().getDomain().equals("abc.com")) || getPreferences().getString("USER_NAME",null)==null) {
                            showLoginDialog();
                        }
                        else {
                            FriendRequestManager requestManager = FriendRequestManager.getInstance(getApplicationContext());
                            for (int i = 0; i < contactList.size(); i++) {
                                Contact contact = contactList.get(i);
                                requestManager.sendRequest(contact.getAccount(),contact.getJid().toBareJid().toString(),"0",contact.getDisplayName());
                                friendStore.addFriendRequest(contact.getAccount(),contact.getJid().toBareJid(),false);
                                // Removing each sent contact keeps it from being offered again.
                                // clearHeader below refreshes the adapter afterwards.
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
                ContactEntry c = getItems().get(position);
                // Same login rule as for multi-selection: a contact at the default server domain,
                // or no stored USER_NAME, opens the login dialog instead of the request dialog.
                if (c.getJid().getDomain().equals("abc.com") || getPreferences().getString("USER_NAME",null)==null) {
                    showLoginDialog();
                }
                else {
                    showFriendRequestDialog((Contact) c);
                }
            }
        });
	}

	private void showCountryDialog() {
		// The two arrays are read as parallel lists: the index picked from the names is used to
		// select the code.
		String[] countryNames = getResources().getStringArray(R.array.country_name);
		final String[] countryCodes = getResources().getStringArray(R.array.country_code);


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Country");
		// selectedCountryIndex starts at -1, so no country is checked the first time. Later it
		// shows the last pick.
		builder.setSingleChoiceItems(countryNames, selectedCountryIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				// Setting countryCode before updateCountryPath makes that method keep the pick
				// instead of reading the stored preference.
				countryCode = countryCodes[item];
				updateCountryPath();

				selectedCountryIndex = item;
				// Rebuilds the options menu so the action bar title shows the new country code.
				invalidateOptionsMenu();
				dialog.cancel();
				// The old query must stop reporting before the reference is replaced, or children
				// of the previous country would keep arriving in the new list.
				if (query != null) {
					query.removeEventListener(childListener);
					if (valueListener != null) query.removeEventListener(valueListener);
				}
				reference = FirebaseDatabase.getInstance().getReferenceFromUrl(serverUrl + queryPath);
				loadItems();
				// The counters restart so the prompt and snackbar thresholds count only children
				// of the new country.
				loadedCount= 0;
				unseenCount = 0;
			}
		});

		builder.create().show();

	}

	private void updateCountryPath() {
		// The country is resolved only once. A stored COUNTRY_CODE wins, and the "ZZ" default
		// falls back to the device locale's country. For example, with nothing stored and a German
		// locale, queryPath becomes "nearbyf/country/DE".
		if (countryCode == null) {
			countryCode = getPreferences().getString("COUNTRY_CODE", "ZZ");

			if (countryCode.equals("ZZ")) {
				countryCode = getResources().getConfiguration().locale.getCountry();
			}
		}
		queryPath = "nearbyf/country/"+countryCode;
	}

	private String countryCode = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.firebase_contact, menu);
		MenuItem locationsMenuItem = menu.findItem(R.id.action_locations);
		// Hidden unless the current feed is the nearby one, which is the only feed filtered by
		// country.
		locationsMenuItem.setVisible(false);

		String xmmpServer = getPreferences().getString("XMPP_SERVER", "abc.com");

		// The pending-requests entry is hidden while the stored XMPP server is the default value.
		if (xmmpServer.equals("abc.com")) menu.findItem(R.id.action_friend_requests).setVisible(false);

		ActionBar actionBar = getActionBar();
		// The title follows the current feed. A "profileliked" path matches none of these branches
		// and keeps the title set in onCreate.
		if (queryPath.startsWith("new")) {
			if (actionBar != null)
				actionBar.setTitle(R.string.title_activity_firebase_contact_new);
		} else if (queryPath.startsWith("trending")) {
			if (actionBar != null)
				actionBar.setTitle(R.string.title_activity_firebase_contact_trending);
		} else if (queryPath.startsWith("nearby")) {
			if (actionBar != null)
				actionBar.setTitle(getString(R.string.title_activity_firebase_contact_nearby) + " - " + countryCode);
			locationsMenuItem.setVisible(true);
		}

		// onResume calls invalidateOptionsMenu, which runs this method. That brings the floating
		// menu back, closed and with the add icon, after onPause or onStop hid it.
		if (fabMenu != null) {

			fabMenu.close(true);
			fabMenu.getMenuIconView().setImageResource(R.drawable.ic_person_add_white_24dp);
			fabMenu.setVisibility(View.VISIBLE);
		}
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection, including Up, detaches the current listeners first. Only the
		// country dialog's choice attaches new ones here.
		if (query != null) {
			query.removeEventListener(childListener);
			if (valueListener != null) query.removeEventListener(valueListener);
		}
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else {
			promptShown = 0;
			if (id == R.id.action_friend_requests) {
				snackbar.setVisibility(View.INVISIBLE);
				hideSnackbarTask = null;
				Intent intent = new Intent(getApplicationContext(), PendingInviteContactActivity.class);
				intent.putExtra("multiple", false);
				startActivity(intent);
				// Returns early so invalidateOptionsMenu below is skipped when leaving for the
				// pending-invites screen.
				return super.onOptionsItemSelected(item);
			}

			if (id == R.id.action_locations) {
				if (fabMenu != null) {
					fabMenu.close(true);
				}
				showCountryDialog();
			}

		}
		invalidateOptionsMenu();
		return super.onOptionsItemSelected(item);
	}


	private int firstVisibleItem=0;
	@Override
	void loadItems() {

		emptyText.setText("Please wait..");
		loading = true;
		clearHeader();
		runOnUiThread(new Runnable() {
			public void run() {
				getItems().clear();
				getAdapter().clear();
			}
		});

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		final String server = sharedPref.getString("XMPP_SERVER", "abc.com");

		Account account = null;

		if (server.equals("abc.com")) {
			Jid jid = null;
			try {
				// Builds the temporary account's address from a fixed local part and the server;
				// if that address is invalid, nothing is loaded.
				jid = Jid.fromString("dvtemp" + "@" + server);
			} catch (InvalidJidException e) {
				return;
			}
			account = new Account(jid.toBareJid(), "");
			account.setOption(0, true);
			account.setOption(3, true);
			account.setOption(2, false);
		} else {

			account = xmppConnectionService.getAccounts().get(0);
		}

		// Firebase first reports up to pageSize existing children through onChildAdded, then each
		// child added later. loadedCount above pageSize therefore marks a live arrival. With
		// pageSize 40, the 41st callback is the first one that can trigger the prompt or snackbar.
		query = reference.limitToLast(pageSize);
		final Account accountRef = account;
		childListener = query.addChildEventListener(new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot dataSnapshot, String s) {
				//add contact and show in list if not already there

				final FirebaseUser firebaseUser = dataSnapshot.getValue(FirebaseUser.class);
				// The snapshot is deserialised into FirebaseUser, and its id forms the contact's
				// address on the same server as the account.
				Log.i("User", firebaseUser.id + " " + firebaseUser.name+ " "+firebaseUser.fbId);
				++loadedCount;
				Jid contactJid = null;
				try {
					contactJid = Jid.fromString(firebaseUser.id + "@" + server);
				} catch (InvalidJidException e) {
					e.printStackTrace();
					// A user id that forms no address can't be listed.
					return;
				}
				// The contact is taken from the chosen account's roster, so its fields are set on
				// that roster entry.
				final Contact contact = accountRef.getRoster().getContact(contactJid);

				contact.setName(firebaseUser.name);
				String fbId = firebaseUser.fbId;
				if (fbId != null && !fbId.equals("")) {
					contact.setFbId(fbId);
				}


				// On the nearby feed, ge is stored as region and geo, with the selected code as
				// country. Other feeds treat ge as the country and clear the region.
				if (firebaseUser.ge != null) {
					if (queryPath.startsWith("nearby")) {
						contact.setCountry(countryCode);
						contact.setRegion(firebaseUser.ge);
						contact.setGeo(firebaseUser.ge);
					} else {
						contact.setCountry(firebaseUser.ge);
						contact.setRegion(null);
					}
				}

				// The child key is turned into a time by getTimestampFromKey and shown as the
				// contact's last-seen time.
				long timeInMillis = getTimestampFromKey(dataSnapshot.getKey());
				contact.lastSeen.time = timeInMillis;

				// check if contact is blocked
				boolean block = xmppConnectionService.blockList.isBlocked(contactJid.toString());


				// Liked-profile lists only skip duplicates. The other feeds also drop blocked and
				// hidden contacts.
				if (queryPath.startsWith("profileliked") ? !getItems().contains(contact)
						: !getItems().contains(contact) && !block && !contact.isHidden()) {

					// Reversing, appending and reversing again puts the new contact first. For
					// example, [B, A] becomes [A, B], then [A, B, C], then [C, B, A]. The newest
					// arrival therefore tops the list.
					Collections.reverse(getItems());
					getItems().add(contact);
					Collections.reverse(getItems());

					runOnUiThread(new Runnable() {
						public void run() {

							getAdapter().notifyDataSetChanged();

						}
					});

					// The prompt appears at most once per reload, and only for a child arriving
					// after the initial batch.
					if (promptShown == 0 && loadedCount>pageSize) {
						showPrompt(true);
						promptShown++;
					}

					// New rows are added at the top, so a user scrolled down would miss them; the
					// snackbar offers a jump back to the top.
					if (firstVisibleItem > 0 && loadedCount>pageSize) {
						unseenCount++;
						showSnackbar(scrollToTopListener);
					}

				}
			}

			@Override
			public void onChildChanged(DataSnapshot dataSnapshot, String s) {

			}

			@Override
			public void onChildRemoved(DataSnapshot dataSnapshot) {

			}

			@Override
			public void onChildMoved(DataSnapshot dataSnapshot, String s) {

			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				Log.i("FirebaseUser", "cancelled" + "" + databaseError.getMessage());
			}
		});


		// Only the nearby and liked-profile feeds can be empty in normal use. This value listener
		// replaces the "Please wait.." text with a reason when the query has no data.
		if (queryPath.startsWith("nearby") || queryPath.startsWith("profileliked")) {

			valueListener = query.addValueEventListener(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {


					if (dataSnapshot.getValue() == null) {

						Log.i("FirebaseUser", "onDataChange: no data");

						if (queryPath.startsWith("profileliked")) {
							emptyText.setText("Not enough data to display.");
						} else {
							emptyText.setText("Users not found for selected country.");
						}

					} else {
						Log.i("FirebaseUser", "onDataChange: data found");
					}


					// Removes itself after the first snapshot, so it checks the loaded data once
					// instead of watching every change.
					if (query!=null&&valueListener!=null) query.removeEventListener(valueListener);
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {

				}
			});

		}
	}

	private TextView snackbarMessage;
	private RelativeLayout snackbar;

	// Shows the snackbar and hides it again after six seconds
	protected void showSnackbar(View.OnClickListener listener) {

		snackbar.setVisibility(View.VISIBLE);
		// The click action goes on the message text; the container's own listener is cleared so
		// only the text reacts.
		snackbar.setOnClickListener(null);
		snackbarMessage.setText("New entries! touch to see them");
		snackbarMessage.setOnClickListener(null);
		snackbarMessage.setOnClickListener(listener);

		if (hideSnackbarTask != null) {
			hideSnackbarTask = null;
		}
		hideSnackbarTask = new Runnable() {
			public void run() {
				snackbar.setVisibility(View.INVISIBLE);
			}
		};

		// The hide runnable is posted on the snackbar view, so it runs on the UI thread after 6000
		// ms.
		snackbar.postDelayed(hideSnackbarTask, 6000);

	}




	private int unseenCount = 0;
	private int loadedCount =0;
	/**
	 * Used both as the query window size and as the threshold that separates initial children from
	 * live arrivals.
	 */
	private int pageSize = 40;

	private View.OnClickListener scrollToTopListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {


			// Scrolling to row 0 also makes the scroll listener reset unseenCount and hide the
			// snackbar. This listener does both as well, right after the click.
			listView.smoothScrollToPosition(0);


			v.post(new Runnable() {
				@Override
				public void run() {
					// Any modification to the View, such
					// as text change, must be set from the UI thread

					if (hideSnackbarTask != null) {
						hideSnackbarTask = null;
					}
					snackbar.setVisibility(View.INVISIBLE);

				}
			});


			unseenCount = 0;
		}
	};


	Runnable hideSnackbarTask = null;




	/**
	 * Index into the country arrays of the last pick; -1 means none has been chosen yet.
	 */
	int selectedCountryIndex = -1;


	@Override
	public void onStop() {
		super.onStop();
		// Detaching here stops database callbacks from changing the list while the screen is not
		// visible.
		if (query != null) {
			query.removeEventListener(childListener);
			if (valueListener != null) query.removeEventListener(valueListener);
		}

		if (fabMenu != null) {

			fabMenu.close(true);
			fabMenu.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (query != null) {
			query.removeEventListener(childListener);
			if (valueListener != null) query.removeEventListener(valueListener);
		}
		// Closed without animation, since the screen is leaving the foreground.
		if (fabMenu != null) {
			fabMenu.close(false);

			fabMenu.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();

		invalidateOptionsMenu();
	}

	FloatingActionMenu fabMenu = null;
	FloatingActionButton fabNew;
	FloatingActionButton fabTrending;
	FloatingActionButton fabNearby;

	/**
	 * Sets up the floating menu that switches feeds. Each button closes the menu, sets queryPath
	 * and calls reloadQuery. The menu icon shrinks for 50 ms and grows back for 150 ms with an
	 * overshoot, and its image is swapped at the start of the grow step.
	 */
	private void setupFabMenu() {
		fabMenu = (FloatingActionMenu) findViewById(R.id.menu1);
		AnimatorSet set = new AnimatorSet();

		ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
		ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

		ObjectAnimator scaleInX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
		ObjectAnimator scaleInY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

		scaleOutX.setDuration(50);
		scaleOutY.setDuration(50);

		scaleInX.setDuration(150);
		scaleInY.setDuration(150);

		scaleInX.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The image is chosen from the open state at the moment the grow step starts: the
				// add icon when open, the cancel icon otherwise.
				fabMenu.getMenuIconView().setImageResource(fabMenu.isOpened() ? R.drawable.ic_person_add_white_24dp : R.drawable.ic_action_cancel);
			}
		});

		set.play(scaleOutX).with(scaleOutY);
		set.play(scaleInX).with(scaleInY).after(scaleOutX);
		set.setInterpolator(new OvershootInterpolator(2));

		fabMenu.setIconToggleAnimatorSet(set);
		fabMenu.setClosedOnTouchOutside(true);

		fabNew = (FloatingActionButton) findViewById(R.id.fab2);
		fabTrending = (FloatingActionButton) findViewById(R.id.fab3);
		fabNearby = (FloatingActionButton) findViewById(R.id.fab4);


		fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fabMenu.toggle(true);
			}
		});

		fabNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fabMenu.close(true);
				queryPath = "newf";
				reloadQuery();
			}
		});

		fabTrending.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fabMenu.close(true);
				queryPath = "trendingf";
				reloadQuery();
			}
		});

		fabNearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fabMenu.close(true);
				// "nearbyf" is overwritten at once by updateCountryPath with the country-specific
				// path, using the last chosen or resolved country.
				queryPath = "nearbyf";
				updateCountryPath();
				reloadQuery();
			}
		});

	}

	/**
	 * Switches the list to the current queryPath. The order matters: old listeners are detached
	 * before the reference is replaced, and the menu is refreshed last so the title and the
	 * country entry match the new feed.
	 */
	private void reloadQuery() {
		if (query != null) {
			query.removeEventListener(childListener);
			if (valueListener != null) query.removeEventListener(valueListener);
		}

		promptShown=0;

		reference = FirebaseDatabase.getInstance().getReferenceFromUrl(serverUrl + queryPath);

		loadItems();

		loadedCount=0;
		unseenCount=0;

		invalidateOptionsMenu();
	}


	@Override
	public void onBackPressed() {

		// Back first closes an open floating menu; only a second press leaves the screen.
		if (fabMenu != null && fabMenu.isOpened()) {
			fabMenu.close(true);

		} else {
			super.onBackPressed();
			if (queryPath.startsWith("profileliked")) {
				finish();
			}
		}
	}

    private Set<String> selectedKeys;
    /**
     * Filled by the multi-choice listener and recreated each time a selection mode starts.
     */
    private Set<Contact> selectedContacts;

    /**
     * On confirmation, sends the request for the contact's bare address, records it in
     * friendStore, and removes the contact from the list. clearHeader then refreshes the adapter.
     */
    private void showFriendRequestDialog(final Contact contact) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Friend request");
        alertDialog.setMessage("Do you want to send friend request?");
        alertDialog.setNeutralButton(getString(R.string.cancel), null);
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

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
                openLandingScreen();
            }
        });
        alertDialog.create().show();
    }

    private void openLandingScreen() {
        Class cls = null;
        try {
            // The landing screen class is looked up by name. On failure the stack trace is printed
            // and the intent is still built.
            cls = Class.forName("eu.pelnemex.conversations.ui.threebytes.LandingActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(FirebaseContactActivity.this, cls);
        // These flags start the landing screen in a new task and clear the activities above it.
        // Finishing this screen afterwards leaves the landing screen in front.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        i.putExtra("fourceFBLogin", false);
        startActivity(i);
        finish();
    }
    /**
     * The text argument is not used; the only effect is a redraw of the list.
     */
    protected void setHeaderText(String s) {
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLoadComplete() {

    }

    /**
     * Copies the selected set into a list; its order follows the HashSet, not the order the rows
     * were checked.
     */
    private List<Contact> getSelectedContactList() {
        List<Contact> contactList = new ArrayList<>();
        for(Contact contact:selectedContacts){
            contactList.add(contact);
        }
        return contactList;
    }
}
