package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * One message of a conversation; an image message carries the path of its prepared file. The
 * encryption argument is not read by anything and is not kept.
 */
public class Message {

    private final Conversation conversation;
    private final String body;
    private final long timeSent = System.currentTimeMillis();
    private Jid counterpart;
    private int status;
    private String relativeFilePath;

    public Message(Conversation conversation, String body, int encryption) {
        this.conversation = conversation;
        this.body = body;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public String getBody() {
        return body;
    }

    public long getTimeSent() {
        return timeSent;
    }

    public Jid getCounterpart() {
        return counterpart;
    }

    public void setCounterpart(Jid counterpart) {
        this.counterpart = counterpart;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The absolute path of the prepared image file. */
    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    public void setRelativeFilePath(String relativeFilePath) {
        this.relativeFilePath = relativeFilePath;
    }
}
