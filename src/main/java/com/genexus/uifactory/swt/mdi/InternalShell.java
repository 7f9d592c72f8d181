package com.genexus.uifactory.swt.mdi;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;

/**
* A <code>InternalShell</code> is the interface to an internal Shell (a shell that is contained 
* within a <code>Workspace</code>).
*
* @see Workspace
*/

public class InternalShell extends Composite {

	WorkspaceShell window;
	boolean visible = false;
	private boolean disposing = false;

	/**
	 * Constructs a new instance of this class given its parent, an MDIClient, 
	 * and a style. The internal shell is contained within the MDIClient parameter's
	 * workspace.
	 *
	 * @param client MDIClient a valid parent widget
	 * @param style int the style of widget to construct
	 *
	 */
	public InternalShell(MDIClient client, int style) {
		this(client, "", style);
	}


	/**
	 * Constructs a new instance of this class given its parent,an MDIClient, 
	 * a title and a style. The internal shell is contained within the MDIClient 
	 * parameter's workspace.
	 *
	 * @param client MDIClient a valid parent widget
	 * @param title String the title of the shell
	 * @param style int the style of widget to construct
	 *
	 */
	public InternalShell(MDIClient client, String title, int style) {
		// The composite's parent is a new WorkspaceShell built for it, so every InternalShell has
		// its own frame inside the workspace.
		super(new WorkspaceShell(client.getWorkspace(), title, style), SWT.NONE);
		setVisible(false);
		// The frame can only be read back through getParent(), because the constructor cannot keep
		// a reference to an object it builds inside the super() call.
		window = (WorkspaceShell) getParent();
		// The frame gets its InternalShell here, before the frame is registered with the workspace
		// on the next line.
		window.initialize(this);
		client.getWorkspace().addShell(window, style);
	}

	/**
	 * Sets the visibility of this widget.
	 *
	 * @param visible boolean the new visibility state
	 *
	 */
	public void setVisible(boolean visible) {
		// Only a real change of state does anything. Becoming visible also makes this shell the
		// active one.
		if (visible != this.visible) {
			this.visible = visible;
			super.setVisible(visible);
			if (visible) {
				setActive();
			}
		}
	}

	/**
	 * Begins a local event loop, to wait for the Shell to 
	 * complete.
	 *
	 */
	public void showDialog() {

		// Take over focus by turning on the dialog
		setVisible(true);
		// Modality is set before the loop, so the workspace holds input on this shell while it
		// waits.
		setModal(true);
		Display dis = window.getDisplay();
		// This blocks the caller and pumps events until this shell is disposed. There is no other
		// way out, so closing or disposing the shell is the only way to return.
		while (!isDisposed()) {
			if (!dis.readAndDispatch()) {
				dis.sleep();
			}
		}
	}
	
	/**
	 * Sets whether or not this widget is modal.
	 *
	 * @param modal boolean the new modal state
	 *
	 */
	public void setModal(boolean modal) {
		if (modal) {
			window.getWorkspace().setModal(window);
		} else {
			window.getWorkspace().unsetModal(window);
		}
	}
	
	public boolean isModal() {
		return window.isModal();
	}

	protected WorkspaceShell getWindow() {
		return window;
	}
	/**
	 * Opens the widget.
	 *
	 */
	public void open() {
		setVisible(true);
		// Activates the shell even when it was already visible, in which case setVisible(true)
		// above did nothing.
		setActive();
	}
	
	/**
	 * Makes this widget the active widget in the live session.
	 *
	 */
	public void setActive() {
		window.setActive();
	}
	
	/**
	 * Displays the string parameter as a content string in the 
	 * Workspace's status bar.
	 *
	 * @param s String a valid string
	 *
	 * @see Workspace
	 */
	public void statusMsg(String s) {
		window.getWorkspace().statusMsg(s);
	}

	/**
	 * Sets the bounds of this widget.
	 *
	 * @param x the x coordinate of the inner shell
	 * @param y the y coordinate of the inner shell
	 * @param width the width of the inner shell
	 * @param height the height of the inner shell
	 *
	 */
	public void setBounds(int x, int y, int width, int height) {
		// Bounds given here apply to the whole frame. setRealBounds is the only path to this
		// composite's own bounds.
		window.setInnerBounds(x, y, width, height);
	}

	public void setRealBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
	}
	
	/**
	 * Sets the location of this widget.
	 *
	 * @param x the x coordinate of the inner shell
	 * @param y the y coordinate of the inner shell
	 *
	 */
	public void setLocation(int x, int y) {
		// Same split as setBounds: this moves the frame, and setRealLocation moves the composite
		// itself.
		window.setInnerLocation(x, y);
	}
	
	public void setRealLocation(int x, int y) {
		super.setLocation(x, y);
	}
	
	/**
	 * Returns the Text of this widget.
	 *
	 * @return the Text of this widget
	 */
	public String getText() {
		return window.getTitle();
	}

	/**
	 * Sets the text of this widget to be the string parameter.
	 *
	 * @param text the new Text of this widget
	 *
	 */
	
	public void setText(String text) {
		window.setTitle(text);
	}

	/**
	 * Sets the menu bar of this widget.
	 *
	 * @param menu a valid Menu object
	 *
	 */
	public void setMenuBar(Menu menu) {
		window.setMenuBar(menu);
	}

	/**
	 * Sets the tool bar of this widget.
	 *
	 * @param toolbar a valid ToolBar object
	 *
	 */
	
	public void setToolBar(ToolBar toolbar) {
		window.setToolBar(toolbar);
	}

	/**
	 * Returns the <code>MenuBar</code> of this widget. 
	 *
	 * @return the <code>MenuBar</code> of this widget
	 *
	 * @see #setMenuBar
	 */
	
	public Menu getMenuBar() {
		return window.getMenuBar();
	}

	/**
	 * Sets the image of this widget.
	 *
	 * @param image a valid <code>Image</code> object
	 *
	 */
	
	public void setImage(Image image) {
		window.setImage(image);
	}

	/**
	 * Minimizing is not supported; this method does nothing.
	 *
	 * @param minimized boolean the requested minimize state
	 *
	 */
	public void setMinimized(boolean minimized) {
	}

	/**
	 * Sets whether or not this widget should be maximized.
	 *
	 * @param maximized boolean the new maximize state
	 *
	 */
	public void setMaximized(boolean maximized) {
		window.setMaximized(maximized);
	}
	
 	/**
 	 * Disposes this Widget.
 	 *
 	 */
	public void dispose() {
		// The first call disposes the frame, which disposes this child and re-enters here. The
		// flag is never cleared, so every later call goes straight to Composite.dispose().
		if (!disposing) {
			disposing = true;
			window.dispose();
		} else {
			// called back while the window is being disposed
			super.dispose();
		}
	}
	
	/**
	 * Closes this Widget.
	 *
	 */
	public void close() {
		window.close();
	}

	/**
	 * Returns whether or not this widget is maximized.
	 *
	 * @return a boolean representing the maximize state
	 *
	 */
	public boolean isMaximized() {
		return window.isMaximized();
	}

	public void addShellListener(ShellListener l) {
		window.addShellListener(l);
	}
	
	public void removeShellListener(ShellListener l) {
		window.removeShellListener(l);
	}
	
	public String toString() {
		return "InternalShell { " +getText() + " }";
	}

}
