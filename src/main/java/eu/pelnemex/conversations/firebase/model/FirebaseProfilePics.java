package eu.pelnemex.conversations.firebase.model;

/**
 * One profile picture under "profilesinfo/&lt;id&gt;/pc": its database key, its URL (or a Facebook
 * id) and its likes as stored.
 */
public class FirebaseProfilePics {

    public String key;
    public String url;
    public Object lks;

    public FirebaseProfilePics() {
    }

    public FirebaseProfilePics(String key, String url, Object lks) {
        this.key = key;
        this.url = url;
        this.lks = lks;
    }
}
