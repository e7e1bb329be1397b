package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import eu.pelnemex.conversations.ui.FirebaseContactActivity;

/**
 * Device checks and screen intents shared by the match and profile screens.
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	/** Whether this device can take a video call: it has a front camera. */
	public static boolean isEnabled(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	/** An intent for the people list; the caller adds its extras ("searchType" is required). */
	public static Intent createContactSearchIntent(Context context) {
		return new Intent(context, FirebaseContactActivity.class);
	}
}
