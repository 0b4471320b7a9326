/*
 * Tab-pane look and feel that draws the selected tab's title in a bold copy of a given font and
 * keeps every tab at least 200 pixels wide. The bold metrics are only set in installUI, so
 * painting and width measurement for the selected tab rely on installUI having run first.
 */
package app.chat2;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class BoldSelectedTabUI extends BasicTabbedPaneUI {
    private Font boldFont = null;
    private FontMetrics boldFontMetrics = null;

    public BoldSelectedTabUI(Font font) {
        // The bold copy keeps the given font's name and size and changes only the style.
        this.boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
    }

    @Override
    public void installUI(JComponent jComponent) {
        super.installUI(jComponent);
        // The metrics are taken from the component being installed, so they match its rendering
        // context.
        this.boldFontMetrics = jComponent.getFontMetrics(this.boldFont);
    }

    @Override
    protected void paintText(Graphics graphics, int tabPlacement, Font font, FontMetrics fontMetrics, int tabIndex, String title, Rectangle rec, boolean isSelected) {
        if (isSelected) {
            super.paintText(graphics, tabPlacement, this.boldFont, this.boldFontMetrics, tabIndex, title, rec, isSelected);
        } else {
            super.paintText(graphics, tabPlacement, font, fontMetrics, tabIndex, title, rec, isSelected);
        }
    }

    // Tabs are at least 200 pixels wide
    @Override
    protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics fontMetrics) {
        int width=0;

        // The selected tab is measured with the bold metrics, so its wider bold title still fits.
        if (this.tabPane.getSelectedIndex() == tabIndex) {
            width= super.calculateTabWidth(tabPlacement, tabIndex, this.boldFontMetrics);
        }else{
            width= super.calculateTabWidth(tabPlacement, tabIndex, fontMetrics);
        }

        // A tab measured at 150 becomes 200, and one measured at 230 keeps 230.
        if(width<200)
            return 200;
        else
            return width;
    }
}
