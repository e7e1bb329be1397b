package eu.pelnemex.conversations.firebase.model;

/**
 * A user's profile node "profilesinfo/&lt;id&gt;" as stored in the realtime database. Field names are
 * the database keys; a field is null when the key is absent. The Long fields other than lk, pr
 * and lg are indexes into the profile's option arrays.
 */
public class FirebaseProfileInfo {

    /** likes */
    public Long lk;
    /** verification */
    public Long pr;
    /** name */
    public String nm;
    /** gender */
    public Long gr;
    /** age */
    public Long ag;
    /** status */
    public Long st;
    /** last seen, in milliseconds */
    public Long lg;
    /** country code */
    public String cn;
    /** city */
    public String ct;
    /** education */
    public Long ed;
    /** interested in */
    public Long in;
    /** looking for */
    public Long lo;
    /** relationship */
    public Long rp;
    /** eye color */
    public Long ey;
    /** hair color */
    public Long hr;
    /** height */
    public Long ht;
    /** body type */
    public Long bd;
    /** smoking */
    public Long sm;
    /** drinking */
    public Long dr;
    /** living */
    public Long lv;
    /** kids */
    public Long kd;
    /** public profile id */
    public String pd;

    public FirebaseProfileInfo() {
    }
}
