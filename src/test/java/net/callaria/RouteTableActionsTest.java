/*
 * Drives the add, modify and delete buttons of RouteTableActions through the route dialog,
 * checking that the ClientSettings route list and the table's ObjectTableModel change together.
 * click returns the dialog a button opens, or null when none opens, and the message a dialog shows
 * is compared through answer. Each test starts with the shared route list cleared and a new table
 * and actions object, and every open window is closed afterwards.
 */
package net.callaria;

import static com.elviro.common.ui.SwingDriver.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import app.fenbenia.Ipv4AddressFieldAdapter;

import com.elviro.vpn.common.ClientSettings;

import i18n.Messages;

import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import net.soltezo.RouteEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pagination.ObjectTableModel;

/**
 * The client route table's add, modify and delete, through the route dialog. Needs a display.
 */
public class RouteTableActionsTest {
	/**
	 * The live route list kept by the ClientSettings singleton, so whatever the dialog adds or
	 * removes shows up here directly.
	 */
	private final List<RouteEntry> routes = ClientSettings.getInstance().getClientRoutes();
	private final ObjectTableModel model = new ObjectTableModel();
	private JTable table;
	private RouteTableActions actions;

	@Before
	public void anEmptyRouteTable() {
		// Skips the test, rather than failing it, when no display is available.
		assumeFalse(GraphicsEnvironment.isHeadless());
		routes.clear();
		table = new JTable(model);
		actions = new RouteTableActions(table);
	}

	@After
	public void closeTheDialogs() throws Exception {
		closeAll();
	}

	/** Fills the dialog's network, netmask and gateway fields (null leaves one as it is). */
	private static void fill(JDialog dialog, final String... addresses) throws Exception {
		// The three address fields in dialog order: network, netmask, gateway.
		final List<Ipv4AddressFieldAdapter> fields = find(dialog, Ipv4AddressFieldAdapter.class);
		// Field edits run on the event dispatch thread and are complete before fill returns.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < addresses.length; i++) {
					if (addresses[i] != null) {
						fields.get(i).setAddressLegacy(addresses[i]);
					}
				}
			}
		});
	}

	@Test(timeout = 60000)
	public void aRouteIsAddedOnceAndAHostRouteNeedsTheHostNetmask() throws Exception {
		JDialog dialog = click(button(actions, Messages.lookup("add")));
		fill(dialog, "10.30.0.0", "255.255.0.0", "192.168.137.1");
		assertNull(click(button(dialog, Messages.lookup("ok"))));
		// The dialog supplies metric 20 for a new route.
		assertEquals(new RouteEntry("10.30.0.0", "255.255.0.0", "192.168.137.1", 20), routes.get(0));
		assertEquals(1, model.getRowCount());

		// The dialog stays open after OK, and pressing OK again with the same route gives the
		// already-exists message and adds nothing.
		assertEquals(Messages.lookup("vpn", "routeAlreadyExist"), answer(click(button(dialog, Messages.lookup("ok")))));
		assertEquals(1, routes.size());

		fill(dialog, "10.40.0.5", "255.255.255.0");
		assertEquals(Messages.lookup("vpn", "hostNetmaskWarning"), answer(click(button(dialog, Messages.lookup("ok")))));
		assertEquals(1, routes.size());
		// the dialog has put the host netmask in: OK again adds the host route
		assertNull(click(button(dialog, Messages.lookup("ok"))));
		assertEquals(new RouteEntry("10.40.0.5", "255.255.255.255", "192.168.137.1", 20), routes.get(1));
		assertEquals(2, model.getRowCount());
	}

	@Test(timeout = 60000)
	public void aRouteIsModifiedInPlaceAndDeleted() throws Exception {
		RouteEntry route = new RouteEntry("10.30.0.0", "255.255.0.0", "192.168.137.1", 20);
		routes.add(route);
		model.addRow(route);
		// modify acts on the selected row, so a row must be selected first.
		table.setRowSelectionInterval(0, 0);

		JDialog dialog = click(button(actions, Messages.lookup("modify")));
		fill(dialog, null, null, "192.168.137.9");
		assertNull(click(button(dialog, Messages.lookup("ok"))));
		assertEquals(1, routes.size());
		assertEquals("192.168.137.9", routes.get(0).getGateway());
		// The model still holds the same RouteEntry object, so modify changes it in place rather
		// than replacing it.
		assertSame(route, model.getRow(0));

		// delete also acts on the selected row.
		table.setRowSelectionInterval(0, 0);
		assertNull(click(button(actions, Messages.lookup("delete"))));
		assertTrue(routes.isEmpty());
		assertEquals(0, model.getRowCount());
	}
}
