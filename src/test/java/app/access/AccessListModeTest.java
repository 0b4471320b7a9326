package app.access;

import static org.junit.Assert.*;

import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.VpnManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;
import com.elviro.common.ui.SwingDriver;

/**
 * The access list tab: a listed peer is denied in black list mode and allowed in white list mode,
 * and the work mode box sets the mode.
 */
public class AccessListModeTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();

    private static <T> T find(Container parent, Class<T> type) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) return type.cast(c);
            T found = c instanceof Container ? find((Container) c, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void actionColumnFollowsWorkMode() {
        ClientSettings.getInstance().setMode(1);
        VpnManager vm = VpnManager.getInstance();
        vm.setWorkMode(0);
        vm.addEntry("listed-peer");
        AccessListManager panel = AccessListManager.getInstance();
        JTable table = find(panel, JTable.class);
        int row = -1;
        for (int i = 0; i < table.getRowCount(); i++) {
            if ("listed-peer".equals(table.getModel().getValueAt(i, 0))) row = i;
        }
        assertTrue(row >= 0);
        assertEquals(0, table.getModel().getValueAt(row, 1));

        find(panel, JComboBox.class).setSelectedIndex(1);
        assertEquals(1, vm.getWorkMode());
        assertEquals(1, table.getModel().getValueAt(row, 1));
        assertTrue(vm.isBlocked("unlisted-peer"));

        find(panel, JComboBox.class).setSelectedIndex(0);
        assertEquals(0, vm.getWorkMode());
        assertFalse(vm.isBlocked("unlisted-peer"));
        vm.removeEntry("listed-peer");
    }

    @Test
    public void refreshAfterARestoreKeepsTheWhiteListWithoutAWarning() throws Exception {
        ClientSettings.getInstance().setMode(0);
        VpnManager.getInstance().setWorkMode(0);
        AccessListManager panel = new AccessListManager();
        ConfigManager.setValue("workMode", "1");
        ConfigManager.setValue("accessList", "restored-a;restored-b;");
        JButton restore = new JButton();
        restore.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                WorkModePanel.getInstance().refresh();
            }
        });
        JDialog warning = SwingDriver.click(restore);
        if (warning != null) SwingDriver.answer(warning);
        assertNull(warning);
        assertEquals(1, VpnManager.getInstance().getWorkMode());
        assertEquals(2, find(panel, JTable.class).getRowCount());
        VpnManager.getInstance().removeEntry("restored-a");
        VpnManager.getInstance().removeEntry("restored-b");
    }
}
