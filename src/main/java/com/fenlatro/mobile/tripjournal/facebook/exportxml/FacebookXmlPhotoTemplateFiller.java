/*
 * Supplies the two photo URLs that the shared photo template filler needs. It reads them from the
 * stored Facebook export record of the picture.
 */
package com.fenlatro.mobile.tripjournal.facebook.exportxml;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.ExportXmlPhotoTemplateFiller;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

public class FacebookXmlPhotoTemplateFiller extends ExportXmlPhotoTemplateFiller{

	public FacebookXmlPhotoTemplateFiller(Context context) {
		super(context);
	}

	@Override
	protected String[] getPhotoUrls(Picture data) {
		// Both slots start as empty strings. A missing record, null info or too few parts
		// therefore all give two empty URLs.
		String [] urls = new String[]{"", ""};
		// The record is found by trip id, picture id, the Facebook export type, the user name of
		// the stored Facebook account, the waypoint id and the kind "PHOTO".
		MediaExport export = PersistenceClient.getDaoFactory().getMediaExportDao()
			.getMediaExport(data.getTripId(), data.getId(), 
					ExportType.FACEBOOK, new AccountStorage(context).getAccount(ExportType.FACEBOOK).getUserName(), 
					data.getWaypointId(), "PHOTO");
		if (export != null){
			String additionalInfo = export.getAdditionalInformation();
			if (additionalInfo != null){
				// The stored info is split on '#', keeping empty parts. Parts 1 and 2 become the
				// URLs and part 0 is ignored. Both must be there and non-empty, otherwise both URLs
				// stay empty.
				String[] infoParts = additionalInfo.split("#", -1);
				if (infoParts.length > 2 && !"".equals(infoParts[1]) && infoParts[1] != null && !"".equals(infoParts[2]) && infoParts[2] != null){
					urls[0] = infoParts[1];
					urls[1] = infoParts[2];
				}
			}
		} else {
			urls[0] = "";
			urls[1] = "";
		}
		return urls;
	}

}
