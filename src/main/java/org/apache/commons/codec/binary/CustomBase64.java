package org.apache.commons.codec.binary;

/**
 * Base64 without line breaks; encode(byte[]) is commons-codec's own.
 */
public class CustomBase64 extends Base64 {

}
