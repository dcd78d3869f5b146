package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Write the output to a string builder.
 */
public class StringBuilderOuputStream extends OutputStream {
    private StringBuilder sb;

    public StringBuilderOuputStream(StringBuilder sb) {
        this.sb = sb;
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Each byte becomes one char in the range 0–255, so multi-byte character sequences are not
        // combined here.
        sb.append((char) (oneByte & 0xFF));
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // Decodes the whole array with the platform default charset, unlike the single-byte path.
        sb.append(new String(buffer));
    }
}
