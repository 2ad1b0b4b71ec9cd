/*
 * Supplies a file's bytes as a multipart upload part whose read stream reports each read to a list
 * of transfer listeners. The constructors fix the file, the part name and the listener list. Each
 * call to createInputStream opens a new buffered stream over the file and wraps it in an
 * ObservableInputStream.
 */
package com.dorviza.mfu.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.httpclient.methods.multipart.PartSource;

public class ObservableFilePartSource implements PartSource {
    /**
     * File part file.
     */
    private File iFile;

    /**
     * File name of the File part.
     */
    private String iFileName;

    /**
     * Listeners notified of the data read from the file.
     */
    private List iListeners;

    public ObservableFilePartSource(File pFile, List pListeners) {
        this(null, pFile, pListeners);
    }

    public ObservableFilePartSource(String pFileName, File pFile, List pListeners) {
        super();
        if (pFile == null) {
            throw new NullPointerException("The specified file is null");
        }
        // A null name falls back to the file's own name, so getFileName never returns null.
        if (pFileName == null) {
            pFileName = pFile.getName();
        }

        iFileName = pFileName;
        iFile = pFile;
        iListeners = pListeners;
    }

    public InputStream createInputStream() throws IOException {
		FileInputStream fis=new FileInputStream(iFile);
		// Buffer size is 32 * 1024 = 32768 bytes.
		BufferedInputStream bin= new BufferedInputStream(fis,32*1024);
		
        ObservableInputStream is = new ObservableInputStream(bin, iListeners);
        return is;
    }

    /**
     * @see PartSource#getFileName()
     */
    public String getFileName() {
        return iFileName;
    }

    /**
     * @see PartSource#getLength()
     */
    public long getLength() {
        // The size is read from the file system on each call, not stored at construction.
        return iFile.length();
    }
}
