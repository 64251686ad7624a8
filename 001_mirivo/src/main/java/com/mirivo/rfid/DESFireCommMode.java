package com.mirivo.rfid;

/**
 * DESFire communication settings: plain, MACed or fully enciphered.
 */
public enum DESFireCommMode {
    Plain(0x00),
    Mac(0x01),
    Full(0x03);

    public final int value;

    DESFireCommMode(int value) {
        this.value = value;
    }
}
