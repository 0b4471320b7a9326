/*
 * Single panel, created once at class load, holding a left toolbar, a center panel and a right
 * toolbar. The right toolbar has two hidden spare buttons and a home button that passes the home
 * URL to BrowserLauncher2.openUrl. The home button and URL are static, so setHomeUrl changes both
 * the URL the button opens and its tooltip.
 */
package com.elviro.common.ui;

import com.elviro.common.ui.viewer.BrowserLauncher2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class NavigationPanel extends JPanel {
	
	protected JToolBar leftToolBar = new JToolBar();
	protected JToolBar rightToolBar = new JToolBar();
	protected JPanel centerPanel = new JPanel();
	/**
	 * Static, so it is created before the instance below, whose constructor uses it.
	 */
	protected static JButton homeButton = new JButton();
	protected JButton spareButtonA = new JButton();
	protected JButton spareButtonB = new JButton();
	protected static String homeUrl = "http://home.example";

    /**
     * Must stay declared after homeButton and homeUrl: static fields initialize in text order, and
     * the constructor uses both.
     */
    private static NavigationPanel instance = new NavigationPanel();
    
    public static NavigationPanel getInstance() {
    	return instance;
    }
	private NavigationPanel() {
		
		// Relies on IconCache having registered "home32"; otherwise getIcon returns null and the
		// button gets no icon.
		homeButton.setIcon(IconCache.getIcon("home32"));
		homeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Reads homeUrl at click time, so a later setHomeUrl takes effect without
				// replacing the listener.
				new BrowserLauncher2().openUrl(homeUrl);
			}
		});
		// Spare buttons are added before the home button, so when made visible they come before it
		// in the toolbar.
		rightToolBar.add(spareButtonA);
		rightToolBar.add(spareButtonB);
		spareButtonA.setVisible(false);
		spareButtonB.setVisible(false);
		rightToolBar.add(homeButton);
		
		rightToolBar.setFloatable(false);
		leftToolBar.setFloatable(false);
		homeButton.setToolTipText(homeUrl);
		
		this.setLayout(new BorderLayout());
		this.add(leftToolBar, BorderLayout.WEST);
		this.add(centerPanel, BorderLayout.CENTER);
		this.add(rightToolBar, BorderLayout.EAST);
		

	}
	
	public static String getHomeUrl() {
		return homeUrl;
	}

	public static void setHomeUrl(String _homeUrl) {
		NavigationPanel.homeUrl = _homeUrl;
		homeButton.setToolTipText(homeUrl);
	}

	public JToolBar getLeftToolBar() {
		return leftToolBar;
	}

	/**
	 * Only replaces the field; the toolbar already placed in the panel's layout stays there, and
	 * the same holds for the other component setters.
	 */
	public void setLeftToolBar(JToolBar _leftToolBar) {
		this.leftToolBar = _leftToolBar;
	}

	public JPanel getCenterPanel() {
		return centerPanel;
	}

	public void setCenterPanel(JPanel _centerPanel) {
		this.centerPanel = _centerPanel;
	}

	public JButton getHomeButton() {
		return homeButton;
	}

	/**
	 * Assigns the static field, so the replacement is shared, but the original button keeps its
	 * place in the toolbar and its listener.
	 */
	public void setHomeButton(JButton _homeButton) {
		this.homeButton = _homeButton;
	}

	public JButton getSpareButtonA() {
		return spareButtonA;
	}

	public void setSpareButtonA(JButton _spareButtonA) {
		this.spareButtonA = _spareButtonA;
	}

	public JButton getSpareButtonB() {
		return spareButtonB;
	}

	public void setSpareButtonB(JButton spareButtonB) {
		this.spareButtonB = spareButtonB;
	}

	public JToolBar getRightToolBar() {
		return rightToolBar;
	}

	public void setRightToolBar(JToolBar _rightToolBar) {
		this.rightToolBar = _rightToolBar;
	}
	
}
