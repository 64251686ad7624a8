/*
 * Checks that Barcode.parse takes the type from either an ISO 15424 prefix such as ]E0 or a
 * one-letter code ID such as A, and strips that prefix from the data. Unrecognised input falls
 * back to the unknown type.
 */
package com.mirivo.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BarcodeTest {

    @Test
    public void parsesSymbologyIdentifier() {
        Barcode ean13 = Barcode.parse("]E04006381333931".getBytes());
        assertEquals(Barcode.BARCODE_EAN13, ean13.getType());
        assertEquals("4006381333931", ean13.getDataString());

        // 13 digits with a leading zero stay UPC-A.
        assertEquals(Barcode.BARCODE_UPCA, Barcode.parse("]E00036000291452".getBytes()).getType());
        // A ]C1 input reads as EAN-128, yet its ISO 15424 string comes back as ]C0, so that string
        // does not repeat the input prefix.
        Barcode ean128 = Barcode.parse("]C1(01)123".getBytes());
        assertEquals(Barcode.BARCODE_EAN128, ean128.getType());
        assertEquals("]C0", ean128.getISO15424());
        // The Code 93 result's own ISO 15424 string, when parsed again, must give Code 93 back.
        Barcode code93 = Barcode.parse("]G0ABC".getBytes());
        assertEquals(Barcode.BARCODE_CODE93, Barcode.parse(code93.getISO15424().getBytes()).getType());
    }

    @Test
    public void parsesOpticonCodeId() {
        Barcode barcode = Barcode.parse("A96385074".getBytes());
        assertEquals(Barcode.BARCODE_EAN8, barcode.getType());
        assertEquals("96385074", barcode.getDataString());
        // # is not a known code ID, so the type is unknown.
        assertEquals(Barcode.BARCODE_UNKNOWN, Barcode.parse("#123".getBytes()).getType());
    }

    @Test
    public void emptyInputMatchesNeitherForm() {
        // With no bytes, neither prefix form matches, and getData is null rather than an empty
        // array.
        Barcode barcode = Barcode.parse(new byte[0]);
        assertEquals(Barcode.BARCODE_UNKNOWN, barcode.getType());
        assertNull(barcode.getData());
    }
}
