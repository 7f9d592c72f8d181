package com.genexus.uifactory.swt.mdi;

import java.util.Vector;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;

/**
* A <code>WorkspaceShell</code> is the frame of one <code>InternalShell</code> inside a
* <code>Workspace</code>: a title bar with the image, the title and the maximize and close
* buttons, over the internal shell. Dragging the title bar moves the frame, and with SWT.RESIZE
* dragging its border resizes it.
*
* @see InternalShell
* @see Workspace
*/

public class WorkspaceShell extends Composite {

	// The width of the border around the title bar and the internal shell
	static final int BORDER = 4;
	// The cursor over each part of the border: top, middle and bottom rows of left, middle and right
	static final int[] CURSORS = { SWT.CURSOR_SIZENW, SWT.CURSOR_SIZEN, SWT.CURSOR_SIZENE, SWT.CURSOR_SIZEW,
			SWT.CURSOR_ARROW, SWT.CURSOR_SIZEE, SWT.CURSOR_SIZESW, SWT.CURSOR_SIZES, SWT.CURSOR_SIZESE };

	Workspace workspace;
	InternalShell internalShell;
	Menu menuBar = null;
	ToolBar toolBar = null;
	// The distance from the top of the frame to the internal shell
	int top;
	private int style;
	private Composite titleBar;
	private CLabel title;
	private Vector<ShellListener> listeners = new Vector<ShellListener>();
	// The bounds that restoring gives back; null while the frame is not maximized
	private Rectangle restore = null;
	// While dragging: where the pointer and the frame started, and how much of the pointer's move
	// goes to x, y, width and height
	private Point start;
	private Rectangle startBounds;
	private int[] drag = null;

	/**
	 * Constructs a hidden frame in the workspace.
	 *
	 * @param workspace Workspace a valid workspace
	 * @param title String the title
	 * @param style int the style of the InternalShell: SWT.CLOSE, SWT.MAX and SWT.RESIZE are used
	 */
	public WorkspaceShell(Workspace workspace, String title, int style) {
		super(workspace, SWT.NONE);
		this.workspace = workspace;
		this.style = style;
		// Stays hidden until the workspace makes it active.
		setVisible(false);
		titleBar = new Composite(this, SWT.NONE);
		this.title = new CLabel(titleBar, SWT.NONE);
		this.title.setText(title);
		this.title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button(SWT.MAX, "\u25a1", e -> setMaximized(!isMaximized()));
		button(SWT.CLOSE, "\u00d7", e -> close());
		// One column per child, so the columns match the buttons the style asked for: with
		// SWT.CLOSE alone, 2.
		GridLayout layout = new GridLayout(titleBar.getChildren().length, false);
		layout.marginHeight = layout.marginWidth = 0;
		titleBar.setLayout(layout);
		// Computed once, from the title bar's preferred height now; later title or image changes
		// do not update it.
		top = BORDER + titleBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		paintTitle(false);
		// These three take the presses outside the internal shell: the border and the title bar
		// start drags and activate the frame.
		for (Control c : new Control[] { this, titleBar, this.title })
			for (int type : new int[] { SWT.MouseDown, SWT.MouseMove, SWT.MouseUp })
				c.addListener(type, this::mouse);
		// Focus coming into the frame from outside activates it
		addListener(SWT.Activate, e -> setActive());
		// During scroll this call returns at once.
		addListener(SWT.Move, e -> workspace.updateScrollBars(false));
		// Also runs when the whole desktop is disposed, which does not call dispose()
		addListener(SWT.Dispose, e -> workspace.remove(this));
	}

	/**
	 * Sets the InternalShell that fills the inside of this frame.
	 *
	 * @param internalShell InternalShell the internal shell, a child of this frame
	 */
	public void initialize(InternalShell internalShell) {
		this.internalShell = internalShell;
		// SWT does not pass mouse events to parents, so only presses on the internal shell itself
		// arrive here.
		internalShell.addListener(SWT.MouseDown, e -> setActive());
		// Like a Shell when it opens, the internal shell lays out its children when shown
		addListener(SWT.Show, e -> internalShell.layout());
		addListener(SWT.Resize, e -> {
			Point size = getSize();
			// Frame 400 by 300 with top 28: the title bar gets (4, 4, 392, 24) and the internal
			// shell (4, 28, 392, 268).
			titleBar.setBounds(BORDER, BORDER, size.x - 2 * BORDER, top - BORDER);
			internalShell.setRealBounds(BORDER, top, size.x - 2 * BORDER, size.y - top - BORDER);
			workspace.updateScrollBars(false);
		});
	}

