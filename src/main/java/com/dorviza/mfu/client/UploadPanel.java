/*
 * Presents a Swing panel where the user gathers files through a file chooser, drag-and-drop or
 * paste, edits each file's document name and description in a table, and uploads them with an
 * HttpUploadTransferTask made by a shared factory. FilesTableModel holds one row per file in four
 * parallel lists, and its change events switch the Upload and Reset buttons and the file-count
 * label. On Upload the lists are cloned into a new transfer, and a modal dialog or a separate
 * frame is shown for feedback. OnTransfer then turns the transfer's events into row statuses,
 * window-title progress and the closing of that window. Adding, choosing and uploading read
 * iParameters and iUserProperties without null checks, so both setters need non-null Properties
 * first.
 */
package com.dorviza.mfu.client;

import com.dorviza.mfu.core.HttpUploadTransferTask;
import com.dorviza.mfu.core.HttpUploadTransferTaskFactory;
import com.dorviza.mfu.core.TransferListener;
import com.dorviza.mfu.util.FolderExpander;
import com.dorviza.mfu.util.JSConnect;
import com.dorviza.mfu.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	private final static Log sLogger = LogFactory.getLog(UploadPanel.class);
	
	/**
	 * Keys in the user properties. The first remembers the chooser's last directory, and the other
	 * two store the approval checkbox states as "true" or "false".
	 */
	private final static String sAddFilesPath = "addfiles.path";
	private final static String sCopyApprovalSettings = "approval.copysettings";
	private final static String sStartApprovalCycle = "approval.startcycle";
	
	private JButton iAddButton;
	private Properties iParameters;
	private Properties iUserProperties;
	private JButton iRemoveButton;
	private JScrollPane iScrollPane;
	private JLabel iSummaryLabel;
	private JCheckBox iCopyApprovalSettingsCheckBox;
	private JCheckBox iStartApprovalCycleCheckBox;
	private FilesTable iTable;
	private FilesTableModel iTableModel;
	private JButton iUploadButton;
	private JButton iResetButton;
	private JButton iReturnButton;
	/**
	 * Runs after a successful modal upload or when Close is pressed. Whether it is set decides if
	 * the Close button is visible.
	 */
	private Runnable iUploadPostProcessor;
	private HttpUploadTransferTaskFactory iUploadTransferTaskFactory;
	/**
	 * Cleared before each upload and set by OnTransfer on cancel or failure. It is read once
	 * setVisible returns, which for the modal dialog means after the dialog has closed.
	 */
	private boolean errorsEncountered;	
	/**
	 * Passed to every FolderExpander. The constructor sets it to 100.
	 */
	private int iSelectionLimit;
	private JApplet iApplet;
	
	/**
	 * Only a modal upload or the Close button (which passes true) triggers the processor. Any
	 * Throwable it throws is logged, so a failing callback never escapes into the button handler.
	 */
	private void doPostProcess(boolean modal) {
	  sLogger.debug("iUploadPostProcessor: " + iUploadPostProcessor);
	  
	  if (iUploadPostProcessor!=null && modal ) {
	    try {
	      iUploadPostProcessor.run();
	    } catch (Throwable t) {
	      sLogger.error("UploadPostProcessor failed", t);
	    }
	  }
	}
	
	/**
	 * Walks up the parent chain to the first Frame. For a component inside a JPopupMenu it follows
	 * the popup's invoker instead, so it resolves to the frame of whatever opened the popup. It
	 * returns null when no Frame is found, and Upload then does nothing.
	 */
	public static final Frame getFrameForComponent(Component aComponent) {
		if (aComponent == null) {
			return null;
		}
		if (aComponent instanceof Frame) {
			return (Frame) aComponent;
		}
		
		Container p = aComponent.getParent();
		while (p != null) {
			if (p instanceof Frame) {
				return (Frame) p;
			}
			if (p instanceof JPopupMenu) {
				Component c = ((JPopupMenu) p).getInvoker();

				p = (c instanceof Container) ? (Container) c : null;
			}else
				p = p.getParent();
		}
		return null;
	}
	
	/**
	 * build must run before doTheLayout, which places the components build creates. Remove, Upload
	 * and Reset stay disabled until the table has a selection or rows.
	 */
	public UploadPanel(JApplet applet) {
		iApplet = applet;
	    iSelectionLimit = 100;
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		setBackground(java.awt.Color.WHITE);
		build();
		doTheLayout();
		iRemoveButton.setEnabled(false);
		iUploadButton.setEnabled(false);
		iResetButton.setEnabled(false);
		iUploadPostProcessor = null;
		iUploadTransferTaskFactory = new HttpUploadTransferTaskFactory();
	}
	
	/**
	 * new Boolean(String) is true only for "true", ignoring case. So "yes" for
	 * ShowApprovalSettings hides both checkboxes, while CanStartApproval hides only the
	 * start-cycle box, and only when it is not "true". A null argument leaves visibility
	 * unchanged.
	 */
	public void setParameters(Properties parameters)
	{			
		iParameters = parameters;
		
		if ( iParameters != null )
		{
			String showApprovalSettingsText = iParameters.getProperty("ShowApprovalSettings", "false");
			Boolean showApprovalSettings = new Boolean(showApprovalSettingsText);
			if (!showApprovalSettings)
			{
				iCopyApprovalSettingsCheckBox.setVisible(false);
				iStartApprovalCycleCheckBox.setVisible(false);
			}
			String canStartApprovalText = iParameters.getProperty("CanStartApproval", "true");
			Boolean showStartApproval = new Boolean(canStartApprovalText);
			if (!showStartApproval)
			{			
				iStartApprovalCycleCheckBox.setVisible(false);
			}
		}
	}
	
	/**
	 * Copies the current checkbox states into the stored properties before returning them, so the
	 * caller always gets up-to-date values. It returns null if none were ever set.
	 */
	public Properties getUserProperties()
	{
		if ( iUserProperties != null )
		{
			iUserProperties.setProperty(sCopyApprovalSettings, iCopyApprovalSettingsCheckBox.isSelected()?"true":"false");
			iUserProperties.setProperty(sStartApprovalCycle, iStartApprovalCycleCheckBox.isSelected()?"true":"false");
		}
		return iUserProperties;
	}
	
	/**
	 * A missing key leaves that checkbox as it is. Restoring the copy setting also tells the
	 * hosting page to show or hide its due-date field, just as a click would.
	 */
	public void setUserProperties(Properties userProperties)
	{
		iUserProperties = userProperties;
		
		if ( iUserProperties != null )
		{
			String copySettingsText = iUserProperties.getProperty(sCopyApprovalSettings);
			if ( copySettingsText != null )
			{				
				iCopyApprovalSettingsCheckBox.setSelected(Boolean.valueOf(copySettingsText).booleanValue());
				showHideDueDate(iCopyApprovalSettingsCheckBox.isSelected());
			}
			String startCycleText = iUserProperties.getProperty(sStartApprovalCycle);
			if ( startCycleText != null )
				iStartApprovalCycleCheckBox.setSelected(Boolean.valueOf(startCycleText).booleanValue());
		}
	}
		
	public void setUploadPostProcessor(Runnable processor) {		
		iUploadPostProcessor = processor;
		iReturnButton.setVisible(iUploadPostProcessor != null);
	}
	
	/**
	 * Hidden files are allowed unless AllowHiddenFiles is something other than "true". Folders are
	 * expanded, and no rows are added if the user cancels the expansion.
	 */
	private void addFiles(File[] files) {
	  String allowHiddenText = iParameters.getProperty("AllowHiddenFiles", "true");
	  Boolean allowHiddenFiles = new Boolean(allowHiddenText);
	  FolderExpander expander = new FolderExpander(this, iSelectionLimit);
	  expander.setAllowHiddenFiles(allowHiddenFiles);
	  List allfiles = expander.expandFolders(files);
	  if (!expander.isCanceled())
	    iTableModel.addFiles(allfiles);
	}
	
	/**
	 * Same as the array overload, but takes the List that a drag-and-drop or paste delivers.
	 */
	private void addFiles(List files) {
	  String allowHiddenText = iParameters.getProperty("AllowHiddenFiles", "true");
	  Boolean allowHiddenFiles = new Boolean(allowHiddenText);
	  FolderExpander expander = new FolderExpander(this, iSelectionLimit);
	  expander.setAllowHiddenFiles(allowHiddenFiles);
	  List allfiles = expander.expandFolders(files);
	  if (!expander.isCanceled())
	    iTableModel.addFiles(allfiles);	 	  
	}
	
	/**
	 * Overwrites the fields of the shared constraints object and registers it.
	 * GridBagLayout.setConstraints stores a copy, so one object can be reused for every component.
	 */
	private void addItem(Container cont, JComponent comp, GridBagConstraints c, Insets insets, int x, int y, int w, int h, int a, int f) {
		c.insets = insets;
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = w;
		c.gridheight = h;
		c.anchor = a;
		c.fill = f;
		GridBagLayout gbl = (GridBagLayout)cont.getLayout();
		gbl.setConstraints(comp, c);
		cont.add(comp);
	}
	
	private void build() {
		
		iTableModel = new FilesTableModel();
		iTableModel.addTableModelListener(new OnTableModelChanged());
		iTable = new FilesTable(iTableModel);
		iTable.getSelectionModel().addListSelectionListener(new OnSelectionChanged());
		iTable.setTransferHandler(new FileTransferHandler());
		InputMap imap = iTable.getInputMap();
		// Binds the platform menu shortcut plus V (Ctrl or Cmd) on the table to the standard paste
		// action, which imports the clipboard through the table's FileTransferHandler.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), TransferHandler.getPasteAction().getValue(Action.NAME));
		ActionMap map = getActionMap();
		map.put(TransferHandler.getPasteAction().getValue(Action.NAME),TransferHandler.getPasteAction());
		iScrollPane = new JScrollPane(iTable);
		// Asks for a small default viewport of 500 by 70 pixels. The layout weights let it grow.
		iTable.setPreferredScrollableViewportSize(new Dimension(500, 70));
		iAddButton = new JButton(Resources.translate("mfu.caption.Add"));
		iAddButton.addActionListener(new OnAddClicked());
		iRemoveButton = new JButton(Resources.translate("mfu.caption.Remove"));
		iRemoveButton.addActionListener(new OnRemoveClicked());
		iUploadButton = new JButton(Resources.translate("mfu.caption.Upload"));
		iUploadButton.setBackground(new java.awt.Color(214,147,2));
		iUploadButton.addActionListener(new OnUploadClicked());
		iResetButton = new JButton(Resources.translate("mfu.caption.Reset"));
		iResetButton.addActionListener(new OnResetClicked());
		iReturnButton = new JButton(Resources.translate("mfu.caption.Close"));
		iReturnButton.addActionListener(new OnReturnClicked());
		iReturnButton.setVisible(false);
		iCopyApprovalSettingsCheckBox = new JCheckBox(Resources.translate("mfu.caption.CopyApprovalSettings"));
		iCopyApprovalSettingsCheckBox.setBackground(Color.WHITE);
		iCopyApprovalSettingsCheckBox.addActionListener(new OnCopyApprovalSettings());
		iStartApprovalCycleCheckBox = new JCheckBox(Resources.translate("mfu.caption.StartApprovalCycle"));
		iStartApprovalCycleCheckBox.setBackground(Color.WHITE);
		iStartApprovalCycleCheckBox.addActionListener(new OnStartApprovalCycle());
		iSummaryLabel = new JLabel(Resources.translate("mfu.feedback.NFiles",new Integer(0)));
	}
	
	/**
	 * The scroll pane spans rows 0–4 of column 0 with weight 1 and takes all spare space, and the
	 * buttons fill rows 0–4 of column 1 with weight 0. After five increments y is 5, so the label
	 * lands on row 6 and the checkboxes on rows 7 and 8. A gridwidth of 0 is
	 * GridBagConstraints.REMAINDER, so they span the full width.
	 */
	private void doTheLayout() {
		GridBagLayout lay = new GridBagLayout();
		setLayout(lay);
		GridBagConstraints c1 = new GridBagConstraints();
		Insets insets = new Insets(2, 2, 2, 2);		
		int y = 0;
		c1.weightx = 1.0;
		c1.weighty = 1.0;
		addItem(this, iScrollPane, c1, insets, 0, y, 1, 5, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	  c1.weightx = 0.0;
	  c1.weighty = 0.0;
	  addItem(this, iAddButton, c1, insets, 1, y++, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		addItem(this, iRemoveButton, c1, insets, 1, y++, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		addItem(this, iUploadButton, c1, insets, 1, y++, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		addItem(this, iResetButton, c1, insets, 1, y++, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		addItem(this, iReturnButton, c1, insets, 1, y++, 1, 1, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL);		
		addItem(this, iSummaryLabel, c1, insets, 0, y+1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		addItem(this, iCopyApprovalSettingsCheckBox, c1, insets, 0, y+2, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		addItem(this, iStartApprovalCycleCheckBox, c1, insets, 0, y+3, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
	}
	
	/**
	 * Cancels running transfers before shutting the factory down.
	 */
	public void destroy() {
		iUploadTransferTaskFactory.cancelAllTasks();
		iUploadTransferTaskFactory.shutdown();
	}
	
	/**
	 * Asks the hosting page's getDueDateText() for the due date. Any failure is logged and yields
	 * an empty string, so Upload still proceeds.
	 */
	private String getApprovalDueDate() throws Exception
	{
		String due = "";
		
		sLogger.info( "Calling JS: " + "getDueDateText()" );
		try
		{
			due = JSConnect.executeJSCommand( iApplet, "getDueDateText();" );
			sLogger.info( "Calling JS: " + "getDueDateText() returned " + due );
		}catch( Exception e )
		{
			sLogger.fatal(this,e);
		}
		
		return due;
	}
	
	/**
	 * Sends, for example, "showHideDueDate(true);" to the page. Failures are only logged.
	 */
	private void showHideDueDate(boolean show)
	{
		sLogger.info( "Calling JS: " + "showHideDueDate(" + (show?"true":"false") + ")"  );
		try
		{
			JSConnect.executeJSCommand( iApplet, "showHideDueDate(" + (show?"true":"false") + ");" );
		}catch( Exception e )
		{
			sLogger.fatal(this,e);
		}
	}

	/**
	 * Builds the feedback window, wires cancel and close to it, hands cloned row data and approval
	 * settings to a new transfer, starts it, and then shows the window. Any exception on the way
	 * is logged and the upload is abandoned.
	 */
	private class OnUploadClicked implements ActionListener	{
		public void actionPerformed(ActionEvent e) {
			try {
				// Defaults to a modal dialog unless ModalFeedbackDialog is something other than
				// "true".
				String modalText = iParameters.getProperty("ModalFeedbackDialog", "true");
				Boolean modal = new Boolean(modalText);

				UploadFeedbackContainer feedbackcontainer;

				if (modal) {
					Frame owner = getFrameForComponent(UploadPanel.this);
					// A modal dialog needs an owning Frame. Without one the upload is not started.
					if (owner == null) return;
					feedbackcontainer = new UploadFeedbackDialog(owner,
						Resources.translate("mfu.title.feedback.Upload"));
				} else
					feedbackcontainer = new UploadFeedbackFrame(Resources
						.translate("mfu.title.feedback.Upload"));

				String destinationDetails = iParameters.getProperty("DestinationDetails");
				feedbackcontainer.getUploadFeedbackPanel().setDestinationDetails(destinationDetails);

				HttpUploadTransferTask transfer = iUploadTransferTaskFactory
					.newHttpUploadTransfer(iParameters);
				feedbackcontainer.getUploadFeedbackPanel().addCancelListener(
					new OnCancelClicked(transfer));
				feedbackcontainer.getUploadFeedbackPanel().addCloseListener(
					new OnCloseClicked(feedbackcontainer));
				// Shallow clones mean that later table edits or removals do not change the lists
				// the transfer is working from.
				transfer.setSource((List) iTableModel.iFiles.clone(), (List)iTableModel.iDocumentNames.clone(), (List)iTableModel.iDescriptions.clone());
				// The due date is read from the page at the moment Upload is clicked.
				transfer.setApprovalSettings(iCopyApprovalSettingsCheckBox.isSelected(), iStartApprovalCycleCheckBox.isSelected(), getApprovalDueDate());
				transfer.addTransferListener(new OnTransfer(feedbackcontainer,
					transfer));
				// Reset before the task starts, because its listener may set the flag as soon as
				// it runs.
				errorsEncountered = false;
				iUploadTransferTaskFactory.executeTransferTask(transfer);
				feedbackcontainer.setLocationRelativeTo(iUploadButton);
				feedbackcontainer.pack();
				// A modal dialog blocks here until hideFeedbackDialog or Close hides it. A frame
				// returns at once, so the lines after it run while the transfer may still be under
				// way.
				feedbackcontainer.setVisible(true);
				if (feedbackcontainer.isVisible())
					feedbackcontainer.toFront();
				if (errorsEncountered)
					iSummaryLabel.setText(Resources
						.translate("mfu.feedback.UploadFailed"));
				else {
					iSummaryLabel.setText(Resources
						.translate("mfu.feedback.UploadCompleted"));	
					// Passing modal means the post-processor never runs automatically for a frame.
					doPostProcess(modal);
				}
			}catch(Exception ex) {
				sLogger.error("Failed to start upload", ex);
			}
		}
	}

	/**
	 * Lets the modal JDialog and the non-modal JFrame be handled alike. Apart from
	 * getUploadFeedbackPanel, every method is already public on their Swing superclasses.
	 */
	private static interface UploadFeedbackContainer {
		public UploadFeedbackPanel getUploadFeedbackPanel();

		void setVisible(boolean visible);

		boolean isVisible();

		void toFront();

		void dispose();

		void pack();

		void setLocationRelativeTo(Component c);

		void setTitle(String title);
	}

	/**
	 * The window's close box does not close the dialog directly. It calls doCancelOrClose on the
	 * panel.
	 */
	private static class UploadFeedbackDialog extends JDialog implements
		UploadFeedbackContainer {

		private static final long serialVersionUID = 1L;
		private UploadFeedbackPanel iUploadFeedbackPanel;

		public UploadFeedbackDialog(Frame owner, String title) {
			super(owner, title, true);
			iUploadFeedbackPanel = new UploadFeedbackPanel();
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(BorderLayout.CENTER, iUploadFeedbackPanel);
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent ev) {
					iUploadFeedbackPanel.doCancelOrClose();
				}
			});
		}

		public UploadFeedbackPanel getUploadFeedbackPanel() {
			return iUploadFeedbackPanel;
		}
	}

	/**
	 * Non-modal counterpart of UploadFeedbackDialog, with the same close-box routing.
	 */
	private static class UploadFeedbackFrame extends JFrame implements
		UploadFeedbackContainer {

		private static final long serialVersionUID = 1L;
		private UploadFeedbackPanel iUploadFeedbackPanel;

		public UploadFeedbackFrame(String title) {
			super(title);
			iUploadFeedbackPanel = new UploadFeedbackPanel();
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(BorderLayout.CENTER, iUploadFeedbackPanel);
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent ev) {
					iUploadFeedbackPanel.doCancelOrClose();
				}
			});
		}

		public UploadFeedbackPanel getUploadFeedbackPanel() {
			return iUploadFeedbackPanel;
		}
	}

	/**
	 * Only hides the window. Listener removal and disposal happen in hideFeedbackDialog.
	 */
	private static class OnCloseClicked implements ActionListener {
		private UploadFeedbackContainer iUploadFeedbackContainer;

		OnCloseClicked(UploadFeedbackContainer container) {
			iUploadFeedbackContainer = container;
		}

		public void actionPerformed(ActionEvent e) {
			iUploadFeedbackContainer.setVisible(false);
		}
	}

	private static class OnCancelClicked implements ActionListener {
		private HttpUploadTransferTask iTransfer;

		OnCancelClicked(HttpUploadTransferTask transfer) {
			iTransfer = transfer;
		}

		public void actionPerformed(ActionEvent e) {
			iTransfer.cancel();
		}
	}

	/**
	 * Receives events from one transfer and mirrors them into the table, the feedback panel and
	 * the window title. The byte counters are reset on each trigger and drive the percentage
	 * shown.
	 */
	private class OnTransfer implements TransferListener {

		private HttpUploadTransferTask iTransfer;
		private UploadFeedbackContainer iUploadFeedbackContainer;
		private long iPreviousTime;
		private long iCurrentNumberOfBytes;
		private long iTotalNumberOfBytes;
		private File iCurrentFile;

		OnTransfer(UploadFeedbackContainer feedbackdlg,
			HttpUploadTransferTask transfer) {
			iUploadFeedbackContainer = feedbackdlg;
			iTransfer = transfer;
		}

		private void feedback() {
			// Posted with invokeLater so the title is changed on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Example: 250 of 1000 bytes gives 25 percent. With a zero total and nothing
					// read, 0.0/0 is NaN, which casts to 0.
					int completed = (int) (100.0 * iCurrentNumberOfBytes / iTotalNumberOfBytes);
					iUploadFeedbackContainer.setTitle(Resources.translate(
						"mfu.feedback.title", new Integer(completed),
						iCurrentFile.getName()));
				}
			});
		}

		/**
		 * Every call is forwarded to the panel, but only positive counts are added. The title is
		 * refreshed at most once per 1000 ms, counted from the last refresh or from the start of
		 * the current file.
		 */
		public void dataRead(long nbytes) {
			iUploadFeedbackContainer.getUploadFeedbackPanel().dataRead(nbytes);
			if (nbytes > 0) {
				iCurrentNumberOfBytes += nbytes;
				long now = System.currentTimeMillis();
				if (now - iPreviousTime >= 1000) {
					iPreviousTime = now;
					feedback();
				}
			}
		}

		/**
		 * Marks the run as failed, turns every Pending or Started row into Canceled, and closes
		 * the window.
		 */
		public void transferCanceled() {
			errorsEncountered = true;
			iTableModel.cancelActive();
			iUploadFeedbackContainer.getUploadFeedbackPanel().transferCanceled();
			hideFeedbackDialog();
		}

		/**
		 * The server response is decoded as UTF-8. Non-blank text becomes part of the row's Done
		 * status. The title is refreshed without waiting for the one-second throttle.
		 */
		public void transferCompleted(Object source, byte[] response) {
			int index = iTableModel.indexOfFile(source);
			if (index >= 0) {
				iTable.scrollRowToVisible(index);
				String text = EncodingUtil.getString(response, "UTF-8");
				
				if ((text != null) && (text.trim().length() > 0)) 
				  iTableModel.iStatuses.set(index, Resources.translate("mfu.status.DoneWithMessage", text.trim()));
				else
				  iTableModel.iStatuses.set(index, Resources.translate("mfu.status.Done"));
				
				iTableModel.fireTableCellUpdated(index, iTableModel
					.getStatusColumnIndex());
			}
			iUploadFeedbackContainer.getUploadFeedbackPanel().transferCompleted(
				source, response);
			feedback();
		}

		/**
		 * A null source has no row to mark. This event does not close the window, and the failure
		 * only shows in the table and in the flag.
		 */
		public void transferFailed(Object source, Exception e) {
			errorsEncountered = true;

			if (source != null) {
				int index = iTableModel.indexOfFile(source);
				if (index >= 0) {
					iTable.scrollRowToVisible(index);
					iTableModel.iStatuses.set(index, Resources.translate(
						"mfu.status.FailedWithMessage", e.getMessage()));
					iTableModel.fireTableCellUpdated(index, iTableModel
						.getStatusColumnIndex());
				}
			}
		}
		
		public void transferDone(List files)
		{
			iUploadFeedbackContainer.getUploadFeedbackPanel().transferDone(files);
			// The two-second sleep runs on the event dispatch thread, so the window shows
			// "completed" for that time. Then hideFeedbackDialog queues its disposal.
			SwingUtilities.invokeLater(new Runnable() {
      	public void run() {
          iUploadFeedbackContainer.setTitle(
              Resources.translate("mfu.feedback.UploadCompleted")
          );  
      		try 
      		{ 
      			Thread.sleep(2*1000); 
      		} catch (InterruptedException ie) 
      		{
      		}    			
          hideFeedbackDialog();          
      	}
      });
		}

		/**
		 * Resets the throttle clock for the new file and records it for the title. The source must
		 * be a File for the cast to work.
		 */
		public void transferStarted(Object source, long contentLength) {
			int index = iTableModel.indexOfFile(source);
			if (index >= 0) {
				iTable.scrollRowToVisible(index);
				iTableModel.iStatuses.set(index, Resources
					.translate("mfu.status.Started"));
				iTableModel.fireTableCellUpdated(index, iTableModel
					.getStatusColumnIndex());
			}
			iUploadFeedbackContainer.getUploadFeedbackPanel().transferStarted(
				source, contentLength);
			iPreviousTime = System.currentTimeMillis();
			iCurrentFile = (File) source;
		}

		/**
		 * Marks the first files.size() rows Pending by position. This relies on the list matching
		 * the table's row order that was cloned at upload.
		 */
		public void transferTriggered(List files, long nBytes) {
			iUploadFeedbackContainer.getUploadFeedbackPanel().transferTriggered(
				files, nBytes);
			iCurrentNumberOfBytes = 0;
			iTotalNumberOfBytes = nBytes;

			if ( files != null ) {
				for (int index = 0; index < files.size(); index++) {
					iTableModel.iStatuses.set(index, Resources
						.translate("mfu.status.Pending"));
					iTableModel.fireTableCellUpdated(index, iTableModel
						.getStatusColumnIndex());
				}
			}
		}

		/**
		 * Detaches this listener before the window goes away, so no later event touches a disposed
		 * window. The hiding and disposal then run on the event dispatch thread.
		 */
		private void hideFeedbackDialog() {
			iTransfer.removeTransferListener(this);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					iUploadFeedbackContainer.setVisible(false);
					iUploadFeedbackContainer.getUploadFeedbackPanel()
						.removeCancelListeners();
					iUploadFeedbackContainer.getUploadFeedbackPanel()
						.removeCloseListeners();
					iUploadFeedbackContainer.dispose();
				}
			});
		}
	}

	/**
	 * Upload and Reset are enabled exactly when the table has at least one row, and the label
	 * shows the row count.
	 */
	private class OnTableModelChanged implements TableModelListener {
		public void tableChanged(TableModelEvent e) {
			TableModel model = (TableModel) e.getSource();
			iUploadButton.setEnabled(model.getRowCount() > 0);
			iResetButton.setEnabled(model.getRowCount() > 0);
			iSummaryLabel.setText(Resources.translate("mfu.feedback.NFiles",
				new Integer(model != null ? model.getRowCount() : 0)));
		}
	}

	private class OnSelectionChanged implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e)	{
			// Ignores intermediate events while a drag selection is still changing.
			if (e.getValueIsAdjusting()) return;
			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			iRemoveButton.setEnabled(!lsm.isSelectionEmpty());
		}
	}

	/**
	 * Rows come from JTable.getSelectedRows in ascending order, which removeFiles relies on.
	 */
	private class OnRemoveClicked implements ActionListener	{
		public void actionPerformed(ActionEvent e)	{
			int rows[] = iTable.getSelectedRows();
			if (rows == null || rows.length <= 0) 	return;
			iTableModel.removeFiles(rows);
		}
	}
	
	/**
	 * Starting an approval cycle requires copying approval settings. Checking this box forces the
	 * copy box on and shows the due date, while unchecking it leaves the copy box alone.
	 */
	private class OnStartApprovalCycle implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if (iStartApprovalCycleCheckBox.isSelected() && !iCopyApprovalSettingsCheckBox.isSelected())
			{
				iCopyApprovalSettingsCheckBox.setSelected(true);
				showHideDueDate(true);
			}
		}
	}
	
	/**
	 * Keeps the start-cycle box equal to the copy box in both directions. The due-date field
	 * follows the copy box.
	 */
	private class OnCopyApprovalSettings implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if (iCopyApprovalSettingsCheckBox.isSelected() != iStartApprovalCycleCheckBox.isSelected())
			{
				iStartApprovalCycleCheckBox.setSelected(iCopyApprovalSettingsCheckBox.isSelected());
			}
			showHideDueDate(iCopyApprovalSettingsCheckBox.isSelected());
		}
	}
	
	private class OnResetClicked implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			iTableModel.removeAllFiles();
		}
	}
	
	/**
	 * Passes true so the post-processor runs whenever one is set, even after a non-modal upload.
	 */
	private class OnReturnClicked implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			doPostProcess(true);
		}
	}

	/**
	 * The chooser is created once and reused, so it keeps its directory between clicks. Its first
	 * directory comes from the user properties.
	 */
	private class OnAddClicked implements ActionListener
	{
		private JFileChooser iChooser = null;
		public void actionPerformed(ActionEvent e)
		{
			if ( iChooser == null )
			{
				iChooser = new JFileChooser();
				iChooser.setMultiSelectionEnabled(true);
				iChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				String path = iUserProperties.getProperty(sAddFilesPath);
				if ( path != null )
				{
					File dir = new File(path);
					iChooser.setCurrentDirectory(dir);
				}
			}
			
			// File hiding is recomputed on every click, so later parameter changes take effect.
			String allowHiddenText = iParameters.getProperty("AllowHiddenFiles", "true");
			Boolean allowHiddenFiles = new Boolean(allowHiddenText);
			if ( allowHiddenFiles != null )
			{
				iChooser.setFileHidingEnabled(!allowHiddenFiles.booleanValue());
			}
			
			// Approving a single directory opens it and shows the chooser again instead of adding
			// it. Several items, or a single file, are added, with folders expanded by addFiles.
			// An empty selection ends the loop.
			for ( ;; )
			{
				int result = iChooser.showOpenDialog(UploadPanel.this);
				if ( result != JFileChooser.APPROVE_OPTION )
					return;				
				File[] files = iChooser.getSelectedFiles();
				if ( files != null && files.length > 0 )
				{
					if ( files.length == 1 )
					{// change directory to current selection
						File sel = files[ 0 ];
						if ( sel.isDirectory() )
						{
							iChooser.setCurrentDirectory(sel);
							continue;
						}
					}
					addFiles(files);
					break;
				}
				break;
			}
			
			// Saves the directory the chooser ended in, so the next session starts there.
			File dir = iChooser.getCurrentDirectory();
			if ( dir != null )
				iUserProperties.setProperty(sAddFilesPath, dir.getAbsolutePath());
			else
				iUserProperties.remove(sAddFilesPath);
		}		
	}
	
	/**
	 * Accepts only the standard Java file-list flavor, as produced by dragging files from the
	 * desktop or by copying them to the clipboard.
	 */
	private class FileTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			return getFlavor(transferFlavors) != null;
		}		
		
		public boolean importData(JComponent comp, Transferable transferable ) {
			// Only imports into the files table itself. On a failed read the trace is printed and
			// false is returned.
			if ( !(comp instanceof FilesTable) ) return false;
			DataFlavor flavor = getFlavor(transferable.getTransferDataFlavors());
			if (flavor != null) {
				try {
					List files = (List) transferable.getTransferData(flavor);					
					addFiles(files);					
					return true;
				} catch (UnsupportedFlavorException ufe) {
					ufe.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
	        return false;
		}
		
		private DataFlavor getFlavor(DataFlavor[] flavors) {
			for (int i = 0; i < flavors.length; i++) {
				if (flavors[i].equals(DataFlavor.javaFileListFlavor)) {
					return flavors[i];
				}
			}
			return null;
		}
	}
	
	/**
	 * Row i is described by entry i of each of the four lists. Every add and remove changes all
	 * four together, so they always have the same length.
	 */
	private static class FilesTableModel extends AbstractTableModel {
	
		private static final long serialVersionUID = 1L;		
		private ArrayList iFiles;
		private ArrayList iDocumentNames;
		private ArrayList iDescriptions;
		private ArrayList iStatuses;
		
		private String[] iHeaders;
		
		FilesTableModel() {
			String[] cols = {
				Resources.translate("mfu.colname.Name"),
				Resources.translate("mfu.colname.Description"),	
				Resources.translate("mfu.colname.Size"),
				Resources.translate("mfu.colname.ModifiedDate"),
				Resources.translate("mfu.colname.Path"),
				Resources.translate("mfu.colname.Status")
			};
			iHeaders = new String[cols.length];
			for (int i = 0; i < cols.length; i++)
			{
				iHeaders[ i ] = cols[ i ];
			}
			iFiles = new ArrayList<File>();
			iDocumentNames = new ArrayList<String>();
			iDescriptions = new ArrayList<String>();
			iStatuses = new ArrayList<String>();
		}
		
		public int getColumnCount() { return iHeaders.length; }

		public String getColumnName(int column) { return iHeaders[column]; }

		public int getRowCount() { return iFiles.size(); }
		
		/**
		 * Only the name and description columns are stored. Edits to other columns and
		 * out-of-range rows are ignored.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) 
		{
			switch ( columnIndex )
			{
				case 0: // name
					if ( rowIndex >= 0 && rowIndex < iDocumentNames.size() )
					{
						iDocumentNames.set(rowIndex, aValue);
					}				
					break;
				case 1: // description
					if ( rowIndex >= 0 && rowIndex < iDescriptions.size() )
					{
						iDescriptions.set(rowIndex, aValue);
					}				
					break;				
				case 2: // size
					break;
				case 3: // last modified
					break;					
				default:
					break;				
			}			
		}
		
		/**
		 * The name column shows the editable document name rather than the file's own name. Size
		 * and date are returned as Long and Date and formatted by their renderers.
		 */
		public Object getValueAt(int rowIndex, int columnIndex)	{
			Object retval = null;
			
			File aFile = (File) iFiles.get(rowIndex);
			String aDocumentName = (String) iDocumentNames.get(rowIndex);
			String aDescription = (String) iDescriptions.get(rowIndex);
			
			if (aFile == null) return null;
			
			if (columnIndex == getNameColumnIndex())
				retval = aDocumentName;
			else if (columnIndex == getDescriptionColumnIndex())
				retval = aDescription;
			else if (columnIndex == getSizeColumnIndex())
				retval = new Long(aFile.length());
			else if (columnIndex == getLastModifiedColumnIndex())
				retval = new java.util.Date(aFile.lastModified());
			else if (columnIndex == getPathColumnIndex())
				retval = aFile.getAbsolutePath();
			else if (columnIndex == getStatusColumnIndex())
				retval = iStatuses.get(rowIndex);
			
			return retval;
		}

		/**
		 * Appends rows with the file name, a default description and NotStarted status, and fires
		 * one insert event for the whole range. Example: three existing rows plus two files fires
		 * rows 3 to 4.
		 */
		void addFiles(List files) {
			if (files == null || files.size() <= 0) 	return;
			int nFiles = files.size();
			int firstRow = iFiles.size();
			int lastRow = firstRow + nFiles - 1;
			Iterator iter = files.iterator();
			while (iter.hasNext()) {
				File aFile = (File)iter.next();
				iFiles.add(aFile);
				iDocumentNames.add(aFile.getName());
				iDescriptions.add(Resources.translate("mfu.defaults.description"));
				iStatuses.add(Resources.translate("mfu.status.NotStarted"));
			}
			fireTableRowsInserted(firstRow, lastRow);
		}

		/**
		 * indexOf uses File.equals, which compares paths, so one path added twice matches both
		 * rows. The scan then prefers the row holding the exact instance. Example: rows 1 and 4
		 * share a path and source is the instance at row 4, so 4 is returned. If no row holds that
		 * instance, the first match is kept.
		 */
		int indexOfFile(Object source) {
			int index = iFiles.indexOf(source);
			if(index != iFiles.lastIndexOf(source)){
			  // the same file was added more than once; prefer the entry holding this very instance
			  sLogger.debug("object: " + source + " duplicate files: " + index + ", " + iFiles.lastIndexOf(source));
			  for (int i=index; i<iFiles.size(); i++) {
			    if (source == iFiles.get(i)) {
			      sLogger.debug("selects: " + i + " " + iFiles.get(i));
			      index = i;
			      break;
			    }
			  }
			}
			return index;
		}

		/**
		 * Statuses are compared as translated strings, so the displayed text also serves as each
		 * row's state.
		 */
		void cancelActive() {
			for (int i = 0; i < iStatuses.size(); i++) {
				String s = (String) iStatuses.get(i);
				if (s.equals(Resources.translate("mfu.status.Pending")) || s.equals(Resources.translate("mfu.status.Started"))) {
					iStatuses.set(i, Resources.translate("mfu.status.Canceled"));
					fireTableCellUpdated(i, getStatusColumnIndex());
				}
			}
		}
		
		/**
		 * These indices must agree with the header order in the constructor and with setValueAt
		 * and FilesTable.isCellEditable.
		 */
		int getNameColumnIndex() 					{ return 0; }
		int getDescriptionColumnIndex() 	{ return 1; }
		int getSizeColumnIndex() 					{ return 2;	}
		int getLastModifiedColumnIndex() 	{ return 3; }
		int getPathColumnIndex() 					{ return 4; }
		int getStatusColumnIndex()				{ return 5; }
		
		/**
		 * Fires no event when already empty, so the buttons and label keep their state.
		 */
		void removeAllFiles()
		{
			if ( iFiles.isEmpty() )
				return;
			iFiles.clear();
			iDocumentNames.clear();
			iDescriptions.clear();
			iStatuses.clear();
			fireTableDataChanged();
		}
		
		/**
		 * Removes from the last selected row backwards, so earlier removals do not shift indices
		 * still to be removed. Example: rows {1,3} removes 3 first, then 1. One delete event
		 * covers rows[0] through the last row, even when the selection has gaps.
		 */
		void removeFiles(int[] rows) {
			if (rows == null || rows.length <= 0)		return;
			int nRows = rows.length;
			for (int i = 0; i < nRows; i++) {
				iFiles.remove(rows[nRows - i - 1]);
				iDocumentNames.remove(rows[nRows - i - 1]);
				iDescriptions.remove(rows[nRows - i - 1]);
				iStatuses.remove(rows[nRows - i - 1]);
			}
			fireTableRowsDeleted(rows[0], rows[nRows - 1]);
		}
	}
	
	/**
	 * Column widths come from the font's width of sample strings, so they scale with the
	 * look-and-feel font.
	 */
	private static class FilesTable extends JTable {
		private static final long serialVersionUID = 1L;
		FilesTable(FilesTableModel m) {
			super(m);
			FontMetrics fm = getFontMetrics(getFont());
			int wN = fm.stringWidth("MMMMMMMMMMMMMMM");
			int wC = fm.stringWidth("MMMMMMMMMMMMMMM");
			int wS = fm.stringWidth(" 999.9 MB ");
			int wD = fm.stringWidth("MM/MM/MM MM:MM MM");
			int wP = fm.stringWidth("MMMMMMMMMMMMMMM");
			FileHeaderRenderer fhr = new FileHeaderRenderer();
			FileCellRenderer fcr = new FileCellRenderer();
			TableColumnModel columnModel = getColumnModel();
			TableColumn col = columnModel.getColumn(m.getNameColumnIndex());
			col.setHeaderRenderer(fhr);
			col.setCellRenderer(fcr);
			col.setPreferredWidth(wN);
			
			col = columnModel.getColumn(m.getDescriptionColumnIndex());
			col.setHeaderRenderer(fhr);
			col.setCellRenderer(fcr);
			col.setPreferredWidth(wC);
			
			col = columnModel.getColumn(m.getSizeColumnIndex());
			col.setCellRenderer(new FileSizeRenderer());
			FileHeaderRenderer fileSizeHeaderRenderer = new FileHeaderRenderer();
			fileSizeHeaderRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
			col.setHeaderRenderer(fileSizeHeaderRenderer);
			col.setPreferredWidth(wS);
			
			col = columnModel.getColumn(m.getLastModifiedColumnIndex());
			col.setCellRenderer(new LastModifiedDateRenderer());
			col.setHeaderRenderer(fhr);
			col.setPreferredWidth(wD);
			
			col = columnModel.getColumn(m.getPathColumnIndex());
			col.setHeaderRenderer(fhr);
			col.setCellRenderer(fcr);
			col.setPreferredWidth(wP);
			col = columnModel.getColumn(m.getStatusColumnIndex());
			col.setHeaderRenderer(fhr);
			col.setCellRenderer(fcr);
			col.setPreferredWidth(wN);
			
			setShowGrid(false);
		}		
		
		/**
		 * Stretches the table to fill the viewport when it has fewer rows than fit. The empty area
		 * below the rows then belongs to the table and accepts drops.
		 */
		public boolean getScrollableTracksViewportHeight() {
			Container viewport = getParent();
			if (!(viewport instanceof JViewport)) return false;
			return getPreferredSize().height < viewport.getHeight();
		}
		
		/**
		 * Only name and description can be edited, matching what setValueAt stores.
		 */
		public boolean isCellEditable(int row, int column) {
			switch ( column )
			{
				case 0:
				case 1:
					return true;
				default:
					return false;
			}			
		}
		/**
		 * Scrolls so that column 0 of the row is in view, and repaints so status changes show at
		 * once.
		 */
		public void scrollRowToVisible(int row)
		{
			scrollRectToVisible(getCellRect(row,0,true));
			repaint();
		}
	}
	
	/**
	 * Header cell that takes its colors and font from the table's header and adds 4 pixels of side
	 * padding inside the standard header border.
	 */
	private static class FileHeaderRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		FileHeaderRenderer() {
			setIconTextGap(5);
			setHorizontalTextPosition(SwingConstants.LEFT);
			Border b1 = UIManager.getBorder("TableHeader.cellBorder");
			Border b2 = new EmptyBorder(0, 4, 0, 4);
			setBorder(new CompoundBorder(b1, b2));
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
			String text = value == null ? "" : value.toString();
			setText(text);
			if (table != null) {
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					setFont(header.getFont());
				}
			}
			return this;
		}
	}
	
	private static class FileCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Adds 2 pixels of side padding around the default border. String values also become the
		 * tooltip, so truncated names and paths can be read in full.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 2, 0, 2)));
			if (value instanceof String) {
				setToolTipText((String)value);
			}
			return this;
		}
	}
	
	/**
	 * Right-aligned cell that shows a Long byte count through Resources.formatNumberOfBytes. A
	 * null value becomes an empty string.
	 */
	private static class FileSizeRenderer extends FileCellRenderer {
		
		private static final long serialVersionUID = 1L;

		public FileSizeRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
		
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
			if (value == null) {
				value = "";
			} else if (value instanceof Long) {
				long nbytes = ((Long) value).longValue();
				value = Resources.formatNumberOfBytes(nbytes);
			}
			return super.getTableCellRendererComponent(table, value, isSelected,
				hasFocus, row, column);
		}
	}
	
	/**
	 * Formats a Date through the "mfu.renderer.LastModifiedDate" pattern. A null value becomes an
	 * empty string.
	 */
	private static class LastModifiedDateRenderer extends FileCellRenderer {
		
		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			if (value == null) {
				value = "";
			} else if (value instanceof java.util.Date) {
				value = Resources.translate("mfu.renderer.LastModifiedDate",
					value);
			}
			return super.getTableCellRendererComponent(table, value, isSelected,
				hasFocus, row, column);
		}
	}
}
