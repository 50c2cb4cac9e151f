package y.io.graphml.input;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finds child nodes of DOM nodes by local name and namespace.
 */
public class XPathUtils {
  private XPathUtils() {
  }

  /**
   * Returns the direct child elements of the element with the local name in the namespace, in
   * document order. A null namespace matches only elements without namespace.
   */
  public static Collection selectChildElements(Element element, String localName, String ns) {
    Collection result = new ArrayList();
    // Only direct children are searched, not deeper descendants.
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (matches(child, localName, ns)) {
        result.add(child);
      }
    }
    return result;
  }

  /**
   * Returns the first direct child element of the node with the local name in the namespace, or
   * null.
   */
  public static Node selectFirstChildElement(Node node, String localName, String ns) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (matches(child, localName, ns)) {
        return child;
      }
    }
    return null;
  }

  /**
   * Returns the first child that is an element or a text with more than white space, or null.
   */
  public static Node selectFirstSignificantChild(Node node) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      short type = child.getNodeType();
      if (type == Node.ELEMENT_NODE) {
        return child;
      }
      if ((type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
          && child.getNodeValue().trim().length() > 0) {
        return child;
      }
    }
    return null;
  }

  private static boolean matches(Node child, String localName, String ns) {
    // Elements parsed without namespace awareness have a null local name and never match.
    if (child.getNodeType() != Node.ELEMENT_NODE || !localName.equals(child.getLocalName())) {
      return false;
    }
    // A null ns matches only a null URI; a given ns matches only an equal URI.
    return ns == null ? child.getNamespaceURI() == null : ns.equals(child.getNamespaceURI());
  }
}
