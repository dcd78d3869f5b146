/*
 * Builds the placemark values for one note from a NoteDescriptor, using the shared
 * "kml/PlacemarkTemplate.xml" template. The balloon id and icon style are fixed note values, the
 * name is the note text and the number is its index. The description is rendered by a nested
 * NoteDescriptionFiller into bytes and decoded back into a string value.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.EncodingUtils;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills the placemark for the notes
 */
public class TripNotesPlacemarkFiller extends TemplateFiller<NoteDescriptor> {

    private static final String NOTE_BALOON_ID = "uniqueNoteMarkId";
    private static final String BALLOON_ID_HOLDER = "{{__BALLOON_ID_TYPE__}}";
    private static final String NR_HOLDER = "{{__NR__}}";
    private static final String NAME_HOLDER = "{{__NAME__}}";
    private static final String ICONSTYLE_HOLDER = "{{__ICONSTYLE__}}";
    private static final String POINT_HOLDER = "{{__POINT__}}";
    private static final String DESCRIPTION_HOLDER = "{{__DESCRIPTION__}}";

    private static final String PLACEMARK_NOTE_ICON = "placemarkNoteIcon";

    /**
     * Created once per instance and reused for every note.
     */
    private NoteDescriptionFiller descriptionFiller;

    public TripNotesPlacemarkFiller(Context context) {
        super(context);
        this.descriptionFiller = new NoteDescriptionFiller(context);
    }

    @Override
    protected String[] getPlaceHolderNames() {
        return new String[]{BALLOON_ID_HOLDER, NR_HOLDER, NAME_HOLDER, ICONSTYLE_HOLDER, POINT_HOLDER, DESCRIPTION_HOLDER};
    }

    @Override
    protected String getTemplateName() {
        return "kml/PlacemarkTemplate.xml";
    }

    @Override
    public Map<String, String> getValues(NoteDescriptor target) throws ExportException {
        Map<String, String> result = new HashMap<String, String>();

        result.put(BALLOON_ID_HOLDER, NOTE_BALOON_ID);
        result.put(NAME_HOLDER, target.text);
        result.put(NR_HOLDER, "" + target.index);
        result.put(ICONSTYLE_HOLDER, PLACEMARK_NOTE_ICON);
        // notes have no point
        result.put(POINT_HOLDER, "");
        result.put(DESCRIPTION_HOLDER, extractDescription(target));

        return result;
    }

    /**
     * Renders the note description template into an in-memory byte buffer starting at 8 KB, then
     * decodes it with EncodingUtils so it can be placed into the outer template as a string value.
     */
    private String extractDescription(NoteDescriptor target) throws ExportException {
        ByteArrayOutputStream bsOuputStream = new ByteArrayOutputStream(8192);
        descriptionFiller.fillValues(bsOuputStream, target, DUMMY_PROGRESS);

        return EncodingUtils.decode(bsOuputStream.toByteArray());
    }
}
