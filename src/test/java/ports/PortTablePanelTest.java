/*
 * Loads the multiListener setting into ClientSettings, then adds a port through PortTablePanel's
 * dialog and deletes one from ServicePortPanel's table. After each step it checks the
 * ClientSettings listener list and the string VpnSettingsPanel.getMultiListener rebuilds from it.
 * The list from getListeners is read once and then watched, so it must be the same object the
 * panel edits.
 */
package ports;

import static com.elviro.common.ui.SwingDriver.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import app.net3.Endpoint;

import com.elviro.vpn.common.ClientSettings;

import i18n.Messages;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The server's listener ports: the saved list as the server reads it, and a port added and deleted
 * in the port table of the server settings. Needs a display.
 */
public class PortTablePanelTest {

	@After
	public void closeTheDialogs() throws Exception {
		closeAll();
	}

	@Test(timeout = 60000)
	public void listenerPortsAreAddedOnceAndDeleted() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ClientSettings settings = ClientSettings.getInstance();
		// setMode(0) comes before loadListeners, so the listeners are read in that mode.
		settings.setMode(0);
		Properties saved = new Properties();
		// Each entry is a protocol=...,port=... pair ended by a semicolon.
		saved.setProperty("multiListener", "protocol=udp,port=25000;protocol=tcp,port=443;protocol=tcp(ssl/tls),port=8443;");
		settings.loadListeners(saved);
		// unlicensed, the server drops its TCP listeners
		List<Endpoint> listeners = settings.getListeners();
		assertEquals(1, listeners.size());
		assertEquals(25000, listeners.get(0).getPort());

		ServicePortPanel ports = ServicePortPanel.getInstance();
		JDialog dialog = click(button(PortTablePanel.getInstance(), Messages.lookup("add")));
		final JTextField port = find(dialog, JTextField.class).get(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				port.setText("25010");
			}
		});
		assertNull(click(button(dialog, Messages.lookup("ok"))));
		assertEquals(2, listeners.size());
		// The added listener is written after the loaded one, with its protocol in upper case.
		assertEquals("protocol=udp,port=25000;protocol=UDP,port=25010;", VpnSettingsPanel.getInstance().getMultiListener());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				port.setText("25000");
			}
		});
		// Port 25000 is already in the list, so OK gives the already-exists message and the list
		// keeps 2 entries.
		assertEquals(Messages.lookup("vpn", "listenerAlreadyExist"), answer(click(button(dialog, Messages.lookup("ok")))));
		assertEquals(2, listeners.size());

		JTable table = find(ports, JTable.class).get(0);
		// Row 0 is the loaded 25000 listener, so 25010 is what remains.
		table.setRowSelectionInterval(0, 0);
		assertNull(click(button(PortTablePanel.getInstance(), Messages.lookup("delete"))));
		assertEquals(1, listeners.size());
		assertEquals("protocol=UDP,port=25010;", VpnSettingsPanel.getInstance().getMultiListener());
	}
}
