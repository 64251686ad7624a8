/*
 * Names the two DESFire key types, Des and Aes.
 */
package com.mirivo.rfid;

public enum DESFireKeyType {
    Des,
    Aes
}
