/*
 * Runs the upload applet's lifecycle around one UploadPanel. init reads the page's PARAM values
 * into a Properties set and maps a few short language codes to locale codes. It then loads the
 * message resources for that locale and switches Swing to the system look and feel before building
 * the panel. Next it hands the panel the parameters, an optional post-upload forward action, and
 * settings saved in a file under the user's home directory. destroy writes the panel's current
 * settings back to that file before tearing the panel down.
 */
package com.dorviza.mfu.client;

import com.dorviza.mfu.util.Parameters;
import com.dorviza.mfu.util.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UploadApplet is the entry point class when using the upload applet.
 */

public class UploadApplet extends JApplet {


    private static final long serialVersionUID = 1L;

    private static final Log sLogger = LogFactory.getLog(UploadApplet.class);

    private UploadPanel iUploadPanel;


    /* (non-Javadoc)
     * @see java.applet.Applet#destroy()
     */
    public void destroy() {
        // Null when init failed before the panel was built, or after an earlier destroy; clearing
        // the field below makes a repeated destroy skip straight to super.
        if (iUploadPanel!=null) {
            // Settings are read from the panel before its own destroy runs, while it still holds
            // them.
            saveUserProperties( iUploadPanel.getUserProperties() );
            iUploadPanel.destroy();
            remove(iUploadPanel);
            iUploadPanel = null;
        }
        super.destroy();
    }


    /* (non-Javadoc)
     * @see java.applet.Applet#getAppletInfo()
     */
    public String getAppletInfo() {
        return "Acme Portal Upload Applet version 10.1 build 3";
    }


    /* (non-Javadoc)
     * @see java.applet.Applet#getParameterInfo()
     */
    public String[][] getParameterInfo() {
        return Parameters.sParameterInfo;
    }


    /* (non-Javadoc)
     * @see java.applet.Applet#init()
     */
    public void init() {
        super.init();
        try {
            Properties props = loadParameters();
            // Falls back to "en" when no Language parameter was given; the chain below only
            // renames a few codes, e.g. "CN" becomes "zh_cn", and any other value passes through
            // unchanged.
            String language = props.getProperty("Language", "en");
            if ( "jp".equalsIgnoreCase(language)) {
                language = "ja";
            } else if ("cn".equalsIgnoreCase(language)) {
                language = "zh_cn";
            } else if ("tw".equalsIgnoreCase(language)) {
                language = "zh_tw";
            } else if ("cz".equalsIgnoreCase(language)) {
                language = "cs";
            } else if ("br".equalsIgnoreCase(language)) {
                language = "pt";
            }
            // The chosen code is lowercased and used as the locale's language, so resource lookups
            // use it instead of the browser locale.
            Resources.loadResources("com.dorviza.mfu.util.mfu", 
                                    (language!=null) ? new Locale(language.toLowerCase()) : getLocale());
            if (sLogger.isDebugEnabled()) {
                sLogger.debug("Parameters:" + props);
            }
            // Set before UploadPanel is constructed so the components it creates take the new look
            // and feel.
            adaptLookAndFeel();
            iUploadPanel = new UploadPanel(this);
            add(iUploadPanel);
            iUploadPanel.setParameters(props);
            // Only the Forward parameter decides whether a post-processor is installed;
            // ForwardTarget and ForwardParameters may each be null.
            String forward = props.getProperty("Forward");
            if (forward!=null) {
                String forwardtarget = props.getProperty("ForwardTarget");
                String forwardparameters = props.getProperty("ForwardParameters");
                iUploadPanel.setUploadPostProcessor(new UploadPostProcessor(forward, forwardtarget, forwardparameters));
            }

            sLogger.debug("Loading user properties");
            // Loaded after setParameters, so the panel receives page parameters first and user
            // settings second.
            Properties userprops = loadUserProperties();
            iUploadPanel.setUserProperties(userprops);
        } catch (Exception e) {
            sLogger.error("Failed to init applet", e);
        }

    }



