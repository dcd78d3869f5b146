/*
 * Exports a trip's photos to a Picasa album by filling in the Picasa-specific steps of the generic
 * AlbumExporter, which receives a PicasaAuthenticationManager from the constructor and exposes the
 * resulting PicasaClient as uploadClient. Both prepareExport and uploadPhoto derive the album name
 * from the trip name through TextInputValidator.replaceEntityNameSpecialChars, so the album
 * checked or created in one is the one the other uploads into. finishExport has nothing to do for
 * this service.
 */
package com.fenlatro.mobile.tripjournal.picasa;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.albumexporter.AlbumExporter;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.PictureContainer;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.picasa.client.PicasaClient;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;

public class PicasaAlbumExporter extends AlbumExporter<PicasaClient, PicasaExportContext> {

	public PicasaAlbumExporter(final PhotoExportSettingsMapper photoExportSettingsMapper) {
		super(photoExportSettingsMapper, new PicasaAuthenticationManager());
	}

	/** {@inheritDoc} */
	@Override
	protected void finishExport(final Context context, final int tripId, final PicasaExportContext exportContext) {
	}

	/** {@inheritDoc} */
	@Override
	protected ExportType getExportType() {
		return ExportType.PICASA;
	}

	/** {@inheritDoc} */
	@Override
	protected String uploadPhoto(final Context context, final PictureContainer photo, final Trip trip, final boolean exportPublicPhoto) throws Exception {
		// The album is addressed by the same sanitized trip name that prepareExport used, and the
		// public flag is passed through per photo.
		return uploadClient.uploadPhoto(context, photo, TextInputValidator.replaceEntityNameSpecialChars(trip.getName()), null, exportPublicPhoto);
	}

	/** {@inheritDoc} */
	@Override
	protected void prepareExport(final Context context, final Trip trip, final PicasaExportContext exportContext) throws Exception {
		// The album is created only when no album with the sanitized name exists, so re-exporting
		// a trip reuses its album instead of creating a duplicate; a new album takes the trip's
		// start time and the export context's public setting.
		if (!uploadClient.existsAlbum(TextInputValidator.replaceEntityNameSpecialChars(trip.getName()))) {
			uploadClient.createAlbum(TextInputValidator.replaceEntityNameSpecialChars(trip.getName()), trip.getStartDate().getTime(), exportContext.isPublic());
		}
	}
}
