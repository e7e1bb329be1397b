package eu.pelnemex.conversations.firebase.model;

/**
 * The owner of a claimed public profile id, stored at "profileids/&lt;profile id&gt;".
 */
public class FirebaseUserProfile {

    public String id;
    public String name;
    public String fbId;

    public FirebaseUserProfile() {
    }

    public FirebaseUserProfile(String profileId, String name, String fbId) {
        this.id = profileId;
        this.name = name;
        this.fbId = fbId;
    }
}
