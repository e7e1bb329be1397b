package eu.pelnemex.conversations.entities;

import java.util.ArrayList;
import java.util.List;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * The messages an account exchanges with one contact (bare jid). The mode argument (single or
 * group chat) is not read by anything and is not kept.
 */
public class Conversation {

    private final String name;
    private final Account account;
    private final Jid contactJid;
    private final List<Message> messages = new ArrayList<>();

    public Conversation(String name, Account account, Jid contactJid, int mode) {
        this.name = name;
        this.account = account;
        this.contactJid = contactJid;
    }

    public String getName() {
        return name;
    }

    public Account getAccount() {
        return account;
    }

    public Jid getContactJid() {
        return contactJid;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void add(Message message) {
        messages.add(message);
    }
}
