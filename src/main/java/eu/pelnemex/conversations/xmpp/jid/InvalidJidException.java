package eu.pelnemex.conversations.xmpp.jid;

/**
 * Thrown by {@link Jid#fromString(String)} when a string is not a valid "local@domain/resource" address.
 */
public class InvalidJidException extends Exception {

    public InvalidJidException(String message) {
        super(message);
    }
}