    /**
     * Runnable handed to the panel; when run it resolves Forward against the applet's code base
     * and asks the browser to show that page.
     */
    private class UploadPostProcessor implements Runnable {

        private String iForward;
        private String iForwardParameters;
        private String iForwardTarget;
        
        UploadPostProcessor(String forward, String forwardtarget, String forwardparameters) {
            iForward = forward;
            iForwardTarget = forwardtarget;
            iForwardParameters = forwardparameters;
        }

        public void run() {
            sLogger.debug("UploadPostProcessor.run iForward=" + iForward);
            // A null URL means Forward was empty or malformed, so nothing is shown.
            URL url = buildForwardURL();
            if ( url !=null ) {
                sLogger.debug("UploadPostProcessor.run url=" + url);
                // With a target the page opens in that named frame or window; without one it
                // replaces the page holding the applet.
                if (iForwardTarget!=null ) {
                    getAppletContext().showDocument(url, iForwardTarget);
                } else {
                    getAppletContext().showDocument(url);
                }
            }
        }


        private URL buildForwardURL() {
            URL retval = null;
            if (iForward!=null && iForward.length()>0) {
                try {
                    retval = new URL(getCodeBase(), iForward);
                } catch (MalformedURLException e) {
                    sLogger.error("Failed to build forward url:" +
                                  getCodeBase() + " " + iForward, 
                                  e);
                }
            }
            return retval;
        }

    };




    /**
     * If the look and feel cannot be installed, the error is logged and the current one stays.
     */
    private void adaptLookAndFeel() {
        String laf = UIManager.getSystemLookAndFeelClassName();
        if ( laf != null ) {
            try {
                UIManager.setLookAndFeel(laf);
            } catch (Exception e) {
                sLogger.error("Failed to load l&f "+laf, e);
            }
        }
    }


    /**
     * Path is <user.home>/.mfu/mfu.cfg; the file need not exist yet.
     */
    private File getUserPropertiesFile() {
        String home = System.getProperty("user.home");
        String sep = System.getProperty("file.separator");
        String dir = ".mfu";
        String name = "mfu.cfg";
        String fspec = 
            home + sep + dir + sep + name;
        File f = new File(fspec);
        return f;
    }

    /**
     * Returns empty properties when the file is absent; any Throwable, such as a security refusal,
     * is caught and logged at debug level.
     */
    private Properties loadUserProperties() {
        Properties retval = new Properties();
        File f = null;
        try {
            f = getUserPropertiesFile();
            if ( f.exists() ) {
                sLogger.info("Loading " + f);
                FileInputStream inStream = new FileInputStream(f);
                retval.load(inStream);
            }
        } catch( Throwable t) {
            sLogger.debug("Failed to load UserProperties from "+f, t);
        }
        return retval;
    }
    
    /**
     * mkdirs creates the .mfu directory on first save; every failure is logged as a warning and
     * never reaches destroy.
     */
    private void saveUserProperties(Properties props) {
        if (props!=null) {
            File f = null;
            try {
                f = getUserPropertiesFile();
                File parent = f.getParentFile();
                parent.mkdirs();
                FileOutputStream out = new FileOutputStream(f);
                props.store(out, null);
            } catch (Throwable t) {
                sLogger.warn("Failed to save UserProperties to "+f, t);
            }
        }
    }


    /**
     * Load parameters from &lt;PARAM&gt; tags in &lt;OBJECT&gt; or the &lt;APPLET&gt; html tag.
     */
    private Properties loadParameters() {
        // Only names listed by Parameters are queried, and absent ones are left out so later
        // getProperty defaults apply.
        Properties props = new Properties();
        String[] paramNames = Parameters.getAllParameters();
        for ( int i=0; i<paramNames.length; i++ ) {
            String aParam = getParameter(paramNames[i]);
            if (aParam!=null) {
                props.put(paramNames[i], aParam);
                sLogger.debug("loadParameters " + paramNames[i] + ": " + aParam);
            }
        }
        return props;
    }


}
