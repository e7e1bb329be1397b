package eu.pelnemex.conversations;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host (Robolectric): the manifest's launcher intent on a device with a Google
 * account, prints what the screen shows and writes target/screenshots/launch.png. Not a test: it is
 * run by name (`mvn -q test -Dtest=AppLauncher`), see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Host.device(System.getProperty("account", "user@gmail.com"));
        Intent intent = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity activity = Host.launch(intent);
        System.out.println("Started " + activity.getClass().getSimpleName());
        for (String text : Host.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = Host.screenshot(activity.getWindow().getDecorView(), new File("target/screenshots/launch.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
