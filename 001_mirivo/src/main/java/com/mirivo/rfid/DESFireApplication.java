/*
 * Names two DESFire applications as an enum: Primary and Secondary.
 */
package com.mirivo.rfid;

public enum DESFireApplication {
    Primary,
    Secondary
}
