package com.genexus.uifactory.swt.mdi;

import org.eclipse.swt.widgets.Control;

/**
* An <code>IStatusBar</code> is the status bar of an <code>MDIClient</code>: a control that
* <code>MDIClient.MDILayout</code> places across the bottom of the desktop, and that shows the
* status messages.
*
* @see MDIClient#setStatusBar
* @see SimpleStatusBar
*/

public interface IStatusBar {

	/**
	 * Returns the control that shows the status bar.
	 *
	 * @return the control of the status bar
	 */
	Control getControl();

	/**
	 * Returns the height that the layout gives the status bar.
	 *
	 * @return the height of the status bar
	 */
	int getHeight();

	/**
	 * Shows the string parameter in the status bar.
	 *
	 * @param s String a valid string
	 */
	void statusMsg(String s);
}
