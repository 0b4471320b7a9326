package update.ui;

import static org.junit.Assert.*;

import app.store.UpdateList;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class UpdatePanelTest {

    @Test
    public void eachCheckShowsTheSitesOfItsListOnce() throws Exception {
        String xml = "<updatelist><description>Suite updates</description><server label='Site' url='http://127.0.0.1/'"
                + " homeUrl='" + new File("cLogo.png").toURI() + "'/><entry version='99.1.0' from='*'>"
                + "<download label='Site' url='http://127.0.0.1/a.up'/></entry></updatelist>";
        final UpdatePanel panel = UpdatePanel.getInstance();
        panel.setCurrentVersion("1.0.0");
        for (int check = 0; check < 2; check++) {
            final UpdateList list = UpdateList.read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            list.normalize();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    panel.setUpdateList(list);
                }
            });
            // the site icons are read in a thread of their own
            Thread.sleep(1000);
        }
        assertEquals(1, panel.iconPanel.getComponentCount());
    }
}
