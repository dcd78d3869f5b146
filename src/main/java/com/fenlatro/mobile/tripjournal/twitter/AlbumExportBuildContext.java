/*
 * Holds the album link and export type that AlbumExportTweetBuilder reads to build its tweet; both
 * stay null until their setters are called.
 */
package com.fenlatro.mobile.tripjournal.twitter;

import com.fenlatro.mobile.tripjournal.exporter.ExportType;

public class AlbumExportBuildContext implements BuildContext
{
	private String albumUrl;
	private ExportType exportType;
	
	public String getAlbumUrl()
	{
		return albumUrl;
	}

	public void setAlbumUrl(String albumUrl)
	{
		this.albumUrl = albumUrl;
	}

	public ExportType getExportType()
	{
		return exportType;
	}

	public void setExportType(ExportType exportType)
	{
		this.exportType = exportType;
	}
}
