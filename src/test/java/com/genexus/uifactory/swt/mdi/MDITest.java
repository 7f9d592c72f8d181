/*
 * Exercises the SWT MDI desktop as a program would use it. An MDIClient holds a Workspace, and
 * each InternalShell lives inside a frame there, reached by getWindow(), whose bounds are in
 * workspace coordinates. Before each test a fresh 800 by 600 desktop is built on the one shared
 * Display, and events are pumped until none are left; after each test the desktop is disposed
 * unless the test already did so. The tests cover activation with its menu bar and tool bar,
 * maximizing, tiling and cascading, scrolling to frames outside the view, the status bar,
 * modality, the background image and the rules of disposal.
 */
package com.genexus.uifactory.swt.mdi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
* Tests of the MDI desktop, used through MDIClient and InternalShell as a program uses them.
*/

class MDITest {

	static Display display = new Display();
	MDIClient client;
	Workspace workspace;

	@BeforeEach
	void desktop() {
		client = new MDIClient(display);
		client.setMaximized(false);
		client.setBounds(0, 0, 800, 600);
		client.setVisible(true);
		workspace = client.getWorkspace();
		while (display.readAndDispatch());
	}

	@AfterEach
	void dispose() {
		// Some tests dispose the desktop themselves, so this disposes only what is left.
		if (!client.isDisposed())
			client.dispose();
	}

