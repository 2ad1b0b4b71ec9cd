package com.dorviza.mfu.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorviza.mfu.core.TestServer;
import com.dorviza.mfu.stubs.Browser;
import com.dorviza.mfu.stubs.UploadServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the applet, started by the stand-in browser on a page as the start command
 * does, against the stand-in upload server.
 */
public class UploadAppletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File uploads;
    private UploadServer server;
    private volatile Map<?, ?> received;
    private Page page;
    private JFrame frame;

    /** The stand-in browser, keeping where the applet sends it. */
    static class Page extends Browser {
        final List<String> shown = new ArrayList<>();

        Page(File file) throws IOException {
            super(file);
        }

        public void showDocument(URL url, String target) {
            shown.add(url + " " + target);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    @Before
    public void startServer() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        uploads = tmp.newFolder("uploads");
        server = new UploadServer(0, uploads, null, null, null) {
            protected void received(Map fields, String cookie) {
                received = fields;
            }
        };
    }

    @After
    public void closePage() throws Exception {
        if (page != null) {
            edt(page::close);
        }
    }

    private void open(String... params) throws Exception {
        StringBuilder html = new StringBuilder("<applet code=\"com.dorviza.mfu.client.UploadApplet\">\n");
        html.append("<param name=\"ServerURL\" value=\"http://localhost:" + server.getPort() + "/upload\">\n");
        for (int i = 0; i < params.length; i += 2) {
            html.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
        }
        File file = new File(tmp.getRoot(), "page.html");
        Files.writeString(file.toPath(), html + "</applet>");
        page = new Page(file);
        edt(() -> frame = page.open());
    }

    private static void edt(Step step) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && root.isShowing() && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A showing component in any window. */
    private static <T extends Component> T showing(Class<T> type, Predicate<T> test) {
        for (Window window : Window.getWindows()) {
            T found = find(window, type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JButton button(String text) {
        return find(frame, JButton.class, b -> text.equals(b.getText()));
    }

    private JCheckBox box(String text) {
        return find(frame, JCheckBox.class, b -> text.equals(b.getText()));
    }

    private JLabel label(String text) {
        return find(frame, JLabel.class, l -> text.equals(l.getText()));
    }

    private JTable table() {
        return find(frame, JTable.class, t -> true);
    }

    private String status(int row) {
        return (String) table().getValueAt(row, 5);
    }

    private JTextField dueDate() {
        return find(frame, JTextField.class, f -> SwingUtilities.getAncestorOfClass(JApplet.class, f) == null);
    }

    private void click(String text) throws Exception {
        edt(() -> button(text).doClick());
    }

    private File file(File folder, String name, String content) throws IOException {
        File file = new File(folder, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    private boolean drop(File... files) throws Exception {
        JTable table = table();
        Transferable list = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
        return table.getTransferHandler().importData(new TransferHandler.TransferSupport(table, list));
    }

    private Properties userSettings() throws IOException {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), ".mfu/mfu.cfg"))) {
            settings.load(in);
        }
        return settings;
    }

    @Test
    public void startShowsTheBundlesCaptionsAndHidesTheApprovalBoxes() throws Exception {
        open("ShowApprovalSettings", "false");

        for (String caption : new String[] {"Add", "Remove", "Upload", "Reset"}) {
            assertNotNull(caption, button(caption));
        }
        assertEquals("Name", table().getColumnName(0));
        assertNotNull(label("0 file(s)"));
        assertNull(box("Copy approval settings"));
        assertNull(box("Start approval cycle"));
        assertNull(button("Close"));
    }
}
