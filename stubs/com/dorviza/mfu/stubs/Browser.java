/*
 * Stand-in for a web browser with the Java Plug-in, which no machine here has. It does
 * for the applet of one HTML page what the browser and its plug-in do, and no more: reads
 * the applet's class and <param> tags, creates the applet with an AppletStub, calls init
 * and start, shows it in a window, and calls stop and destroy when the window closes.
 * It is also the page's window for LiveConnect (stubs' JSObject.getWindow): the page's
 * script functions getDueDateText() and showHideDueDate(show) act on a "Due date" field
 * below the applet. showDocument prints the URL and target where a browser would go.
 *
 * Usage: Browser page.html
 */
package com.dorviza.mfu.stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import netscape.javascript.JSObject;

public class Browser extends JSObject implements AppletStub, AppletContext {

    private static final Pattern sAppletCode = Pattern.compile("<applet[^>]*\\scode=\"([^\"]+)\"",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern sParam = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern sShowHideDueDate = Pattern.compile("showHideDueDate\\((true|false)\\);?");

    private URL iDocumentBase;
    private String iCode;
    private Properties iParameters = new Properties();
    private Applet iApplet;
    private JFrame iFrame;
    private JPanel iDueDatePanel;
    private JTextField iDueDate;

    /**
     * Reads the applet's class and parameters from an HTML page.
     *
     * @param aPage The page
     * @throws IOException when the page cannot be read or has no applet
     */
    public Browser(File aPage) throws IOException {
        iDocumentBase = aPage.getAbsoluteFile().toURI().toURL();
        String html = new String(Files.readAllBytes(aPage.toPath()), "UTF-8");
        Matcher aMatcher = sAppletCode.matcher(html);
        if (!aMatcher.find()) {
            throw new IOException("No <applet code=...> in " + aPage);
        }
        iCode = aMatcher.group(1);
        aMatcher = sParam.matcher(html);
        while (aMatcher.find()) {
            iParameters.setProperty(aMatcher.group(1), aMatcher.group(2));
        }
    }

    /**
     * Creates the applet, calls init and start, and shows it in a window with
     * the page's due date field below it. Call it on the event thread.
     *
     * @return The window
     */
    public JFrame open() {
        try {
            iApplet = (Applet) Class.forName(iCode).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException anException) {
            throw new IllegalArgumentException("Cannot create the applet " + iCode, anException);
        }
        iApplet.setStub(this);
        iDueDate = new JTextField(12);
        iDueDatePanel = new JPanel();
        iDueDatePanel.add(new JLabel("Due date"));
        iDueDatePanel.add(iDueDate);
        iDueDatePanel.setVisible(false);
        iFrame = new JFrame(iDocumentBase.toString());
        iFrame.add(iApplet, BorderLayout.CENTER);
        iFrame.add(iDueDatePanel, BorderLayout.SOUTH);
        iApplet.init();
        iApplet.start();
        iFrame.setTitle(iApplet.getAppletInfo());
        iFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent anEvent) {
                close();
            }
        });
        iFrame.pack();
        iFrame.setVisible(true);
        return iFrame;
    }

    /**
     * Leaves the page: calls stop and destroy and closes the window.
     */
    public void close() {
        iApplet.stop();
        iApplet.destroy();
        iFrame.dispose();
    }

    /**
     * Runs the page's script functions getDueDateText() and showHideDueDate(show);
     * anything else fails as a script error would.
     */
    public Object eval(String aScript) {
        String aCommand = aScript.trim();
        Matcher aMatcher = sShowHideDueDate.matcher(aCommand);
        if (aMatcher.matches()) {
            iDueDatePanel.setVisible(Boolean.valueOf(aMatcher.group(1)).booleanValue());
            iFrame.pack();
            return null;
        }
        if (aCommand.matches("getDueDateText\\(\\);?")) {
            return iDueDate.getText();
        }
        throw new IllegalArgumentException("Script error: " + aScript + " is not defined");
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return iDocumentBase;
    }

    public URL getCodeBase() {
        try {
            return new URL(iDocumentBase, ".");
        } catch (MalformedURLException anException) {
            throw new IllegalStateException(anException);
        }
    }

    public String getParameter(String aName) {
        return iParameters.getProperty(aName);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int aWidth, int aHeight) {
    }

    public AudioClip getAudioClip(URL anURL) {
        return null;
    }

    public Image getImage(URL anURL) {
        return null;
    }

    public Applet getApplet(String aName) {
        return null;
    }

    public Enumeration getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showDocument(URL anURL) {
        System.out.println("showDocument " + anURL);
    }

    public void showDocument(URL anURL, String aTarget) {
        System.out.println("showDocument " + anURL + " in " + aTarget);
    }

    public void showStatus(String aStatus) {
    }

    public void setStream(String aKey, InputStream aStream) {
    }

    public InputStream getStream(String aKey) {
        return null;
    }

    public Iterator getStreamKeys() {
        return Collections.emptyIterator();
    }

    /**
     * Opens the page given as the argument, asking the user for the name and
     * password that a server requests, as the plug-in does; ends when its
     * window is closed.
     */
    public static void main(String[] args) throws Exception {
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                JTextField aUser = new JTextField(16);
                JPasswordField aPassword = new JPasswordField(16);
                JPanel aPanel = new JPanel(new GridLayout(2, 2));
                aPanel.add(new JLabel("User name"));
                aPanel.add(aUser);
                aPanel.add(new JLabel("Password"));
                aPanel.add(aPassword);
                int aChoice = JOptionPane.showConfirmDialog(null, aPanel,
                        getRequestingHost() + " - " + getRequestingPrompt(), JOptionPane.OK_CANCEL_OPTION);
                return aChoice == JOptionPane.OK_OPTION
                        ? new PasswordAuthentication(aUser.getText(), aPassword.getPassword()) : null;
            }
        });
        final Browser aBrowser = new Browser(new File(args[0]));
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                aBrowser.open().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            }
        });
    }
}
