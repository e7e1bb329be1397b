package eu.pelnemex.conversations.ui.threebytes;

/**
 * A user as listed in the realtime database's people lists (e.g. "profileliked/&lt;id&gt;").
 */
public class FirebaseUser {

    /** user id with the app prefix, e.g. "ar42" */
    public String id;
    public String name;
    public String fbId;
    /** country code or region */
    public String ge;
    /** picture change count, as text */
    public String pc;

    public FirebaseUser() {
    }
}
