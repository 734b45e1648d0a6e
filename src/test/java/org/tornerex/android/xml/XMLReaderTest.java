/*
 * Checks XMLReader.read on a document with a declaration, a comment, attributes, nested and
 * self-closing elements and trailing text. It also covers empty input and input that is cut off or
 * single-quoted.
 */
package org.tornerex.android.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class XMLReaderTest {

  @Test
  public void readsElementsAttributesAndText() {
    XMLNode root = XMLReader.read("<?xml version=\"1.0\"?>\n<!-- friends -->\n<friends count=\"2\">\n"
        + "  <user id=\"7\" name=\"alice\">Alice   Walker</user>\n  <user id=\"8\"/>\n  tail\n</friends>");

    assertEquals("friends", root.getName());
    assertEquals("2", root.getAttribute("count"));

    XMLNode alice = root.getChild(0);
    assertEquals("user", alice.getName());
    assertEquals("7", alice.getAttribute("id"));
    assertEquals("alice", alice.getAttribute("name"));
    // Runs of whitespace inside text collapse to one space, so three spaces read as one.
    assertEquals("Alice Walker", alice.getContent());
    assertSame(root, alice.getParent());

    // the self-closing tag has no text; the text after it belongs to the parent
    XMLNode empty = root.getChild(1);
    assertEquals("8", empty.getAttribute("id"));
    assertEquals("", empty.getContent());
    // The whitespace around the children and the trailing word reduces to one space on each side
    // of tail.
    assertEquals(" tail ", root.getContent());
  }

  @Test
  public void noElementGivesTheEmptyRoot() {
    // With no element at all, read still returns a node, not null, and that node's name is null.
    assertNull(XMLReader.read("").getName());
  }

  /**
   * The timeout turns a reader that loops forever on cut-off input into a failure instead of a
   * hang.
   */
  @Test(timeout = 10000)
  public void aCutOrSingleQuotedDocumentStillEnds() {
    assertEquals("user", XMLReader.read("<user id='7'>Alice</user>").getName());
    assertEquals("friends", XMLReader.read("<friends><us").getName());
    assertEquals("friends", XMLReader.read("<friends><user na").getName());
    // Input cut off inside the declaration gives the same nameless root as empty input.
    assertNull(XMLReader.read("<?xml version").getName());
  }
}
