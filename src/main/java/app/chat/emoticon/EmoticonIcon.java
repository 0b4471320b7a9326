/*
 * Pairs an image loaded from a URL with the short code that identifies it, which EmoticonIcons
 * uses as its lookup and cache key.
 */
package app.chat.emoticon;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An emoticon image with the code that stands for it in a chat text ("#@~code~@#").
 */
public class EmoticonIcon extends ImageIcon {

	private static final long serialVersionUID = 1L;

	private String code;

	public EmoticonIcon(URL image, String code) {
		super(image);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
