package eu.pelnemex.conversations;

/**
 * App-wide launch state and the cache key that the profile pictures are loaded with.
 */
public final class AppConfig {

    /** Launch state of the app; 0 after a fresh launch or sign-up. */
    public static int launchState;

    private AppConfig() {
    }

    /**
     * The key Glide caches profile pictures under. It is the current day, so a picture that
     * changed behind the same URL is loaded anew at least once a day.
     */
    public static String getCacheKey() {
        return String.valueOf(System.currentTimeMillis() / (24L * 60 * 60 * 1000));
    }
}
