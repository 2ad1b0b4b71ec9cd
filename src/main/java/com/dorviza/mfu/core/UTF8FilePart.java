package com.dorviza.mfu.core;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.PartSource;

/**
 * A file part whose Content-Disposition header carries the part's name and
 * the file name in UTF-8, where FilePart writes them as ASCII.
 */
public class UTF8FilePart extends FilePart {

    private static final String sCharset = "UTF-8";

    /**
     * Constructor.
     *
     * @param aName The name of the part
     * @param aPartSource The source of the file's data and name
     * @param aContentType The content type, or null for the default
     * @param aCharset The charset, or null for the default
     */
    public UTF8FilePart(String aName, PartSource aPartSource, String aContentType, String aCharset) {
        super(aName, aPartSource, aContentType, aCharset);
    }

    /**
     * Writes the disposition header with the names in UTF-8. Part.length()
     * measures the headers through this method, so the length stays right.
     *
     * @see org.apache.commons.httpclient.methods.multipart.FilePart#sendDispositionHeader(OutputStream)
     */
    protected void sendDispositionHeader(OutputStream anOut) throws IOException {
        anOut.write(CONTENT_DISPOSITION_BYTES);
        anOut.write(QUOTE_BYTES);
        anOut.write(getName().getBytes(sCharset));
        anOut.write(QUOTE_BYTES);
        String aFileName = getSource().getFileName();
        if (aFileName != null) {
            anOut.write(FILE_NAME.getBytes(sCharset));
            anOut.write(QUOTE_BYTES);
            anOut.write(aFileName.getBytes(sCharset));
            anOut.write(QUOTE_BYTES);
        }
    }
}
