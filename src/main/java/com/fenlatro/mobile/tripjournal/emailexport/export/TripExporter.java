/*
 * Exports a trip by email. It writes a .tjz zip archive into the mail export folder, containing
 * the trip's photos and an XML document, checks the archive size, and sends it through the phone
 * mail client. While the inherited copy methods add photos, createPhotoMapping records each
 * archived name in a static map keyed by trip, waypoint and picture id.
 * MailExportPhotoTemplateFiller reads that map while the XML entry is written, so photos must be
 * copied first. Most progress steps are reported only while isRunning() holds.
 */
package com.fenlatro.mobile.tripjournal.emailexport.export;

import android.content.Context;
import android.content.Intent;

import com.fenlatro.mobile.email.Attachement;
import com.fenlatro.mobile.email.MailMessage;
import com.fenlatro.mobile.email.MailService;
import com.fenlatro.mobile.email.PhoneMailServiceTripExport;
import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.ErrorMessageActivity;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournal.emailexport.ExportStatistics;
import com.fenlatro.mobile.tripjournal.emailexport.Exporter;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.EmailFiller;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.settings.mapper.ExportTypeSettingsMapper;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TripExporter extends Exporter {
	private static final String TAG = "MailExporter";

	private static final int DEFAULT_PHOTO_ID = -100;
	private static final String SDCARD_TJ_MAILEXPORT = TripJournalApplication.APPLICATION_FOLDER + 
		"/mailexport";
	/**
	 * The map is static so the photo fillers can read it through getPictureMappings without
	 * holding this exporter. Keys compare by value across all three ids.
	 */
	private static Map<PictureContext, String> pictureMappingsMap = 
		new HashMap<PictureContext, String>();
	
	private static final int MAX_SIZE_MEGA_BYTES = 25;
	
	private void computeLength(Context context, File tripFile){
		LoggingUtil.d(TAG, "Trip archive size: " + tripFile.length());
		// Integer division truncates. An archive just under 25 whole units of ExportStatistics.MB
		// counts as 24 and passes; one that reaches 25 stops the export.
		long size_mega_bytes = tripFile.length() / ExportStatistics.MB;
		// Over the limit, the size error is shown, stopIt is set and the export is interrupted,
		// but only if it is still running.
		if (isRunning() && size_mega_bytes >= MAX_SIZE_MEGA_BYTES){
			showErrorMessage(context);
			stopIt = true;
			forceInterruption();
		}
	}
	
	private void showErrorMessage(Context context){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, ErrorMessageActivity.class);
		// Android requires this flag to start an activity from a non-Activity context, such as the
		// application context the popup passes in.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(ErrorMessageActivity.MESSAGE_KEY, R.string.Trip_archive_size_too_big);
		context.startActivity(intent);
	}

	public static class PictureContext{
		private int tripId;
		private int waypointId;
		private int pictureId;
		public int getTripId() {
			return tripId;
		}
		public void setTripId(int tripId) {
			this.tripId = tripId;
		}
		public int getWaypointId() {
			return waypointId;
		}
		public void setWaypointId(int waypointId) {
			this.waypointId = waypointId;
		}
		public int getPictureId() {
			return pictureId;
		}
		public void setPictureId(int pictureId) {
			this.pictureId = pictureId;
		}
		/**
		 * Combines all three ids in the same way equals compares them. For example, picture 7,
		 * trip 2 and waypoint 5 give ((31 + 7) * 31 + 2) * 31 + 5 = 36585.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + pictureId;
			result = prime * result + tripId;
			result = prime * result + waypointId;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The exact class must match, so an instance of a subclass never equals a
			// PictureContext.
			if (getClass() != obj.getClass())
				return false;
			PictureContext other = (PictureContext) obj;
			if (pictureId != other.pictureId)
				return false;
			if (tripId != other.tripId)
				return false;
			if (waypointId != other.waypointId)
				return false;
			return true;
		}

	}
	
	@Override
	protected void createPhotoMapping(int tripId, int waypointId, int pictureId,
			String name) {
		PictureContext pictureContext = new PictureContext();
		pictureContext.setTripId(tripId);
		pictureContext.setWaypointId(waypointId);
		pictureContext.setPictureId(pictureId);
		// Recording the same ids again replaces the earlier file name.
		pictureMappingsMap.put(pictureContext, name);
	}
	public static Map<PictureContext, String> getPictureMappings(){
		return pictureMappingsMap;
	}

	@Override
	protected File createEmptyArchive() throws IOException {
		File dir = new File(SDCARD_TJ_MAILEXPORT);
		// mkdirs returns false when the folder already exists, so the result is checked with
		// exists() instead.
		dir.mkdirs();
		if (!dir.exists()) {
			throw new IOException("The archive directory could not be created.");
		}
		// The archive is named after tripName from the base class. Opening a FileOutputStream on
		// it replaces an older archive of the same name.
		return new File(dir, tripName + ".tjz");
	}

	@Override
	protected MailService getEmailClient(
			ExportTypeSettingsMapper exportTypeSettingsMapper) {
		return new PhoneMailServiceTripExport();
	}

	@Override
	protected EmailFiller.EmailType getEmailType(
			ExportTypeSettingsMapper exportTypeSettingsMapper) {
		// This export always uses the no-picture email type, whatever the settings hold.
		return EmailFiller.EmailType.NOPICTURE;
	}

	@Override
	protected void addDefaultPhoto(Context context, int photoId, Trip trip,
			String emailMessage, List<Attachement> attachementList,
			MailMessage mailMessage, EmailFiller.EmailType defaultType) throws ExportException {
        // Only the body text is set here. The photo id and the attachment list are not used.
        EmailFiller filler = new EmailFiller(context, defaultType,
                EmailFiller.TripExportType.TRIP_EXPORT, null, emailMessage);
        mailMessage.setBody(getEmailText(context, trip, filler));
	}

	@Override
	protected void doExport(final Context context, int tripId,
			String emailMessage, int photoId) throws Exception,
			ExportException {
		StatisticsLog.logEvent("MailExport");
		CleanupUtils.releaseMemory();
		Trip trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
		MailXmlDocumentTemplateFiller filler = new MailXmlDocumentTemplateFiller(context);
		if (isRunning()){
			updateProgress("10%", context
					.getString(R.string.ExportProgress_action_creating));
		}
		if (isRunning()){
			updateProgress("30%", context
					.getString(R.string.ExportProgress_action_creating));
		}
		File tripFile = createEmptyArchive();
		zos = new ZipOutputStream(new FileOutputStream(tripFile));
		// The XML entry is created now but opened only after the photos are written, so it follows
		// the photo entries in the archive.
		ZipEntry zipEntry = new ZipEntry(tripName + ".xml");
		if (isRunning()){
			updateProgress("40%", context
					.getString(R.string.ExportProgress_action_creating));
		}
		// Copying photos first fills the picture mappings that the XML fillers need to resolve
		// photo links.
		if (isRunning()){
			copyWaypointPhotosToArchive(tripId, context, zos);
			copyTripPhotosToArchive(tripId, context, zos);
		}
		if (isRunning()){
			updateProgress("60%", context
					.getString(R.string.ExportProgress_action_creating));
		}
		zos.putNextEntry(zipEntry);
		// The reported progress value is ignored, and every callback shows 80% without checking
		// isRunning().
		filler.fillValues(zos, trip, new TemplateFiller.ProgressSender() {
			@Override
			public void changeProgress(int progress) {
				updateProgress("80%", context
						.getString(R.string.ExportProgress_action_creating));
			}
		});
		zos.closeEntry();
		// A too-large archive stops the export here. The size error is shown only while the export
		// is still running.
		computeLength(context, tripFile);
		if (isRunning()){
			updateProgress("100%", context
					.getString(R.string.ExportProgress_action_emailing));
		}
		zos.close();
		// The archive goes out with -100 as its photo id, and success is reported once sendEmail
		// returns.
		sendEmail(context, trip, tripFile, emailMessage, DEFAULT_PHOTO_ID);
		notifySuccessfulEmailSent(context);
	}

}
