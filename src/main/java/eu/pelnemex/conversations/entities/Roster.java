/*
 * Lookups strip the resource first, so "a@b/phone" and "a@b" return the same Contact object;
 * entries keep insertion order.
 */
package eu.pelnemex.conversations.entities;

import java.util.LinkedHashMap;
import java.util.Map;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * An account's contacts, keyed by bare jid; a contact is created on first lookup.
 */
public class Roster {

    private final Account account;
    private final Map<Jid, Contact> contacts = new LinkedHashMap<>();

    Roster(Account account) {
        this.account = account;
    }

    public Contact getContact(Jid jid) {
        // A null jid yields null and adds no entry.
        if (jid == null) {
            return null;
        }
        Jid bare = jid.toBareJid();
        Contact contact = contacts.get(bare);
        if (contact == null) {
            // The new contact shares this roster's account and stores the bare jid.
            contact = new Contact(account, bare);
            contacts.put(bare, contact);
        }
        return contact;
    }
}
