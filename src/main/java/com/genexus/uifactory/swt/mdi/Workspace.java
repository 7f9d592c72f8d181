package com.genexus.uifactory.swt.mdi;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

/**
* A <code>Workspace</code> is the area of an <code>MDIClient</code> desktop, between the tool bar
* and the status bar, that holds the frames (<code>WorkspaceShell</code>) of its internal shells.
* The scroll bars reach the frames that stand outside the visible area.
*
* @see MDIClient
* @see WorkspaceShell
*/

public class Workspace extends Composite {

	MDIClient client;
	// The frames not yet disposed, the most recently activated last
	private Vector<WorkspaceShell> windows = new Vector<WorkspaceShell>();
	// The modal frames, the latest last: only that one can be active
	Vector<WorkspaceShell> modals = new Vector<WorkspaceShell>();
	private WorkspaceShell active = null;
	private Image image = null;
	private int imageStyle;
	// The scroll bars' selections: scrolling moves every frame by their change
	private Point origin = new Point(0, 0);
	private boolean scrolling = false;

	/**
	 * Constructs the workspace of the given MDIClient, on its desktop.
	 *
	 * @param client MDIClient a valid MDIClient
	 */
	public Workspace(MDIClient client) {
		// The scroll bars exist from the start; updateScrollBars hides them while nothing stands
		// outside.
		super(client.getDesktop(), SWT.H_SCROLL | SWT.V_SCROLL);
		this.client = client;
		setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		// The frames are disposed after the workspace's Dispose event. With the list empty they
		// skip their clean-up, which is not needed when the whole workspace goes.
		addListener(SWT.Dispose, e -> windows.clear());
		addListener(SWT.Paint, e -> {
			if (image == null)
				return;
			Rectangle r = getClientArea(), b = image.getBounds();
			// An image larger than the area gets negative offsets and is cut on both sides: area
			// 800 wide, image 1000, x = -100.
			if (imageStyle == SWT.CENTER) {
				e.gc.drawImage(image, (r.width - b.width) / 2, (r.height - b.height) / 2);
			} else {
				for (int x = 0; x < r.width; x += b.width)
					for (int y = 0; y < r.height; y += b.height)
						e.gc.drawImage(image, x, y);
			}
		});
		ScrollBar h = getHorizontalBar(), v = getVerticalBar();
		// The frames move by the old selection minus the new: scrolling from 0 to 30 moves each
		// frame 30 left.
		h.addListener(SWT.Selection, e -> scroll(origin.x - h.getSelection(), 0));
		v.addListener(SWT.Selection, e -> scroll(0, origin.y - v.getSelection()));
	}

	/**
	 * Adds a frame to this workspace, one title bar down and right of the previous one. The
	 * frame stays hidden until it is made active.
	 *
	 * @param frame WorkspaceShell the frame of a new InternalShell
	 * @param style int the style of the InternalShell, which the frame already has
	 */
	public void addShell(WorkspaceShell frame, int style) {
		windows.addElement(frame);
		// Each frame steps one title bar further: with top 24, frames 1 to 8 start at 0, 24, up to
		// 168, and the ninth starts back at 0. The count includes hidden frames.
		int step = (windows.size() - 1) % 8 * frame.top;
		frame.setBounds(step, step, 400, 300);
	}

	public WorkspaceShell getActiveShell() {
		return active;
	}

	/**
	 * Shows the frame and makes it the active one, on top of the others. While another frame
	 * is modal, the frame is only shown, and stays below it: SWT creates controls at the bottom.
	 *
	 * @param frame WorkspaceShell a frame of this workspace
	 * @return whether the frame became active
	 */
	public boolean setActive(WorkspaceShell frame) {
		frame.setVisible(true);
		// Updated before the modal check, because the newly shown frame may stand outside the
		// visible area.
		updateScrollBars(false);
		if (!modals.isEmpty() && modals.lastElement() != frame)
			return false;
		// A null argument puts the frame above all its siblings.
		frame.moveAbove(null);
		// Moving it to the end keeps windows in activation order, which cascadeShells and remove
		// rely on.
		windows.remove(frame);
		windows.addElement(frame);
		WorkspaceShell old = active;
		active = frame;
		// Activating the active frame again fires no events.
		if (old != frame) {
			// The old frame is deactivated first, so the desktop ends with the new frame's menu
			// bar and tool bar.
			if (old != null)
				old.activated(false);
			frame.activated(true);
		}
		return true;
	}

	/**
	 * Returns the open (shown) frames, the most recently activated last.
	 *
	 * @return a Vector of WorkspaceShell
	 */
	public Vector<WorkspaceShell> getActiveWindows() {
		Vector<WorkspaceShell> open = new Vector<WorkspaceShell>();
		for (WorkspaceShell frame : windows)
			if (frame.getVisible())
				open.addElement(frame);
		return open;
	}

	/**
	 * Makes the frame modal and active: until unsetModal, no other frame can be made active.
	 *
	 * @param frame WorkspaceShell a frame of this workspace
	 */
	public void setModal(WorkspaceShell frame) {
		// Removing first keeps a frame in the list once and makes it the latest, which setActive
		// then lets through.
		modals.remove(frame);
		modals.addElement(frame);
		setActive(frame);
	}

