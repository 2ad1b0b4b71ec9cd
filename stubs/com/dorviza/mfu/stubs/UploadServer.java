/*
 * Stand-in for the portal's upload script that the applet's ServerURL names, which is not
 * here. It listens on localhost and stores each uploaded file into a folder, answering in
 * the applet's protocol: one line of text on success, <error><code>N</code>...</error> for
 * the portal's refusals (1: the file cannot be stored, 2: an approval cycle without a due
 * date, 3: no login cookie). With a user and password it asks for HTTP Basic credentials.
 *
 * Usage: UploadServer port folder [--user NAME --password PASSWORD] [--login-cookie NAME]
 */
package com.dorviza.mfu.stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UploadServer implements HttpHandler {

    private HttpServer iServer;
    private File iFolder;
    private String iAuthorization;
    private String iLoginCookie;

    /**
     * Starts the server.
     *
     * @param aPort The port on localhost, 0 for any free one
     * @param aFolder The folder that the files are stored into
     * @param aUser The user that HTTP Basic authentication asks for, or null for none
     * @param aPassword The user's password
     * @param aLoginCookie The cookie that every upload must carry, or null
     * @throws IOException when the port cannot be bound
     */
    public UploadServer(int aPort, File aFolder, String aUser, String aPassword, String aLoginCookie)
            throws IOException {
        iFolder = aFolder;
        iFolder.mkdirs();
        if (aUser != null) {
            iAuthorization = "Basic " + Base64.getEncoder().encodeToString((aUser + ":" + aPassword).getBytes("UTF-8"));
        }
        iLoginCookie = aLoginCookie;
        iServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
        iServer.createContext("/", this);
        iServer.start();
    }

    /**
     * @return The port the server listens on
     */
    public int getPort() {
        return iServer.getAddress().getPort();
    }

    public void handle(HttpExchange anExchange) throws IOException {
        byte[] aBody = anExchange.getRequestBody().readAllBytes();
        int aStatus = 200;
        String anAnswer = "";
        if (iAuthorization != null && !iAuthorization.equals(anExchange.getRequestHeaders().getFirst("Authorization"))) {
            anExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"MFU upload\"");
            aStatus = 401;
        } else if ("POST".equals(anExchange.getRequestMethod())) {
            anAnswer = upload(anExchange, aBody);
        }
        byte[] aReply = anAnswer.getBytes("UTF-8");
        anExchange.sendResponseHeaders(aStatus, aReply.length == 0 ? -1 : aReply.length);
        OutputStream anOut = anExchange.getResponseBody();
        anOut.write(aReply);
        anOut.close();
    }

    private String upload(HttpExchange anExchange, final byte[] aBody) throws IOException {
        final String aContentType = anExchange.getRequestHeaders().getFirst("Content-Type");
        FileUpload aParser = new FileUpload(new DiskFileItemFactory());
        aParser.setHeaderEncoding("UTF-8");
        Map theItems;
        try {
            theItems = aParser.parseParameterMap(new RequestContext() {
                public String getCharacterEncoding() {
                    return "UTF-8";
                }

                public String getContentType() {
                    return aContentType;
                }

                public int getContentLength() {
                    return aBody.length;
                }

                public InputStream getInputStream() {
                    return new ByteArrayInputStream(aBody);
                }
            });
        } catch (FileUploadException anException) {
            return error(1, "Not a multipart upload: " + anException.getMessage());
        }
        Map theFields = new LinkedHashMap();
        FileItem aFile = null;
        for (Iterator anIterator = theItems.values().iterator(); anIterator.hasNext();) {
            FileItem anItem = (FileItem) ((List) anIterator.next()).get(0);
            if (anItem.isFormField()) {
                theFields.put(anItem.getFieldName(), anItem.getString());
            } else {
                aFile = anItem;
                theFields.put(anItem.getFieldName(), anItem.getName());
            }
        }
        String aCookie = anExchange.getRequestHeaders().getFirst("Cookie");
        received(theFields, aCookie);
        if (iLoginCookie != null && (aCookie == null || !("; " + aCookie).contains("; " + iLoginCookie + "="))) {
            return error(3, "No user is logged in");
        }
        String aDueDate = (String) theFields.get("duedate");
        if ("on".equals(theFields.get("startcycle")) && (aDueDate == null || aDueDate.trim().length() == 0)) {
            return error(2, "An approval cycle needs a due date");
        }
        try {
            String aName = (String) theFields.get("documentname");
            if (aName == null || aName.length() == 0) {
                aName = aFile.getName();
            }
            File aTarget = new File(iFolder, new File(aName).getName());
            Files.write(aTarget.toPath(), aFile.get());
            return "Stored " + aTarget.getName() + " (" + aTarget.length() + " bytes)";
        } catch (Exception anException) {
            return error(1, "The file cannot be stored: " + anException);
        }
    }

    /**
     * Prints the fields of an upload request and its Cookie header.
     *
     * @param theFields The form fields by name; the file's field holds the file name
     * @param aCookie The Cookie header, or null
     */
    protected void received(Map theFields, String aCookie) {
        System.out.println("POST " + theFields + " Cookie: " + aCookie);
    }

    private static String error(int aCode, String aMessage) {
        return "<error><code>" + aCode + "</code><message>" + aMessage + "</message></error>";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: UploadServer port folder [--user NAME --password PASSWORD] [--login-cookie NAME]");
            System.exit(2);
        }
        Map theOptions = new LinkedHashMap();
        for (int i = 2; i + 1 < args.length; i += 2) {
            theOptions.put(args[i], args[i + 1]);
        }
        new UploadServer(Integer.parseInt(args[0]), new File(args[1]), (String) theOptions.get("--user"),
                (String) theOptions.get("--password"), (String) theOptions.get("--login-cookie"));
        System.out.println("Upload server on http://localhost:" + args[0] + "/ storing into " + args[1]);
    }
}
