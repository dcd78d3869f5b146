/*
 * Maps a note to the two placeholder values of the Facebook XML note template: its creation date,
 * formatted for the export, and its text.
 */
package com.fenlatro.mobile.tripjournal.facebook.exportxml;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.DateFormatUtils;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Note;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class FacebookXmlNoteTemplateFiller extends TemplateFiller<Note> {

	private static final String CREATION_DATE = "{{__CREATION_DATE__}}";
	private static final String TEXT = "{{__TEXT__}}";

	public FacebookXmlNoteTemplateFiller(Context context) {
		super(context);
	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] { CREATION_DATE, TEXT };
	}

	@Override
	protected String getTemplateName() {
		return "facebook/FacebookXmlNoteTemplate.xml";
	}

	@Override
	public Map<String, String> getValues(Note data) throws ExportException {
		Map<String, String> values = new HashMap<String, String>();
		// The date is formatted through the shared Facebook export formatter, which also takes the
		// Android context.
		values.put(CREATION_DATE, DateFormatUtils.formatFacebookExportDateTime(context, data.getCreated()));
		// The text is placed into the XML template as is, so it is escaped first. For example,
		// "a<b" becomes "a&lt;b".
		values.put(TEXT, StringEscapeUtils.escapeXml(data.getText()));
		return values;
	}

}
