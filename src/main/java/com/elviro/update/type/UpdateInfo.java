/*
 * Describes an update package: the version it upgrades from, the version it leads to, and a set of
 * files to delete. These are stored as XMLEncoder output in the zip entry VersionInfo.xml.
 * readFrom finds that entry and checks each element against fixed lists of tags, classes and
 * property names before XMLDecoder sees it. verifyVersion compares the decoded package with the
 * version read from a target folder, and either returns the package or shows an error dialog and
 * throws.
 */
package com.elviro.update.type;

import app.logging.LogConfig;
import i18n.Messages;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UpdateInfo
{
  private static Logger logger = LogConfig.getLogger(UpdateInfo.class);
  public static final String VHEADER = "VersionInfo.xml";
  // transient only keeps XMLEncoder from writing the public fields by reflection (getField/set,
  // which readFrom refuses): writeTo writes them as the properties that readFrom accepts.
  public transient Version from;
  public transient Version to;
  public transient TreeSet  deleteFiles = new TreeSet();

  /**
   * Element names the decoder input may use; any other tag makes checkDecoderElement throw.
   */
  private static final Set<String> DECODER_TAGS = new HashSet<String>(
      Arrays.asList("java", "object", "void", "string", "char", "null"));
  /**
   * The only class names accepted in an object element's class attribute.
   */
  private static final Set<String> DECODER_CLASSES = new HashSet<String>(
      Arrays.asList(UpdateInfo.class.getName(), Version.class.getName(),
                    TreeSet.class.getName()));
  /**
   * Property names accepted in a void element's property attribute; they match the getter and
   * setter pairs of this class and of Version.
   */
  private static final Set<String> DECODER_PROPERTIES = new HashSet<String>(
      Arrays.asList("from", "to", "deleteFiles", "version"));

  public UpdateInfo()
  {

  }

  public UpdateInfo(Version from, Version to)
  {
    this.from = from;
    this.to = to;
  }

  /**
   * Starts a new zip entry named VHEADER and writes this object into it through its bean getters.
   */
  public void writeTo(ZipOutputStream out) throws IOException
  {
    out.putNextEntry(new ZipEntry(VHEADER));
    XMLEncoder e = new XMLEncoder(out);
    e.writeObject(this);
    e.close();
  }

  /**
   * Walks the zip entries in order and decodes the first one named VHEADER; returns null when no
   * entry has that name.
   */
  public static UpdateInfo readFrom(File file) throws Exception
  {
    FileInputStream in = new FileInputStream(file);
    ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));

    ZipEntry e;
    while ((e = zin.getNextEntry()) != null)
    {
      if (e.getName().equals(VHEADER))
      {
        // The entry is read fully into memory because it is parsed twice, once by
        // checkDecoderInput and once by the decoder.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = zin.read(b)) != -1)
        {
          buf.write(b, 0, n);
        }
        byte[] xml = buf.toByteArray();
        checkDecoderInput(xml);
        XMLDecoder d = new XMLDecoder(new ByteArrayInputStream(xml));
        Object result = d.readObject();
        in.close();
        return (UpdateInfo) result;
      }
    }

    in.close();
    return null;
  }

  private static void checkDecoderInput(byte[] xml) throws Exception
  {
    // External entities and external DTD loading are off, and entity references stay as nodes
    // instead of being expanded, so checkDecoderElement can reject them.
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    f.setExpandEntityReferences(false);
    Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    checkDecoderElement(doc.getDocumentElement());
  }

  /**
   * Checks one element and then its child elements recursively: the tag must be in DECODER_TAGS
   * and each attribute must be allowed for that tag, with id and idref allowed everywhere. For
   * example object class="java.io.File" throws, while void method="add" passes, which lets the
   * decoder fill the deleteFiles set.
   */
  private static void checkDecoderElement(Element el) throws Exception
  {
    String tag = el.getTagName();
    if (!DECODER_TAGS.contains(tag))
    {
      throw new Exception("Unexpected content in " + VHEADER);
    }
    NamedNodeMap attrs = el.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      Node a = attrs.item(i);
      String name = a.getNodeName();
      String value = a.getNodeValue();
      boolean ok;
      if (name.equals("id") || name.equals("idref"))
      {
        ok = true;
      }
      else if (tag.equals("java"))
      {
        // On the root java element, version may hold any value, but class must name XMLDecoder
        // itself.
        ok = name.equals("version") ||
            (name.equals("class") && value.equals(XMLDecoder.class.getName()));
      }
      else if (tag.equals("object"))
      {
        ok = name.equals("class") && DECODER_CLASSES.contains(value);
      }
      else if (tag.equals("void"))
      {
        ok = (name.equals("property") && DECODER_PROPERTIES.contains(value)) ||
            (name.equals("method") && value.equals("add"));
      }
      else if (tag.equals("char"))
      {
        ok = name.equals("code");
      }
      else
      {
        // string and null elements land here, so they may carry no attributes besides id and
        // idref.
        ok = false;
      }
      if (!ok)
      {
        throw new Exception("Unexpected content in " + VHEADER);
      }
    }
    // Text and comment children are passed over; an entity reference child fails the check.
    for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c.getNodeType() == Node.ELEMENT_NODE)
      {
        checkDecoderElement((Element) c);
      }
      else if (c.getNodeType() == Node.ENTITY_REFERENCE_NODE)
      {
        throw new Exception("Unexpected content in " + VHEADER);
      }
    }
  }

  /**
   * Calls error, which throws, when the update file is missing or not a file, when the target
   * folder is missing, or when no from version can be read. The package is accepted when its from
   * version matches the target by asterisk prefix or by compareTo, or when its to version already
   * equals the target's version.
   */
  public static UpdateInfo verifyVersion(File file, File target) throws
      Exception
  {
    if (!file.exists())
    {
      error("Update file " + file.getAbsolutePath() + " is not present.");
    }
    if (!file.isFile())
    {
      error("Update file must be a file");
    }
    if (!target.exists())
    {
      error("Target folder does not exist!");
    }
    UpdateInfo info = (UpdateInfo) readFrom(file);
    // Reading the target's version may write version.txt into the working directory; see the
    // Version constructor.
    Version cver = new Version(target, true);
    if (info == null || info.from == null)
    {
      error("Cann't find version information from " + file.getName() +
            ". \nThis is invalid update. You can  report this error.");
    }

    if (info.from.equalsWithAsterisk(cver) ||
        info.from.equals(cver) ||
        info.to.equals(cver))
    {
      return info;
    }
    else
    {
      error("Sorry, but this upgrade package is design for version " +
            info.from.version +
            ".\n" +
            "The target version is " + cver.version + ".");
      return null;
    }
  }

  /**
   * Prints the detail, shows it in a modal error dialog, then throws an Exception without a
   * message, so each call ends the caller's method.
   */
  public static void error(String detail) throws Exception
  {
    System.err.println(detail);
    JOptionPane.showMessageDialog(null,
                                  detail + "\nThe installation is cancelled.",
                                  Messages.lookup("error"),
                                  JOptionPane.ERROR_MESSAGE);
    throw new Exception();
  }

  //------------------------------get and set-----------------------------------

  public Version getFrom()
  {
    return from;
  }

  public Version getTo()
  {
    return to;
  }

  public void setFrom(Version from)
  {
    this.from = from;
  }

  public void setTo(Version to)
  {
    this.to = to;
  }

  public TreeSet getDeleteFiles()
  {
    return deleteFiles;
  }

  public void setDeleteFiles(TreeSet deleteFiles)
  {
    this.deleteFiles = deleteFiles;
  }

}
