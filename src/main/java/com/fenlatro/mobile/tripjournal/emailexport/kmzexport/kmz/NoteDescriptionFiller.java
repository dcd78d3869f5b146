/*
 * Turns one NoteDescriptor into placeholder values for the note description template: its
 * position, the total note count, a localized creation label and the escaped note text.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.Escaper;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the HTML for a note description.
 */
public class NoteDescriptionFiller extends TemplateFiller<NoteDescriptor> {

	private static final String		CREATION_HOLDER	= "{{__CREATION_DATE__}}";

	private static final String		NOTE_HOLDER		= "{{__NOTE_TEXT__}}";

	private static final String		TOTAL_HOLDER	= "{{__TOTAL__}}";

	private static final String		NR_HOLDER		= "{{__NR__}}";

	private SimpleDateFormat		dateFormat;

	private Context					context;

	public NoteDescriptionFiller(Context context) {
		super(context);
		this.context = context;
		// The pattern comes from a localized string resource and is used only inside the creation
		// label.
		dateFormat = new SimpleDateFormat(context.getString(R.string.KMZ_date_format));
	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] { NR_HOLDER, TOTAL_HOLDER, CREATION_HOLDER, NOTE_HOLDER };
	}

	@Override
	protected String getTemplateName() {
		return "kml/NotesDescriptionTemplate.xml";
	}

	@Override
	public Map<String, String> getValues(NoteDescriptor nd) throws ExportException {
		Map<String, String> result = new HashMap<String, String>();
		result.put(NR_HOLDER, String.valueOf(nd.index));
		result.put(TOTAL_HOLDER, String.valueOf(nd.total));
		// The localized label resource takes the formatted date as its single format argument.
		result.put(CREATION_HOLDER, context.getString(R.string.KMZ_created_label, dateFormat.format(nd.creation)));
		// The note text uses the project's JavaScript escaper, not HTML escaping.
		result.put(NOTE_HOLDER, Escaper.escapeJavaScript(nd.text));

		return result;
	}
}
