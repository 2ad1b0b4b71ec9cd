/*
 * Swing panel that shows an upload's progress by listening to transfer events. transferTriggered
 * resets the counters for a batch of files, and transferStarted advances a one-based file index,
 * starting the clock on the first file only. dataRead adds up bytes and refreshes the bar, rate
 * and time left at most once per second. transferCompleted forces a refresh, and transferDone
 * shows totals and turns the single button from cancel into close. Label changes are posted with
 * invokeLater so they run on the event dispatch thread, while counters are updated where the event
 * arrives. Button clicks notify separate cancel and close listener lists.
 */
package com.dorviza.mfu.client;

import com.dorviza.mfu.core.TransferListener;
import com.dorviza.mfu.util.Resources;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * Shows the progress of an upload.
 * 
 * Gui has 
 * <ul>
 * <li> status line (connecting / transfering / uploaded)
 * <li> file region
 * <li> progress bar
 * <li> destination
 * <li> time left
 * <li> transfer rate
 * <li> cancel button, replaced by a close button when the upload is done
 * </ul>
 */
public class UploadFeedbackPanel extends JPanel implements TransferListener {

    private static final long serialVersionUID = 8862815973451671902L;

    /**
     * Installed on the same button by transferDone; clicking it notifies the close listeners
     * instead of the cancel ones.
     */
    private class CloseAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        CloseAction() {
            super(Resources.translate("mfu.caption.feedback.close"));
        }

