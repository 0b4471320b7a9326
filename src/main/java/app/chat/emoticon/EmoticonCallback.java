package app.chat.emoticon;

/**
 * Told which emoticon was chosen in an EmoticonPicker.
 */
public interface EmoticonCallback {
	/**
	 * @param icon the chosen emoticon's code, as EmoticonIcons.getIcon takes it
	 */
	void onSelect(Object icon);
}
