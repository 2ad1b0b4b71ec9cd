/*
 * Creates upload tasks that all share one HttpClient, runs each task on its own thread, and keeps
 * a list of running tasks so that all of them can be canceled and awaited. newHttpUploadTransfer
 * reads the server URL and form settings from a Properties object; the caller still has to set the
 * source on the task before passing it to executeTransferTask. Authentication challenges are
 * answered by prompting through java.net.Authenticator, and shutdown closes the shared connection
 * manager.
 */
package com.dorviza.mfu.core;

import com.dorviza.mfu.util.Parameters;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.httpclient.auth.RFC2617Scheme;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unchecked")
public class HttpUploadTransferTaskFactory {

	private static final Log sLogger = LogFactory.getLog(HttpUploadTransferTaskFactory.class);
	private HttpClient iHttpClient;
	private MultiThreadedHttpConnectionManager iHttpConnectionManager;
	/**
	 * A list of transfer task that are currently running. Accesss to
	 * this list must be synchronized on {@link #iRunningTasks}
	 */
	private Vector iRunningTasks;
	
	public HttpUploadTransferTaskFactory() {
		super();
		// A multithreaded connection manager lets the single client serve several task threads at
		// the same time.
		iHttpConnectionManager = new MultiThreadedHttpConnectionManager();
		iHttpClient = new HttpClient(iHttpConnectionManager);
		// With preemptive authentication off, the prompter is asked for credentials only after the
		// server or proxy sends a challenge.
		iHttpClient.getParams().setParameter(CredentialsProvider.PROVIDER, new AuthenticationPrompter());
		iHttpClient.getParams().setAuthenticationPreemptive(false);
		// create the list of transfer tasks
		iRunningTasks = new Vector();
	}

	/**
	 * Cancel all running transfer tasks. Waits for all tasks to complete
	 * their cancellation.
	 */
	public void cancelAllTasks() {
		// Signals every task under the lock first, then waits until each TaskExecutor has removed
		// its task and called notifyAll.
		synchronized(iRunningTasks) {
			for(int i=0; i<iRunningTasks.size(); i++) {
				HttpUploadTransferTask aTask = (HttpUploadTransferTask)iRunningTasks.elementAt(i);
				if(aTask != null) {
					aTask.cancel();
				}
			}
		}
		while(!iRunningTasks.isEmpty()) {
			synchronized(iRunningTasks) {
				// Checking again inside the lock keeps this thread from waiting after the last
				// notifyAll has already happened; interrupts are ignored and the loop keeps
				// waiting.
				if(!iRunningTasks.isEmpty()) {
					try {
						iRunningTasks.wait();
					} catch (InterruptedException ignore) {
					}
				}
			}
		}
	}

	/**
	 * Call this method to release all resources used by this factory.
	 * Using a factory after this method is called results in unknown behaviour. 
	 */
	public void shutdown() {
		// Closes the connections of the manager shared by every task this factory created.
		iHttpConnectionManager.shutdown();
	}
		
