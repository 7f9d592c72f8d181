package com.genexus.uifactory.swt.mdi;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
* A <code>SimpleStatusBar</code> is the default status bar of an <code>MDIClient</code>: a
* one-line label across the bottom of the desktop that shows the last message.
*
* @see MDIClient#getStatusBar
*/

public class SimpleStatusBar implements IStatusBar {

	Label label;

	/**
	 * Constructs a status bar on the given parent, normally the desktop of an MDIClient.
	 *
	 * @param parent Composite a valid parent widget
	 */
	public SimpleStatusBar(Composite parent) {
		label = new Label(parent, SWT.BORDER);
	}

	public Control getControl() {
		return label;
	}

	public int getHeight() {
		// One line of text, even while there is no message yet
		return label.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
	}

	public void statusMsg(String s) {
		// SWT's Label.setText rejects null, so s must not be null; each message replaces the last.
		label.setText(s);
	}
}
