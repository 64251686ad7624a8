/*
 * Magnetic stripe track bit flags; TRACK_1 | TRACK_3 combines to 0x05.
 */
package com.mirivo.pinpad;

public interface MagneticStripeFlags {
  static final int TRACK_1		= 0x01;
  static final int TRACK_2		= 0x02;
  static final int TRACK_3		= 0x04;
  static final int TRACKS_PREFIX  = 0x80;
}