	/**
	 * Reads ServerURL, which is required and must parse as a URL, then Encoding (default UTF-8),
	 * FileFieldName, and the pairs FieldName1/FieldValue1 up to
	 * Parameters.sNumberOfExtraFormParameters. A pair without a name is skipped, while a missing
	 * value is stored as null. Source and approval values are not read here.
	 */
	public HttpUploadTransferTask newHttpUploadTransfer(Properties props) throws Exception {
        HttpUploadTransferTask retval = new HttpUploadTransferTask(iHttpClient);
        // settings from the given properties
        String value = props.getProperty("ServerURL");
        if (value == null) {
            throw new Exception("Parameter ServerURL is not specified");
        }
        URL u = new URL(value);
        retval.setServerURL(u);
        value = props.getProperty("Encoding", "UTF-8");
        retval.setContentEncoding(value);
        value = props.getProperty("FileFieldName");
        if (value != null) {
            retval.setFileFieldName(value);
        }
        HashMap params = new HashMap(Parameters.sNumberOfExtraFormParameters);
        for (int i = 1; i <= Parameters.sNumberOfExtraFormParameters; i++) {
            value = props.getProperty("FieldName" + i);
            if (value != null) {
                String fieldValue = props.getProperty("FieldValue" + i);
                params.put(value, fieldValue);
            }
        }
        retval.setExtraFormParameters(params);
        value = props.getProperty("AllowHiddenFiles", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        // Boolean.valueOf yields true only for "true" in any letter case, so any other text turns
        // the option off.
        Boolean allowhidden = Boolean.valueOf(value);
        retval.setAllowHiddenFiles(allowhidden.booleanValue());
        
        value = props.getProperty("ShowApprovalSettings", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        Boolean showApproval = Boolean.valueOf(value);
        // This decides whether approval fields are sent at all; it defaults to off here, while a
        // task built directly defaults to on.
        retval.setAddApprovalSettings(showApproval.booleanValue());
        
        value = props.getProperty("CanStartApproval", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        Boolean canStartApproval = Boolean.valueOf(value);
        retval.setCanStartApproval(canStartApproval.booleanValue());
        
        value = props.getProperty("CookieName");
        if (value != null) {
            retval.setCookieName(value);
        }
        value = props.getProperty("CookieValue"); //$NON-NLS-1$
        if (value != null) {
            retval.setCookieValue(value);
        }
        return retval;
	}
	
	/**
	 * Execute the transfer task in a separate thread.  
	 * 
	 * @param what What will be transfered
	 */
	public void executeTransferTask(HttpUploadTransferTask what) {
		// Each call starts a new thread, and the task joins the running list only once that thread
		// begins.
		TaskExecutor t = new TaskExecutor(what);
		t.start();
	}
	
	
	/*
	 * Supplies credentials to the http client by prompting
	 * through java.net.Authenticator.
	 */
	public class AuthenticationPrompter implements CredentialsProvider {
		    /**
		     * Prompts for credentials for the challenged host and port. It returns NTCredentials
		     * for NTLM and username/password credentials for RFC 2617 schemes; an empty prompt
		     * result or any other scheme throws CredentialsNotAvailableException.
		     */
		    public Credentials getCredentials(AuthScheme authscheme, String host, int port, boolean proxy) 
		    throws CredentialsNotAvailableException {
		        if (authscheme == null) {
		            return null;
		        }
		        try {
		        	
		        	if(authscheme instanceof NTLMScheme) {
		        		sLogger.info(host + ":" + port + " requires Windows authentication");
		        		
		                PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(
		                        host,
		                        null,
		                        port,
		                        "http",
		                        authscheme.getRealm(),
								authscheme.getSchemeName());
		                
		                if (pa != null) 
		                {
		                	String username = pa.getUserName();
		                	// user name is expected as DOMAIN\\user; without a domain part use an empty domain
		                	int backslash = username.indexOf('\\');
		                	// For DOMAIN\name this gives domain DOMAIN and user name; for a plain
		                	// name the index is -1, so the domain is empty and substring(0) keeps
		                	// the whole name.
		                	String domain = backslash >= 0 ? username.substring(0, backslash) : "";
		                	String user = username.substring(backslash + 1);
		                	
		                	char[] pw = pa.getPassword();
		                	String password = new String(pw);
		           
		                    // The challenged host is passed as the host argument of the NT
		                    // credentials.
		                    return new NTCredentials(user, password, host, domain);
		                } 
		                else 
		                {
		                    throw new CredentialsNotAvailableException("Unsupported authentication scheme: " +
		                        authscheme.getSchemeName());
		                }
		            } 
		            else if (authscheme instanceof RFC2617Scheme) {
		                sLogger.info( host + ":" + port
		                    + " requires authentication with the realm '"
		                    + authscheme.getRealm() + "'");
		                PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(
		                    host,
		                    null,
		                    port,
		                    "http",
		                    authscheme.getRealm(),
							authscheme.getSchemeName());

		                if (pa != null) {
		                    String user = pa.getUserName();
		                    String password = new String(pa.getPassword());
		                    return new UsernamePasswordCredentials(user, password);
		                } else {
		                    throw new CredentialsNotAvailableException("Unsupported authentication scheme: " +
		                        authscheme.getSchemeName());
		                }
		            } else {
		                throw new CredentialsNotAvailableException("Unsupported authentication scheme: " +
		                        authscheme.getSchemeName());
		            }
		        } catch(IOException ioe) {
		            throw new CredentialsNotAvailableException(ioe.getMessage(), ioe);
		        }
		    }
		}
		
	
	/**
	 * Runs one task and keeps the running list in step with it, so cancelAllTasks can find the
	 * task and wait for it.
	 */
	private class TaskExecutor extends Thread {
		
		private HttpUploadTransferTask iTask;
		
		TaskExecutor(HttpUploadTransferTask what) {
			super();
			iTask = what;
		}
		
		public void run() {
			// add this transfer task to the running tasks
			iRunningTasks.add(iTask);
			try {
				iTask.run();
			} finally {			
				// remove this transfer task from the running tasks
				// when the task completes
				synchronized(iRunningTasks) {
					// Removal and notifyAll happen in finally, even when the task throws, so a
					// thread waiting in cancelAllTasks is always woken.
					iRunningTasks.remove(iTask);
					iRunningTasks.notifyAll();
				}
			}
		}
	}
}
