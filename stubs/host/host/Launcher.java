// The start: does the host's part (the web-services stand-in, the phone's providers, its service
// binding, a mounted card with room on it) and launches the app under Robolectric, its host here.
// Run only on request: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.fenlatro.mobile.tripjournal.SplashScreenActivity;
import com.fenlatro.mobile.tripjournal.TripJournalApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as the phone's launcher does, follows the splash screen to the main menu, prints
 * the menu's controls with their enabled state and saves a screenshot of it as
 * target/main-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Launches SplashScreenActivity and the screen it starts.
     */
    @Test
    public void start() throws Exception {
        Host.startWebServices();
        Host.registerProviders();
        Host.bindMediaService();
        Host.streamLog();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(TripJournalApplication.APPLICATION_FOLDER, 1000000, 1000000, 1000000);

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(splash).getNextStartedActivity();
        Activity menu = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + menu.getClass().getName() + ": " + menu.getTitle());
        printControls(menu.getWindow().getDecorView());

        View screen = menu.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "main-menu.png");
        png.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printControls(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printControls(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.isClickable() || view instanceof ImageButton) {
            System.out.println("  " + view.getContentDescription() + " ("
                    + view.getResources().getResourceEntryName(view.getId()) + "): "
                    + (view.isEnabled() ? "enabled" : "disabled"));
        }
    }
}
