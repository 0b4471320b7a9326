package admin.gui;

import app.logging.LogConfig;

import com.elviro.common.ObjectListener;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * <p>Title: GUI管理控制台</p>
 * <p>Description: 采用SWING库</p>
 */
public abstract class CfgPanel extends JPanel
        implements ObjectListener {
    /** Log. */
    protected static Logger log = LogConfig.getLogger(
            "com.elviro.client.admin.gui.AbstractCfgPanel");

    /**
     * @param o Object
     */
    @Override
    public abstract void accept(Object o);
}
