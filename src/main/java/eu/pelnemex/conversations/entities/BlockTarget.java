package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * Something that can be blocked or unblocked in an account's block list (see BlockDialog).
 */
public interface BlockTarget {

    boolean isBlocked();

    Jid getJid();

    Account getAccount();
}
