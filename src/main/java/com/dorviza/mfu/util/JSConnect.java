package com.dorviza.mfu.util;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * Runs JavaScript commands in the page that hosts the applet, through
 * LiveConnect.
 */
public class JSConnect {

	/**
	 * Constructor of this class. Private so no instances can be made.
	 */
	private JSConnect() {
	}

	/**
	 * Evaluates the given command in the window of the page that hosts the
	 * applet.
	 *
	 * @param pApplet JApplet
	 * @param pCommand String
	 * @return String the result as text, "" when there is none
	 * @throws Exception when the command fails
	 */
	public static String executeJSCommand(JApplet pApplet, String pCommand) throws Exception {
		Object result = JSObject.getWindow(pApplet).eval(pCommand);
		return (result != null) ? result.toString() : "";
	}
}
