/*
 * Frame that wraps one content panel, with close behaviour set by three flags: hide instead of
 * close, keep or clear the panel's children, and exit the JVM. Both processWindowEvent and dispose
 * read these flags. When hideOnClose is set, a closing event only hides the frame and skips all
 * other close handling, so the frame and its content can be shown again. A single owner frame is
 * held in a static field that every instance shares.
 */
package app.chat2;

import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ChatFrame extends JFrame {
    private boolean exitOnClose = false;
    private boolean keepContent = false;
    private boolean hideOnClose = false;
    private static Frame ownerFrame = null;

    @Override
    protected void processWindowEvent(WindowEvent windowEvent) {
        // Hiding here returns before the default handling, so no clearing or exit happens on a
        // hide-on-close frame.
        if (this.hideOnClose&&windowEvent.getID() == WindowEvent.WINDOW_CLOSING) super.setVisible(false);
        else {
            super.processWindowEvent(windowEvent);

            // After default handling, the close path clears the panel's children unless
            // keepContent is set, then clears the frame, then exits only when exitOnClose is set.
            if (windowEvent.getID() == WindowEvent.WINDOW_CLOSING) {
                if (!this.keepContent) {
                    this.getContentPane().removeAll();
                }

                this.removeAll();

                if (this.exitOnClose) {
                    System.exit(0);
                }
            }
        }
    }

    public ChatFrame(JPanel contentPane) {
        // The title comes from the panel's name, so callers must name the panel before
        // constructing the frame.
        this.setTitle(contentPane.getName());
        this.setContentPane(contentPane);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        // dispose hides first when hideOnClose is set, but then still clears content unless
        // keepContent is set, and always disposes.
        if (this.hideOnClose) {
            super.setVisible(false);
        }

        if (!this.keepContent) {
            this.getContentPane().removeAll();
        }

        super.dispose();
    }

    public boolean isKeepContent() {
        return keepContent;
    }

    public boolean isExitOnClose() {
        return exitOnClose;
    }

    public void setKeepContent(boolean keepContent) {
        this.keepContent = keepContent;
    }

    public void setExitOnClose(boolean exitOnClose) {
        this.exitOnClose = exitOnClose;
    }

    public static Frame getOwnerFrame() {
        return ChatFrame.ownerFrame;
    }

    public static void setOwnerFrame(Frame frame) {
        ownerFrame = frame;
    }

    public boolean isHideOnClose() {
        return hideOnClose;
    }

    public void setHideOnClose(boolean hideOnClose) {
        this.hideOnClose = hideOnClose;
    }

    public boolean isMinimized(){
        // True only in the ICONIFIED state; a normal or maximized frame reports false.
        return this.getState()==JFrame.ICONIFIED;
    }
}
