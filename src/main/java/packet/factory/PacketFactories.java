package packet.factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The static Factory Methods for generating {@link PacketFactory} objects.
 */
public final class PacketFactories {

	// ---------------------------------------------------------------------------
	// private static final fields
	// ---------------------------------------------------------------------------

	/** The logger */
	private static final Logger logger = LoggerFactory.getLogger(PacketFactories.class);

	// ---------------------------------------------------------------------------
	// private static final fields
	// ---------------------------------------------------------------------------

	/** The loaded provider, or null if it could not be loaded */
	private static final PacketFactoryProvider provider;
	static {
		// A provider that fails to load leaves this null, so the default is used.
		PacketFactoryProvider tmp = null;
		// Only these two linkage errors are caught. Any other error from load() escapes this
		// initializer, and the class then fails to initialize.
		try {
			tmp = PacketFactoryProvider.load();
		} catch (NoClassDefFoundError e) {
			logger.warn(NoClassDefFoundError.class.getName() + ":"
					+ e.getMessage());
		} catch (NoSuchMethodError e) {
			logger.warn(NoSuchMethodError.class.getName() + ":"
					+ e.getMessage());
		}
		provider = tmp;
	}

	// ---------------------------------------------------------------------------
	// private constructor
	// ---------------------------------------------------------------------------

	/**
	 * Constructor
	 */
	private PacketFactories() {
		// This also blocks reflective construction. The class only offers static methods.
		throw new AssertionError();
	}

	// ---------------------------------------------------------------------------
	// public static method
	// ---------------------------------------------------------------------------

	/**
	 * Returns a {@link PacketFactory} for the given target and number classes,
	 * taken from the loaded provider if there is one and from the default
	 * otherwise.
	 * 
	 * @param targetClass
	 *            the class of the objects the factory creates
	 * @param numberClass
	 *            the class of the number that selects the factory
	 * @return the factory from the provider or from the default
	 * @throws NullPointerException
	 *             if targetClass or numberClass is null.
	 */
	public static PacketFactory createFactory(
			Class targetClass, Class numberClass) {
		// Both arguments are checked here, so neither the provider nor the default ever sees null.
		// The message shows both values, so it is clear which one was missing.
		if (numberClass == null || targetClass == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("numberClass: ").append(numberClass)
					.append(" targetClass: ").append(targetClass);
			throw new NullPointerException(sb.toString());
		}
		// The provider is decided once, at class initialization, and loading is never retried.
		// Every call goes to the same source.
		if (provider != null) {
			return provider.createFactory(targetClass, numberClass);
		} else {
			return IsakmpPayload.getDefault().createFactory(targetClass,
					numberClass);
		}
	}
}
