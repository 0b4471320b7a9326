/*
 * Ties one Swing component to a settings key, a default value and an encryption flag, and tracks
 * whether the component has been edited since the flag was last cleared. The constructor stores
 * the fields and at once registers one inner listener on the component, or on its document or
 * model. Every event that listener receives sets the shared changed flag. DataBinder reads this
 * binding's values and resets the flag with setChanged(false) after loading or saving.
 */
package app.settings;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * 
 * The class will help to bind a swing component to an item of the settings
 * store. Changes are tracked for the following components: <ul><li>Text
 * components <li>ComboBox <li>Radio Button <li>Checkbox <li>JSpinner </ul>
 * 
 */
public class ComponentBinding {
	private Component component = null;
	private String defaultValue = "";
	private String key = "";
	private boolean encrypted = false;

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * Set only by ChangeTracker events or setChanged; programmatic updates such as setText also
	 * fire events, so they set it too.
	 */
	private boolean changed = false;

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public Component getComponent() {
		return component;
	}

	/**
	 * Replacing the component here does not move the listener, so edits on the new component are
	 * not tracked.
	 */
	public void setComponent(Component component) {
		this.component = component;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public ComponentBinding(String key, String defaultValue, Component component) {
		this(key, defaultValue, component, false);
	}

	public ComponentBinding(String key, String defaultValue,
			Component component, boolean encrypted) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.component = component;
		this.encrypted = encrypted;
		attachListener();
	}

	/**
	 * Dispatches on the runtime type; a component matching none of the five branches gets no
	 * listener, so its flag moves only through setChanged. Text and spinner listeners sit on the
	 * document or model present now, so one replaced later is not tracked.
	 */
	private void attachListener() {
		if (component == null) {
			throw (new java.lang.RuntimeException("Component cannot be null !"));
		}
		if (component instanceof JTextComponent) {
			((JTextComponent) component).getDocument().addDocumentListener(
					new ChangeTracker());
		} else if (component instanceof JRadioButton) {
			((JRadioButton) component).addActionListener(new ChangeTracker());
		} else if (component instanceof JCheckBox) {
			((JCheckBox) component).addActionListener(new ChangeTracker());
		} else if (component instanceof JSpinner) {
			((JSpinner) component).getModel().addChangeListener(new ChangeTracker());
		} else if (component instanceof JComboBox) {
			((JComboBox) component).addActionListener(new ChangeTracker());
		} 
	}

	/**
	 * 
	 * This class will track the value changes of the related component.
	 * 
	 * 
	 */
	private class ChangeTracker implements ActionListener, DocumentListener, ChangeListener {
		/**
		 * Writes the enclosing binding's field, which works because this is a non-static inner
		 * class.
		 */
		private void markChanged() {
			changed = true;
		}

		public void actionPerformed(ActionEvent e) {
			markChanged();
		}

		public void insertUpdate(DocumentEvent e) {
			markChanged();
		}

		public void removeUpdate(DocumentEvent e) {
			markChanged();

		}

		public void changedUpdate(DocumentEvent e) {
			markChanged();
		}

		public void stateChanged(ChangeEvent e) {
			markChanged();			
		}
	}
}
