package org.tornerex.android.xml;

/**
 * Hand-written recursive parser whose state lives in static fields, so only one document can be
 * parsed at a time and calls from two threads would corrupt each other.
 */
public class XMLReader {

  protected static char[] textBuffer = new char[0];

  protected static int bufferPosition = 0;

  protected static int bufferLength = 0;

  protected static char character;

  public XMLReader() {

  }

  /**
   * Parses into a dummy root and returns its first child, the document element; if there is none
   * the dummy root itself is returned.
   */
  public static XMLNode read(String text) {
    XMLNode root = new XMLNode();
    read(text, root);
    try {
      root = root.getChild(0);
    }
    catch (Throwable e) {
    }
    return root;
  }

  public static void read(String text, XMLNode root) {
    // Resets the shared buffer and position, so any parse still running is overwritten.
    textBuffer = text.toCharArray();
    bufferLength = textBuffer.length;
    bufferPosition = 0;
    readTag(root);

  }

  /**
   * Reads name="value" pairs until '>' or '/'; a name without '=' is added with an empty value.
   */
  public static void readAttributes(XMLNode currentNode) {
    try {

      while (character != '>' && character != '/' && bufferPosition < bufferLength) {
        while (character == ' ') {
          readChar();
        }

        // Got attributes ...
        if (character == '/') {
          // Its fuckin corrupted, so cancel
          return;
        }

        String key = "";
        String value = "";

        while (character != '='
               && character != ' '
               && bufferPosition < bufferLength) {
          if (character == '>' || character == '/') {
            break;
          }
          key += character;
          readChar();
        }

        if (character != ' ' && character != '>' && character != '/') {
          readChar(); //gotta skip the "="

          if (character == '"') {
            readChar(); //gotta skip the opening '"'
          }

          // Only a closing '"' ends the value, so unquoted values run on into the following text,
          // up to the end of the buffer.
          while (character != '"' && bufferPosition < bufferLength) {
            value += character;
            readChar();
          }
          readChar(); //gotta skip the closing '"'
        }

        // attributes without a value are added with an empty value
        currentNode.addAttribute(key, value);
      }
    }
    catch (Throwable e) {
    }
  }

  /**
   * Past the end of the buffer, character becomes 0 instead of throwing, and every loop must also
   * check the buffer position to stop.
   */
  public static void readChar() {
    try {
      character = textBuffer[bufferPosition];
      bufferPosition++;
    }
    catch (Throwable e) {
      character = 0;
    }
  }

  /**
   * Skips forward to the first "-->", or stops at a '<' or at the end of the buffer.
   */
  public static void readComment() {
    try {
      while (character != '<' && bufferPosition < bufferLength) {
        readChar();
        if (character == '-') {
          readChar();
          if (character == '-') {
            readChar();
            if (character == '>') {
              // comment ended
              return;
            }
          }
        }
      }
    }
    catch (Throwable e) {

    }
  }

  /**
   * Skips a "<?...?>" declaration; on return the character is the closing '?', and readText skips
   * on to the next '<'.
   */
  public static void readDeclaration() {
    try {
      readChar(); // skip past the initial '?'
      do {
        if (character == '?') {
          // declaration ended
          return;
        }
        readChar();
      }
      while (character != '>' && bufferPosition < bufferLength);
    }
    catch (Throwable e) {

    }
  }

  /**
   * Mutual recursion with readText: each tag and text run adds one stack frame, so a very long
   * document can overflow the stack, and the error reaches the caller.
   */
  public static void readTag(XMLNode root) {
    try {
      readChar(); // just to start it off.. this gets the initial '>', or '<' if it's a root tag/element of the document
      if (character == '<') {
        readChar(); // this gets the initial letter after the '<', or a '?' or '!' if it's a preprocessor command or a comment
      }

      if (bufferPosition < bufferLength) {
        // not eof
        String tag;

        boolean endTag = false;

        if (character == '/') {
          endTag = true;
          readChar();
        }
        else if (character == '!') {
          // comment
          readComment();
          // and then we gotta call read text
          readText(root);
          return;
        }
        else if (character == '?') {
          // preprocessor command
          readDeclaration();
          // and then we gotta call read text
          readText(root);
          return;
        }

        tag = "";

        while (character != '>' && character != ' ' && character != '/' && bufferPosition < bufferLength) {
          tag += character;
          readChar();
        }

        // An end tag does not check its name against the open element; it just continues with the
        // parent.
        if (endTag) {
          readText(root.getParent());
        }
        else {
          XMLNode node = new XMLNode(tag);
          root.addChild(node);

          if (character == ' ') {
            readAttributes(node);
          }

          if (character == '>') {
            readText(node);
          }
          else if (character == '/') {
            // A self-closing tag adds no children, so text after it belongs to the parent.
            readChar(); // gets the trailing '>'
            readText(root);
          }
        }
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Collapses runs of whitespace to one space; text that is empty or a single space is dropped.
   */
  public static void readText(XMLNode currentNode) {
    try {
      if (currentNode == null) {
        return;
      }
      if (bufferPosition >= bufferLength) {
        return;
      }

      if (character == '>') {
        readChar();
      }

      String text = "";

      boolean previousWhite = false;

      while (character != '<') {
        if (bufferPosition >= bufferLength) {
          return;
        }
        if (character == '\n' || character == '\t' || character == '\r') {
          character = ' ';
        }
        if (character == ' ') {
          if (!previousWhite) {
            previousWhite = true;
            text += character;
          }
        }
        else {
          previousWhite = false;
          text += character;
        }
        readChar();
      }

      if (!text.equals("") && !text.equals(" ")) {
        currentNode.addContent(text);
      }

      readTag(currentNode);
    }
    catch (Exception e) {

    }
  }

}
