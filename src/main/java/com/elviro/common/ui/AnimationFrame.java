/*
 * Shows a borderless AWT window centred on the screen that paints one image of an icon sequence
 * inside a one-pixel black border. The outer Frame only owns that window. Constructing the Frame
 * stores the icon in slot 0 and publishes the Frame as the static instance. createWindow then
 * builds and immediately shows the inner window, and nextFrame steps it and repaints it.
 * createWindow must run before nextFrame or setVisible, since both use window, which stays null
 * until then.
 */
package com.elviro.common.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class AnimationFrame extends Frame {
	/**
	 * There are four slots, but the constructors fill only slot 0. advance still cycles through
	 * all four, and paint skips the empty ones, so the last image drawn stays in the buffer.
	 */
	private ImageIcon[] frames = new ImageIcon[4];

	private AnimationWindow window;

	/**
	 * Holds the most recently constructed frame, and is null until one is built.
	 */
	private static AnimationFrame instance = null;

	public static AnimationFrame getInstance() {
		return instance;
	}

	public AnimationFrame(String animateResource) {
		this(new ImageIcon(Toolkit.getDefaultToolkit().createImage(AnimationFrame.class.getResource(animateResource))));
	}

	public AnimationFrame(ImageIcon animateIcon) {
		frames[0] = animateIcon;
		this.setUndecorated(false);
		instance = this;
	}

	public void createWindow() {
		window = new AnimationWindow(this, frames);
	}

	public void nextFrame() {
		window.advance();
		window.repaint();
	}
	
	@Override
	public void setVisible(boolean b) {
		window.setVisible(b);
	}

	class AnimationWindow extends Window {

		ImageIcon currentIcon;

		ImageIcon[] icons;

		int iconWidth, iconHeight;

		String text;

		int defaultIndex = -1;

		Font font = null;

		BufferedImage buffer;

		int frameIndex = 0;

		AnimationWindow(Frame parent, ImageIcon[] frames) {
			super(parent);
			icons = frames;
			currentIcon = icons[0];
			frameIndex = 0;
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

			iconWidth = currentIcon.getIconWidth();
			iconHeight = currentIcon.getIconHeight();
			// The buffer and the window are two pixels wider and taller than the icon, so the
			// image drawn at (1,1) sits inside the border drawn around the edge.
			buffer = new BufferedImage(iconWidth + 2, iconHeight + 2, BufferedImage.TYPE_INT_RGB);

			this.setSize(iconWidth + 2, iconHeight + 2);
			Dimension size = this.getSize();
			this.setLocation((screenSize.width - iconWidth) / 2, (screenSize.height - iconHeight) / 2);
			this.setVisible(true);
		}

		public void advance() {
			frameIndex = (frameIndex + 1) % icons.length;
		}

		public void setText(String txt) {
			text = txt;
		}

		@Override
		public void paint(Graphics g) {
			Graphics2D gc = buffer.createGraphics();
			if (icons[frameIndex] != null) {
				gc.drawImage(icons[frameIndex].getImage(), 1, 1, this);
				gc.setColor(Color.black);
				gc.drawRect(0, 0, iconWidth - 1 + 2, iconHeight - 1 + 2);
			}
			g.drawImage(buffer, 0, 0, this);
		}
	}

}
