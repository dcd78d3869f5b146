package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Write the output to a string builder.
 */
public class StringBuilderOuputStream extends OutputStream {
    private StringBuilder sb;
    /** The bytes written so far of a UTF-8 character not yet complete. */
    private ByteArrayOutputStream pending = new ByteArrayOutputStream(4);

    public StringBuilderOuputStream(StringBuilder sb) {
        this.sb = sb;
    }

    @Override
    public void write(int oneByte) throws IOException {
        // The bytes are kept until they make up a whole UTF-8 character, which is then appended.
        // The lead byte gives the length: 110xxxxx two bytes, 1110xxxx three, 11110xxx four.
        pending.write(oneByte);
        int lead = pending.toByteArray()[0] & 0xFF;
        if (pending.size() >= (lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1)) {
            sb.append(pending.toString("UTF-8"));
            pending.reset();
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        sb.append(new String(buffer, offset, count, "UTF-8"));
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // Decodes the whole array as UTF-8, the encoding TemplateFiller.writeString writes.
        sb.append(new String(buffer, "UTF-8"));
    }
}
