/*
 * Checks that the media service scales a JPEG and handles a missing file: a 1600x1200 JPEG is
 * written to the cache directory, the service is bound through host.Host and MediaServiceClient,
 * and the result's bounds are read back. Native graphics mode makes the JPEG actually encode and
 * decode, so the real output size can be measured.
 */
package com.fenlatro.mobile.tripjournal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaServiceTest {

	@Test
	public void scalesAJpegToTheAskedSize() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		host.Host.bindMediaService();
		// The first getService call starts the binding; idling the main looper lets the connection
		// callback run before the second call fetches the service.
		MediaServiceClient.getService(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		IMediaService service = MediaServiceClient.getService(RuntimeEnvironment.getApplication());

		// a landscape photo gets the size swapped: 480 wide, 360 high
		String scaled = service.scale(photo.getPath(), 360, 480, 90, true);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// inJustDecodeBounds fills in only the dimensions without decoding pixels.
		BitmapFactory.decodeFile(scaled, options);
		assertEquals(480, options.outWidth);
		assertEquals(360, options.outHeight);

		// A missing input yields null and no file is created at that path.
		assertEquals(null, service.scale(new File(photo.getParent(), "missing.jpg").getPath(), 360, 480, 90, true));
		assertFalse(new File(photo.getParent(), "missing.jpg").exists());
	}
}
