/*
 * Looks up UI texts in properties files. Each bundle is built once by layering the base file, then
 * the locale's language file, then its country file, into one Properties. Bundles are cached by
 * name for the life of the process, so a file changed after its first lookup is not reread. The
 * no-argument lookup lists the bundle names found on disk.
 */
package i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The texts of the windows and messages. Each bundle is config/res/&lt;bundle&gt;.properties under
 * the working directory (the files TranslationPanel edits), with the locale's
 * &lt;bundle&gt;_&lt;lang&gt;[_&lt;COUNTRY&gt;].properties taking precedence. A key that no file holds is
 * returned as it is.
 */
public class Messages
{
    public static final String RESOURCE_DIR = "config/res";
    private static final String DEFAULT_BUNDLE = "default";
    /**
     * Read and written only inside bundle(), which is synchronized.
     */
    private static final Map<String, Properties> bundles = new HashMap<String, Properties>();

    public static String lookup(String key)
    {
        return lookup(DEFAULT_BUNDLE, key);
    }

    public static String lookup(String bundle, String key)
    {
        String text = bundle(bundle).getProperty(key);
        // A missing key returns the key itself, so the UI shows the key rather than null.
        return text == null ? key : text;
    }

    /**
     * The names of the bundles (resource modules) that config/res holds.
     */
    public static String[] lookup()
    {
        TreeSet<String> names = new TreeSet<String>();
        String[] files = new File(RESOURCE_DIR).list();
        // list() returns null when the directory is missing or unreadable, which gives an empty
        // array.
        if (files != null)
        {
            for (String name : files)
            {
                if (name.endsWith(".properties"))
                {
                    String base = name.substring(0, name.length() - ".properties".length());
                    // Searching from index 1 keeps a leading underscore as part of the name. For
                    // example, default_zh_CN.properties and default.properties both give
                    // "default", which the TreeSet keeps once, in sorted order.
                    int locale = base.indexOf('_', 1);
                    names.add(locale < 0 ? base : base.substring(0, locale));
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * What stands between two words of one term ("PPTP" + serverSuffix() + "config"): the
     * default bundle's "serverSuffix", else a space.
     */
    public static String serverSuffix()
    {
        String suffix = bundle(DEFAULT_BUNDLE).getProperty("serverSuffix");
        return suffix == null ? " " : suffix;
    }

    private static synchronized Properties bundle(String name)
    {
        Properties texts = bundles.get(name);
        if (texts == null)
        {
            Locale locale = Locale.getDefault();
            texts = new Properties();
            // Later loads overwrite earlier keys, so for locale de_AT the order default,
            // default_de, default_de_AT gives the country file the last word.
            load(texts, name);
            load(texts, name + "_" + locale.getLanguage());
            load(texts, name + "_" + locale.getLanguage() + "_" + locale.getCountry());
            bundles.put(name, texts);
        }
        return texts;
    }

    private static void load(Properties texts, String fileName)
    {
        File file = new File(RESOURCE_DIR, fileName + ".properties");
        // A missing file is skipped and adds no keys.
        if (!file.isFile())
        {
            return;
        }
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            texts.load(in);
        }
        catch (IOException e)
        {
            // A read error is printed, and the keys loaded before it are kept.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
