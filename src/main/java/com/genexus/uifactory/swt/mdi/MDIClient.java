package com.genexus.uifactory.swt.mdi;

import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * MDIClient is the desktop Shell that holds the Workspace in which
 * InternalShell objects are contained, together with the active tool bar
 * and the status bar.
 * 
 * @see Workspace
 * @see InternalShell
 */

public class MDIClient implements ControlListener {
    Shell desktop;
    Workspace workspace;
    ToolBar activeToolBar = null;
    protected IStatusBar statusBar = null;
    boolean usingDefaultStatusBar = false;
    /**
     * This fixed height is reported whenever the desktop has a menu bar. It is public and static,
     * so changing it affects every MDIClient.
     */
    public static int MENU_BAR_HEIGHT = 9;

    /**
     * Constructs a new instance of this class given its parent. If no style
     * is passed in, we assume the default, which is SHELL_TRIM.
     * 
     * @param parent Display
     *            a valid display
     * @see org.eclipse.swt.SWT
     */
    public MDIClient(Display parent) {
        this(parent, SWT.SHELL_TRIM);
    }

    /**
     * Constructs a new instance of this class given its parent and a style.
     * 
     * @param parent Display
     *            a valid display
     * @param style int
     *            the style of widget to construct
     * @see org.eclipse.swt.SWT
     */

    public MDIClient(Display parent, int style) {

        // The shell starts maximized whatever style is passed in.
        desktop = new Shell(parent, style);
        desktop.setMaximized(true);
        workspace = new Workspace(this);

        // The layout is installed only after the workspace exists, because MDILayout reads
        // mdiClient.workspace.
        desktop.setLayout(new MDILayout(this));
        desktop.layout(true);
        // The listener is added last. After that, each time the workspace is resized by the
        // layout, its scroll bars are recomputed in controlResized.
        workspace.addControlListener(this);
    }

    /**
     * Returns the Shell on which this MDIClient is drawn.
     * 
     * @return the Shell on which this MDIClient is drawn
     */

    public Shell getDesktop() {
        return desktop;
    }

    /**
     * Sets the text of this widget to be the string parameter.
     * 
     * @param text
     *            the new Text of this widget
     */

    public void setText(String text) {
        desktop.setText(text);
    }

    /**
     * Returns the Text of this widget.
     * 
     * @return the Text of this widget
     */

    public String getText() {
        return desktop.getText();
    }

    /**
     * Sets the bounds of this MDIClient.
     * 
     * @param r
     *            Rectangle describing the new bounds of the MDIClient
     */

    public void setBounds(Rectangle r) {
        desktop.setBounds(r);
    }

    /**
     * Sets the bounds of this MDIClient.
     * 
     * @param x
     *            int the new x coordinate
     * @param y
     *            int the new y coordinate
     * @param width
     *            int the new width
     * @param height
     *            int the new height
     */
    public void setBounds(int x, int y, int width, int height) {
        desktop.setBounds(x, y, width, height);
    }

    /**
     * Returns the bounds of this MDIClient.
     * 
     * @return Rectangle describing the current bounds of the MDIClient
     */

    public Rectangle getBounds() {
        return desktop.getBounds();
    }

    /**
     * Sets the enabled status of this MDIClient.
     * 
     * @param enabled
     *            boolean the new enabled state of the MDIClient.
     * @see org.eclipse.swt.widgets.Control
     */

    public void setEnabled(boolean enabled) {
        desktop.setEnabled(enabled);
    }

    /**
     * Returns the enabled status of this MDIClient.
     * 
     * @return boolean representing the enabled state of the MDIClient
     * @see org.eclipse.swt.widgets.Control
     */

    public boolean getEnabled() {
        return desktop.getEnabled();
    }

    /**
     * Sets the maximized status of this MDIClient.
     * 
     * @param maximized
     *            boolean the new maximized state of the MDIClient
     */

    public void setMaximized(boolean maximized) {
        desktop.setMaximized(maximized);
    }

    /**
     * Returns the currently selected Shell of this Workspace.
     * 
     * @return The active Workspace Shell.
     */
    public InternalShell getSelectedShell() {
        return workspace.getActiveShell().getInternalShell();
    }

    /**
     * Disposes this MDIClient
     */

    public void dispose() {
        // The workspace is disposed before the desktop shell that contains it.
        workspace.dispose();
        desktop.dispose();
    }

    /**
     * Returns a Menu of the specified type.
     * 
     * @param style
     *            int The style of the menu to construct
     * @see InternalShell
     * @return the new menu
     * 
     */

    public Menu getMenu(int style) {
        return new Menu(desktop, style);
    }

    /**
     * Returns a ToolBar of the specified type.
     * 
     * @param style
     *            int The style of the toolbar to construct
     * @see ToolBar
     * @return the new tool bar
     * 
     */

    public ToolBar getToolBar(int style) {

        ToolBar mybar = new ToolBar(desktop, style);
        // Only the height matters here. MDILayout reserves tb.getSize().y at the top and stretches
        // the width to the client area.
        mybar.setSize(0, 25);
        return mybar;
    }

    /**
     * Returns a Vector of InternalShells that are currently contained within
     * this Workspace.
     * 
     * @return Vector
     * @see InternalShell
     */
    public Vector getActiveWindows() {
        Vector result = new Vector();
        for (Enumeration e = workspace.getActiveWindows().elements(); e
                .hasMoreElements();) {
            result.addElement(((WorkspaceShell) e.nextElement())
                    .getInternalShell());
        }
        return result;
    }

