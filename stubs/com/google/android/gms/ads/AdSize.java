/* Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads; not available). */
package com.google.android.gms.ads;

/** A banner size. */
public final class AdSize {
    /** Full width, 50dp high (the phone height of a smart banner). */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
