package eu.pelnemex.conversations.entities;

import java.util.HashSet;
import java.util.Set;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * A chat account: its own address, option flags, its roster and its block list (bare and domain
 * jids as strings).
 */
public class Account {

    private final Jid jid;
    private final Roster roster = new Roster(this);
    private final Set<String> blocklist = new HashSet<>();
    private int options;

    /** The password is not kept: no server is logged in to. */
    public Account(Jid jid, String password) {
        this.jid = jid;
    }

    public Jid getJid() {
        return jid;
    }

    public void setOption(int option, boolean value) {
        options = value ? options | (1 << option) : options & ~(1 << option);
    }

    public Roster getRoster() {
        return roster;
    }

    /** The blocked bare and domain jids, as strings; XmppConnectionService adds and removes them. */
    public Set<String> getBlocklist() {
        return blocklist;
    }

    /** True when the jid's bare address or its whole domain is blocked. */
    public boolean isBlocked(Jid jid) {
        return blocklist.contains(jid.toBareJid().toString()) || blocklist.contains(jid.getDomain());
    }
}
