/*
 * Uploads one trip video through the inherited uploadClient and stores the returned address in the
 * videoUrl field. Every failure goes through handleException and sets stopIt, and the finally
 * block always runs doCleanup and releases memory. forceInterruption ends the client's HTTP
 * connection before the base class interrupts the export. Success is reported only while
 * isRunning() still holds.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.youtube;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoExporter;

public class YoutubeVideoExporter extends
		VideoExporter<YoutubeClient, YoutubeExportContext> {

	public YoutubeVideoExporter() {
		super(new YoutubeAuthenticationManager());
	}

	@Override
	protected String upload(Context context, Picture video,
			YoutubeExportContext exportContext) throws Exception {
		// An IllegalStateException after forceInterruption has ended the connection is not
		// reported; any other failure is reported and sets stopIt.
		try {
			videoUrl = uploadClient.uploadVideo(context, video,
					exportContext.isPublic(), videoPath, null);
		} catch (IllegalStateException e) {
			if (isRunning()) {
				handleException(context, video, e);
				stopIt = true;
			}
		} catch (IllegalArgumentException e) {
			// Only the message is passed here, while the other branches hand over the whole
			// exception.
			handleException(context, video, e.getMessage());
			stopIt = true;
		} catch (java.lang.Exception e) {
			handleException(context, video, e);
			stopIt = true;
		} catch (java.lang.OutOfMemoryError e) {
			handleException(context, video, e);
			stopIt = true;
		} catch (Throwable e) {
			handleException(context, video, e);
			stopIt = true;
		} finally {
			doCleanup();
			CleanupUtils.releaseMemory();

		}

		// After an interruption no success is reported, but the videoUrl field is still returned.
		if (isRunning()) {
			notifySuccess();
		}
		return videoUrl;
	}

	@Override
	protected ExportType getExportType() {
		return ExportType.YOUTUBE;
	}

	/**
	 * YouTube needs no per-trip setup before the uploads start.
	 */
	@Override
	protected void prepareExport(Context context, Trip trip,
			YoutubeExportContext exportContext) throws Exception {
		// do nothing
	}

	@Override
	public synchronized void forceInterruption() {
		// The client can still be null when an interruption comes before any upload has begun.
		if (uploadClient != null) {
			uploadClient.endHttpConnection();
		}
		super.forceInterruption();
	}

}
