package eu.pelnemex.conversations.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.quaviro.livetalk.UserSession;

/**
 * Facts about this device and install that are sent with the user's profile.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** The app's version name from the package manager, or null if it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** "manufacturer model / Android release", e.g. "Google Pixel / Android 15". */
    public static String getDeviceDetails(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE;
    }

    /** The owner's name: the local part of the device's Google account, else the device model. */
    public static String getDisplayName(Context context) {
        String account = UserSession.getAccountName(context);
        if (account == null) {
            return Build.MODEL;
        }
        int at = account.indexOf('@');
        return at > 0 ? account.substring(0, at) : account;
    }

    /** The device's ANDROID_ID. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
