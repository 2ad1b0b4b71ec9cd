/*
 * Stand-in for the Java Plug-in's LiveConnect class netscape.javascript.JSObject,
 * which the browser supplies to an applet at run time and no registry serves.
 * The JDK's module jdk.jsobject has a JSObject without getWindow: build and run
 * with --limit-modules java.se,jdk.httpserver so that this one is in use.
 */
package netscape.javascript;

import java.applet.Applet;

/**
 * A JavaScript object of the page that hosts an applet.
 */
public abstract class JSObject {

    /**
     * Answers the window of the page that hosts the applet: the browser's
     * AppletContext for the applet is that window.
     *
     * @param anApplet The applet
     * @return The page's window
     */
    public static JSObject getWindow(Applet anApplet) {
        return (JSObject) anApplet.getAppletContext();
    }

    /**
     * Runs a script in this object's context.
     *
     * @param aScript The script
     * @return The script's result, maybe null
     */
    public abstract Object eval(String aScript);
}
