/*
 * Pairs a jid with its owning account and carries profile fields that callers fill in. The shown
 * name, the hidden flag and the blocked flag are worked out on each call, so they follow later
 * changes to the name or to the account's block list.
 */
package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * A person in an account's roster, with the profile details the people lists show.
 */
public class Contact implements ContactEntry, BlockTarget {

    /** When the person was last seen, in milliseconds. */
    public static class LastSeen {
        public long time;
    }

    public LastSeen lastSeen = new LastSeen();

    private final Account account;
    private final Jid jid;
    private String name;
    private String fbId;
    private String country;
    private String region;
    private String geo;

    public Contact(Account account, Jid jid) {
        this.account = account;
        this.jid = jid;
    }

    @Override
    public Jid getJid() {
        return jid;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDisplayName() {
        // Without a set name the jid's local part is shown, e.g. "ar42" for ar42@host.
        return name != null ? name : jid.getLocalpart();
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    /** The account's own entry is hidden from the people lists. */
    public boolean isHidden() {
        // Contacts made by Roster hold a bare jid, so this matches the entry for the account's own
        // address.
        return jid.equals(account.getJid().toBareJid());
    }

    @Override
    public boolean isBlocked() {
        // Blocked when the account's block list holds this jid's bare address or its domain.
        return account.isBlocked(jid);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) o;
        // Compares account jids rather than Account objects; hashCode combines the same two jids,
        // so equal contacts hash alike.
        return account.getJid().equals(other.account.getJid()) && jid.equals(other.jid);
    }

    @Override
    public int hashCode() {
        return 31 * account.getJid().hashCode() + jid.hashCode();
    }
}
