package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * An entry of a people list: an address and the name shown for it.
 */
public interface ContactEntry {

    Jid getJid();

    String getDisplayName();
}
