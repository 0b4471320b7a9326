/*
 * Wraps a CfgPanel in a modal or modeless dialog owned by either a Frame or a Dialog, and hands
 * the panel the data given to the constructor before laying it out and packing.
 */
package admin.gui;

import com.elviro.common.ObjectListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * <p>Title: GUI管理控制台</p>
 * <p>Description: 采用SWING库</p>
 */
public class ConfigDialog extends JDialog implements ObjectListener {

    CfgPanel panel = null;

    BorderLayout layout = new BorderLayout();

    Object panelData = null;

    public ConfigDialog(Dialog parent, String title, boolean modal,
                        CfgPanel panel,
                        Object data) {
        super(parent, title, modal);
        initPanel(panel, data);
    }

    public ConfigDialog(Frame parent, String title, boolean modal,
                        CfgPanel panel,
                        Object data) {
        super(parent, title, modal);
        initPanel(panel, data);
    }

    public void initPanel(CfgPanel panel, Object data) {
        this.panel = panel;
        // The data passes through this dialog's accept into panelData and on to the panel, so the
        // panel has it before it is added and packed.
        accept(data);
        this.panel.accept(panelData);
        try {
            layoutPanel();
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void layoutPanel() throws Exception {
        if (panel != null) {
            getContentPane().add(panel);
        }
    }

    @Override
    public void accept(Object data) {
        panelData = data;
    }

}
