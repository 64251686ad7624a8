package com.mirivo.pinpad;

/**
 * Key usage codes. Each key-wrapping code from 0x02 to 0x08 has a direct-use counterpart 0x10
 * higher with the same low digit, e.g. KEY_KEK_PIN 0x04 and KEY_PIN 0x14.
 */
public interface KeyUsage {
  /**
   * 0x00 has no direct-use counterpart.
   */
  static final int KEY_TR31      = 0x00;
  static final int KEY_KEK_DATA_ENC = 0x02; //Key Encryption or Wrapping, Data Encrypt/Decrypt
  static final int KEY_KEK_DATA_DEC = 0x03; //Key Encryption or Wrapping, Data Encrypt/Decrypt
  static final int KEY_KEK_PIN   = 0x04; //Key Encryption or Wrapping, PIN Encryption
  static final int KEY_KEK_MAC1  = 0x05; //Key Encryption or Wrapping, Generate and Verify MACs
  static final int KEY_KEK_MAC3  = 0x06; //Key Encryption or Wrapping, Generate and Verify MACs
  static final int KEY_KEK_MAC1A = 0x07; //Key Encryption or Wrapping, Generate and Verify MACs
  static final int KEY_KEK_DUKPT = 0x08; //Key Encryption or Wrapping, DUKPT Initial Key
  static final int KEY_DATA_ENC  = 0x12; //Data Encryption
  static final int KEY_DATA_DEC  = 0x13; //Data Decryption
  static final int KEY_PIN       = 0x14; //PIN Encryption
  static final int KEY_MAC1      = 0x15; //Generate and Verify MACs
  static final int KEY_MAC3      = 0x16; //Generate and Verify MACs
  static final int KEY_MAC1A     = 0x17; //Generate and Verify MACs
  static final int KEY_DUKPT     = 0x18; //DUKPT Initial Key
}
