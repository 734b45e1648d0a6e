package org.tornerex.program.android.sync.miso.array;

import java.util.Arrays;

public class ArrayResizer {

  /**
   * Returns a copy cut or grown (with zeros) to the given length.
   */
  public static byte[] resize(byte[] array, int length) {
    // {1,2,3} at length 5 gives {1,2,3,0,0}; at length 2, {1,2}.
    return Arrays.copyOf(array, length);
  }

}
