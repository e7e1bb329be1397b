package eu.pelnemex.conversations.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.ContactEntry;

import tech.azhar.android.livetalk.R;

import java.util.List;

/**
 * List rows for contacts: the display name and, for a Contact, its country.
 */
public class ContactListAdapter extends ArrayAdapter<ContactEntry> {

    public ContactListAdapter(Context context, List<ContactEntry> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_item, parent, false);
        }
        ContactEntry entry = getItem(position);
        ((TextView) view.findViewById(R.id.contact_display_name)).setText(entry.getDisplayName());
        ((TextView) view.findViewById(R.id.contact_country)).setText(entry instanceof Contact ? ((Contact) entry).getCountry() : null);
        return view;
    }
}
