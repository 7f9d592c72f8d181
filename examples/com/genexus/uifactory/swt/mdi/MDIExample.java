package com.genexus.uifactory.swt.mdi;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
* MDIExample opens an MDI desktop with two internal shells, each with its menu bar and tool bar,
* tiles them and shows a status message, and runs until the desktop is closed.
*/

public class MDIExample {

	public static void main(String[] args) {
		Display display = new Display();
		MDIClient client = new MDIClient(display);
		client.setText("MDI example");
		// The desktop starts maximized; a fixed size lets it be tiled at once
		client.setMaximized(false);
		client.setBounds(50, 50, 900, 600);
		// Called for its effect only, since the returned status bar is not kept, so statusMsg
		// below has a bar to write to.
		client.getStatusBar();
		for (int i = 1; i <= 2; i++) {
			InternalShell shell = new InternalShell(client, "Document " + i, SWT.CLOSE | SWT.MAX | SWT.RESIZE);
			shell.setLayout(new FillLayout());
			new Text(shell, SWT.MULTI | SWT.WRAP).setText("The text of document " + i + ".");
			// Each shell gets its own menu bar and tool bar; the desktop shows those of the active
			// shell.
			Menu bar = client.getMenu(SWT.BAR), file = new Menu(client.getDesktop(), SWT.DROP_DOWN);
			MenuItem item = new MenuItem(bar, SWT.CASCADE);
			item.setText("&File");
			item.setMenu(file);
			item = new MenuItem(file, SWT.PUSH);
			item.setText("&Close " + shell.getText());
			// The lambda captures this pass's shell, so each Close item closes its own document.
			item.addListener(SWT.Selection, e -> shell.close());
			shell.setMenuBar(bar);
			ToolBar tools = client.getToolBar(SWT.FLAT);
			tool(tools, "Tile", e -> client.tileShells());
			tool(tools, "Cascade", e -> client.cascadeShells());
			// This toggles only this pass's shell, while Tile and Cascade act on every frame.
			tool(tools, "Maximize", e -> shell.setMaximized(!shell.isMaximized()));
			shell.setToolBar(tools);
			shell.open();
		}
		client.setVisible(true);
		client.tileShells();
		client.statusMsg("Two documents, tiled");
		// The usual SWT loop: it ends once the desktop is disposed.
		while (!client.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		display.dispose();
	}

	static void tool(ToolBar tools, String text, Listener action) {
		ToolItem item = new ToolItem(tools, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, action);
	}
}
