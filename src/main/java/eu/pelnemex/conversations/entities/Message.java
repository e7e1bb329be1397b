package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * One message of a conversation; an image message carries the path of its prepared file. The
 * conversation and encryption arguments are not read by anything and are not kept.
 */
public class Message {

    private final String body;
    private Jid counterpart;
    private int status;
    private String filePath;

    public Message(Conversation conversation, String body, int encryption) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public Jid getCounterpart() {
        return counterpart;
    }

    public void setCounterpart(Jid counterpart) {
        this.counterpart = counterpart;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The absolute path of the prepared image file. */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
