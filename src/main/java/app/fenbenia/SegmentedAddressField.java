package app.fenbenia;

import app.logging.LogConfig;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Input component for segmented addresses (i.e.: IPv4, IPv6, MAC) made of a
 * fixed number of segments joined by a separator character. Uses String as the
 * underlying data type. Supports a editable= false property (like JTextfield)
 * to enable it to be used as an alternative to JLabel for display of address
 * information, for example in a table.
 */
@SuppressWarnings("serial")
public class SegmentedAddressField extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LogConfig
			.getLogger(SegmentedAddressField.class);
	protected static final String BACKSLASH = "\\";
	protected JTextField[] segments;
	protected char separator;
	private Pattern segmentPattern;
	private int segmentCount;
	private boolean editable;
	private int segmentLength;
	private long lastKeyTime = 0L;

	// constructor(s)
	protected SegmentedAddressField(final char separator,
			final int segmentCount, final Pattern pattern, final int segmentLength) {
		
		this.separator = separator;
		this.segmentCount = segmentCount;
		this.segmentPattern = pattern;
		this.segmentLength = segmentLength;
		
		// Segments must exist before listeners are attached to them.
		buildSegments();
		attachListeners();
	}

	/**
	 * Creates the segments with separators between them.
	 */
	private void buildSegments() {
		// The panel takes a text field's border and the segments have none, so the whole looks
		// like one text field.
		setBorder(new JTextField().getBorder());
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBackground(Color.WHITE);
		// Focus goes to the segments, never the panel.
		setFocusable(false);
		Dimension d = new Dimension(50, 20);
		// Selecting all on focus lets typing replace a segment's content.
		FocusAdapter adapter = new FocusAdapter() {
			public void focusGained(FocusEvent f) {
				super.focusGained(f);
				JTextField seg = (JTextField) f.getComponent();
				seg.selectAll();
			}
		};
		segments = new JTextField[segmentCount];
		for (int i = 0; i < segments.length; i++) {
			segments[i] = new JTextField();
			segments[i].setBorder(null);
			segments[i].setPreferredSize(d);
			segments[i].setHorizontalAlignment(SwingConstants.CENTER);
			segments[i].setDocument(new PatternDocument(segmentPattern));
			segments[i].addFocusListener(adapter);
			add(segments[i]);
			// Separator labels go only between segments: n segments, n-1 labels.
			if (i != segments.length - 1) {
				add(createSeparator());
			}
		}
	}

	private JLabel createSeparator() {
		return new JLabel(Character.toString(separator));
	}

	private void attachListeners() {
		ArrowKeyNavigator key = new ArrowKeyNavigator();
		// The first segment has no previous target and the last no next, so transfers stop at the
		// ends. Needs at least two segments, or segments[i + 1] is out of range.
		for (int i = 0; i < segments.length; i++) {
			segments[i].addKeyListener(key);
			if (i == 0) {
				PropertyChangeListener listener = new FocusTransferListener(
						null, segments[i + 1]);
				segments[i].addPropertyChangeListener(listener);
			} else if (i == (segments.length - 1)) {
				PropertyChangeListener listener = new FocusTransferListener(
						segments[i - 1], null);
				segments[i].addPropertyChangeListener(listener);
			} else {
				PropertyChangeListener listener = new FocusTransferListener(
						segments[i - 1], segments[i + 1]);
				segments[i].addPropertyChangeListener(listener);
			}
		}
		attachKeyNavigation();
	}

	public boolean isEditable() {
		return this.editable;
	}

	public void setEditable2(boolean editable) {
		this.editable = editable;
		refreshState();
	}

	/**
	 * Implements the editable = true property, refreshing the widget
	 */
	private void refreshState() {
		// A non-editable field is transparent and disabled, so it can stand in for a label.
		setOpaque(editable);
		setEnabled(editable);
		if (segments != null) {
			for (int i = 0; i < segments.length; i++) {
				segments[i].setEditable(editable);
			}
		}
	}

	/**
	 * Implements the Enabled = true property, refreshing the widget
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (segments != null) {
			for (int i = 0; i < segments.length; i++) {
				segments[i].setEnabled(enabled);
			}
		}
	}

	private String segmentText(JTextField segment) {
		String segmentText = segment.getText();
		if (segmentText == null || "".equals(segmentText)) {
			segmentText = "0";
		}
		return segmentText;
	}

	/**
	 * Returns the segments joined by the separator. Empty segments are
	 * returned as 0.
	 * 
	 * @return the address shown in the field.
	 */
	public String getAddress() {
		StringBuffer address = new StringBuffer();
		for (int i = 0; i < segments.length; i++) {
			address.append(segmentText(segments[i]));
			if (i != segments.length - 1) {
				address.append(separator);
			}
		}
		return address.toString();
	}

	/**
	 * Populates the widget with the given address. Null, empty or malformed
	 * addresses leave the segments unchanged.
	 */
	public void setAddress(String address) {
		if (address != null && address.equals("") == false) {
			// split drops trailing empty strings. "1.2.3." gives 3 parts and is refused, while
			// "1..3.4" gives 4 with one blank.
			String[] splits = address.split(BACKSLASH
					+ Character.toString(separator));
			if (splits.length == segmentCount) {
				for (int i = 0; i < segments.length; i++) {
					// Text passes through PatternDocument, so a part that fails the pattern leaves
					// its segment with its last accepted text or blank.
					segments[i].setText(splits[i]);
				}
			} else {
				LOG.error("Invalid Address:" + address);
			}
		}
	}

	/**
	 * Adds a Focus listener to each segment of the textfield.
	 */
	public void addSegmentFocusListener(FocusListener f) {
		if (segments != null) {
			for (int i = 0; i < segments.length; i++) {
				segments[i].addFocusListener(f);
			}
		}
	}

	/**
	 * Adds a DocumentListener to each segment of the textfield.
	 */
	public void addSegmentDocumentListener(DocumentListener d) {
		if (segments != null) {
			for (int i = 0; i < segments.length; i++) {
				segments[i].getDocument().addDocumentListener(d);
			}
		}
	}

	/**
	 * Sets the width of the AddressField
	 * 
	 * @param width
	 */
	public void setWidth(int width) {
		setPreferredSize(new Dimension(width, getPreferredSize().height));
	}

	/**
	 * Set the height of the AddressField
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		setPreferredSize(new Dimension(getPreferredSize().width, height));
	}

	// ////////////////////////////////////////////////////////////////////////
	// Focus and key Navigation code
	private void attachKeyNavigation() {
		KeyAdapter key = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyChar() == separator) {
					return;
				}
			}

			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == separator) {
					return;
				}
			}

			public void keyReleased(KeyEvent e) {
				// Once a segment holds segmentLength characters with the caret at its end, e.g.
				// "192" in IPv4, focus moves right. Action keys are skipped so arrows don't
				// trigger it.
				if ((e.isActionKey() == false)
						&& e.getKeyChar() != separator) {
					JTextComponent text = (JTextComponent) e.getComponent();
					int len = text.getText().length();
					if (text.getCaretPosition() == len
							&& len == segmentLength) {
						// Old and new values differ, so the property change is actually delivered.
						text.firePropertyChange(ArrowKeyNavigator.RIGHT_TRANSFER_EVENT,
								0, 1);
					}
				}
			}
		};
		if (segments != null) {
			for (int i = 0; i < segments.length; i++) {
				segments[i].addKeyListener(key);
			}
		}
	}

	/**
	 * Returns whether every segment has been filled in by the user.
	 */
	public boolean isFilled() {
		for (int i = 0; i < segments.length; i++) {
			// Only empty text counts as unfilled; "*" counts as filled.
			if ("".equals(segments[i].getText())) {
				return false;
			}
		}
		return true;
	}

	// /////////////////////////////////////////////////////////////////////////
	/**
	 * PropertyChangeListener implementation, which receives LEFT_TRANSFER and
	 * RIGHT_TRANSFER events, indicating that focus should move to either the
	 * previous or next fields. It will be added to each segment of the
	 * field.
	 */
	class FocusTransferListener implements PropertyChangeListener {
		private Component previousSegment;
		private Component nextSegment;

		public FocusTransferListener(Component previousSegment,
				Component nextSegment) {
			this.previousSegment = previousSegment;
			this.nextSegment = nextSegment;
		}

		public void propertyChange(PropertyChangeEvent ev) {
			if (previousSegment != null
					&& ev.getPropertyName().equals(
							ArrowKeyNavigator.LEFT_TRANSFER_EVENT)) {
				previousSegment.requestFocus();
			} else if (nextSegment != null
					&& ev.getPropertyName().equals(
							ArrowKeyNavigator.RIGHT_TRANSFER_EVENT)) {
				nextSegment.requestFocus();
			}
		}
	}

	/**
	 * KeyListener implementation, which handles the navigation through the
	 * fields with the arrow keys and the separator key. It will be added
	 * to each segment of the field.
	 * 
	 */
	class ArrowKeyNavigator extends KeyAdapter {
		public static final String LEFT_TRANSFER_EVENT = "LEFT_TRANSFER";
		public static final String RIGHT_TRANSFER_EVENT = "RIGHT_TRANSFER";

		public void keyPressed(KeyEvent ev) {
			JTextComponent text = (JTextComponent) ev.getComponent();
			/**
			 * If up arrow pressed, make it like left arrow
			 */
			if (ev.getKeyCode() == KeyEvent.VK_UP) {
				// setKeyCode rewrites the event itself, so the checks below and later handling see
				// a left or right arrow.
				ev.setKeyCode(KeyEvent.VK_LEFT);
			}
			/**
			 * If down arrow pressed, make it like right arrow
			 */
			else if (ev.getKeyCode() == KeyEvent.VK_DOWN) {
				ev.setKeyCode(KeyEvent.VK_RIGHT);
			} else if (ev.getKeyChar() == separator) {
				lastKeyTime = System.currentTimeMillis();
				ev.setKeyCode(KeyEvent.VK_RIGHT);
			}
			/**
			 * If move left and cursor already at far left, attempt to jump to
			 * field on left. If move right and at far right, attempt to jump to
			 * field on right.
			 */
			if ((text.getCaretPosition() == 0)
					&& (ev.getKeyCode() == KeyEvent.VK_LEFT)) {
				text.firePropertyChange(LEFT_TRANSFER_EVENT, 0, 1);
			} else if ((text.getCaretPosition() == text.getText()
					.length() && (ev.getKeyCode() == KeyEvent.VK_RIGHT))
					|| (ev.getKeyChar() == separator)) {
				text.firePropertyChange(RIGHT_TRANSFER_EVENT, 0, 1);
			}
		}
	}
	// ////////////////////////////////////////////////////////////////////////

}
