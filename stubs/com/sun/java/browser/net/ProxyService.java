/*
 * Stand-in for the Java Plug-in's com.sun.java.browser.net.ProxyService, which the
 * browser supplies to an applet at run time and no registry serves. It hands on to
 * the JDK's default ProxySelector.
 */
package com.sun.java.browser.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tells which proxies the browser uses for a URL.
 */
public class ProxyService {

    private ProxyService() {
    }

    /**
     * Answers the HTTP proxies that java.net.ProxySelector.getDefault() names
     * for the URL; none for a direct connection.
     *
     * @param anURL The URL to connect to
     * @return The proxies, maybe none
     * @throws IOException when the URL is not a valid URI
     */
    public static ProxyInfo[] getProxyInfo(URL anURL) throws IOException {
        List proxies;
        try {
            proxies = java.net.ProxySelector.getDefault().select(anURL.toURI());
        } catch (URISyntaxException anException) {
            throw new IOException(anException.getMessage(), anException);
        }
        List retval = new ArrayList();
        for (Iterator anIterator = proxies.iterator(); anIterator.hasNext();) {
            Proxy aProxy = (Proxy) anIterator.next();
            if (aProxy.type() == Proxy.Type.HTTP) {
                final InetSocketAddress anAddress = (InetSocketAddress) aProxy.address();
                retval.add(new ProxyInfo() {
                    public String getHost() {
                        return anAddress.getHostString();
                    }

                    public int getPort() {
                        return anAddress.getPort();
                    }
                });
            }
        }
        return (ProxyInfo[]) retval.toArray(new ProxyInfo[retval.size()]);
    }
}
