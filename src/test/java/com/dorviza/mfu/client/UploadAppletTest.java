/*
 * Runs the upload applet end to end. Each test writes an HTML page holding the applet's parameters
 * and opens it through Page, a Browser subclass, on the event thread. It then finds Swing
 * components by their visible text and works them, while an UploadServer keeps the fields of the
 * last post. Before each test, user.home is moved into the temporary folder, so the applet's
 * settings file .mfu/mfu.cfg can be read back from there. Swing work goes through edt, which waits
 * for it; clicks that open a dialog needing an answer are posted with invokeLater, and waitFor
 * then polls for that dialog.
 */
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
import com.dorviza.mfu.util.FolderExpander;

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
import java.util.concurrent.CopyOnWriteArrayList;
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
 * The applet at work, started by the stand-in browser on a page as the start command
 * does, against the stand-in upload server.
 */
public class UploadAppletTest {

    /**
     * A fresh folder for each test, deleted afterwards; it holds the page, the dropped files, the
     * uploads folder and the redirected user home.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder given to the UploadServer; tests check that stored files appear in it.
     */
    private File uploads;
    private UploadServer server;
    /**
     * Set by the server's received hook and read by the test thread, hence volatile; each post
     * replaces it, so only the last upload's fields can be checked.
     */
    private volatile Map<?, ?> received;
    private Page page;
    private JFrame frame;

    /** The stand-in browser, keeping where the applet sends it. */
    static class Page extends Browser {
        /**
         * Every two-argument showDocument call, kept in order as "url target", so tests can
         * compare forwards exactly.
         */
        final List<String> shown = new ArrayList<>();

        Page(File file) throws IOException {
            super(file);
        }

        /**
         * Records the call instead of printing it as Browser does.
         */
        public void showDocument(URL url, String target) {
            shown.add(url + " " + target);
        }
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to edt.
     */
    interface Step {
        void run() throws Exception;
    }

    @Before
    public void startServer() throws Exception {
        // Must come before any applet opens, so that the user settings are written under the
        // temporary folder and each test starts without remembered settings.
        System.setProperty("user.home", tmp.getRoot().getPath());
        uploads = tmp.newFolder("uploads");
        // The hook captures the form fields of each post; tests read them from received.
        server = new UploadServer(0, uploads, null, null, null) {
            protected void received(Map fields, String cookie) {
                received = fields;
            }
        };
    }

    @After
    public void closePage() throws Exception {
        // page stays null when a test never opened one; closing runs the applet's stop and destroy
        // and disposes of the window.
        if (page != null) {
            edt(page::close);
        }
    }

    /**
     * Parameters come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
     * ServerURL is written first, and Browser keeps the last value for a repeated name. So
     * open("ServerURL", other) sends uploads to other instead.
     */
    private void open(String... params) throws Exception {
        StringBuilder html = new StringBuilder("<applet code=\"com.dorviza.mfu.client.UploadApplet\">\n");
        html.append("<param name=\"ServerURL\" value=\"http://localhost:" + server.getPort() + "/upload\">\n");
        for (int i = 0; i < params.length; i += 2) {
            html.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
        }
        // The same page.html is overwritten when a test opens a second page.
        File file = new File(tmp.getRoot(), "page.html");
        Files.writeString(file.toPath(), html + "</applet>");
        page = new Page(file);
        // Browser.open must run on the event thread; frame is assigned there and read afterwards
        // by the component finders.
        edt(() -> frame = page.open());
    }

    private static void edt(Step step) throws Exception {
        // invokeAndWait returns only after the step has finished. A failed assertion inside the
        // step is not caught here, so it reaches the test as an InvocationTargetException and
        // still fails it.
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                // Checked exceptions are wrapped, since Runnable cannot throw them.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Polls the condition every 50 ms for at most 20 seconds; fail throws, which ends the loop.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * A depth-first search that returns the first match, checking the root before its children.
     * isShowing is false for anything inside a hidden container, so components of hidden panels
     * are never found; several tests rely on this to assert with null that something is hidden.
     */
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

    /**
     * Matches the exact caption; null when no such button is showing in the applet's window.
     */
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
        // Takes the first table found; the applet window is expected to have only one.
        return find(frame, JTable.class, t -> true);
    }

    private String status(int row) {
        // Column 5 holds the row's upload status text.
        return (String) table().getValueAt(row, 5);
    }

