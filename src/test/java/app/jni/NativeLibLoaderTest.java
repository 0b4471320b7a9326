package app.jni;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * The jar that loadLibrary compares its native library with.
 */
public class NativeLibLoaderTest {

    @Test
    public void theJarOfAClassIsTheFileItWasLoadedFrom() throws Exception {
        File jar = new File(NativeLibLoader.jarPathOf(Test.class));
        assertTrue(jar.isFile());
        assertTrue(jar.getName().endsWith(".jar"));
    }
}
