/*
 * Builds the GPX export file and emails it for one trip. createGpxFile writes the GPX document as
 * the single entry of a fixed zip file under the application folder. It returns that file even
 * when writing failed, logging the error instead of throwing. sendMail reads the trip again, picks
 * the phone mail client or the HTTP mail service from the export settings and fills the body from
 * the email template. It attaches the zip and, for the HTTP service only, a scaled default
 * picture.
 */
package com.fenlatro.mobile.tripjournal.emailexport.gpx;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenlatro.mobile.email.Attachement;
import com.fenlatro.mobile.email.AttachmentFile;
import com.fenlatro.mobile.email.InputStreamAttachment;
import com.fenlatro.mobile.email.MailMessage;
import com.fenlatro.mobile.email.MailService;
import com.fenlatro.mobile.email.PhoneMailService;
import com.fenlatro.mobile.email.httpclient.HttpMailService;
import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.EmailFiller;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.settings.mapper.ExportTypeSettingsMapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.io.IOUtils;

public class GpxExporter {

	private static final String TAG = "GpxExporter";
	private static final String SDCARD_TJ_GPXEXPORT = TripJournalApplication.APPLICATION_FOLDER + "/gpxexport";

	/**
	 * Progress callback that drops every update; the nested fillers require a sender.
	 */
	private static final TemplateFiller.ProgressSender DUMMY_PROGRESS_SENDER = new TemplateFiller.ProgressSender() {
		@Override
		public void changeProgress(int persentage) {}
	};
	
	public File createGpxFile(Context context, int tripId) {
		Trip trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
		
		// If the folder is missing and cannot be created, opening the FileOutputStream throws
		// FileNotFoundException, which is logged below.
		File dir = new File(SDCARD_TJ_GPXEXPORT);
		dir.mkdirs();
		
		// Every export uses the same name, so each run truncates and replaces the previous zip.
		File zipFile = new File(dir, "TripJournal.zip");
		
		ZipOutputStream zos = null;
		try {
			GpxDocumentTemplateFiller gpxfiller = new GpxDocumentTemplateFiller(context);
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			zos.putNextEntry(new ZipEntry("TripJournal.gpx"));
			// An unknown trip id gives a zip whose TripJournal.gpx entry is empty.
			if (trip != null) {
				 gpxfiller.fillValues(zos, trip, DUMMY_PROGRESS_SENDER);
			}
			zos.closeEntry();
			zos.close();
		} catch (FileNotFoundException e) {
			LoggingUtil.e(TAG, "An exception has occured", e);
		} catch (ExportException e) {
			LoggingUtil.e(TAG, "An export exception has occured", e);
		} catch (IOException e) {
			LoggingUtil.e(TAG, "An I/O exception has occured", e);
		} catch (Exception e) {
			LoggingUtil.e(TAG, "An exception has occured", e);
		} finally {
			// Closes the stream when an exception skipped the close above; closeQuietly swallows
			// any IOException raised here.
			IOUtils.closeQuietly(zos);
		}
		
		return zipFile;
	}

	/**
	 * A trip that is not found fails at trip.getId(), and every failure propagates to the caller.
	 * The initial type value is replaced in both branches below.
	 */
	public void sendMail(int tripId, Context context, File gpxFile, String tripComment, int photoId) throws Exception  {
		Trip trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);

		ExportTypeSettingsMapper exportTypeSettingsMapper = new ExportTypeSettingsMapper(context);
		
		Picture defaultTripPicture = PersistenceClient.getDaoFactory().getMediaDao().getPicture(trip.getId(), photoId);
		
		EmailFiller.EmailType type = EmailFiller.EmailType.SERVER_TEMPLATE;
		MailService mailService;
		// The phone client gets the NOPICTURE template and only the zip attachment; the HTTP
		// service gets SERVER_TEMPLATE plus the default picture whenever it can be encoded.
		if (exportTypeSettingsMapper.useDefaultEmailClient()){
			mailService = new PhoneMailService();
			type = EmailFiller.EmailType.NOPICTURE;
		}else{
			mailService = new HttpMailService("sendGpxMail");
			type = EmailFiller.EmailType.SERVER_TEMPLATE;
		}

		EmailFiller emailTemplateFiller = new EmailFiller(context, type, EmailFiller.TripExportType.GPX_EXPORT, defaultTripPicture, tripComment);
		
		MailMessage mailMessage = new MailMessage();
		mailMessage.setTo(createRecipientsList(trip));
		mailMessage.setReplyTo(exportTypeSettingsMapper.getReplyToEmail());
		mailMessage.setSubject(getEmailSubject(trip));
		mailMessage.setBody(getEmailText(context, trip, emailTemplateFiller));
		
		List<Attachement> attachments = new ArrayList<Attachement>();
		Attachement attachmentFile = new AttachmentFile(gpxFile);
		attachments.add(attachmentFile);
		if(!exportTypeSettingsMapper.useDefaultEmailClient()){
			byte[] data = getPictureForExport(context, defaultTripPicture);
			if(data != null) {
				Attachement defaultPictureAttachment = new InputStreamAttachment(new ByteArrayInputStream(data), "defaultPhoto.jpg");
				attachments.add(defaultPictureAttachment);
			}
		}
		mailMessage.setAttachments(attachments);
		
		Thread.sleep(500);
		mailService.sendEmail(mailMessage, context);
	}

	/**
	 * Joins the email of every contact used for the trip with commas and leaves a trailing comma,
	 * so contacts a@x and b@y give 'a@x,b@y,'; no contacts give an empty string.
	 */
	private String createRecipientsList(Trip trip) {
		// compute mail addresses list
		String mailAddressesList = "";
		
		Cursor contacts = PersistenceClient.getDaoFactory().getContactDao().getUsedContactsForTrip(trip.getId());
		
		if (contacts.moveToFirst()) {
			do {
				Contact contact = ObjectMapper.mapContact(contacts);
				mailAddressesList += contact.getEmail() + ",";
			} while (contacts.moveToNext());
		}
		
		CleanupUtils.cleanupCursor(contacts);
		
		return mailAddressesList;
	}
	
	private String getEmailSubject(Trip trip) {
		return "Export for trip: \"" + TextInputValidator.replaceEntityNameSpecialChars(trip.getName()) + "\"";
	}

	/**
	 * Renders the email template into memory; ByteArrayOutputStream.toString decodes the bytes
	 * with the platform default charset.
	 */
	private String getEmailText(Context context, Trip trip, EmailFiller emailTemplateFiller) throws ExportException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		emailTemplateFiller.fillValues(outStream, trip, DUMMY_PROGRESS_SENDER);
		return outStream.toString();
	}
	
	/**
	 * Returns null when there is no default picture. A picture without stored bytes is read from
	 * the MediaStore entry for its full-size id; otherwise its stored bytes are encoded, with the
	 * same size and quality arguments on both paths. The picture's data is cleared afterwards, so
	 * this object no longer holds the bytes.
	 */
	private byte[] getPictureForExport(Context context, Picture defaultTripPicture){
		byte[] data = null;
		if (defaultTripPicture != null) {
			
			if(defaultTripPicture.getData() == null){ //external file
				LoggingUtil.d(TAG, "get picture from external file");
				Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + defaultTripPicture.getFullSizeId());				
				data = PhotoUtils.getJpegBytes(context, imageUri, 240, 320, 90, true);
			} else { //internal storage
				LoggingUtil.d(TAG, "get picture from internal storage");
				data = PhotoUtils.getJpegBytes(defaultTripPicture.getData(), 240, 320, 90);
			}
			defaultTripPicture.setData(null);
		}
		return data;
	}
}
