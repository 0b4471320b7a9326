/*
 * Turns the server's XML update list into UpdateEntry and ServerEntry objects. read recognises
 * description, server and entry elements only among the root's direct children, and it checks
 * nothing but URL syntax. normalize must be called afterwards to reject incomplete entries and to
 * order the rest by version.
 */
package app.store;

import com.elviro.update.type.Version;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The update list that the update server publishes, an XML file:
 *
 * <pre>
 * &lt;updatelist&gt;
 *   &lt;description&gt;text shown above the list&lt;/description&gt;
 *   &lt;server label="Site" url="http://..." homeUrl="http://.../logo.png"/&gt;
 *   &lt;entry version="1.1.0" from="1.0.0"&gt;
 *     &lt;description&gt;what the update brings&lt;/description&gt;
 *     &lt;download label="Site" url="http://.../update.up"/&gt;
 *   &lt;/entry&gt;
 * &lt;/updatelist&gt;
 * </pre>
 *
 * A server is a site shown by its icon (homeUrl); each download is an update package (.up).
 */
public class UpdateList
{
	public String description;
	public List<UpdateEntry> items = new ArrayList<UpdateEntry>();
	public List<ServerEntry> servers = new ArrayList<ServerEntry>();

	public static UpdateList read(InputStream in) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With these three features turned off, parsing never reads external entities or an
		// external DTD. A parser that does not know one of these features makes setFeature throw,
		// and read fails.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		UpdateList list = new UpdateList();
		// Walking the siblings, rather than searching by tag name, keeps an entry's nested
		// description from being taken as the list's own description.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
				continue;
			Element el = (Element) n;
			// Unknown tags are skipped. When there is more than one top-level description, the
			// last one wins.
			if (el.getTagName().equals("description"))
				list.description = el.getTextContent().trim();
			else if (el.getTagName().equals("server"))
				list.servers.add(readServer(el));
			else if (el.getTagName().equals("entry"))
			{
				UpdateEntry entry = new UpdateEntry();
				// getAttribute returns "" for a missing attribute, so a missing version or from
				// attribute becomes "". normalize then reports it as "no version".
				entry.version = el.getAttribute("version").trim();
				entry.from = el.getAttribute("from").trim();
				// getElementsByTagName searches every descendant, so the first description at any
				// depth is used. An entry without one gets "".
				NodeList texts = el.getElementsByTagName("description");
				entry.description = texts.getLength() > 0 ? texts.item(0).getTextContent().trim() : "";
				NodeList downloads = el.getElementsByTagName("download");
				for (int i = 0; i < downloads.getLength(); i++)
					entry.servers.add(readServer((Element) downloads.item(i)));
				list.items.add(entry);
			}
		}
		return list;
	}

	/**
	 * An empty or malformed url makes the URL constructor throw MalformedURLException, which
	 * aborts the whole read. homeUrl is optional and is left unset when absent.
	 */
	private static ServerEntry readServer(Element el) throws Exception
	{
		ServerEntry server = new ServerEntry();
		server.label = el.getAttribute("label");
		server.url = new URL(el.getAttribute("url"));
		if (el.hasAttribute("homeUrl"))
			server.homeUrl = new URL(el.getAttribute("homeUrl"));
		return server;
	}

	/**
	 * Checks every entry and sorts the entries by version, oldest first. An entry without a
	 * version, without the version it applies to, or without a download is refused by an
	 * exception that names it.
	 */
	public void normalize() throws Exception
	{
		if (description == null)
			description = "";
		for (int i = 0; i < items.size(); i++)
		{
			UpdateEntry entry = items.get(i);
			String problem = null;
			if (entry.version.length() == 0 || entry.from.length() == 0)
				problem = "no version";
			else if (entry.servers.isEmpty())
				problem = "no download";
			else
			{
				try
				{
					// The comparison is made only to see whether the version string throws. Its
					// result is discarded.
					Version.compareVersion(entry.version, "0");
				} catch (RuntimeException e)
				{
					problem = "bad version " + entry.version;
				}
			}
			if (problem != null)
				throw new Exception("Bad update entry " + (i + 1) + ": " + problem);
		}
		// Collections.sort is stable, so entries with equal versions keep their document order.
		Collections.sort(items, new Comparator<UpdateEntry>()
		{
			public int compare(UpdateEntry a, UpdateEntry b)
			{
				return Version.compareVersion(a.version, b.version);
			}
		});
	}
}
