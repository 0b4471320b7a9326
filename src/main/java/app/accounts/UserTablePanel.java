/*
 * CRUD panel for the user table. Add opens UserEditDialog in create mode, and Modify opens it in
 * edit mode on the first selected user. Delete removes the selected users from the peer list, the
 * data store and the table model. Both dialogs are modal, so each call returns only after its
 * dialog closes.
 */
package app.accounts;

import pagination.CrudPanel;

import persistence.DataStore;

import app.logging.LogConfig;

import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.FormPanel;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;

import javax.swing.JDialog;
import javax.swing.JTable;

import org.apache.log4j.Logger;

public class UserTablePanel extends CrudPanel {
    private static Logger logger4 = LogConfig.getLogger(UserTablePanel.class);

    public UserTablePanel(JTable table) {
        super(table);
    }

    @Override
    public void deleteSelected() {
        try {
            int[] selectedRows = table.getSelectedRows();
            if (selectedRows.length <= 0) {
                return;
            }
            for (int i = 0; i < selectedRows.length; i++) {
                Object obj = model.getRow(selectedRows[i]);
                User user = (User) obj;
                PeerInfo.removeByName(user.getUsername());
                DataStore.delete(obj);
                if (logger4.isInfoEnabled()) {
                    logger4.info("Deleted account:" + user.getUsername());
                }
            }

            for (int i = selectedRows.length; i > 0; i--) {
                model.removeRow(selectedRows[i - 1]);
            }
        } catch (Exception ex) {
            logger4.error(ex, ex);
        }
    }

    @Override
    public void onAdd() {
        FormPanel form = new UserEditDialog(model);
        form.buildPanel();
        JDialog dialog = new BaseDialog(form);
        dialog.setSize(400, 500);
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    @Override
    public void onModify() {
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows.length <= 0) {
            return;
        }
        User user = (User) model.getRow(selectedRows[0]);

        FormPanel form = new UserEditDialog(model, true);
        form.buildPanel();

        UserEditDialog userEditDialog = ((UserEditDialog) form);
        userEditDialog.loadUser(user);
        JDialog dialog = new BaseDialog(form);
        dialog.setSize(400, 500);
        dialog.setModal(true);
        dialog.setVisible(true);
    }
}