    private JTextField dueDate() {
        // The page's due date field is the only text field outside the applet. It is found only
        // while showHideDueDate has made its panel visible.
        return find(frame, JTextField.class, f -> SwingUtilities.getAncestorOfClass(JApplet.class, f) == null);
    }

    private void click(String text) throws Exception {
        // doClick runs to its end before edt returns. Tests that use the default feedback dialog
        // read the results straight afterwards.
        edt(() -> button(text).doClick());
    }

    /** Waits for the warning at the selection limit and presses its Cancel. */
    private void cancelTheWarning() throws Exception {
        // Any showing button named Cancel counts, since the warning is a separate window.
        waitFor("the warning", () -> showing(JButton.class, b -> "Cancel".equals(b.getText())) != null);
        edt(() -> showing(JButton.class, b -> "Cancel".equals(b.getText())).doClick());
    }

    private File file(File folder, String name, String content) throws IOException {
        File file = new File(folder, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * Imports the files through the table's TransferHandler, as a drop or paste would, using a
     * list in javaFileListFlavor. It returns importData's answer and must run on the event thread.
     */
    private boolean drop(File... files) {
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
        // Throws FileNotFoundException when the applet has not written its settings yet.
        try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), ".mfu/mfu.cfg"))) {
            settings.load(in);
        }
        return settings;
    }

    @Test
    public void startShowsTheBundlesCaptionsAndHidesTheApprovalBoxes() throws Exception {
        // Without a Forward parameter the Close button is expected to be absent as well.
        open("ShowApprovalSettings", "false");

        // The captions come from the resource bundle the applet loads.
        for (String caption : new String[] {"Add", "Remove", "Upload", "Reset"}) {
            assertNotNull(caption, button(caption));
        }
        assertEquals("Name", table().getColumnName(0));
        assertNotNull(label("0 file(s)"));
        assertNull(box("Copy approval settings"));
        assertNull(box("Start approval cycle"));
        assertNull(button("Close"));
    }

    /**
     * The first approval chooses a folder alone: the chooser stays open and moves into that
     * folder, and no rows are added. The second approval adds the folder's contents and b.txt.
     * empty.txt and .hidden give no rows (AllowHiddenFiles is false), so 2 rows remain.
     */
    @Test
    public void addOpensAChosenFolderThenAddsTheChosenFilesAndFolders() throws Exception {
        File folder = tmp.newFolder("docs");
        file(folder, "a.txt", "a");
        file(folder, "empty.txt", "");
        file(folder, ".hidden", "h");
        File b = file(tmp.getRoot(), "b.txt", "b");
        open("AllowHiddenFiles", "false");

        // invokeLater is used because this click does not return while the chooser is open.
        SwingUtilities.invokeLater(() -> button("Add").doClick());
        waitFor("the file chooser", () -> showing(JFileChooser.class, c -> true) != null);
        JFileChooser chooser = showing(JFileChooser.class, c -> true);
        edt(() -> {
            chooser.setSelectedFiles(new File[] {folder});
            chooser.approveSelection();
        });
        waitFor("the chooser in the folder", () -> chooser.isShowing() && folder.equals(chooser.getCurrentDirectory()));
        edt(() -> {
            chooser.setSelectedFiles(new File[] {folder, b});
            chooser.approveSelection();
        });
        waitFor("the rows", () -> table().getRowCount() == 2);

        assertEquals("a.txt", table().getValueAt(0, 0));
        assertEquals("b.txt", table().getValueAt(1, 0));
        edt(page::close);
        // The chooser's last directory is saved as addfiles.path when the page closes.
        assertEquals(chooser.getCurrentDirectory().getAbsolutePath(), userSettings().getProperty("addfiles.path"));
    }

    @Test
    public void droppedOrPastedFilesAreAddedAfterTheWarningAtOneHundred() throws Exception {
        File many = tmp.newFolder("many");
        // 100 files reach the selection limit and bring up the warning.
        for (int i = 0; i < 100; i++) {
            file(many, i + ".txt", "x");
        }
        open();

        edt(() -> assertTrue(drop(file(tmp.getRoot(), "a.txt", "a"), file(tmp.getRoot(), "b.txt", "b"))));
        assertEquals(2, table().getRowCount());
        assertNotNull(label("2 file(s)"));

        // Written on the event thread and polled by the test thread, so a thread-safe list is
        // used.
        List<Boolean> imported = new CopyOnWriteArrayList<>();
        SwingUtilities.invokeLater(() -> imported.add(drop(many)));
        cancelTheWarning();
        waitFor("the import", () -> !imported.isEmpty());
        // Canceling the warning drops the whole folder, so only the two earlier rows remain.
        assertEquals(2, table().getRowCount());

        List<Object> expanded = new CopyOnWriteArrayList<>();
        // The temporary root contains the folder of 100 files as a subfolder. The expander is
        // expected to return null when the warning is canceled at that depth.
        SwingUtilities.invokeLater(() -> expanded.add(new FolderExpander(frame, 100).expandFolder(tmp.getRoot())));
        cancelTheWarning();
        waitFor("the expansion", () -> !expanded.isEmpty());
        assertNull("canceled inside a subfolder", expanded.get(0));
    }

    @Test
    public void editedNameAndDescriptionAreSent() throws Exception {
        open();
        edt(() -> {
            drop(file(tmp.getRoot(), "a.txt", "a"));
            JTable table = table();
            // Column 0 is the name and column 1 the description; stopCellEditing commits each edit
            // before the next cell is edited.
            for (int column = 0; column < 2; column++) {
                assertTrue(table.editCellAt(0, column));
                ((JTextField) table.getEditorComponent()).setText(column == 0 ? "Report" : "Figures of May");
                table.getCellEditor().stopCellEditing();
            }
        });
        click("Upload");

        // The edited name is posted as documentname and the description as description; the file
        // is also stored under the edited name.
        assertEquals("Report", received.get("documentname"));
        assertEquals("Figures of May", received.get("description"));
        assertTrue(new File(uploads, "Report").exists());
    }

    @Test
    public void removeTakesTheSelectedRowsAndResetEmptiesTheList() throws Exception {
        open();
        edt(() -> {
            drop(file(tmp.getRoot(), "a.txt", "a"), file(tmp.getRoot(), "b.txt", "b"), file(tmp.getRoot(), "c.txt", "c"));
            assertFalse(button("Remove").isEnabled());
            // Rows 0 and 2 are selected together, so one Remove takes both and leaves b.txt.
            table().setRowSelectionInterval(0, 0);
            table().addRowSelectionInterval(2, 2);
            assertTrue(button("Remove").isEnabled());
            button("Remove").doClick();
            assertEquals(1, table().getRowCount());
            assertEquals("b.txt", table().getValueAt(0, 0));
            assertNotNull(label("1 file(s)"));
            assertFalse(button("Remove").isEnabled());
            assertTrue(button("Upload").isEnabled());

            button("Reset").doClick();
            assertEquals(0, table().getRowCount());
            assertNotNull(label("0 file(s)"));
            assertFalse(button("Upload").isEnabled());
            assertFalse(button("Reset").isEnabled());
        });
    }

    @Test
    public void uploadPostsEachFileAndShowsTheServersAnswers() throws Exception {
        // FieldName1 and FieldValue1 add an extra form field, so the server receives
        // folder=/Example/Docs.
        open("FieldName1", "folder", "FieldValue1", "/Example/Docs", "DestinationDetails", "Example docs");
        edt(() -> drop(file(tmp.getRoot(), "a.txt", "a"), file(tmp.getRoot(), "bb.txt", "bb")));
        click("Upload");

        // Each row's status carries the server's answer for that file; the byte counts are 1 and
        // 2.
        assertEquals("Done: Stored a.txt (1 bytes)", status(0));
        assertEquals("Done: Stored bb.txt (2 bytes)", status(1));
        assertEquals("bb", Files.readString(new File(uploads, "bb.txt").toPath()));
        assertEquals("/Example/Docs", received.get("folder"));
        assertNotNull(label("Upload completed"));
        edt(page::close);

        // With ModalFeedbackDialog false, the feedback shows in a second JFrame whose first
        // component is an UploadFeedbackPanel. click returns before the upload ends, so the test
        // waits for the stored file.
        open("ModalFeedbackDialog", "false");
        edt(() -> drop(file(tmp.getRoot(), "c.txt", "c")));
        click("Upload");
        assertNotNull(showing(JFrame.class, f -> f != frame && f.getContentPane().getComponent(0) instanceof UploadFeedbackPanel));
        assertNull(showing(JDialog.class, d -> true));
        waitFor("c.txt", () -> new File(uploads, "c.txt").exists());
    }

    @Test
    public void aRefusedUploadMarksItsRowFailed() throws Exception {
        // This server is built with a cookie name and refuses the upload, because the page sends
        // no matching cookie; the repeated ServerURL parameter points the applet at it.
        UploadServer login = new UploadServer(0, uploads, null, null, "SESSION");
        open("ServerURL", "http://localhost:" + login.getPort() + "/upload");
        edt(() -> drop(file(tmp.getRoot(), "a.txt", "a")));
        click("Upload");

        assertEquals("Failed: You are not logged in", status(0));
        assertNotNull(label("Upload failed"));
    }

    @Test
    public void cancelMarksTheStartedAndPendingRowsCanceled() throws Exception {
        // The held server blocks every post until release is counted down, so the upload is still
        // running when Cancel is pressed.
        TestServer held = new TestServer(true);
        open("ServerURL", held.url());
        edt(() -> drop(file(tmp.getRoot(), "a.txt", "a"), file(tmp.getRoot(), "b.txt", "b")));
        SwingUtilities.invokeLater(() -> button("Upload").doClick());
        waitFor("the first post", () -> held.bodies.size() == 1);
        // The Cancel button belongs to the feedback window, which is found through showing.
        edt(() -> showing(JButton.class, b -> "Cancel".equals(b.getText())).doClick());

        waitFor("the summary", () -> label("Upload failed") != null);
        // Both the row that had started and the one still waiting are marked Canceled.
        assertEquals("Canceled", status(0));
        assertEquals("Canceled", status(1));
        // Frees the blocked server thread; it only runs when the assertions above pass.
        held.release.countDown();
    }

    @Test
    public void approvalBoxesDriveThePagesDueDateAndAreSent() throws Exception {
        open("ShowApprovalSettings", "true");
        edt(() -> {
            assertNull(dueDate());
            // Checking Start also checks Copy and shows the page's due date field; unchecking Copy
            // then clears Start and hides the field again.
            box("Start approval cycle").doClick();
            assertTrue(box("Copy approval settings").isSelected());
            assertNotNull(dueDate());
            box("Copy approval settings").doClick();
            assertFalse(box("Start approval cycle").isSelected());
            assertNull(dueDate());
            box("Start approval cycle").doClick();
            dueDate().setText("2027-01-31");
            drop(file(tmp.getRoot(), "a.txt", "a"));
        });
        click("Upload");
        // Checked boxes are posted as "on"; the due date text is read from the page and posted as
        // duedate.
        assertEquals("on", received.get("copyapproval"));
        assertEquals("on", received.get("startcycle"));
        assertEquals("2027-01-31", received.get("duedate"));
        edt(page::close);

        // A new user home, so the boxes remembered from the first page don't preselect the second
        // one.
        System.setProperty("user.home", tmp.newFolder().getPath());
        open("ShowApprovalSettings", "true", "CanStartApproval", "false");
        edt(() -> {
            assertNull(box("Start approval cycle"));
            box("Copy approval settings").doClick();
            drop(file(tmp.getRoot(), "a.txt", "a"));
        });
        click("Upload");
        assertEquals("on", received.get("copyapproval"));
        // With CanStartApproval false there is no Start box, and startcycle is posted as "off".
        assertEquals("off", received.get("startcycle"));
    }

    @Test
    public void closeAndASuccessfulUploadForwardTheBrowser() throws Exception {
        open("Forward", "done.html", "ForwardTarget", "_self");
        // The Forward value is resolved against the page's URL, and the target is appended as Page
        // records it.
        String forward = new File(tmp.getRoot(), "done.html").toURI().toURL() + " _self";
        click("Close");
        assertEquals(Arrays.asList(forward), page.shown);

        edt(() -> drop(file(tmp.getRoot(), "a.txt", "a")));
        click("Upload");
        // A successful upload forwards a second time with the same URL and target.
        assertEquals(Arrays.asList(forward, forward), page.shown);
    }

    @Test
    public void approvalBoxesAreRememberedInTheUserSettings() throws Exception {
        open("ShowApprovalSettings", "true");
        // Only Copy is clicked, yet both settings are expected to be saved as true when the page
        // closes.
        edt(() -> box("Copy approval settings").doClick());
        edt(page::close);
        Properties settings = userSettings();
        assertEquals("true", settings.getProperty("approval.copysettings"));
        assertEquals("true", settings.getProperty("approval.startcycle"));

        // Reopening with the same user home brings back both boxes checked and the due date field
        // showing.
        open("ShowApprovalSettings", "true");
        assertTrue(box("Copy approval settings").isSelected());
        assertTrue(box("Start approval cycle").isSelected());
        assertNotNull(dueDate());
    }
}
