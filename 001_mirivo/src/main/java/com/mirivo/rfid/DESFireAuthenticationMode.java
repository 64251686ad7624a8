/*
 * Lists three DESFire authentication modes: D40Mac, EV1Mac and EV2Full.
 */
package com.mirivo.rfid;

public enum DESFireAuthenticationMode {
    D40Mac,
    EV1Mac,
    EV2Full
}
