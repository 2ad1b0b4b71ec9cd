/*
 * Stand-in for the Java Plug-in's com.sun.java.browser.net.ProxyInfo, which the
 * browser supplies to an applet at run time and no registry serves.
 */
package com.sun.java.browser.net;

/**
 * A proxy that the browser uses for a URL.
 */
public interface ProxyInfo {

    /**
     * @return the proxy's host name
     */
    String getHost();

    /**
     * @return the proxy's port
     */
    int getPort();
}
