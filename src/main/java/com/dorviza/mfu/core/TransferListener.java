package com.dorviza.mfu.core;

import java.util.List;

/**
 * Listener that is notified of the progress of an upload.
 *
 */
public interface TransferListener {
    /**
     * This method will be called just before the upload really starts. When
     * called, the global upload is already started, and the list with files
     * comprising this upload is available.
     *
     * @param pFiles
     *            The list of File's of this upload
     * @param pTotalNumberOfBytes
     *            The number of bytes of all files of this upload
     */
    public void transferTriggered(List pFiles, long pTotalNumberOfBytes);

    /**
     * This method will be called by the upload thread to notify that it has
     * started posting data. This only happens after an earlier call to
     * transferTriggered().
     *
     * @param pPostData
     *            The data that was posted
     * @param pContentLength
     *            The length of the request that posts the data
     */
    public void transferStarted(Object pPostData, long pContentLength);

    /**
     * This method will be called to inform listeners a chunk of data has
     * been read.
     *
     * @param pDataRead
     *            The result of the read operation on the uploaded stream
     */
    public void dataRead(long pDataRead);

    /**
     * This method will be called by the upload thread to notify listeners that
     * the upload of this stream is over.
     *
     * @param pPostData
     *            The uploaded stream
     * @param pResponseData
     *            The reply from the server
     */
    public void transferCompleted(Object pPostData, byte[] pResponseData);

    /**
     * This method will be called by the upload thread when the upload is
     * canceled. Previous calls to transferCompleted() notified listeners the
     * upload of a current one or more files completed, when this method is
     * called only files that were not sent are notified by a call to
     * transferFailed().
     */
    public void transferCanceled();

    /**
     * This method will be called by the upload thread to notify that an
     * exception occured during upload.
     *
     * @param pPostData
     *            The stream that failed to be sent
     * @param pException
     *            The exception that ocurred during the send operation
     */
    public void transferFailed(Object pPostData, Exception pException);

    /**
     * This method will be called by the upload thread to notify that the upload
     * process is over. It is called even if some exception occured during the
     * last upload, or the upload has been canceled by the user.
     *
     * @param pFiles
     *            The list of files that were uploaded. This list will only
     *            contain those files that were successfully uploaded, and not
     *            the ones that failed.
     */
    public void transferDone(List pFiles);
}
