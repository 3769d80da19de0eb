/*
 * Turns XML text into a tree of PlistNode and back. parse lets the JDK's DOM builder read the
 * document, then of copies each element's tag, attributes, child elements and joined text
 * recursively. toXml writes the tree out again through append, which escapes attribute values and
 * text. Nodes can also be built by hand with setAttribute, addChild and setText.
 */
package hob.cuc;

import java.io.StringReader;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** An element of an XML property list, with its attributes, text and child elements. */
public class PlistNode {

  public final String name;
  public String text = "";
  public final Vector children = new Vector();
  /**
   * Keeps insertion order, so attributes are written back in the order they were parsed or set.
   */
  private final Map attributes = new LinkedHashMap();

  public PlistNode (String name) {
    this.name = name;
  }

  public void setAttribute (String name, String value) {
    attributes.put(name, value);
  }

  public void addChild (PlistNode child) {
    children.addElement(child);
  }

  public void setText (String text) {
    this.text = text;
  }

  public PlistNode childAt (int index) {
    return (PlistNode) children.elementAt(index);
  }

  /** The first child of that name, or null. */
  public PlistNode findChild (String name) {
    for (int i = 0; i < children.size(); i++)
      if (childAt(i).name.equals(name))
        return childAt(i);
    return null;
  }

  /** The node as an XML document with the doctype given, each level indented by indent. */
  public String toXml (String indent, String doctype, int level) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    if (doctype != null)
      xml.append(doctype).append('\n');
    append(xml, indent, level);
    return xml.toString();
  }

  private void append (StringBuilder xml, String indent, int level) {
    xml.append(indent.repeat(level)).append('<').append(name);
    for (Object key : attributes.keySet())
      xml.append(' ').append(key).append("=\"").append(escape((String) attributes.get(key))).append('"');
    // Text goes right after the start tag, ahead of any children, so mixed content read by of
    // comes back as one run.
    xml.append('>').append(escape(text));
    if (!children.isEmpty()) {
      xml.append('\n');
      for (int i = 0; i < children.size(); i++)
        childAt(i).append(xml, indent, level + 1);
      // A node with children closes on its own line at its indent; one without children closes on
      // the same line.
      xml.append(indent.repeat(level));
    }
    xml.append("</").append(name).append(">\n");
  }

  private static String escape (String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** Reads an XML document; its DTD is not fetched. */
  public static PlistNode parse (String xml, boolean validate) throws ParseException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(validate);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // Every external entity, the DTD included, resolves to empty input, so parsing never reads a
      // file or the network for it.
      builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      return of(builder.parse(new InputSource(new StringReader(xml))).getDocumentElement());
    } catch (Exception ex) {
      // Any failure, parser setup included, becomes a ParseException at offset 0; valueOf turns a
      // null message into "null".
      throw new ParseException(String.valueOf(ex.getMessage()), 0);
    }
  }

  private static PlistNode of (Element element) {
    PlistNode node = new PlistNode(element.getTagName());
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
      node.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    StringBuilder text = new StringBuilder();
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element)
        node.addChild(of((Element) child));
      else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
        text.append(child.getNodeValue());
    }
    // Text and CDATA pieces between child elements are joined and then trimmed, so indentation
    // written by toXml reads back as empty.
    node.text = text.toString().trim();
    return node;
  }
}
