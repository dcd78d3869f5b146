/*
 * Turns an album export context into a two-part tweet: a localized message naming the export type,
 * followed by the album link.
 */
package com.fenlatro.mobile.tripjournal.twitter;

import android.content.Context;

import com.fenlatro.mobile.tripjournallite.R;

public class AlbumExportTweetBuilder implements TweetBuilder<AlbumExportBuildContext>
{
	@Override
	public String[] buildTweetMessage(AlbumExportBuildContext buildContext, Context context)
		throws Exception
	{
		// The type name is lower-cased and then its first letter is upper-cased, so a name like
		// WEB becomes Web; an empty name would throw at substring.
		String exportType = buildContext.getExportType().toString().toLowerCase();
		exportType = exportType.substring(0, 1).toUpperCase() + exportType.substring(1);
		String tweet = context.getString(R.string.Twitter_album_export_message, exportType);
		return new String[] { tweet, buildContext.getAlbumUrl() };
	}

}