    public boolean hasStatusBar() {
        // Unlike getStatusBar(), this never creates a default bar. A bar that exists but is hidden
        // counts as absent.
        return statusBar != null && statusBar.getControl().isVisible();
    }

    /**
     * Returns the current status bar of the MDIClient, adding a default
     * status bar if none is found. The status bar is owned by the MDIClient
     * and disposed on its disposal.
     * 
     * @return the MDIClient's status bar
     */
    public IStatusBar getStatusBar() {
        if (statusBar == null) {
            // setStatusBar runs before the flag is set. Setting the flag first would make
            // setStatusBar dispose the control of a null status bar.
            setStatusBar(getDefaultStatusBar());
            usingDefaultStatusBar = true;
        }
        return statusBar;
    }

    public int getStatusBarHeight() {
        if (hasStatusBar()) {
            return getStatusBar().getHeight();
        } else {
            return 0;
        }
    }

    /**
     * Sets the MDIClient's status bar. A previous default status bar is
     * disposed.
     * 
     * @param statusBar
     *            the new status bar
     * @see #getStatusBar
     * @see #statusMsg
     */
    public void setStatusBar(IStatusBar statusBar) {
        // Only a default bar created by getStatusBar() is disposed here. A bar supplied by the
        // caller stays the caller's to dispose. Passing null after a default bar removes it and
        // leaves no status bar.
        if (usingDefaultStatusBar) {
            this.statusBar.getControl().dispose();
            usingDefaultStatusBar = false;
        }
        this.statusBar = statusBar;
        desktop.layout(true);
    }

    /**
     * Displays the string parameter as a content string in the
     * MDIClient's status bar, if one is present.
     * 
     * @param s
     *            String a valid string
     * @see #getStatusBar
     * @see #setStatusBar
     */

    public void statusMsg(String s) {
        // Messages are dropped when no bar is set, and no default bar is created.
        if (statusBar != null) {
            statusBar.statusMsg(s);
        }
    }

    public boolean isDisposed() {
        return desktop.isDisposed();
    }

    public void setVisible(boolean visible) {
        desktop.setVisible(visible);
    }

    public boolean getVisible() {
        return desktop.getVisible();
    }

    public boolean setActive(InternalShell s) {
        return workspace.setActive(s.getWindow());
    }

    public void tileShells() {
        workspace.tileShells();
    }

    public void cascadeShells() {
        workspace.cascadeShells();
    }

    public void setBackgroundImage(Image i, int style) {
        workspace.setBackgroundImage(i, style);
    }

    protected void updateToolBar(ToolBar tb) {
        ToolBar old = activeToolBar;
        activeToolBar = tb;
        // Layout runs only when the active tool bar really changes. Tool bars that are already
        // disposed are skipped rather than shown or hidden.
        if (old != activeToolBar) {
            if (old != null && !old.isDisposed())
                old.setVisible(false);
            if (activeToolBar != null && !activeToolBar.isDisposed())
                activeToolBar.setVisible(true);
            desktop.layout(true);
        }
    }

    protected IStatusBar getDefaultStatusBar() {
        return new SimpleStatusBar(desktop);
    }

    protected void removeToolBar(ToolBar tb) {
        // Removing a tool bar that is not the active one has no effect.
        if (activeToolBar == tb)
            updateToolBar(null);
    }

    protected int getToolBarHeight() {
        return activeToolBar != null ? activeToolBar.getSize().y : 0;
    }

    protected void updateMenuBar(Menu menu) {
        // A disposed menu is ignored and the current menu bar stays. Null removes the menu bar.
        if (menu != null && menu.isDisposed())
            return;
        desktop.setMenuBar(menu);
    }

    protected int getMenuBarHeight() {
        return desktop.getMenuBar() == null ? 0 : MENU_BAR_HEIGHT;
    }

    protected Workspace getWorkspace() {
        return workspace;
    }

    public void controlMoved(ControlEvent e) {
    }

    public void controlResized(ControlEvent e) {
        workspace.updateScrollBars(true);
    }

    static class MDILayout extends Layout {

        private final MDIClient mdiClient;

        MDILayout(MDIClient mdiClient) {
            this.mdiClient = mdiClient;
        }

        protected Point computeSize(Composite parent, int wHint, int hHint,
                boolean flushCache) {
            // Size hints are ignored. Computing the size also performs the layout and returns the
            // size left for the workspace.
            return doLayout(parent);
        }

        protected void layout(Composite parent, boolean flushCache) {
            doLayout(parent);
        }

        protected Point doLayout(Composite parent) {
            Rectangle available = parent.getClientArea();
            // A tool bar disposed elsewhere is dropped here, so it is neither positioned nor given
            // space.
            if (mdiClient.activeToolBar != null
                    && mdiClient.activeToolBar.isDisposed())
                mdiClient.activeToolBar = null;
            ToolBar tb = mdiClient.activeToolBar;
            // Example: with a client area of 800x600, a tool bar of height 25 and a status bar of
            // height 20, the tool bar gets (0,0,800,25), the status bar gets y=580, and the
            // workspace gets (0,25,800,555).
            if (tb != null) {
                int height = tb.getSize().y;
                available.height -= height;
                available.y += height;
                tb.setBounds(0, 0, available.width, height);
            }
            IStatusBar sb = mdiClient.statusBar;
            if (sb != null) {
                Control c = sb.getControl();
                int height = sb.getHeight();
                available.height -= height;
                // The y position is taken from the full client-area height, so the status bar sits
                // at the bottom whether or not a tool bar is present.
                c.setBounds(0, parent.getClientArea().height - height,
                        available.width, height);
            }
            mdiClient.workspace.setBounds(available);
            return new Point(available.width, available.height);
        }
    }
}
