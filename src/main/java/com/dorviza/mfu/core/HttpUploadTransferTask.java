/*
 * Uploads local files, including the files inside any source folders, to one server URL as
 * multipart HTTP POST requests, and reports progress and outcome to registered TransferListener
 * objects. A caller configures the task through its setters; setServerURL and setSource are needed
 * before run. run expands the folders and sums the byte count. It then resolves proxy settings,
 * sends a HEAD request so authentication errors surface early, and calls transfer once per file.
 * transfer builds the form parts and posts them through the shared HttpClient, keeping the request
 * in iMethod so that cancel, called from another thread, can abort it. A server rejection of one
 * file is reported as a failure and the loop goes on, while a thrown exception ends the whole run.
 */
package com.dorviza.mfu.core;

import com.dorviza.mfu.util.FolderExpander;
import com.dorviza.mfu.util.Resources;
import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transfers one or more local files to an HTTP server.
 */
@SuppressWarnings("unchecked")
public class HttpUploadTransferTask implements Runnable {
    private static final Log sLogger = LogFactory.getLog(HttpUploadTransferTask.class);
    private boolean iAllowHiddenFiles;
    private boolean iAddApprovalSettings;
    private boolean iCanStartApproval;
    private boolean iCanceled;
    private String iContentEncoding;
    private String iFileFieldName;
    /**
     * Extra form fields sent with every file; each key and value is cast to String when the
     * request is built, and null sends none.
     */
    private HashMap iExtraFormParameters;
    private HttpClient iHttpClient;
    /**
     * The POST in flight; it is set only while transfer runs and cleared in its finally block, and
     * cancel reads it from another thread to abort the request.
     */
    private PostMethod iMethod;
    /**
     * Recomputed by autoDetectProxy on each run; a null or empty host means a direct connection,
     * and port -1 means no port was found.
     */
    private String iProxyHost;
    private int iProxyPort;
    private String iCookieName;
    private String iCookieValue;
    /**
     * Source entries as given to setSource; the document name and description lists are read at
     * the same index as the entry they belong to.
     */
    private List iSource;
    private List iSourceDocs, iSourceDesc;
    private URL iServerURL;
    /**
     * Listeners are notified from last to first by every notify method.
     */
    private ArrayList iTransferListeners;

    /**
     * These three values are sent only when iAddApprovalSettings is true.
     */
    private boolean iCopyApprovalSettings;
    private boolean iStartApprovalCycle;
    private String iApprovalDueDate;

    /**
     * Constructor.
     */
    public HttpUploadTransferTask(HttpClient aClient) {
        super();
        iHttpClient = aClient;
        iTransferListeners = new ArrayList(1);
        iProxyHost = null;
        iProxyPort = -1;
        iMethod = null;
        iCanceled = false;
        iFileFieldName = null;
        iExtraFormParameters = null;
        // Hidden files are included and approval fields are sent unless the setters turn them off.
        iAllowHiddenFiles = true;
        iAddApprovalSettings = true;
        iCanStartApproval = true;
        iCookieName = null;
        iCookieValue = null;
        iCopyApprovalSettings = false;
        iStartApprovalCycle = false;
        iApprovalDueDate = "";
    }

    /**
     * Adds a transfer listener to the receive notifications.
     * 
     * @param aListener The listener to add.
     */
    public void addTransferListener(TransferListener aListener) {
        iTransferListeners.add(aListener);
    }

    /**
     * Cancel the transfer process.
     */
    public void cancel() {
        sLogger.info("Cancel transfer task");
        // Sets the flag that transfer checks at several points, and aborts the current POST, if
        // there is one, so that a blocked executeMethod returns early; transfer turns the
        // resulting error into a cancellation.
        iCanceled = true;
        if (iMethod != null) {
            iMethod.abort();
        }
    }

    /**
     * @return Returns the contentEncoding.
     */
    public String getContentEncoding() {
        return iContentEncoding;
    }

