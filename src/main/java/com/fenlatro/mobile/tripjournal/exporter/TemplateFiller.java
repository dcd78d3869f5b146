package com.fenlatro.mobile.tripjournal.exporter;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

/**
 * This class fills a template with information found in a generic object. The
 * object should provide the fields as a collection of pairs (field name, field
 * value). The template is a simple text file with placeholders for the fill
 * values. The output is written in UTF-8 encoding. The template is loaded
 * once per filler instance.
 *
 *
 * @param <T> the type of the filler object.
 */
public abstract class TemplateFiller<T> {
        /** A dummy progress indicator. */
        protected static ProgressSender DUMMY_PROGRESS = new ProgressSender() {
                // A no-op sender for callers that need no progress reporting.
                @Override
                public void changeProgress(final int percents) {
                }
        };

        /** The application context. */
        protected Context context;
        /** The template text file. */
        protected String template;

        /**
         * Receives progress updates while an object is processed.
         */
        public interface ProgressSender {
                /**
                 * Report the progress percentage in the object processing.
                 *
                 * @param percents the percentages finished.
                 */
                void changeProgress(int percents);
        }

        /**
         * Create a new filler.
         *
         * @param context the application context.
         */
        public TemplateFiller(final Context context) {
                this.context = context;
        }

        /**
         * Fill the template with data from the generic typed parameter. If the
         * object is empty (the map is null) nothing is written. If
         * there is no value for a key this is logged and the tag is replaced
         * with an empty string.
         *
         * @param outStream the stream to be filled.
         * @param targetObject the object that provides the data.
         * @throws ExportException if the template can not be loaded or writing fails.
         */
        public void fillValues(final OutputStream outStream, final T targetObject,
                        final ProgressSender progressSender) throws ExportException {
                // Steps run in a fixed order: the template must be loaded before holder positions
                // are searched in it. Positions come back sorted, so output walks the template
                // left to right. For template "A{x}B" with holder "{x}" at 1, it writes "A", then
                // the value, then the tail "B".
                try {
                        loadTemplate();
                        String[] holderNames = getPlaceHolderNames();
                        Map<Integer, String> indexes2holders = getHolderPositions(template,
                                        holderNames);
                        Map<String, String> values = getValues(targetObject);
                        // A null value map writes nothing at all, not even the literal template
                        // text.
                        if (values != null) {
                                int start = 0;

                                for (Map.Entry<Integer, String> entry : indexes2holders
                                                .entrySet()) {
                                        String replacement = values.get(entry.getValue());

                                        // A holder with no value is still removed from the output;
                                        // only a debug log records the gap.
                                        if (replacement == null) {
                                                replacement = "";
                                                LoggingUtil.d(TemplateFiller.this.getClass()
                                                                .getSimpleName(), "Empty replacement for: "
                                                                + entry.getValue());
                                        }

                                        writeString(outStream, template.substring(start, entry
                                                        .getKey()));
                                        // Moves past the holder name so the name itself is never
                                        // copied. For "{x}" at index 1, the next literal text
                                        // starts at 4.
                                        start = entry.getKey() + entry.getValue().length();
                                        writeString(outStream, replacement);
                                }
                                // Copies the text after the last holder; the guard skips an empty
                                // write when the template ends with a holder.
                                if (start < template.length()) {
                                        writeString(outStream, template.substring(start));
                                }
                        }

                } catch (OutOfMemoryError error) {
                        // If memory problem occurs here, there is nothing that we can do
                        // other than report the error
                        LoggingUtil.e(getClass().getSimpleName(), "OOM", error);
                        // Out-of-memory is logged and rethrown unchanged, not wrapped in
                        // ExportException, so callers see the Error itself.
                        throw error;
                } catch (IOException e) {
                        // Write failures on the stream reach callers as ExportException.
                        throw new ExportException(e);
                }
        }

        /**
         * Write a string to a given stream using UTF-8 encoding.
         *
         * @param outStream the output stream.
         * @param string the string to write.
         * @throws IOException if there is a file system error.
         */
        protected void writeString(final OutputStream outStream, final String string)
                        throws IOException {
                // With a null stream every write is silently skipped, so fillValues then produces
                // no output and no error.
                if (outStream != null) {
                        outStream.write(string.getBytes("UTF-8"));
                }
        }

        /**
         * Get a map of keys as number of positions of the place holders.
         *
         * @param holders the holders to find.
         * @param template The template
         * @return the resulting position mapping.
         */
        protected Map<Integer, String> getHolderPositions(final String template,
                        final String[] holders) {
                // Keyed by index so iteration follows template order. If two holders start at the
                // same index, the one later in the holders array wins.
                Map<Integer, String> result = new TreeMap<Integer, String>();
                for (String holder : holders) {
                        int index = template.indexOf(holder);
                        if (index >= 0) {
                                while (index >= 0) {
                                        result.put(index, holder);
                                        // The search resumes after the whole match, so occurrences
                                        // never overlap. Holder "%x" in "%x%x" is recorded at 0
                                        // and 2.
                                        index = template.indexOf(holder, index + holder
                                                        .length());
                                }
                        } else {
                                // A holder absent from the template is only logged as a warning;
                                // filling continues.
                                LoggingUtil.w(getClass().getSimpleName(), holder
                                                + "is not found in template!!");
                        }
                }
                return result;
        }

        public Map<String, String> getValues(T targetObject, FileWriter fileWriter) throws ExportException {
            return null;
        }
        /**
         * Get a map of place holder values.
         *
         * @param targetObject the source object.
         * @return the resulting map.
         * @throws ExportException if there is an error.
         */
        public abstract Map<String, String> getValues(T targetObject) throws ExportException;

        /**
         * Load the template file into the memory.
         *
         * @throws ExportException if the template is not found or reading fails.
         */
        protected void loadTemplate() throws ExportException {
                // The template is read once per instance; later calls reuse the cached text, even
                // if getTemplateName would now return another name.
                if (template == null) {
                        try {
                                LoggingUtil.d(getClass().getSimpleName(), "Try to load: "
                                                + getTemplateName());
                                // The name is resolved against the application's assets, not the
                                // file system.
                                InputStream is = context.getAssets().open(getTemplateName());
                                byte[] buffer = IOUtils.toByteArray(is);
                                is.close();
                                template = new String(buffer);
                        } catch (IOException e) {
                                throw new ExportException("Can not load the template: "
                                                + getTemplateName(), e);
                        }
                }
        }

        /**
         * Get the name of the template. Is should be relative to asset folder.
         *
         * @return the name of the template file.
         */
        protected abstract String getTemplateName();

        /**
         * Get an array of all placeholder names used in template.
         *
         * @return the names of the placeholders.
         */
        protected abstract String[] getPlaceHolderNames();
}
