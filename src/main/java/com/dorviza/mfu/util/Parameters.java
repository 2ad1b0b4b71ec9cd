package com.dorviza.mfu.util;

/**
 * This class is a utility class that defines constants
 * and help structures related to the definition and use of
 * applet parameters in MFU.
 *
 */
public class Parameters {

	/**
	 * The different parameters that can be given when calling the
	 * MFU. These parameter names should not be changed(the values),
	 * otherwise this breaks the use of the applet.
	 */
	public final static String sServerURL = "ServerURL";
	public final static String sFileFieldName = "FileFieldName";
	public final static String sEncoding = "Encoding";
	public final static String sLanguage = "Language";
	public final static String sForward = "Forward";
	public final static String sForwardTarget = "ForwardTarget";
	public final static String sForwardParameters = "ForwardParameters";
	public final static String sAllowHiddenFiles = "AllowHiddenFiles";
	public final static String sCookieName = "CookieName";
	public final static String sCookieValue = "CookieValue";
	public final static String sModalFeedbackDialog = "ModalFeedbackDialog";
	public final static String sDestinationDetails = "DestinationDetails";
	public final static String sShowApprovalSettings = "ShowApprovalSettings";
	/**
	 * A new parameter must also be listed in sSupportedParameters, the only list getAllParameters
	 * reads, and in sParameterInfo.
	 */
	public final static String sCanStartApproval = "CanStartApproval";

	/**
	 * Array with all possible parameter
	 * names supported by the MFU.
	 */
	private final static String[] sSupportedParameters = {
		sServerURL,
		sFileFieldName,
		sEncoding,
		sLanguage,
		sForward,
		sForwardTarget,
		sForwardParameters,
		sAllowHiddenFiles,
		sCookieName,
		sCookieValue,
		sModalFeedbackDialog,
		sDestinationDetails,
		sShowApprovalSettings,
		sCanStartApproval
	};

	/**
	 * Lazily built array of all parameter names.
	 */
	private static String[] sAllParameters = null;

	/**
	 * Number of other parameters that can be given that
	 * should not be interpreted.
	 * E.g FieldName1="MyParam",FieldValue1="MyValue"
	 */
	public final static int sNumberOfExtraFormParameters = 16;
	public final static String sExtraFormParameterName = "FieldName";
	/**
	 * The count of 16 is also written out in the sParameterInfo descriptions, so changing
	 * sNumberOfExtraFormParameters means updating that text as well.
	 */
	public final static String sExtraFormParameterValue = "FieldValue";

	/**
	 * The default encoding for accessing servlets
	 */
	public final static String sDefaultEncoding = "UTF-8";

	/**
	 * The default language settings
	 */
	public final static String sDefaultLanguage = "en";

	/**
	 * The default allow hidden files
	 */
	public final static String sDefaultAllowHiddenFiles = "true";

	/**
	 * The default modal feedback dialog
	 */
	public final static String sDefaultModalFeedbackDialog = "true";

	/**
	 * The default show approval settings
	 */
	public final static String sDefaultShowApprovalSettings = "false";

	/**
	 * The default start approval control
	 */
	public final static String sDefaultCanStartApproval = "true";

	/**
	 * Info about the different possible parameters.
	 * (name, data type, description)
	 */
	 public static final String[][] sParameterInfo =
	 {
		{
			sServerURL,
			"URL",
			"Web Server URL that will process the upload.  It could be the URL of a JSP, PHP, CGI, ASP,... server side script.  Mandatory parameter"
		},
		{
			sFileFieldName,
			"String",
			"Name of the FILE input HTML form field needed for upload."
		},
		{
			sEncoding,
			"IANA charset name",
			"Content charset encoding.  Default is UTF-8"
		},
		{
			sLanguage,
			"Language code",
			"Language or language_country code. Default is en"
		},
		{
			sForward,
			"URL",
			"URL to redirect to once upload is completed. The target frame can be specified using ForwardTarget parameter (see below)."
		},
		{
			sForwardTarget,
			"String",
			"Name of the browser frame to redirect to"
		},
		{
			sAllowHiddenFiles,
			"boolean",
			"Allow hidden files to be uploaded (default:true)"
		},
		{
			sCookieName,
			"String",
			"Name of the cookie to pass to the server"
		},
		{
			sCookieValue,
			"String",
			"Value of the cookie to pass to the server"
		},
		{
			sModalFeedbackDialog,
			"boolean",
			"Allow only one upload at the time (default:true)"
		},
		{
			sShowApprovalSettings,
			"boolean",
			"Show Approval controls (default:false)"
		},
		{
			sCanStartApproval,
			"boolean",
			"Show Start Approval controls (default:true)"
		},
		{
			sDestinationDetails,
			"String",
			"Details about the destination to be displayed in the feedback dialog"
		},
		{
			sExtraFormParameterName + "XXX",
			"String",
			"16 extra form parameter names are allowed.  E.g FieldName1=\"MyParam\",FieldValue1=\"MyValue\""
		},
		{
			sExtraFormParameterValue + "XXX",
			"String",
			"16 extra form parameter values are allowed.  E.g FieldName1=\"MyParam\",FieldValue1=\"MyValue\""
		}
	 };

	/**
	 * Constructor of this class. Private so no instances can be made.
	 */
	private Parameters() {
	}

	/**
	 * Returns an array with all possible parameter names.
	 *
	 * @return String[]
	 */
	public synchronized static String[] getAllParameters() {
		// Synchronized so the array is built once. The same array is returned to every caller, so
		// callers must not change it.
		if (sAllParameters == null) { // Lazy load

			int len = sSupportedParameters.length;
			// 14 predefined names plus a name and a value for each extra pair: 14 + 2 * 16 = 46
			// entries.
			String[] retval = new String[len + 2 * sNumberOfExtraFormParameters];

			// copy the predefined parameters
			System.arraycopy(sSupportedParameters, 0, retval, 0, len);

			// and the extra ones
			for (int i = 0; i < sNumberOfExtraFormParameters; i++) {
				// Names and values interleave with a 1-based suffix: for i = 0, retval[14] is
				// "FieldName1" and retval[15] is "FieldValue1"; the last pair, FieldName16 and
				// FieldValue16, sits at 44 and 45.
				retval[len + 2 * i] = new StringBuffer()
					.append(sExtraFormParameterName)
					.append(i + 1).toString();
				retval[len + 2 * i + 1] = new StringBuffer()
					.append(sExtraFormParameterValue)
					.append(i + 1).toString();
			}

			// Published only after it is fully filled, so no caller sees a partial array.
			sAllParameters = retval;
		}

		return sAllParameters;
	}
}