	public void unsetModal(WorkspaceShell frame) {
		// The frame stays active; no other frame is activated here.
		modals.remove(frame);
	}

	/**
	 * Lays the open frames side by side, in rows, so that they fill the workspace.
	 */
	public void tileShells() {
		Vector<WorkspaceShell> open = getActiveWindows();
		Rectangle r = getClientArea();
		// n = 5 gives 3 columns and 2 rows: 3 frames of a third of the width, then 2 of half. With
		// no open frames nothing is laid out.
		int n = open.size(), cols = (int) Math.ceil(Math.sqrt(n));
		for (int i = 0; i < n; i++) {
			// The last row may hold fewer frames, which share its whole width
			int row = i / cols, rows = (n + cols - 1) / cols, inRow = row == rows - 1 ? n - row * cols : cols;
			// Integer division may leave a few pixels free at the right and bottom.
			int width = r.width / inRow, height = r.height / rows;
			// Unmaximized first, so the frame does not keep its restore bounds and later jump back
			// to them.
			open.elementAt(i).setMaximized(false);
			open.elementAt(i).setBounds(i % cols * width, row * height, width, height);
		}
	}

	/**
	 * Steps the open frames down and right from the top left. Their order is the order in which
	 * they were last activated, and so their stacking order, with the active one on top.
	 */
	public void cascadeShells() {
		int i = 0;
		for (WorkspaceShell frame : getActiveWindows()) {
			// Unmaximized first, so the location applies to the frame's normal bounds.
			frame.setMaximized(false);
			// Only shown frames count: with top 24 the third goes to (48, 48).
			int step = i++ * frame.top;
			frame.setLocation(step, step);
		}
	}

	/**
	 * Sets the image drawn behind the frames.
	 *
	 * @param image Image the image, or null for none
	 * @param style int SWT.CENTER centres the image; any other style tiles it
	 */
	public void setBackgroundImage(Image image, int style) {
		this.image = image;
		imageStyle = style;
		redraw();
	}

	/**
	 * Sets the scroll bars so that they reach the open frames that stand outside the visible
	 * area. A scroll bar is shown only while something stands outside in its direction.
	 *
	 * @param resized boolean whether the workspace was resized: maximized frames are fitted to it first
	 */
	public void updateScrollBars(boolean resized) {
		// While scroll moves the frames, their Move events land here; skipping them keeps origin
		// and the bars from being reset half way.
		if (scrolling)
			return;
		// The range starts as the visible area, so it covers it even with no frames.
		Rectangle area = getClientArea(), all = area;
		for (WorkspaceShell frame : getActiveWindows()) {
			if (resized && frame.isMaximized())
				frame.setBounds(area);
			all = all.union(frame.getBounds());
		}
		// A frame at x = -50 gives selection 50: how far the frames reach left of or above the
		// visible area.
		origin = new Point(-all.x, -all.y);
		ScrollBar h = getHorizontalBar(), v = getVerticalBar();
		// The maximum is the whole range and the thumb the visible part, so the selection runs
		// from 0 to all.width - area.width.
		h.setValues(origin.x, 0, all.width, area.width, 10, area.width);
		v.setValues(origin.y, 0, all.height, area.height, 10, area.height);
		// Where the bars take room, showing or hiding one resizes the client area later, and
		// MDIClient's resize listener calls this again
		h.setVisible(all.width > area.width);
		v.setVisible(all.height > area.height);
	}

	/**
	 * Displays the string parameter in the desktop's status bar.
	 *
	 * @param s String a valid string
	 */
	public void statusMsg(String s) {
		client.statusMsg(s);
	}

	/**
	 * Takes a disposed frame out of this workspace. Another open frame becomes active in place
	 * of an active one, or else the desktop is left with no menu bar and no tool bar.
	 */
	void remove(WorkspaceShell frame) {
		// A frame no longer listed, already removed or cleared at the workspace's disposal, is
		// skipped.
		if (!windows.remove(frame))
			return;
		modals.remove(frame);
		client.removeToolBar(frame.toolBar);
		if (active == frame) {
			active = null;
			// The latest remaining modal frame comes first; otherwise the most recently activated
			// open one.
			Vector<WorkspaceShell> open = modals.isEmpty() ? getActiveWindows() : modals;
			if (open.isEmpty())
				client.updateMenuBar(null);
			else
				setActive(open.lastElement());
		}
		updateScrollBars(false);
	}

	private void scroll(int dx, int dy) {
		// The frames' own moves would set the scroll bars again half way
		scrolling = true;
		// Hidden frames move too, so they keep their place against the shown ones.
		for (WorkspaceShell frame : windows) {
			Point p = frame.getLocation();
			frame.setLocation(p.x + dx, p.y + dy);
		}
		scrolling = false;
		// Kept equal to the scroll bars' new selections, since updateScrollBars was skipped during
		// the moves.
		origin.x -= dx;
		origin.y -= dy;
	}
}
