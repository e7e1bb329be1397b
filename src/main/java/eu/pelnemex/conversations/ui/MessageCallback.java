package eu.pelnemex.conversations.ui;

/**
 * Reports the outcome of preparing a file message (XmppConnectionService.attachImage); called off
 * the UI thread.
 */
public interface MessageCallback<T> {

    void onFileSaved(T message);

    void onFileError(int code, T message);
}
