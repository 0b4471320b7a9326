/*
 * Loads every emoticon image once, lazily and under a lock, keeps them in a static list and
 * registers each one in the icon cache under its code; getIcon searches that list.
 */
package app.chat.emoticon;

import com.elviro.common.ui.IconCache;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The emoticons: the images /images/button/chat/emoticons/0.png, 1.png, ... as far as they go,
 * each coded by its number. They are also put in the shared icon cache under their codes, where
 * IconTextPane looks up the codes of an encoded text.
 */
public class EmoticonIcons {

	private static List<EmoticonIcon> icons = null;

	public static synchronized List<EmoticonIcon> getIcons() {
		if (icons == null) {
			icons = new ArrayList<EmoticonIcon>();
			URL image;
			// Loading stops at the first missing number: if 0.png to 2.png and 4.png exist, only
			// codes 0, 1 and 2 are loaded.
			for (int i = 0; (image = EmoticonIcons.class
					.getResource("/images/button/chat/emoticons/" + i + ".png")) != null; i++) {
				EmoticonIcon icon = new EmoticonIcon(image, String.valueOf(i));
				icons.add(icon);
				IconCache.putIcon(icon.getCode(), icon);
			}
		}
		return icons;
	}

	/**
	 * @return the emoticon of that code, or null for an unknown code
	 */
	public static EmoticonIcon getIcon(String code) {
		// A linear scan through the list, which getIcons loads first if needed.
		for (EmoticonIcon icon : getIcons()) {
			if (icon.getCode().equals(code)) {
				return icon;
			}
		}
		return null;
	}
}
