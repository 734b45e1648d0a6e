package org.tornerex.android.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One element of a tree built by XMLReader: its tag name, attributes, text and child elements.
 */
public class XMLNode {

  protected String name;

  protected XMLNode parent;

  /**
   * Only elements are children, in document order; text goes to content and takes no index.
   */
  protected ArrayList<XMLNode> children = new ArrayList<XMLNode>();

  /**
   * Keeps attributes in the order added; a repeated key takes the later value but keeps its first
   * place.
   */
  protected LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

  /**
   * Starts empty, not null, so an element without text answers "".
   */
  protected String content = "";

  public XMLNode() {

  }

  public XMLNode(String name) {
    this.name = name;
  }

  public void addAttribute(String key, String value) {
    attributes.put(key, value);
  }

  public void addChild(XMLNode child) {
    // Sets the back link so the child's getParent answers this node.
    child.parent = this;
    children.add(child);
  }

  /**
   * Text runs split by child elements are joined in document order.
   */
  public void addContent(String text) {
    content += text;
  }

  public String getAttribute(String key) {
    return attributes.get(key);
  }

  /**
   * Throws IndexOutOfBoundsException past the last child.
   */
  public XMLNode getChild(int index) {
    return children.get(index);
  }

  public String getContent() {
    return content;
  }

  public String getName() {
    return name;
  }

  public XMLNode getParent() {
    return parent;
  }

}
