/*
 * Lookup table where entry n masks the lowest n bits, for n from 0 to 8.
 */
package org.welleren;

public interface WSQConstants {
  static final int[] BITMASK = { 0, 0x0001, 0x0003, 0x0007, 0x000f, 0x001f,
      0x003f, 0x007f, 0x00ff };
}
