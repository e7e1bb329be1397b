/* Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads, pre-20 API; not available). */
package com.google.android.gms.ads;

/** Banner events; only the load failure is ever reported here (there are no ads). */
public abstract class AdListener {
    /** errorCode 3 = no fill. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
