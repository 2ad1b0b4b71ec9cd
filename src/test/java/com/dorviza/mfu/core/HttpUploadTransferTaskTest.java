/*
 * Tests HttpUploadTransferTask directly. The factory builds the task from Properties as the page
 * parameters would; the task runs on the test thread, and its listener calls are recorded as
 * strings. TestServer records raw post bodies and cookies, and UploadServer checks credentials.
 * The default Authenticator is JVM-wide, so it is cleared after each test.
 */
package com.dorviza.mfu.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorviza.mfu.stubs.UploadServer;
import com.dorviza.mfu.util.Resources;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpUploadTransferTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void loadBundle() {
        // Loaded once so the translated error texts can be built and compared with what the task
        // reports.
        Resources.loadResources("com.dorviza.mfu.util.mfu", Locale.ENGLISH);
    }

    @After
    public void noAuthenticator() {
        // Keeps credentials set by one test from answering requests in the next.
        Authenticator.setDefault(null);
    }

    /** Runs one upload of the files with the page's parameters; answers what the listener heard. */
    private List<String> upload(String url, File file, String... params) throws Exception {
        Properties props = new Properties();
        props.setProperty("ServerURL", url);
        for (int i = 0; i < params.length; i += 2) {
            props.setProperty(params[i], params[i + 1]);
        }
        HttpUploadTransferTask task = new HttpUploadTransferTaskFactory().newHttpUploadTransfer(props);
        task.setSource(Arrays.asList(file), null, null);
        List<String> heard = new ArrayList<>();
        task.addTransferListener(new TransferListener() {
            public void transferTriggered(List files, long bytes) {
            }

            public void transferStarted(Object source, long length) {
            }

            public void dataRead(long bytes) {
            }

            public void transferCompleted(Object source, byte[] response) {
                heard.add("completed " + new String(response, StandardCharsets.UTF_8));
            }

            public void transferCanceled() {
                heard.add("canceled");
            }

            public void transferFailed(Object source, Exception e) {
                heard.add("failed " + e.getMessage());
            }

            public void transferDone(List files) {
                heard.add("done");
            }
        });
        task.run();
        return heard;
    }

    private File file(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void answerCredentials(String user, String password) {
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                // A null user makes the authenticator return null, which declines the request for
                // credentials.
                return user == null ? null : new PasswordAuthentication(user, password.toCharArray());
            }
        });
    }

    @Test
    public void uploadSendsTheFileWithItsNameInUtf8AndTheCookie() throws Exception {
        TestServer server = new TestServer(false);
        server.answer = "stored";

        // Both the part name and the file name must arrive as UTF-8 bytes. CookieName and
        // CookieValue become the Cookie header SESSION=abc.
        List<String> heard = upload(server.url(), file("Grüße.txt", "Hallo Welt"),
                                    "CookieName", "SESSION", "CookieValue", "abc");

        assertEquals(Arrays.asList("completed stored", "done"), heard);
        assertEquals("SESSION=abc", server.cookies.get(0));
        String body = new String(server.bodies.get(0), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("name=\"Grüße.txt\"; filename=\"Grüße.txt\""));
        assertTrue(body, body.contains("\r\n\r\nHallo Welt\r\n"));
    }

    @Test
    public void eachFileIsSentWithTheNameAndDescriptionOfItsOwnEntry() throws Exception {
        TestServer server = new TestServer(false);
        File folder = tmp.newFolder("docs");
        Files.writeString(new File(folder, "in.txt").toPath(), "i");
        Properties props = new Properties();
        props.setProperty("ServerURL", server.url());
        HttpUploadTransferTask task = new HttpUploadTransferTaskFactory().newHttpUploadTransfer(props);
        // Names and descriptions line up with the entries by position. The missing gone.txt sends
        // nothing, and the folder is expanded to in.txt, which is posted without a documentname
        // field. a.txt is sent with its own name and description, so two posts arrive.
        task.setSource(Arrays.asList(new File(tmp.getRoot(), "gone.txt"), folder, file("a.txt", "a")),
                       Arrays.asList("Gone", "Docs", "Report"), Arrays.asList("gone", "docs", "Figures"));
        task.run();

        assertEquals(2, server.bodies.size());
        String inside = new String(server.bodies.get(0), StandardCharsets.UTF_8);
        assertFalse(inside, inside.contains("name=\"documentname\""));
        String own = new String(server.bodies.get(1), StandardCharsets.UTF_8);
        assertTrue(own, own.contains("\r\n\r\nReport\r\n") && own.contains("\r\n\r\nFigures\r\n"));
    }

    @Test
    public void anUnreachableServerFailsAndEndsTheUpload() throws Exception {
        int port;
        // The socket is closed before the upload, so the port is expected to refuse the
        // connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        List<String> heard = upload("http://localhost:" + port + "/upload", file("a.txt", "a"));

        assertEquals(2, heard.size());
        assertTrue(heard.get(0), heard.get(0).startsWith("failed "));
        assertEquals("done", heard.get(1));
    }

    @Test
    public void serverErrorsFailWithTheirMessages() throws Exception {
        TestServer server = new TestServer(false);
        File file = file("a.txt", "a");
        // Each case gives the HTTP status, the body of the answer and the expected failure text.
        // Codes 1 to 3 map to bundle messages; another code gives "Upload error" and the code,
        // even with a leading space. A message element is used as it stands, an empty error gives
        // "Unknown upload error", and status 500 gives its reason phrase.
        String[][] cases = {
            {"200", "<error><code>1</code></error>", Resources.translate("mfu.error.DocumentCreateFailed")},
            {"200", "<error><code>2</code></error>", Resources.translate("mfu.error.ApprovalSetupFailed")},
            {"200", "<error><code>3</code></error>", Resources.translate("mfu.error.NoLogin")},
            {"200", " <error><code>7</code></error>", "Upload error 7"},
            {"200", "<error><message>Disk full</message></error>", "Disk full"},
            {"200", "<error></error>", "Unknown upload error"},
            {"500", "broken", "Internal Server Error"},
        };
        for (String[] c : cases) {
            // The same server and file are reused; status and answer are read afresh for each
            // post.
            server.status = Integer.parseInt(c[0]);
            server.answer = c[1];
            assertEquals(c[1], Arrays.asList("failed " + c[2], "done"), upload(server.url(), file));
        }
    }

    @Test
    public void basicAuthenticationAsksTheAuthenticator() throws Exception {
        File folder = tmp.newFolder("uploads");
        // This server requires a user name and password, which the task gets from the default
        // Authenticator.
        UploadServer server = new UploadServer(0, folder, "anna", "secret", null);
        String url = "http://localhost:" + server.getPort() + "/upload";
        File file = file("a.txt", "abc");

        answerCredentials("anna", "secret");
        assertEquals(Arrays.asList("completed Stored a.txt (3 bytes)", "done"), upload(url, file));

        answerCredentials(null, null);
        // When the authenticator declines, the upload fails with the server's reason phrase.
        assertEquals(Arrays.asList("failed Unauthorized", "done"), upload(url, file));
    }

    @Test
    public void ntlmTakesTheDomainBeforeTheBackslash() throws Exception {
        // AuthenticationPrompter is an inner class, so it needs a factory instance to create it.
        HttpUploadTransferTaskFactory.AuthenticationPrompter prompter =
            new HttpUploadTransferTaskFactory().new AuthenticationPrompter();

        // The user name is split at the backslash: the text before it becomes the NTLM domain and
        // the rest the user name.
        answerCredentials("ACME\\anna", "secret");
        NTCredentials credentials = (NTCredentials) prompter.getCredentials(new NTLMScheme(), "host", 80, false);
        assertEquals("ACME", credentials.getDomain());
        assertEquals("anna", credentials.getUserName());
        assertEquals("secret", credentials.getPassword());

        answerCredentials("anna", "secret");
        credentials = (NTCredentials) prompter.getCredentials(new NTLMScheme(), "host", 80, false);
        // Without a backslash the domain is an empty string.
        assertEquals("", credentials.getDomain());
        assertEquals("anna", credentials.getUserName());
    }
}
