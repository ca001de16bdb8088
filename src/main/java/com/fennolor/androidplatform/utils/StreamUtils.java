package com.fennolor.androidplatform.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class contains a number of utility functions for file operations.
 */
public class StreamUtils {

    /**
     * Converts an input stream to an equivalent string, reading a single buffer of at most 1024 characters.
     * @param is The input stream.
     * @return Returns the equivalent string; returns an empty string if the read fills the whole buffer.
     * @throws IOException Thrown when the reader encounters an error.
     */
    public static String StreamToString(InputStream is) throws IOException {
        final int BUFFER = 1024;
        final int END_OF_STREAM = -1;
        final char[] buffer = new char[BUFFER];
        final StringBuilder out = new StringBuilder();
        final BufferedReader in = new BufferedReader(new InputStreamReader(is));

        // This is a single read. Text beyond what this call returns is never read, and the stream
        // is not closed here.
        int rsz = in.read(buffer);
        // read returns at most BUFFER characters, so this means the buffer was filled exactly.
        if(rsz >= BUFFER) {
            return "";
        }

        // -1 means end of stream, which yields an empty string.
        if (rsz > END_OF_STREAM) {
            out.append(buffer, 0, rsz);
        }
        return out.toString();
    }
}