    /**
     * @return Returns the cookieName.
     */
    public String getCookieName() {
        return iCookieName;
    }

    /**
     * @return Returns the cookieValue.
     */
    public String getCookieValue() {
        return iCookieValue;
    }

    /**
     * @return Returns the extraFormParameters.
     */
    public HashMap getExtraFormParameters() {
        return iExtraFormParameters;
    }

    /**
     * @return Returns the fileFieldName.
     */
    public String getFileFieldName() {
        return iFileFieldName;
    }

    /**
     * @return Returns the serverURL.
     */
    public URL getServerURL() {
        return iServerURL;
    }

    /**
     * @return Returns the allowHiddenFiles.
     */
    public boolean isAllowHiddenFiles() {
        return iAllowHiddenFiles;
    }

    /**
     * Returns whether the transfer has been canceled by the user.
     * 
     * @return TRUE if cancelled, FALSE if not. Actually returns the value of the cancelled flag.
     */
    public boolean isCanceled() {
        return iCanceled;
    }

    /**
     * Removes a transfer listener from the receive notifications.
     * 
     * @param aListener The listener to remove.
     */
    public void removeTransferListener(TransferListener aListener) {
        iTransferListeners.remove(aListener);
    }

    /**
     * Builds the target host from the server URL and routes through a proxy only when
     * autoDetectProxy found a non-empty host name; every call overwrites iProxyHost and
     * iProxyPort.
     */
    private HostConfiguration createHostConfiguration() {
        autoDetectProxy(iServerURL);
        HostConfiguration hostconf = new HostConfiguration();
        hostconf.setHost(iServerURL.getHost(), iServerURL.getPort(), iServerURL.getProtocol());
        if ((iProxyHost != null) && (iProxyHost.length() > 0)) {
            hostconf.setProxy(iProxyHost, iProxyPort);
        }
        return hostconf;
    }

