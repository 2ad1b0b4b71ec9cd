package com.dorviza.mfu.util;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Flattens files and directories into a list of non-empty regular files, warning once when the
 * list reaches the limit. A cancel is never reset, so it lasts for the life of the object.
 */
public class FolderExpander {
	private static final Log sLogger = LogFactory
			.getLog(FolderExpander.class);

	/**
	 * Allow hidden files to be uploaded.
	 */
	private boolean iAllowHiddenFiles;

	/**
	 * Amount of files to be selected that will trigger the warning dialog.
	 * -1 Never warn.
	 */
	private int iWarnLimit;

	/**
	 * Did the user cancel from the selection warning dialog?
	 */
	private boolean iCanceled;

	/**
	 * The parent of this object, used as parent for the
	 * dialog that warns the user more files are to be uploaded
	 * then have originally been selected.
	 */
	private Component iParent;

	/**
	 * Constructor of this class.
	 * @param pParent the parent of this object
	 * @param pWarnLimit limit of the number of files that will
	 * trigger a warning dialog.
	 */
	public FolderExpander(Component pParent, int pWarnLimit) {
		super();
		iParent = pParent;
		iWarnLimit = pWarnLimit;

		iAllowHiddenFiles = true;
		iCanceled = false;
	}

	/**
	 * Constructor of this class.
	 */
	public FolderExpander() {
		// Without a parent and with a limit of -1, the list size can never equal the limit, so no
		// dialog is ever shown.
		this(null, -1);
	}

	/**
	 * Gets all files below a given directory.
	 *
	 * @param pFile
	 *            File
	 * @return List, or null if canceled
	 */
	public List expandFolder(File pFile) {
		// Each public call starts from a new list.
		return expandFolder(pFile, new ArrayList());
	}

	/**
	 * Gets all files below a given list of directories.
	 *
	 * @param pFiles
	 *            List
	 * @return List
	 */
	public List expandFolders(List pFiles) {
		return expandFolders(pFiles, new ArrayList());
	}

	/**
	 * Gets all files below a given array of directories.
	 *
	 * @param pFiles
	 *            File[]
	 * @return List
	 */
	public List expandFolders(File[] pFiles) {
		return expandFolders(pFiles, new ArrayList());
	}

	/**
	 * Are hidden files expanded as well?
	 * @return boolean
	 */
	public boolean isAllowHiddenFiles() {
		return iAllowHiddenFiles;
	}

	/**
	 * Did a selection get cancelled by the user?
	 * @return boolean
	 */
	public boolean isCanceled() {
		return iCanceled;
	}

	/**
	 * Set if hidden files are accepted or not
	 * @param pAllowHiddenFiles boolean
	 */
	public void setAllowHiddenFiles(boolean pAllowHiddenFiles) {
		iAllowHiddenFiles = pAllowHiddenFiles;
	}


	/**
	 * Recursively adds the non-empty files below pFile to pResult,
	 * asking the user to confirm once the warn limit is reached.
	 * Returns null if the user canceled.
	 */
	private List expandFolder(File pFile, List pResult) {
		// Once canceled, every later call returns null without looking at the file.
		if (iCanceled)
			return null;
		if (pFile == null)
			return pResult;
		if (!pFile.exists()) {
			sLogger.info(new StringBuffer()
							.append("Skipping non-existing file:").append(
									pFile.toString()).toString());
			return pResult;
		}

		if (iAllowHiddenFiles == false && pFile.isHidden()) {
			sLogger.debug(new StringBuffer().append(
					"Skipping hidden file:").append(pFile.toString()).toString());
			return pResult;
		}

		if (pFile.isDirectory()) {
			// list() gives null when the directory cannot be read; such a directory adds nothing.
			String[] lst = pFile.list();

			if (lst == null) {
				return pResult;
			}

			for (int i = 0; i < lst.length; ++i) {
				File child = new File(pFile, lst[i]);

				// A null from a child means the user canceled; returning it at once stops the
				// whole walk.
				if (expandFolder(child, pResult) == null)
					return null;
			}
		} else if (pFile.length() == 0) {
			sLogger.info(new StringBuffer().append("Skipping empty file:")
					.append(pFile.toString()).toString());

		} else {
			pResult.add(pFile);

			// Equality means the dialog shows only once, when the list reaches exactly the limit;
			// after OK the walk goes on with no more warnings. A limit of 0 never fires, since the
			// size is at least 1 here.
			if (pResult.size() == iWarnLimit) {
				int choice = JOptionPane.showConfirmDialog(
						iParent,
						Resources.translate("mfu.warning.SelectionLimitReached",
								new Integer(iWarnLimit)),
						Resources.translate("mfu.title.WARNING"),
						JOptionPane.OK_CANCEL_OPTION);
				// Closing the dialog without choosing counts as cancel too.
				if (choice != JOptionPane.OK_OPTION) {
					iCanceled = true;
					return null;
				}
			}
		}
		return pResult;
	}

	/**
	 * Gets all files below a given array of directories.
	 *
	 * @param pFiles
	 *            File[]
	 * @param pResult
	 *            List
	 * @return List
	 */
	private List expandFolders(File[] pFiles, List pResult) {
		if (pFiles == null) {
			return pResult;
		}

		for (int i = 0; i < pFiles.length; ++i) {
			File file = pFiles[i];

			// A null from a cancel is ignored here: the remaining entries return at once and the
			// partly filled list is returned, so isCanceled() is what tells the two cases apart.
			expandFolder(file, pResult);
		}

		return pResult;
	}

	/**
	 * Gets all files below a given list of directories.
	 *
	 * @param pFiles
	 *            List
	 * @param pResult
	 *            List
	 * @return List
	 */
	private List expandFolders(List pFiles, List pResult) {
		if (pFiles == null) {
			return pResult;
		}

		Iterator iter = pFiles.iterator();
		while (iter.hasNext()) {
			// Each element must be a File or the cast fails.
			File child = (File) iter.next();
			expandFolder(child, pResult);
		}

		return pResult;
	}
}
