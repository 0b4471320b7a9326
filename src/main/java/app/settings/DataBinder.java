package app.settings;

import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

import app.logging.LogConfig;
import org.apache.log4j.Logger;

/**
 * This class will bind data to components of swing.
 */
public class DataBinder {
	private static Logger logger = LogConfig.getLogger(DataBinder.class);
	/**
	 * Must be set before loading or saving; the no-argument constructor leaves it null.
	 */
	private SettingStore settings = null;

	private Map<String, ComponentBinding> bindings = new HashMap<String, ComponentBinding>();

	public DataBinder() {

	}

	public DataBinder(SettingStore settings) {
		this.settings = settings;
	}

	public void bind(String name, Component component, String _default) {
		bind(name, component, _default, false);
	}

	/**
	 * Bind the swing component to an item of the history.
	 * 
	 * @param name
	 *            the key of the history item
	 * @param component
	 *            the component; text components and buttons are loaded and
	 *            saved
	 * @param _default
	 *            the default value
	 * @param encrypted
	 *            tells if the value is encrypted.
	 */
	public void bind(String name, Component component, String _default,
			boolean encrypted) {
		// A repeated name replaces the earlier binding; that component keeps its listener but is
		// no longer loaded or saved.
		if (bindings.containsKey(name)) {
			logger.warn("The databing(" + name + ") exists.");
		}
		ComponentBinding binding = new ComponentBinding(name, _default,
				component, encrypted);
		((Map) bindings).put(name, binding);
	}

	/**
	 * Load all bindings to the related components.
	 */
	public void loadToComponents() {
		// Values are ComponentBinding instances; HashMap iteration gives no fixed order.
		Iterator<ComponentBinding> componentsIterator = bindings.values().iterator();
		while (componentsIterator.hasNext()) {
			ComponentBinding binding = (ComponentBinding) componentsIterator
					.next();
			Component component = binding.getComponent();
			// Only text components and buttons are transferred; combo boxes and spinners are
			// tracked for changes but skipped here.
			if (component instanceof JTextComponent) {
				if (binding.isEncrypted()) {
					((JTextComponent) component).setText(settings
							.getEncryptedString(binding.getKey(), binding
									.getDefaultValue()));
				} else {
					((JTextComponent) component).setText(settings.getStringOr(binding.getKey(), binding.getDefaultValue()));
				}
			} else if (component instanceof AbstractButton) {
				((AbstractButton) component).setSelected(settings.isTrue(binding.getKey(), binding.getDefaultValue()));
			}
			// Setting text fires document events that mark the binding changed, so the flag is
			// cleared after loading.
			binding.setChanged(false);
		}
	}

	/**
	 * Save the values of all components to the settings store.
	 */
	public void saveFromComponents() {
		// Each stored value triggers a full file write, so saving N bindings writes the file N
		// times.
		Iterator<ComponentBinding> componentsIterator = bindings.values().iterator();
		while (componentsIterator.hasNext()) {
			ComponentBinding binding = (ComponentBinding) componentsIterator
					.next();
			Component component = binding.getComponent();
			if (component instanceof JTextComponent) {
				if (binding.isEncrypted()) {
					settings.setEncryptedString(binding.getKey(),
							((JTextComponent) component).getText().trim());
				} else {
					// Text is trimmed on save but not on load.
					settings.setString(binding.getKey(), ((JTextComponent) component).getText().trim());
				}
			} else if (component instanceof AbstractButton) {
				settings.setFlag(binding.getKey(), ((AbstractButton) component)
						.isSelected());
			}
			binding.setChanged(false);
		}
	}
}