    /**
     * Sends a HEAD request to the server URL before any upload, so that a 401 or 407 answer stops
     * the whole run before any file body is sent. Any other status is returned unchanged, and the
     * connection is released in every case.
     */
    private int doAuthentication(HostConfiguration hostconf) throws Exception {
        HeadMethod method = null;
        try {
            method = new HeadMethod(iServerURL.toExternalForm());
            int status = iHttpClient.executeMethod(hostconf, method);
            sLogger.debug(method.toString() + " returns with status " + status);
            // The exception message is the standard status text, for example the text for 401.
            if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED
                    || status == HttpStatus.SC_UNAUTHORIZED) {
                throw new Exception(HttpStatus.getStatusText(status));
            }
            return status;
        } finally {
            if (method != null) {
                method.releaseConnection();
            }
        }
    }

    /**
     * Runs the transfer. This method blocks until all documents are transfered, or an error occurs.
     * 
     * {@inheritDoc}
     * 
     * @see Runnable#run()
     */
    public void run() {
        FolderExpander expander = new FolderExpander();
        expander.setAllowHiddenFiles(iAllowHiddenFiles);
        // Folder entries are replaced by the files they contain; whether hidden files are kept
        // follows iAllowHiddenFiles.
        List files = expander.expandFolders(iSource);
        List documentNames = iSourceDocs;
        List descriptions = iSourceDesc;
        // The total covers every expanded file, so listeners learn the overall size before the
        // first request.
        long totalnumberofbytes = calculateBytesToTransfer(files);
        notifyTransferTriggered(files, totalnumberofbytes);
        String aDocumentName = null;
        String aDescription = null;
        try {
            // The proxy and host are resolved once and reused for every file of this run.
            HostConfiguration hostconf = createHostConfiguration();
            // A 401 or 407 throws here and lands in the generic Exception branch, so listeners get
            // transferFailed and then transferDone.
            doAuthentication(hostconf);
            for (int i = 0; i < files.size(); i++) {
                File aFile = (File) files.get(i);
                if (aFile != null) {
                    // names and descriptions are those of the source entry that is this very file;
                    // a file found inside a source folder has none
                    int n = iSource.size() - 1;
                    // Compared by reference, so a file matches a source entry only when it is the
                    // same File object; files reached through a folder entry find none and get
                    // null name and description.
                    while (n >= 0 && iSource.get(n) != aFile) {
                        n--;
                    }
                    // The parallel lists are indexed with the source position, so when they are
                    // not null they must be at least as long as the source list.
                    if (descriptions != null) {
                        aDescription = n >= 0 ? (String) descriptions.get(n) : null;
                    }
                    if (documentNames != null) {
                        aDocumentName = n >= 0 ? (String) documentNames.get(n) : null;
                    }
                    // A rejection by the server returns normally and the loop continues; a thrown
                    // exception skips all remaining files.
                    transfer(aFile, aDocumentName, aDescription, iExtraFormParameters, hostconf);
                }
            }
            notifyTransferDone(files);
        } catch (TransferCanceledException anException) {
            // A cancellation reports only transferCanceled, not transferDone.
            notifyTransferCanceled();
        } catch (Exception anException) {
            notifyTransferFailed(anException);
            notifyTransferDone(files);
        } catch (Throwable aThrowable) {
            // Errors that are not Exceptions are wrapped with a translated generic message, so
            // listeners always receive an Exception.
            notifyTransferFailed(new Exception(
                    Resources.translate("mfu.error.UnknownUnhandled"), aThrowable));
            notifyTransferDone(files);
        }
    }

    /**
     * Sets the allowHiddenFiles.
     * 
     * @param allowHiddenFiles The allowHiddenFiles to set.
     */
    public void setAllowHiddenFiles(boolean allowHiddenFiles) {
        iAllowHiddenFiles = allowHiddenFiles;
    }

    /**
     * @param addApprovalSettings
     */
    public void setAddApprovalSettings(boolean addApprovalSettings) {
        iAddApprovalSettings = addApprovalSettings;
    }

    /**
     * @param canStartApproval
     */
    public void setCanStartApproval(boolean canStartApproval) {
        iCanStartApproval = canStartApproval;
    }

    /**
     * @param aCharset The contentEncoding to set.
     */
    public void setContentEncoding(String aCharset) {
        iContentEncoding = aCharset;
    }

    /**
     * @param aCookieName The cookieName to set.
     */
    public void setCookieName(String aCookieName) {
        iCookieName = aCookieName;
    }

    /**
     * @param aCookieValue The cookieValue to set.
     */
    public void setCookieValue(String aCookieValue) {
        iCookieValue = aCookieValue;
    }

    /**
     * @param aFields The extraFormParameters to set.
     */
    public void setExtraFormParameters(HashMap aFields) {
        iExtraFormParameters = aFields;
    }

    /**
     * @param fileFieldName The fileFieldName to set.
     */
    public void setFileFieldName(String fileFieldName) {
        iFileFieldName = fileFieldName;
    }

    /**
     * Sets the server url.
     * 
     * @param aServerURL The serverURL to set.
     */
    public void setServerURL(URL aServerURL) {
        // Rejecting null here keeps run and transfer from failing later on a missing URL.
        if (aServerURL == null) {
            throw new NullPointerException("ServerURL is null");
        }
        iServerURL = aServerURL;
    }

    /**
     * Sets the source files as documents and descriptions.
     * 
     * @param aSource The source
     * @param aSourceDocs Document names
     * @param aSourceDesc Document descriptions
     */
    public void setSource(List aSource, List aSourceDocs, List aSourceDesc) {
        // Only the source list is checked; the document and description lists may be null, and
        // then no such fields are sent.
        if (aSource == null) {
            throw new NullPointerException("Source is null");
        }
        iSource = aSource;
        iSourceDocs = aSourceDocs;
        iSourceDesc = aSourceDesc;
    }

    /**
     * Sets the approval settings.
     * 
     * @param copyApproval Copy approval
     * @param startCycle Approval cycle
     * @param aDueDate Approval due date
     */
    public void setApprovalSettings(boolean copyApproval, boolean startCycle, String aDueDate) {
        iCopyApprovalSettings = copyApproval;
        iStartApprovalCycle = startCycle;
        iApprovalDueDate = aDueDate;
    }

    /**
     * Takes the proxy from the http.proxyHost and http.proxyPort system properties. When no host
     * is set there, it asks the browser plug-in's ProxyService for the proxy of the given URL and
     * uses only the first entry.
     */
    private void autoDetectProxy(URL anURL) {
        iProxyHost = System.getProperty("http.proxyHost");
        // Reset so that a port from an earlier run does not survive; an absent or non-numeric
        // property leaves -1.
        iProxyPort = -1;
        if (System.getProperty("http.proxyPort") != null) {
            try {
                iProxyPort = Integer.parseInt(System.getProperty("http.proxyPort"));
            } catch (NumberFormatException anException) {
                sLogger.info("Cannot load system proxy port", anException);
            }
        }
        sLogger.debug("Auto-detect proxy settings from system : http.proxyHost = " + iProxyHost);
        sLogger.debug("Auto-detect proxy settings from system : http.proxyPort = " + iProxyPort);
        if (iProxyHost == null || iProxyHost.equals("")) {
            try {
                // Loading the class by name first means that, outside a browser plug-in, the
                // lookup ends in the ClassNotFoundException branch and the proxy stays unset.
                Class.forName("com.sun.java.browser.net.ProxyService");
                ProxyInfo[] aproxyinfo = ProxyService.getProxyInfo(anURL);
                if (aproxyinfo != null && aproxyinfo.length > 0 && aproxyinfo[0] != null) {
                    iProxyHost = aproxyinfo[0].getHost();
                    iProxyPort = aproxyinfo[0].getPort();
                }
            } catch (ClassNotFoundException anException) {
                sLogger.debug("Auto-detect proxy settings : " + anException.getMessage());
            } catch (IOException anException) {
                sLogger.debug("Auto-detect proxy settings : " + anException.getMessage());
            }
        } // if iProxyHost == null

        sLogger.info("Auto-detect proxy settings : host = " + iProxyHost);
        sLogger.info("Auto-detect proxy settings : port = " + iProxyPort);
    }

    private long calculateBytesToTransfer(List aFileList) {
        long retval = 0;
        Iterator anIterator = aFileList.iterator();
        while (anIterator.hasNext()) {
            // java.io.File reports 0 for a file that does not exist, so such a file adds nothing
            // to the total.
            retval += ((File) anIterator.next()).length();
        }
        return retval;
    }

    private void notifyTransferCanceled() {
        // Walking from last to first means a listener that removes itself inside its callback does
        // not make the loop skip another one.
        for (int i = iTransferListeners.size() - 1; i >= 0; i--) {
            TransferListener aListener = (TransferListener) iTransferListeners.get(i);
            aListener.transferCanceled();
        }
    }

    private void notifyTransferCompleted(Object aSource, byte[] aReplyArgument) {
        for (int i = iTransferListeners.size() - 1; i >= 0; i--) {
            TransferListener aListener = (TransferListener) iTransferListeners.get(i);
            aListener.transferCompleted(aSource, aReplyArgument);
        }
    }

    private void notifyTransferDone(List aFiles) {
        for (int i = iTransferListeners.size() - 1; i >= 0; i--) {
            TransferListener aListener = (TransferListener) iTransferListeners.get(i);
            aListener.transferDone(aFiles);
        }
    }

    private void notifyTransferFailed(Object aSource, Exception anException) {
        for (int i = iTransferListeners.size() - 1; i >= 0; i--) {
            TransferListener aListener = (TransferListener) iTransferListeners.get(i);
            aListener.transferFailed(aSource, anException);
        }
    }

    private void notifyTransferFailed(Exception anException) {
        // The failure is not tied to one file, so listeners receive null as the source.
        notifyTransferFailed(null, anException);
    }

    private void notifyTransferStarted(Object aSource, long aContentLength) {
        for (int i = iTransferListeners.size() - 1; i >= 0; i--) {
            TransferListener aListener = (TransferListener) iTransferListeners.get(i);
            aListener.transferStarted(aSource, aContentLength);
        }
    }

    private void notifyTransferTriggered(List aFiles, long aTotalnumberofbytes) {
        for (int i = iTransferListeners.size() - 1; i >= 0; i--) {
            TransferListener aListener = (TransferListener) iTransferListeners.get(i);
            aListener.transferTriggered(aFiles, aTotalnumberofbytes);
        }
    }

    /**
     * Uploads one file as a single multipart POST and tells listeners it started, then that it
     * completed or failed. A status other than 200, or a 200 body starting with <error>, is
     * reported through notifyTransferFailed and the method returns normally. Other exceptions are
     * rethrown, or become TransferCanceledException when the task was canceled in the meantime.
     */
    private void transfer(File aFile, String aDocumentName, String aDescription,
            HashMap anExtraParameters, HostConfiguration hostconfig) throws Exception {
        try {
            // The flag is checked here, again before the POST is created and once more before it
            // is sent, because cancel can abort a request only after iMethod is set.
            if (iCanceled) {
                throw new TransferCanceledException();
            }
            List parts = new ArrayList();
            // First: the actual file
            ObservableFilePartSource partSource = new ObservableFilePartSource(aFile.getName(),
                    aFile, iTransferListeners);
            // The form field name is the configured one, or the file's own name when none is set.
            parts.add(new UTF8FilePart(iFileFieldName != null ? iFileFieldName : aFile.getName(),
                    partSource, null, getContentEncoding()));
            // Second, optionally the description
            if (aDescription != null) {
                parts.add(new StringPart("description", aDescription, getContentEncoding()));
            }
            // Third, optionally the document name
            if (aDocumentName != null) {
                parts.add(new StringPart("documentname", aDocumentName, getContentEncoding()));
            }
            // Fourth, the approval settings
            if (iAddApprovalSettings) {
                // Boolean settings are sent as the strings on and off.
                parts.add(new StringPart("copyapproval", iCopyApprovalSettings ? "on" : "off",
                        getContentEncoding()));
                // startcycle is on only when a cycle was requested and the task is also allowed to
                // start approvals.
                parts.add(new StringPart("startcycle", (iCanStartApproval && iStartApprovalCycle) ? "on" : "off",
                        getContentEncoding()));
                parts.add(new StringPart("duedate", iApprovalDueDate, getContentEncoding()));
            }
            // Then, the extra parameters to send (if any)
            if (anExtraParameters != null) {
                // HashMap order is unspecified, so the extra fields follow the fixed parts in no
                // set order.
                Iterator anIterator = anExtraParameters.keySet().iterator();
                while (anIterator.hasNext()) {
                    String aKey = (String) anIterator.next();
                    String aValue = (String) anExtraParameters.get(aKey);
                    parts.add(new StringPart(aKey, aValue, getContentEncoding()));
                }
            }
            if (iCanceled) {
                throw new TransferCanceledException();
            }
            iMethod = new PostMethod(iServerURL.toString());
            if (iCookieName != null) {
                // Sent only when a cookie name is configured; the value is appended exactly as
                // stored.
                iMethod.setRequestHeader("Cookie", iCookieName + "=" + iCookieValue);
            }
            // Append everything as multi part
            Part[] theParts = (Part[]) parts.toArray(new Part[parts
                    .size()]);
            // The entity uses the method's params, and its content length, which covers every part
            // and boundary, is the size listeners receive at start.
            RequestEntity requestEntity = new MultipartRequestEntity(theParts, iMethod.getParams());
            iMethod.setRequestEntity(requestEntity);
            notifyTransferStarted(aFile, requestEntity.getContentLength());
            if (iCanceled) {
                throw new TransferCanceledException();
            }
            // Blocks until the response arrives or cancel aborts the method; an abort throws and
            // ends in the catch below.
            int status = iHttpClient.executeMethod(hostconfig, iMethod);
            // Test if a succes is returned
            if (status == HttpStatus.SC_OK) {
                String response = iMethod.getResponseBodyAsString();
                // A 200 answer can still carry an application error: a body starting with <error>
                // is searched first for a numeric <code> and then for a <message>. For example, in
                // <error><code>2</code></error> n1 is 7, so the code text runs from 13 to n2 = 14
                // and yields "2", which selects the approval setup message.
                if ((response != null) && (response.trim().startsWith("<error>"))) {
                    String errorText = null;
                    response = response.trim();
                    int n1 = response.indexOf("<code>");
                    int n2 = response.indexOf("</code>");
                    if ((n1 >= 0) && (n2 > n1)) {
                        String ecs = response.substring(n1 + "<code>".length(), n2);
                        try {
                            // A non-numeric code is ignored and leaves errorText null, so the
                            // <message> text or the generic message is used instead.
                            int ec = Integer.valueOf(ecs).intValue();
                            switch (ec) {
                                case 1:
                                    // docs failed
                                    errorText = Resources.translate("mfu.error.DocumentCreateFailed");
                                    break;
                                case 2:
                                    // approval failed
                                    errorText = Resources.translate("mfu.error.ApprovalSetupFailed");
                                    break;
                                case 3:
                                    // no user specified
                                    errorText = Resources.translate("mfu.error.NoLogin");
                                    break;
                                default:
                                    // unknown
                                    errorText = Resources.translate(
                                            "mfu.error.UnknownUploadErrorCode", new Integer(ec));
                                    break;
                            }
                        } catch (NumberFormatException anException) {
                        }
                    }
                    // not found in list?
                    if (errorText == null) {
                        // Reached only when no numeric code was found, since every numeric code,
                        // known or not, sets errorText.
                        n1 = response.indexOf("<message>");
                        n2 = response.indexOf("</message>");
                        if ((n1 >= 0) && (n2 > n1)) {
                            errorText = response.substring(n1 + "<message>".length(), n2);
                        } else {
                            // unknown
                            errorText = Resources.translate("mfu.error.UnknownUploadError");
                        }
                    }
                    notifyTransferFailed(aFile, new Exception(errorText));
                } else {
                    // all ok
                    notifyTransferCompleted(aFile, iMethod.getResponseBody());
                }
                if (sLogger.isDebugEnabled()) {
                    sLogger.debug("Upload complete, response=" + iMethod.getResponseBodyAsString());
                }
            } else {
                // Any status other than 200, including redirects, counts as a failure of this file
                // only, and the run continues.
                notifyTransferFailed(aFile, new Exception(HttpStatus.getStatusText(status)));
                if (sLogger.isDebugEnabled()) {
                    sLogger.debug("Upload failed, response=" + HttpStatus.getStatusText(status));
                }
            }
        } catch (TransferCanceledException aCanceledException) {
            // Rethrown as is so that the generic branch below does not handle it a second time.
            throw aCanceledException;
        } catch (Exception anException) {
            // An abort from cancel shows up here as an ordinary exception, so the flag decides
            // whether it becomes a cancellation or stays an error.
            if (iCanceled) {
                throw new TransferCanceledException();
            } else {
                throw anException;
            }
        } finally {
            // Releases the connection back to the shared manager and clears iMethod, so a later
            // cancel cannot abort a finished request.
            if (iMethod != null) {
                iMethod.releaseConnection();
                iMethod = null;
            }
        }
    }
    
    /**
     * Carries a cancellation from transfer up to run, where it triggers transferCanceled instead
     * of a failure report.
     */
    private static class TransferCanceledException
    extends
        Exception {
        
        /**
         * The serializable version ID.
         */
        private static final long serialVersionUID = 1L;
        
        TransferCanceledException() {
            super();
        }
    }
}
