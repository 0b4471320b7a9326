/*
 * Extracts a named native library from the classpath of a given class into the process working
 * directory and loads it with System.load. A bare name without a dot gets the platform's prefix
 * and extension. If a copy already exists and can be written, its size is compared with the jar
 * entry, and a size mismatch deletes it so the jar's version is copied out again. jarPathOf
 * locates the jar on disk for that size check, and main runs the whole path for the rocksaw
 * raw-socket library.
 */
package app.jni;

import app.logging.LogConfig;

import com.elviro.common.OsDetector;
import com.savarese.rocksaw.net.RawSocket;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class NativeLibLoader {

	private static Logger log = LogConfig.getLogger(NativeLibLoader.class);

	public static void loadLibrary(Class load, String name) throws UnsatisfiedLinkError {
		if (name == null) {
			return;
		}
		// A name that already has a dot is used as given; otherwise "rocksaw" becomes rocksaw.dll,
		// librocksaw.jnilib or librocksaw.so, and on any other OS it stays bare.
		if (name.indexOf('.') < 0) {
			if (OsDetector.isAnyWindows()) { // Windows
				name += ".dll";
			} else if (OsDetector.isMac()) { // Mac OS X
				name = "lib" + name + ".jnilib";
			} else if (OsDetector.isLinux()) { // Linux
				name = "lib" + name + ".so";
			}
		}

		// The extracted copy lives in user.dir, so the result depends on the directory the JVM was
		// started from.
		File tempPath = new File(System.getProperty("user.dir"));
		File library = new File(tempPath, name);
		InputStream in = load.getResourceAsStream("/" + name);
		if (in == null) {
			if (!library.exists()) {
				throw new UnsatisfiedLinkError(name + " : unable to find in " + tempPath);
			}
		} else {
			// The size comparison is the only freshness test: a rebuilt library of identical byte
			// length is kept as the existing local copy.
			if (library.exists() && library.canWrite()) { // if exists, check it.
				long localsize = library.length();
				try {
					JarFile jarFile = new JarFile(NativeLibLoader.jarPathOf(load));
					long jarsize = jarFile.getJarEntry(name).getSize();
					if (jarsize != localsize) {
						log.warn("JNI lib size is changed, use the new JNI lib:" + name);
						library.delete(); // remove outdated JNI lib
					} else {
						log.info("Check JNI lib " + name + " passed.");
					}

				} catch (IOException ex) {
					log.error(ex, ex);
				}
			}

			// Reached both on first use and right after a mismatched copy was deleted above; the
			// stream is copied in 512-byte chunks.
			if (!library.exists()) {
				byte[] buf = new byte[512];
				BufferedOutputStream bOut = null;
				try { // copy from the jar to the local directory
					try {
						bOut = new BufferedOutputStream(new FileOutputStream(library));

						int len;
						while ((len = in.read(buf)) > -1) {
							bOut.write(buf, 0, len);
						}
					} finally {
						if (bOut != null) {
							bOut.close();
						}
					}
				} catch (IOException ex) {
					throw new UnsatisfiedLinkError("Can't write library in " + library);
				}
			}
			System.load(library.toString());
		}
	}

	/**
	 * Turns the code source URL into a URI and then a File, so escaped characters such as %20
	 * become a plain filesystem path.
	 */
	public static String jarPathOf(Class cls) {
		return new File(URI.create(cls.getProtectionDomain().getCodeSource().getLocation().toString())).getPath();
	}

	public static void main(String[] args) {
		System.out.println(jarPathOf(RawSocket.class));
		NativeLibLoader.loadLibrary(RawSocket.class, "rocksaw");
	}

}
