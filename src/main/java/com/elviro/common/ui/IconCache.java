/*
 * Static table of ImageIcons by string key, held in a Properties object, with helpers that scale
 * icons and images to given sizes. The static initializer registers the "home32" icon from the
 * classpath, so getIcon("home32") works as soon as the class is loaded.
 */
package com.elviro.common.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Properties;

import javax.swing.ImageIcon;

public class IconCache {
	
	protected static Properties icons = new Properties();
	
	
	static {
		loadDefaultIcons();
	}
	
	public static void loadDefaultIcons() {
		putIcon("home32", new ImageIcon(IconCache.class.getResource("/images/common/home32.png")));
	}
	
	
	public static ImageIcon getIcon(String key) {
		 // Returns null for an unknown key.
		 return (ImageIcon) icons.get(key);
	}
	
	
	/**
	 * 
	 * @param key
	 * @param size e.g. 16, 48
	 * @return
	 */
	public static ImageIcon getScaledIcon(String key, int size) {
		// An unknown key leaves icon null, so the next line throws NullPointerException.
		ImageIcon icon = (ImageIcon)icons.get(key);
		// Scales to a size by size square without keeping the aspect ratio.
		Image img = icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH);
		return new ImageIcon(img);
	}
	

	   public static ImageIcon scaleIcon(ImageIcon icon, int desiredSize){
	     Image image = icon.getImage();
	     int imgw = image.getWidth(null);
	     int imgh = image.getHeight(null);
	     // TYPE_INT_RGB has no alpha channel, so transparent source pixels are not kept; the
	     // source is stretched to a desiredSize square.
	     BufferedImage scaledImage = new BufferedImage(desiredSize, desiredSize, BufferedImage.TYPE_INT_RGB);
	     scaledImage.getGraphics().drawImage(image, 0, 0,  desiredSize, desiredSize, null);
	     return new ImageIcon(scaledImage);
	}
	
	public static Image getImage2(String key) {
		 return ((ImageIcon) icons.get(key)).getImage();
	}
	
	
	
	
	
	public static void putIcon(String key, ImageIcon icon) {
		// Properties is a Hashtable, so a null key or icon throws NullPointerException, and an
		// existing key is overwritten.
		icons.put(key, icon);
	}
	

	
	
    public static Image resizeImage(Image input, int width, int height) {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.drawImage(input, 0, 0, width, height, null);
        g2d.dispose();
        return bi;
    }
	
	
}
