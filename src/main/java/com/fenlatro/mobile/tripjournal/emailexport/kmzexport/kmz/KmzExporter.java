/*
 * Exports a trip as a KMZ archive and emails it. doExport writes the trip's KML document as the
 * first zip entry, then adds static images from the assets and the trip's waypoint and trip
 * photos. It closes the archive and hands the file to sendEmail. The base exporter calls back into
 * this class for the archive file, the email type, the mail client and the default photo
 * attachment. The shared zip stream and trip name live in the base class.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.email.Attachement;
import com.fenlatro.mobile.email.InputStreamAttachment;
import com.fenlatro.mobile.email.MailMessage;
import com.fenlatro.mobile.email.MailService;
import com.fenlatro.mobile.email.PhoneMailService;
import com.fenlatro.mobile.email.httpclient.HttpMailService;
import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournal.emailexport.Exporter;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.settings.mapper.ExportTypeSettingsMapper;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports a trip into a KMZ archive and emails it.
 */
public class KmzExporter extends Exporter {

	private static final String	SDCARD_TJ_KMZEXPORT	= TripJournalApplication.APPLICATION_FOLDER + "/kmzexport";

	/**
	 * Copies every asset found under the given folder into the root of the archive, keeping the
	 * bare file name; an empty folder adds nothing.
	 */
	private void copyStaticImages(Context context, ZipOutputStream zos, String staticPictureRoot) throws IOException {
		String[] pictNames = context.getAssets().list(staticPictureRoot);

		for (String picname : pictNames) {
			copyFileToArchive(picname, context.getAssets().open(staticPictureRoot + "/" + picname), zos);
		}
	} // copyStaticImages

	@Override
	protected File createEmptyArchive() throws IOException {
		// mkdirs returns false when the folder already exists, so success is judged by exists()
		// instead of by that return value.
		File dir = new File(SDCARD_TJ_KMZEXPORT);
		dir.mkdirs();

		if (!dir.exists()) {
			throw new IOException("The archive directory could not be created.");
		}

		// The file is named after the trip; opening it with FileOutputStream later replaces any
		// earlier export of the same name.
		return new File(dir, tripName + ".kmz");
	}

	@Override
	protected void addDefaultPhoto(Context context, int photoId, Trip trip, String message,
					List<Attachement> attachments, MailMessage mailMessage, EmailFiller.EmailType emailType) throws ExportException {

		// The picture may be null. EmailFiller then fills empty photo placeholders, and the body
		// is still set.
		Picture defaultTripPicture = PersistenceClient.getDaoFactory().getMediaDao().getPicture(trip.getId(), photoId);

		final EmailFiller filler =
						new EmailFiller(context, emailType, EmailFiller.TripExportType.KMZ_EXPORT, defaultTripPicture, message);

		mailMessage.setBody(getEmailText(context, trip, filler));

		final byte[] data = getPictureForExport(context, defaultTripPicture);
		// The attachment is added only when picture bytes were obtained.
		if (data != null) {
			final Attachement defaultPictureAttachment =
							new InputStreamAttachment(new ByteArrayInputStream(data), "defaultPhoto.jpg");
			attachments.add(defaultPictureAttachment);
		}
	}

	@Override
	protected void createPhotoMapping(int tripId, int waypointId, int pictureId, String name) {
		// In this exporter we don't create photo mapping.
	}

	@Override
	protected EmailFiller.EmailType getEmailType(ExportTypeSettingsMapper exportTypeSettingsMapper) {
		EmailFiller.EmailType emailType;

		// This must agree with getEmailClient, which tests the same setting. The device client
		// pairs with the no-picture template, and the HTTP service with the server template.
		if (exportTypeSettingsMapper.useDefaultEmailClient()) {
			emailType = EmailFiller.EmailType.NOPICTURE;
		} else {
			emailType = EmailFiller.EmailType.SERVER_TEMPLATE;
		}
		return emailType;
	}

	@Override
	protected MailService getEmailClient(ExportTypeSettingsMapper exportTypeSettingsMapper) {
		MailService mailService;
		if (exportTypeSettingsMapper.useDefaultEmailClient()) {
			mailService = new PhoneMailService();
		} else {
			mailService = new HttpMailService("sendTripMail");
		}
		return mailService;
	}

	@Override
	protected void doExport(final Context context, int tripId, String tripComment, int photoId) throws Exception {
		// The order matters: the KML entry must be closed before static images and photos are
		// added, and the zip must be closed before sendEmail so that the file on disk is complete.
		StatisticsLog.logEvent("GoogleEarthExport");
		CleanupUtils.releaseMemory();

		Trip trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);

		final DocumentTemplateFiller filler = new DocumentTemplateFiller(context);

		if (isRunning())
			updateProgress("1%", context.getString(R.string.KmzExportProgress_action_creating));
		// Just show something on the progress dialog.
		if (isRunning())
			updateProgress("5%", context.getString(R.string.KmzExportProgress_action_creating));

		File kmzFile = createEmptyArchive();

		zos = new ZipOutputStream(new FileOutputStream(kmzFile));

		// The KML document is the first entry in the archive and shares the archive's base name.
		final ZipEntry ze = new ZipEntry(tripName + ".kml");
		zos.putNextEntry(ze);
		// The filler streams the whole trip into the open entry and reports its own percentages
		// through the callback.
		filler.fillValues(zos, trip, new TemplateFiller.ProgressSender() {

			@Override
			public void changeProgress(int percent) {
				updateProgress(percent + "%", context.getString(R.string.KmzExportProgress_action_creating));
			}
		});

		zos.closeEntry();

		// Just show something on the progress dialog.
		if (isRunning())
			updateProgress("60%", context.getString(R.string.KmzExportProgress_action_creating));
		copyStaticImages(context, zos, KML_STATIC_IMG);

		// Just show something on the progress dialog.
		if (isRunning())
			updateProgress("80%", context.getString(R.string.KmzExportProgress_action_creating));

		// Photos are copied only while isRunning is true. The archive is still closed and emailed
		// either way.
		if (isRunning()) {
			copyWaypointPhotosToArchive(tripId, context, zos);
			copyTripPhotosToArchive(tripId, context, zos);
		}

		// Just show something on the progress dialog.
		if (isRunning())
			updateProgress("100%", context.getString(R.string.KmzExportProgress_action_emailing));

		zos.close();

		sendEmail(context, trip, kmzFile, tripComment, photoId);

		notifySuccessfulEmailSent(context);
	}
} // KmzExporter
