/*
 * Builds the feedback message and, on request, a zip of diagnostic logs to attach to it.
 * composeMail fills the sender, subject, body and user, plus OS, device, locale and network
 * details. addAttachment first dumps logcat into a text file in the logs folder. It then packs
 * that file and every file in the Errors folder into one archive, and sets that archive as the
 * message's only attachment. The order matters, because packLog throws when the logcat file is
 * absent.
 */
package com.fenlatro.mobile.tripjournal.logcollector;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fenlatro.mobile.email.Attachement;
import com.fenlatro.mobile.email.AttachmentFile;
import com.fenlatro.mobile.email.FeedbackMailMessage;
import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PropertiesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class FeedbackMailComposer {

	private static final String TAG = FeedbackMailComposer.class.getSimpleName();

	private static final String ARCHIVE_NAME = "ErrorLogs.zip";

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String SDCARD_TJ_LOGS_DIR = TripJournalApplication.APPLICATION_FOLDER + "/logs";
	private static final String ERRORS_DIR = TripJournalApplication.APPLICATION_FOLDER + "/Errors";
	private static final String LOG_CAT_FILE_NAME = "LogCat.txt";

	/**
	 * Dumps the current logcat output into the log file in the logs directory.
	 */
	private void buildLog() {
		// With -d, logcat prints the current buffer and exits, so the read loop ends. With -v
		// time, each line carries a timestamp. An IOException is only logged, which leaves any
		// earlier LogCat.txt in place, or none at all.
		try {
			ArrayList<String> cmdLine = new ArrayList<String>();
			cmdLine.add("logcat");
			cmdLine.add("-d");
			cmdLine.add("-v");
			cmdLine.add("time");

			Process process = Runtime.getRuntime().exec(cmdLine.toArray(new String[0]));
			BufferedReader datain = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			String line = "";
			File file = new File(SDCARD_TJ_LOGS_DIR);
			file.mkdirs();
			file = new File(file, LOG_CAT_FILE_NAME);
			// FileWriter truncates, so each dump replaces the previous one.
			PrintWriter writer = new PrintWriter(new BufferedWriter(
					new FileWriter(file)));
			while (null != (line = datain.readLine())) {
				writer.println(line);
			}
			writer.close();
		} catch (IOException ex) {
			LoggingUtil.e(TAG, "An error has occured.", ex);
		}
	}

	private void packLog() {
		FileOutputStream fos = null;
		try {
			File file = new File(SDCARD_TJ_LOGS_DIR);
			file.mkdirs();
			file = new File(file, ARCHIVE_NAME);

			// bos buffers writes on top of zos, so each entry is flushed before the next
			// putNextEntry. Without the flush, buffered bytes would land in the next entry.
			fos = new FileOutputStream(file);
			ZipOutputStream zos = new ZipOutputStream(fos);
			BufferedOutputStream bos = new BufferedOutputStream(zos);


			File logCatFile = new File(SDCARD_TJ_LOGS_DIR + "/" + LOG_CAT_FILE_NAME);
			// IllegalStateException is not an IOException, so it skips the catch below and reaches
			// the caller. The finally block still closes fos.
			if (!logCatFile.exists()) {
				throw new IllegalStateException("Log cat file not there");
			}

			// Bytes are copied as they are, so characters outside ASCII reach the archive whole.
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(logCatFile));
			zos.putNextEntry(new ZipEntry(LOG_CAT_FILE_NAME));
			int val;
			while ((val = in.read()) != -1) bos.write(val);
			in.close();
			bos.flush();

			// The Errors folder is optional. Each file in it becomes an entry named after the
			// file. A second entry named LogCat.txt would raise a ZipException, which the catch
			// reports as a packing failure.
			file = new File(ERRORS_DIR);
			if (file.exists()) {
				for (File p : file.listFiles()) {
					in = new BufferedInputStream(new FileInputStream(p));
					zos.putNextEntry(new ZipEntry(p.getName()));
					while ((val = in.read()) != -1) bos.write(val);
					in.close();
					bos.flush();
				}
			}

			// Closing bos closes zos and fos in turn, which writes the zip directory. The finally
			// block covers the paths that end before this line.
			bos.close();
		} catch (IOException ex) {
			LoggingUtil.e(TAG, "An error has occured", ex);
			// Like a missing logcat file, this fails addAttachment and the send.
			throw new IllegalStateException("Could not pack the logs", ex);
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Replaces any attachments already on the message with a list that holds only the archive.
	 */
	public void addAttachment(FeedbackMailMessage mailMessage) {
		//building the log and attaching
		buildLog();
		packLog();

		File file = new File(SDCARD_TJ_LOGS_DIR + "/" + ARCHIVE_NAME);
		List<Attachement> attachments = new ArrayList<Attachement>();
		Attachement fatt = new AttachmentFile(file);
		attachments.add(fatt);

		mailMessage.setAttachments(attachments);
	}

	public FeedbackMailMessage composeMail(Context context, String body, String fromAddress, String subject, String userName) {
		FeedbackMailMessage mailMessage = new FeedbackMailMessage();
		mailMessage.setFrom(fromAddress);

		mailMessage.setBody(body);
		mailMessage.setPhoneOs("Android: v." + Build.VERSION.SDK + ", Market: " + PropertiesUtil.getMarket());
		mailMessage.setPhoneType(Build.BRAND + " " + Build.MODEL);
		mailMessage.setPhoneLocale(Locale.getDefault().getDisplayName());
		mailMessage.setPhoneUser(userName);

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Joins the operator code, operator name and lower-cased SIM country code with colons.
		mailMessage.setPhoneNetwork(tm.getNetworkOperator() + ":" + tm.getNetworkOperatorName() + ":" + tm.getSimCountryIso().toLowerCase());

		mailMessage.setSubject(subject);

		return mailMessage;
	}
}
