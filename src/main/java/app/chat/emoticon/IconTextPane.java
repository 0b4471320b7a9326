/*
 * Tracks inline icons as IconEntry records in two sorted sets. toEncodedString drains icons into
 * savedIcons while building text in which each icon's data is wrapped in #@~ and ~@# markers.
 * renderTo drains savedIcons back into icons while copying text and icons into another pane, so it
 * depends on an earlier toEncodedString call. insertEncodedIcons parses marker-wrapped text,
 * appending plain text and inserting icons looked up by id through ButtonIcons.
 */
package app.chat.emoticon;

import com.elviro.vpn.gui.ButtonIcons;

import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.text.Document;

/**
 * @desp 文本聊天框，支持添加图片
 * 
 */
public class IconTextPane extends JTextPane {

	private static final long serialVersionUID = 2211800502221847793L;

	/**
	 * Entries for the current content, taken in the set's sort order by toEncodedString.
	 */
	private TreeSet<IconEntry> icons = new TreeSet<IconEntry>();

	/**
	 * Filled by toEncodedString and emptied again by renderTo.
	 */
	private TreeSet<IconEntry> savedIcons = new TreeSet<IconEntry>();

	/**
	 * 通过此方法把本文本框的内容复制到指定文本框
	 */
	public void renderTo(IconTextPane textPane) {
		Document doc = (Document) textPane.getStyledDocument();
		String contents = getText();
		int lastPosition = 0;
		// The size is read before the loop because pollFirst shrinks the set on every pass.
		int size = savedIcons.size();

		for (int i = 0; i < size; i++) {
			IconEntry entry = (IconEntry) savedIcons.pollFirst();
			((TreeSet) icons).add(entry);

			if (lastPosition != entry.getPosition()) {
				String s = contents.substring(lastPosition, entry.getPosition() - 1);

				try {
					doc.insertString(doc.getLength(), s, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Type 1 means the data holds raw image bytes; any other type holds an id resolved
			// through ButtonIcons.
			if (entry.getType() == 1) {
				textPane.insertIcon(new ImageIcon((byte[]) (byte[]) entry.getData()));
			} else {
				textPane.insertIcon(ButtonIcons.getIcon(entry.getData().toString()));
			}

			lastPosition = entry.getPosition();
		}

		// Copies the text after the last icon; with no icons lastPosition stays 0 and the whole
		// text is copied.
		if (lastPosition != contents.length()) {
			try {
				doc.insertString(doc.getLength(), contents.substring(lastPosition), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void addIcon(IconEntry iconEntry) {
		((TreeSet) icons).add(iconEntry);
	}

	public void clearIcons() {
		icons.clear();
	}

	/**
	 * 获取播放框编码格式的文本
	 */
	public String toEncodedString() {
		System.out.println("source:" + this.getText());
		StringBuilder textBuilder = new StringBuilder();
		String text = getText();
		int lastPosition = 0;
		// The size is fixed first, since each pollFirst removes an entry.
		int size = icons.size();
		for (int i = 0; i < size; i++) {
			IconEntry entry = (IconEntry) icons.pollFirst();
			((TreeSet) savedIcons).add(entry);
			if (lastPosition != entry.getPosition()) {
				textBuilder.append(text.substring(lastPosition, entry.getPosition() - 1));
			}
			// For example, an entry whose data is "smile" adds "#@~smile~@#".
			textBuilder.append("#@~").append(entry.getData().toString()).append("~@#");
			lastPosition = entry.getPosition();
		}
		if (lastPosition != text.length()) {
			textBuilder.append(text.substring(lastPosition));
		}
		return textBuilder.toString();
	}

	/**
	 * 解析#@~和~@#包围格式的文本，把其中的文字部分插入到文档中
	 * 
	 * @param source
	 */
	public void setEncodedString(String source) {
		Document doc = (Document) getStyledDocument();
		// The lookarounds match only the id, so start and end sit inside the markers, and 3 is
		// subtracted or added to reach their outer edges; for "ab#@~x~@#c" the match spans 5..6,
		// the text before it is "ab", strIndex becomes 9, and "c" follows.
		Pattern pattern = Pattern.compile("(?<=#@~).*?(?=~@#)");
		Matcher matcher = pattern.matcher(source);
		// 文档中的插入位置
		int insertIndex = 0;
		// 设置原文起始位置
		int strIndex = 0;
		int imgLen = 0;
		while (matcher.find()) {
			int preBegince = matcher.start();
			int preEnd = matcher.end();
			preEnd += 3;

			// 将转化码之间的文本作为id
			String faceId = matcher.group();

			// 插入表情前字符串
			if (preBegince > 3) {
				try {
					String text = source.substring(strIndex, preBegince - 3);
					doc.insertString(insertIndex, text, null);
					insertIndex += text.length();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			strIndex = preEnd;

			insertIndex++;
		}
		// 插入表情后字符串
		if (strIndex != source.length()) {
			try {
				doc.insertString(insertIndex, source.substring(strIndex), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 传进一段编码的表情 将它们转成表情
	 * 
	 * @param source
	 */
	public void insertEncodedIcons(String source) {
		Document doc = (Document) getStyledDocument();
		StringBuffer builder = new StringBuffer(source);
		String text = builder.toString();
		int lastPostion = 0;
		while (lastPostion < builder.length()) {
			// text is the unconsumed remainder, so each search starts at its front.
			int beginIndex = text.indexOf("#@~");
			if (beginIndex == -1) {
				break;
			}
			// An opener without a closer stops parsing, and the remainder, opener included, is
			// appended as plain text.
			int endIndex = text.indexOf("~@#", beginIndex + 3);
			if (endIndex == -1) {
				break;
			}

			try {
				if (beginIndex != 0) {
					String preText = text.substring(0, beginIndex);
					doc.insertString(doc.getLength(), preText, null);
					setCaretPosition(doc.getLength()); // 设置插入符的位置
				}

				// endIndex is relative to the shortened text, so this sums the consumed length of
				// the source; for "hi#@~a~@#yo" it becomes 9, and the trailing "yo" is appended
				// afterwards.
				lastPostion += endIndex + 3;
			} catch (Exception e) {
				e.printStackTrace();
			}
			insertIcon(ButtonIcons.getIcon(text.substring(beginIndex + 3, endIndex)));
			text = text.substring(endIndex + 3);
		}
		if (lastPostion < builder.toString().length()) {
			try {
				doc.insertString(doc.getLength(), text, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
