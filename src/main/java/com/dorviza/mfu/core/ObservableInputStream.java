package com.dorviza.mfu.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * An InputStream that notifies a list of listeners when content is read from
 * it.
 */
public class ObservableInputStream extends FilterInputStream {
    /**
     * Listeners notified of the data read.
     */
    private List iListeners;

    /**
     * Constructs an ObservableInputStream on the given InputStream.
     *
     * @param in
     * @param pListeners
     */
    public ObservableInputStream(InputStream in, List pListeners) {
        super(in);
        iListeners = pListeners;
    }

    /**
     * @see java.io.FilterInputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException {
        // Listeners get the raw result of the read, so they also see -1 at end of stream and 0 for
        // a zero-length read.
        int dataRead = super.read(b, off, len);
        notifyListeners(dataRead);
        return dataRead;
    }

    /**
     * @see java.io.FilterInputStream#read()
     */
    public int read() throws IOException {
        // For a single-byte read, listeners receive the byte value (0 to 255) or -1, not a count
        // of 1.
        int rc = super.read();
        notifyListeners(rc);
        return rc;
    }

    /**
     * @see java.io.FilterInputStream#skip(long)
     */
    public long skip(long pNBytes) throws IOException {
        long dataRead = super.skip(pNBytes);
        // Listeners are given the requested count, not the number of bytes the underlying skip
        // returned.
        notifyListeners(pNBytes);
        return dataRead;
    }

    /**
     * Simply notifies the listeners of the given 'bytes read' number.
     *
     * @param pDataRead
     *            the value passed to each listener
     */
    private void notifyListeners(long pDataRead) {
        // Listeners are called on the reading thread in list order; every entry must be a
        // TransferListener or the cast fails.
        if (iListeners == null) { // Early exit
            return;
        }

        Iterator iter = iListeners.iterator();
        while (iter.hasNext()) {
            TransferListener l = (TransferListener) iter.next();
            l.dataRead(pDataRead);
        }
    }
}
