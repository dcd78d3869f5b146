// Stands in for the phone's service binding, which Robolectric lacks: it binds a service only when
// handed its binder. The start and the tests register the binders here.
package host;

import android.app.Application;
import android.content.ComponentName;

import com.fenlatro.mobile.tripjournal.services.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Stands in for the parts of the phone that Robolectric lacks and that the start and the tests
 * register: the service binding of the system (Robolectric binds a service only when handed its
 * binder).
 */
public class Host {

	/**
	 * Makes bindService to MediaService answer with the binder of a running MediaService.
	 */
	public static void bindMediaService() {
		Application application = RuntimeEnvironment.getApplication();
		MediaService service = Robolectric.setupService(MediaService.class);
		Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, MediaService.class), service.onBind(null));
	}

	/**
	 * Registers the MediaStore stand-in (authority media) and the legacy contacts stand-in
	 * (authority contacts) with the application.
	 */
	public static void registerProviders() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Robolectric.setupContentProvider(LegacyContactsProvider.class, "contacts");
	}

	/**
	 * Starts the web-services stand-in (once per JVM) and registers the Trip Journal server's
	 * mail methods.
	 */
	public static void startWebServices() throws Exception {
		WebServices.start();
		TripJournalServer.register();
	}

	/**
	 * Streams the app's log into the file that the logcat stand-in dumps ($LOGCAT_FILE).
	 */
	public static void streamLog() throws IOException {
		ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_FILE"), true), true);
	}
}
