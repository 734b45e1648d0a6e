package org.tornerex.program.android.sync.miso;

/**
 * Percent-encodes text for OAuth signatures: letters, digits and the given safe characters stay,
 * everything else becomes %XX of its UTF-8 bytes. Hands on to Guava's escaper.
 */
public class PercentEscaper {

  com.google.common.net.PercentEscaper escaper;

  public PercentEscaper(String safeChars, boolean plusForSpace) {
    escaper = new com.google.common.net.PercentEscaper(safeChars, plusForSpace);
  }

  public String escape(String text) {
    return escaper.escape(text);
  }

}