	InternalShell open(String title) {
		InternalShell s = new InternalShell(client, title, SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		s.open();
		return s;
	}

	static Rectangle frame(InternalShell s) {
		return s.getWindow().getBounds();
	}

	@Test
	void desktopTextBoundsVisibility() {
		client.setText("Desk");
		client.setBounds(10, 20, 640, 480);
		assertEquals("Desk", client.getText());
		assertEquals(new Rectangle(10, 20, 640, 480), client.getBounds());
		client.setVisible(false);
		assertFalse(client.getVisible());
		client.dispose();
		assertTrue(client.isDisposed());
	}

	@Test
	void internalShells() {
		InternalShell a = new InternalShell(client, "A", SWT.CLOSE);
		a.setLayout(new FillLayout());
		Label child = new Label(a, SWT.NONE);
		assertTrue(client.getActiveWindows().isEmpty());
		a.open();
		// The label fills the shell through FillLayout and has the shell's size, so an
		// InternalShell's size is its inner area, without the frame around it.
		assertEquals(a.getSize(), child.getSize());
		assertEquals("A", a.getText());
		assertSame(a, client.getSelectedShell());
		a.setBounds(50, 60, 200, 100);
		// The bounds place the shell's inner area, mapped into workspace coordinates, at exactly
		// the given rectangle.
		assertEquals(new Rectangle(50, 60, 200, 100), display.map(a, workspace, new Rectangle(0, 0, 200, 100)));
		a.setLocation(10, 20);
		assertEquals(new Point(10, 20), display.map(a, workspace, 0, 0));
		a.setText("B");
		assertEquals("B", a.getText());
		InternalShell b = open("C");
		// Active windows are listed in the order they were opened.
		assertEquals(List.of(a, b), client.getActiveWindows());
		ShellListener keep = ShellListener.shellClosedAdapter(e -> e.doit = false);
		b.addShellListener(keep);
		// A shellClosed listener that sets doit to false keeps the shell open; once that listener
		// is removed, close disposes the shell.
		b.close();
		assertFalse(b.isDisposed());
		b.removeShellListener(keep);
		b.close();
		assertTrue(b.isDisposed());
		assertEquals(List.of(a), client.getActiveWindows());
		a.dispose();
		assertTrue(a.isDisposed() && client.getActiveWindows().isEmpty());
	}

	@Test
	void activationShowsMenuAndToolBar() {
		InternalShell a = open("A"), b = open("B");
		Menu ma = client.getMenu(SWT.BAR), mb = client.getMenu(SWT.BAR);
		ToolBar ta = client.getToolBar(SWT.NONE), tb = client.getToolBar(SWT.NONE);
		a.setMenuBar(ma);
		a.setToolBar(ta);
		b.setMenuBar(mb);
		b.setToolBar(tb);
		// B was opened last, so it is active: the desktop shows its menu bar and only its tool bar
		// is visible.
		assertSame(mb, client.getDesktop().getMenuBar());
		assertTrue(tb.getVisible() && !ta.getVisible());
		StringBuilder events = new StringBuilder();
		a.addShellListener(ShellListener.shellActivatedAdapter(e -> events.append("+a")));
		b.addShellListener(ShellListener.shellDeactivatedAdapter(e -> events.append("-b")));
		assertTrue(client.setActive(a));
		// Switching fires the old shell's deactivation before the new shell's activation.
		assertEquals("-b+a", events.toString());
		assertSame(ma, client.getDesktop().getMenuBar());
		assertTrue(ta.getVisible() && !tb.getVisible());
		b.open();
		// Opening a shell that is already open activates it again.
		assertSame(mb, client.getDesktop().getMenuBar());
	}

	@Test
	void maximizeAndRestore() {
		InternalShell s = open("A");
		s.setBounds(30, 40, 200, 100);
		Rectangle r = frame(s);
		s.setMaximized(true);
		assertTrue(s.isMaximized());
		// While maximized, the frame covers the workspace's client area; restoring gives back the
		// frame's earlier bounds r.
		assertEquals(workspace.getClientArea(), frame(s));
		// A maximized shell follows the desktop's size
		client.setBounds(0, 0, 500, 400);
		while (display.readAndDispatch());
		assertEquals(workspace.getClientArea(), frame(s));
		s.setMaximized(false);
		assertEquals(r, frame(s));
	}

	@Test
	void tileAndCascade() {
		InternalShell a = open("A"), b = open("B"), c = open("C");
		c.setLocation(2000, 50);
		client.tileShells();
		Rectangle r = workspace.getClientArea();
		int w = r.width / 2, h = r.height / 2;
		// Three shells tile two to a row: with client area r, A and B share the top half, each
		// r.width / 2 wide, and C alone takes the whole bottom half; C is tiled even though it was
		// moved out of view.
		assertEquals(List.of(new Rectangle(0, 0, w, h), new Rectangle(w, 0, w, h), new Rectangle(0, h, r.width, h)),
				List.of(frame(a), frame(b), frame(c)));
		client.setActive(a);
		client.cascadeShells();
		// The cascade step is read from the frame's field top; the active A goes last at 2 * step,
		// and the children list, topmost first, puts A on top.
		int step = a.getWindow().top;
		assertEquals(List.of(new Point(2 * step, 2 * step), new Point(0, 0), new Point(step, step)),
				List.of(a.getWindow().getLocation(), b.getWindow().getLocation(), c.getWindow().getLocation()));
		assertEquals(List.of(a.getWindow(), c.getWindow(), b.getWindow()), List.of(workspace.getChildren()));
	}

	@Test
	void scrollBarsReachFramesOutside() {
		InternalShell s = new InternalShell(client, "A", SWT.NONE);
		ScrollBar bar = workspace.getHorizontalBar();
		s.setLocation(workspace.getClientArea().width, 50);
		assertFalse(bar.getVisible());
		s.open();
		assertTrue(bar.getVisible());
		int x = frame(s).x;
		// Scrolling by 100 and then 150 moves the frame to x - 100 and then x - 150, so each
		// selection shifts frames from their unscrolled place, not from the previous position.
		for (int selection : new int[] { 100, 150 }) {
			bar.setSelection(selection);
			bar.notifyListeners(SWT.Selection, null);
			assertEquals(List.of(x - selection, selection), List.of(frame(s).x, bar.getSelection()));
		}
		s.setLocation(50, 50);
		// The bar shows only while an open shell lies outside the client area.
		assertFalse(bar.getVisible());
	}

	@Test
	void statusBar() {
		Label label = (Label) client.getStatusBar().getControl();
		client.statusMsg("one");
		assertEquals("one", label.getText());
		open("A").statusMsg("two");
		assertEquals("two", label.getText());
		Rectangle w = workspace.getBounds();
		// The status bar sits directly below the workspace.
		assertEquals(label.getLocation().y, w.y + w.height);
		SimpleStatusBar mine = new SimpleStatusBar(client.getDesktop());
		client.setStatusBar(mine);
		// Replacing the status bar disposes the old one, and messages then go to the new one.
		assertTrue(label.isDisposed());
		client.statusMsg("three");
		assertEquals("three", ((Label) mine.getControl()).getText());
	}

	@Test
	void modal() {
		InternalShell a = open("A"), dialog = open("D");
		dialog.setModal(true);
		// While D is modal, A can't be activated, and a newly opened B leaves D selected with its
		// frame topmost.
		assertFalse(client.setActive(a));
		open("B");
		assertSame(dialog, client.getSelectedShell());
		assertSame(dialog.getWindow(), workspace.getChildren()[0]);
		dialog.setModal(false);
		assertTrue(client.setActive(a));
		InternalShell d2 = new InternalShell(client, "D2", SWT.NONE);
		display.asyncExec(() -> {
			assertFalse(client.setActive(a));
			d2.dispose();
		});
		// showDialog runs events until D2 is disposed: the async runnable runs inside that loop,
		// finds that A can't be activated, and disposes D2, which ends the wait and gives A the
		// selection back.
		d2.showDialog();
		assertSame(a, client.getSelectedShell());
	}

	@Test
	void backgroundImage() {
		Image image = new Image(display, 9, 9);
		GC gc = new GC(image);
		gc.setBackground(display.getSystemColor(SWT.COLOR_RED));
		gc.fillRectangle(0, 0, 9, 9);
		gc.dispose();
		Rectangle r = workspace.getClientArea();
		RGB red = new RGB(255, 0, 0);
		// Centered, the 9 by 9 image covers the middle pixel but not the corner; with SWT.NONE it
		// reaches both corners.
		client.setBackgroundImage(image, SWT.CENTER);
		assertEquals(red, pixel(r.width / 2, r.height / 2));
		assertNotEquals(red, pixel(0, 0));
		client.setBackgroundImage(image, SWT.NONE);
		assertEquals(red, pixel(0, 0));
		assertEquals(red, pixel(r.width - 1, r.height - 1));
		image.dispose();
	}

	/**
	 * Prints the workspace into an image and reads one pixel's color through the palette.
	 */
	RGB pixel(int x, int y) {
		Image shot = new Image(display, workspace.getSize().x, workspace.getSize().y);
		GC gc = new GC(shot);
		workspace.print(gc);
		gc.dispose();
		ImageData data = shot.getImageData();
		shot.dispose();
		return data.palette.getRGB(data.getPixel(x, y));
	}

	// The rules the jobs rest on

	@Test
	void disposingTheActiveShellActivatesAnother() {
		InternalShell a = open("A"), b = open("B"), hidden = new InternalShell(client, "H", SWT.NONE);
		Menu ma = client.getMenu(SWT.BAR);
		a.setMenuBar(ma);
		a.setToolBar(client.getToolBar(SWT.NONE));
		b.setToolBar(client.getToolBar(SWT.NONE));
		// Disposing the active B activates A, whose menu bar the desktop then shows.
		b.dispose();
		assertSame(a, client.getSelectedShell());
		assertSame(ma, client.getDesktop().getMenuBar());
		a.close();
		assertFalse(hidden.getWindow().getVisible());
		assertNull(client.getDesktop().getMenuBar());
		// Closing the last open shell neither shows the never-opened H nor leaves a menu bar or
		// any tool bar height.
		assertEquals(0, client.getToolBarHeight());
	}

	@Test
	void disposeReachesShellAndFrameOnce() {
		for (boolean close : new boolean[] { false, true }) {
			// Dispose events of shell and frame; calls to InternalShell.dispose()
			int[] count = new int[3];
			InternalShell s = new InternalShell(client, "A", SWT.NONE) {
				public void dispose() {
					count[2]++;
					super.dispose();
				}
			};
			s.addListener(SWT.Dispose, e -> count[0]++);
			s.getWindow().addListener(SWT.Dispose, e -> count[1]++);
			if (close)
				s.close();
			else
				s.dispose();
			// Whether the shell is disposed or closed, dispose() runs twice, yet the shell and its
			// frame each fire only one Dispose event.
			assertArrayEquals(new int[] { 1, 1, 2 }, count);
		}
		// Disposing the desktop activates no shell on the way
		StringBuilder events = new StringBuilder();
		InternalShell a = open("A");
		open("B");
		a.addShellListener(ShellListener.shellActivatedAdapter(e -> events.append("+a")));
		client.dispose();
		assertTrue(a.isDisposed());
		// Disposing the desktop disposes its shells without activating any of them.
		assertEquals("", events.toString());
	}
}
