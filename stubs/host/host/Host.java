// The host's part, which Robolectric lacks: the phone's service binding (Robolectric binds a service
// only when handed its binder), its MediaStore and contacts providers, its log, and the internet
// (the web-services stand-in). The start and the tests register them here.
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
 * Registers the parts of the phone and of the internet that Robolectric lacks.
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
	 * Starts the web-services stand-in (once per JVM) and registers every server the app calls: the
	 * Trip Journal server's mail methods and Facebook export, Google's services and bit.ly.
	 */
	public static void startWebServices() throws Exception {
		WebServices.start();
		TripJournalServer.register();
		FacebookExportServer.register();
		GoogleServices.register();
		BitlyHandler.register();
	}

	/**
	 * Streams the app's log into the file that the logcat stand-in dumps ($LOGCAT_FILE).
	 */
	public static void streamLog() throws IOException {
		ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_FILE"), true), true);
	}
}