        public void actionPerformed(ActionEvent ev) {
            fireClose(ev);
        }
    }

    /**
     * Initial action of the button, active while a transfer runs.
     */
    private class CancelAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        CancelAction() {
            super(Resources.translate("mfu.caption.feedback.cancel"));
        }

        public void actionPerformed(ActionEvent ev) {
            fireCancel(ev);
        }
    }

    private JPanel iFeedbackPanel;

    private JLabel iStatusL1;

    private JLabel iStatusL2;

    private JLabel iFileL;

    private JLabel iTimeLeftL1;

    private JLabel iTimeLeftL2;

    private JLabel iDestinationL1;

    private JLabel iDestinationL2;
    
    private JLabel iTransferRateL1;

    private JLabel iTransferRateL2;

    private JProgressBar iProgressBar;

    private JButton iCancelButton;

    /**
     * ActionListener entries, notified in the order they were added; duplicates are allowed and
     * each copy is called.
     */
    private ArrayList iCancelListeners;

    private ArrayList iCloseListeners;

    /**
     * The batch given to transferTriggered; entry iCurrentFileIndex - 1 is the file being sent.
     */
    private List iFiles;

    /**
     * When null the destination rows are hidden at the next transferTriggered.
     */
    private String iDestinationDetails = null;
    
    /**
     * One-based position of the current file; 0 until the first transferStarted of a batch.
     */
    private int iCurrentFileIndex;

    /**
     * -1 until the batch's first file starts, so elapsed time and rate cover all files, not just
     * the current one.
     */
    private long iStartTime;

    /**
     * Time of the last throttled refresh in dataRead.
     */
    private long iPreviousTime;

    /**
     * Bytes read so far across the whole batch, not per file.
     */
    private long iCurrentNumberOfBytes;

    /**
     * Batch size from transferTriggered and the divisor for percentage and time left.
     */
    private long iTotalNumberOfBytes;

    UploadFeedbackPanel() {
        iCancelListeners = new ArrayList();
        iCloseListeners = new ArrayList();
        build();
        doTheLayout();
    }

    /**
     * Runs whichever action the button holds at the time: cancel during a transfer, close after
     * transferDone.
     */
    void doCancelOrClose() {
        iCancelButton.doClick();
    }

    // implements TransferListener
    public void dataRead(long nbytes) {
        // Non-positive counts are ignored. Bytes always accumulate but the display refreshes only
        // when a second has passed, e.g. with a refresh at 1000 ms, data at 1500 ms is counted
        // silently and data at 2000 ms refreshes.
        if (nbytes > 0) {
            iCurrentNumberOfBytes += nbytes;
            long now = System.currentTimeMillis();
            if (now - iPreviousTime >= 1000) {
                iPreviousTime = now;
                feedback();
            }
        }
    }

    // implements TransferListener
    public void transferCanceled() {
    }

    // implements TransferListener
    public void transferCompleted(Object source, byte[] response) {
        // Refreshes regardless of the one-second throttle, so the final byte count of each file is
        // shown.
        feedback();
    }

    // implements TransferListener
    public void transferDone(List files) {
        // in AWT thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                iStatusL1.setText(Resources.translate("mfu.caption.feedback.uploaded"));
                iStatusL2.setText("");
                iFileL.setText(Resources.translate("mfu.feedback.NFiles", new Integer(iFiles.size())));
                iTimeLeftL1.setText(Resources.translate("mfu.caption.feedback.sent"));
                String totalbytes = Resources.formatNumberOfBytes(iTotalNumberOfBytes);
                String totaltime = Resources.formatElapsed(System.currentTimeMillis() - iStartTime);
                iTimeLeftL2.setText(Resources.translate("mfu.feedback.TotalBytesAndTime", totalbytes, totaltime));
                // setAction replaces both caption and handler, so later clicks and doCancelOrClose
                // fire close listeners.
                iCancelButton.setAction(new CloseAction());
                iDestinationL1.setText(Resources.translate("mfu.caption.feedback.uploadedTo"));
            }
        });
    }

    // implements TransferListener
    public void transferFailed(Object source, Exception e) {
    }

    // implements TransferListener
    public void transferStarted(Object source, long contentLength) {
        // in AWT thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Incremented inside the posted runnable, so the index advances in the order the
                // start events were queued.
                iCurrentFileIndex += 1;
                if (iStartTime < 0) {
                    iStartTime = System.currentTimeMillis();
                }
                // Restarts the throttle so the first refresh for each file comes at least a second
                // after it starts.
                iPreviousTime = System.currentTimeMillis();
                iStatusL1.setText(Resources.translate("mfu.caption.feedback.transfering"));
                Object args[] = 
                { 
                    new Integer(iCurrentFileIndex), 
                    new Integer(iFiles.size())
                };
                String fileoffiles = Resources.translate("mfu.feedback.FileOfFiles", args);
                iStatusL2.setText(fileoffiles);
                // The index is one-based; more start events than files in iFiles would throw
                // IndexOutOfBoundsException here.
                File f = (File) iFiles.get(iCurrentFileIndex - 1);
                iFileL.setText(f.toString());
            }
        });
    }

    // implements TransferListener
    public void transferTriggered(List files, long nBytes) {
        // Counters are reset at once on the calling thread, before the label reset below is
        // queued.
        iCurrentFileIndex = 0;
        iCurrentNumberOfBytes = 0;
        iTotalNumberOfBytes = nBytes;
        iStartTime = -1;
        iFiles = files;
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                iStatusL1.setText(Resources.translate("mfu.caption.feedback.connecting"));
                iStatusL2.setText("");
                iFileL.setText("");
                iProgressBar.setValue(0);
                iTransferRateL2.setText("");
                iTimeLeftL2.setText("");
                iDestinationL1.setText(Resources.translate("mfu.caption.feedback.transferTo"));
                iDestinationL2.setText(iDestinationDetails);
                iDestinationL1.setVisible(iDestinationDetails!=null);
                iDestinationL2.setVisible(iDestinationDetails!=null);
            }
        });
    }

    /**
     * Reuses one constraints object for many components; GridBagLayout.setConstraints stores a
     * copy, so later changes to c1 do not affect earlier components. cont must already use a
     * GridBagLayout or the cast fails.
     */
    private void addItem(Container cont, JComponent comp, GridBagConstraints c1, Insets insets, int gridx, int gridy,
            int gridwidth, int gridheight, int anchor, int fill) {
        c1.insets = insets;
        c1.gridx = gridx;
        c1.gridy = gridy;
        c1.gridwidth = gridwidth;
        c1.gridheight = gridheight;
        c1.anchor = anchor;
        c1.fill = fill;
        GridBagLayout gbl = (GridBagLayout) cont.getLayout();
        gbl.setConstraints(comp, c1);
        cont.add(comp);
    }

    private void build() {
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        iFeedbackPanel = new JPanel();
        Border b1 = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        Border b2 = BorderFactory.createEmptyBorder(3, 3, 3, 3);
        iFeedbackPanel.setBorder(BorderFactory.createCompoundBorder(b1, b2));

        iStatusL1 = new JLabel(Resources.translate("mfu.caption.feedback.status"));
        iStatusL2 = new JLabel("status");
        iFileL = new JLabel("file");

        // Range 0 to 100, since feedback sets a whole percentage.
        iProgressBar = new JProgressBar(0, 100);
        iProgressBar.setStringPainted(true);

        iDestinationL1 = new JLabel(Resources.translate("mfu.caption.feedback.transferTo"));
        iDestinationL2 = new JLabel("server");
        
        iTransferRateL1 = new JLabel(Resources.translate("mfu.caption.feedback.transferrate"));
        iTransferRateL2 = new JLabel("speed");
        

        iTimeLeftL1 = new JLabel(Resources.translate("mfu.caption.feedback.timeleft"));
        iTimeLeftL2 = new JLabel("1 hr 10 min 50 sec (100.1MB of 100.5MB");

        iCancelButton = new JButton(new CancelAction());
    }

    private void doTheLayout() {
        doTheLayoutFeedbackPanel();

        GridBagLayout lay = new GridBagLayout();
        setLayout(lay);
        GridBagConstraints c1 = new GridBagConstraints();
        Insets insets = new Insets(2, 2, 2, 2);

        int y = 0;

        // Weight 1.0 lets the feedback panel's column take the extra width, while the button row
        // below keeps its natural size.
        c1.weightx = 1.0;
        addItem(this, iFeedbackPanel, c1, insets, 0, y++, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        addItem(this, iCancelButton, c1, insets, 0, y, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
    }

    private void doTheLayoutFeedbackPanel() {

        GridBagLayout lay = new GridBagLayout();
        iFeedbackPanel.setLayout(lay);
        GridBagConstraints c1 = new GridBagConstraints();
        GridBagConstraints c2 = new GridBagConstraints();
        // Value labels use c2 so the right-hand column absorbs extra width; caption labels in c1
        // keep their preferred size.
        c2.weightx = 1.0;
        Insets insets = new Insets(2, 2, 2, 2);

        int y = 0;

        addItem(iFeedbackPanel, iStatusL1, c1, insets, 0, y, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(iFeedbackPanel, iStatusL2, c2, insets, 1, y++, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL);

        // The file name spans both columns, giving long paths the full row.
        addItem(iFeedbackPanel, iFileL, c1, insets, 0, y++, 2, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);

        addItem(iFeedbackPanel, iProgressBar, c2, insets, 0, y++, 2, 1, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL);

        addItem(iFeedbackPanel, iDestinationL1, c1, insets, 0, y, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(iFeedbackPanel, iDestinationL2, c2, insets, 1, y++, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL);

        addItem(iFeedbackPanel, iTimeLeftL1, c1, insets, 0, y, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(iFeedbackPanel, iTimeLeftL2, c2, insets, 1, y++, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL);

        addItem(iFeedbackPanel, iTransferRateL1, c1, insets, 0, y, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(iFeedbackPanel, iTransferRateL2, c2, insets, 1, y++, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL);
    }

    private void feedback() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // handle in AWT thread

                long delta = System.currentTimeMillis() - iStartTime;
                // Percentage of the batch, e.g. 25,000 of 100,000 bytes gives 25.
                int completed = (int) ((100.0 * iCurrentNumberOfBytes) / iTotalNumberOfBytes);
                iProgressBar.setValue(completed);

                // Transfer rate
                if (delta > .001 && iCurrentNumberOfBytes > 0) {
                    // Average bytes per second since the batch began, e.g. 50,000 bytes in 2,000
                    // ms gives 25,000.
                    double transferRate = (1000.0 * iCurrentNumberOfBytes) / delta;
                    String speed = Resources.formatTransferRate(transferRate);
                    iTransferRateL2.setText(speed);

                    // Time left extrapolates the average rate and adds one second, e.g. 2,000 ms
                    // for 25,000 of 100,000 bytes gives 2000 * 75000 / 25000 + 1000 = 7,000 ms.
                    long millis = delta * (iTotalNumberOfBytes - iCurrentNumberOfBytes) / iCurrentNumberOfBytes + 1000;
            
                    String timeleft = Resources.formatElapsed(millis);
                    String nBytes = Resources.formatNumberOfBytes(iCurrentNumberOfBytes);
                    String totalbytes = Resources.formatNumberOfBytes(iTotalNumberOfBytes);
                    iTimeLeftL2.setText(Resources.translate("mfu.feedback.TimeLeftBytes", timeleft, nBytes, totalbytes));
                }

            } // run
        }); // invokelater

    } // feedback

    /**
     * Listeners run on the thread that fired the action, the event thread for real clicks; one
     * that throws stops the rest.
     */
    private void fireCancel(ActionEvent ev) {
        for (int i = 0; i < iCancelListeners.size(); i++) {
            ActionListener l = (ActionListener) iCancelListeners.get(i);
            l.actionPerformed(ev);
        }
    }

    private void fireClose(ActionEvent ev) {
        for (int i = 0; i < iCloseListeners.size(); i++) {
            ActionListener l = (ActionListener) iCloseListeners.get(i);
            l.actionPerformed(ev);
        }
    }

    void addCancelListener(ActionListener l) {
        iCancelListeners.add(l);
    }

    void removeCancelListener(ActionListener l) {
        iCancelListeners.remove(l);
    }

    void removeCancelListeners() {
        iCancelListeners.clear();
    }

    void addCloseListener(ActionListener l) {
        iCloseListeners.add(l);
    }

    void removeCloseListener(ActionListener l) {
        iCloseListeners.remove(l);
    }

    void removeCloseListeners() {
        iCloseListeners.clear();
    }







    public String getDestinationDetails() {
        return iDestinationDetails;
    }

    /**
     * Takes effect at the next transferTriggered, which is the only place the destination labels
     * read this value.
     */
    public void setDestinationDetails(String destinationDetails) {
        iDestinationDetails = destinationDetails;
    }

}