	public InternalShell getInternalShell() {
		return internalShell;
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	public String getTitle() {
		return title.getText();
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setImage(Image image) {
		title.setImage(image);
	}

	/**
	 * Sets the menu bar that the desktop shows while this frame is active.
	 *
	 * @param menu Menu a menu bar of the desktop, or null
	 */
	public void setMenuBar(Menu menu) {
		menuBar = menu;
		if (isActive())
			workspace.client.updateMenuBar(menu);
	}

	public Menu getMenuBar() {
		return menuBar;
	}

	/**
	 * Sets the tool bar that the desktop shows while this frame is active; it is hidden
	 * while the frame is not.
	 *
	 * @param toolbar ToolBar a tool bar of the desktop, or null
	 */
	public void setToolBar(ToolBar toolbar) {
		toolBar = toolbar;
		if (isActive())
			workspace.client.updateToolBar(toolbar);
		else if (toolbar != null)
			toolbar.setVisible(false);
	}

	/**
	 * Makes the frame fill the workspace, or gives back the bounds it had before.
	 *
	 * @param maximized boolean the new maximize state
	 */
	public void setMaximized(boolean maximized) {
		// Skipping a repeat keeps restore from being overwritten by the maximized bounds.
		if (maximized == isMaximized())
			return;
		// restore changes before setBounds, so isMaximized already holds the new state during the
		// Resize event.
		Rectangle old = restore;
		restore = maximized ? getBounds() : null;
		setBounds(maximized ? workspace.getClientArea() : old);
	}

	public boolean isMaximized() {
		return restore != null;
	}

	/**
	 * Sets the frame's bounds so that its inside, the internal shell, gets the given bounds
	 * in the workspace.
	 */
	public void setInnerBounds(int x, int y, int width, int height) {
		// The inverse of the Resize layout: inner (x, y, w, h) gives the frame (x - 4, y - top, w
		// + 8, h + top + 4).
		setBounds(x - BORDER, y - top, width + 2 * BORDER, height + top + BORDER);
	}

	public void setInnerLocation(int x, int y) {
		setLocation(x - BORDER, y - top);
	}

	/**
	 * Shows the frame on top and makes it the workspace's active frame.
	 *
	 * @return whether the frame became active: not while another frame is modal
	 */
	public boolean setActive() {
		return workspace.setActive(this);
	}

	public boolean isModal() {
		return workspace.modals.contains(this);
	}

	/**
	 * Tells the shell listeners that the frame is closing, and disposes it unless one of them
	 * sets doit to false.
	 */
	public void close() {
		// With no listeners doit stays true and the frame is disposed.
		if (fire(ShellListener::shellClosed).doit)
			dispose();
	}

	public void dispose() {
		// InternalShell.dispose() disposes this frame on its first call, which comes back here,
		// and itself on the second. Whichever is called first, each is disposed once.
		if (!internalShell.isDisposed())
			internalShell.dispose();
		// Guards the second pass from InternalShell.dispose().
		if (!isDisposed())
			super.dispose();
	}

	public void addShellListener(ShellListener l) {
		listeners.addElement(l);
	}

	public void removeShellListener(ShellListener l) {
		listeners.removeElement(l);
	}

	/**
	 * Called by the workspace when this frame becomes active or stops being active.
	 */
	void activated(boolean active) {
		paintTitle(active);
		if (active) {
			workspace.client.updateMenuBar(menuBar);
			workspace.client.updateToolBar(toolBar);
		}
		// Fired after the menu bar and tool bar are switched.
		fire(active ? ShellListener::shellActivated : ShellListener::shellDeactivated);
	}

	private boolean isActive() {
		return workspace.getActiveShell() == this;
	}

	private void paintTitle(boolean active) {
		Display display = getDisplay();
		// The frame's own background is what shows as its border.
		setBackground(display.getSystemColor(active ? SWT.COLOR_TITLE_BACKGROUND : SWT.COLOR_TITLE_INACTIVE_BACKGROUND));
		titleBar.setBackground(getBackground());
		title.setBackground(getBackground());
		title.setForeground(display.getSystemColor(active ? SWT.COLOR_TITLE_FOREGROUND : SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
	}

	private void button(int bit, String text, Listener action) {
		if ((style & bit) != 0) {
			Button button = new Button(titleBar, SWT.PUSH);
			button.setText(text);
			button.addListener(SWT.Selection, action);
		}
	}

	private ShellEvent fire(BiConsumer<ShellListener, ShellEvent> method) {
		Event e = new Event();
		e.widget = this;
		e.display = getDisplay();
		ShellEvent event = new ShellEvent(e);
		// The copy lets a listener add or remove listeners during delivery.
		for (ShellListener l : listeners.toArray(new ShellListener[0]))
			method.accept(l, event);
		return event;
	}

	private void mouse(Event e) {
		// Display coordinates, since the frame moves during a drag and points relative to it would
		// move too.
		Point p = ((Control) e.widget).toDisplay(e.x, e.y), size = getSize();
		// Over the frame's own border: -1, 0 or 1 for the left, no or the right edge (h), and
		// likewise for the top and bottom edges (v)
		int h = e.x < BORDER ? -1 : e.x >= size.x - BORDER ? 1 : 0;
		int v = e.y < BORDER ? -1 : e.y >= size.y - BORDER ? 1 : 0;
		// Only presses on the frame itself, its border, resize it, and only with SWT.RESIZE.
		boolean resize = e.widget == this && (style & SWT.RESIZE) != 0;
		if (e.type == SWT.MouseDown) {
			setActive();
			start = p;
			startBounds = getBounds();
			// The title bar moves the frame; the left or top edge moves it and changes its size
			drag = e.widget != this ? new int[] { 1, 1, 0, 0 } : resize ? new int[] { h < 0 ? 1 : 0, v < 0 ? 1 : 0, h, v } : null;
		} else if (e.type == SWT.MouseUp) {
			drag = null;
		} else if (drag != null) {
			int dx = p.x - start.x, dy = p.y - start.y;
			setBounds(startBounds.x + drag[0] * dx, startBounds.y + drag[1] * dy,
					startBounds.width + drag[2] * dx, startBounds.height + drag[3] * dy);
		} else if (resize) {
			// Index v * 3 + h + 4: the top left gives 0, no edge 4, the bottom right 8.
			setCursor(getDisplay().getSystemCursor(CURSORS[v * 3 + h + 4]));
		}
	}
}
