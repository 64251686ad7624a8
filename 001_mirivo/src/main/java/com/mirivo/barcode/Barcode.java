/*
 * Turns a raw scanned byte buffer into a symbology type constant plus payload bytes, and maps that
 * type to display names and ISO/IEC 15424 symbology identifiers. The static parse factory hands
 * the buffer to the private constructor, which picks one of two header formats. A three-byte
 * identifier starting with ']' goes through convertBarcodeType; otherwise the first byte is read
 * as a single-letter code by convertOpticonBarcodeType. The header is stripped and the remaining
 * bytes become the payload. No method reassigns the fields after construction, and getTypeString,
 * getISO15424 and toString all derive their output from the stored type.
 */
package com.mirivo.barcode;

public class Barcode {

    /**
     * Type codes are dense ints from 0 to BARCODE_LAST, plus BARCODE_UNKNOWN as -1; getTypeString
     * has a name for each of them.
     */
    public static final int BARCODE_ALL = 0;
    public static final int BARCODE_UPCA = 1;
    public static final int BARCODE_CODABAR = 2;
    public static final int BARCODE_CODE25_NI2OF5 = 3;
    public static final int BARCODE_CODE25_I2OF5 = 4;
    public static final int BARCODE_CODE39 = 5;
    public static final int BARCODE_CODE93 = 6;
    public static final int BARCODE_CODE128 = 7;
    public static final int BARCODE_CODE11 = 8;
    public static final int BARCODE_CPCBINARY = 9;
    public static final int BARCODE_DUN14 = 10;
    public static final int BARCODE_EAN2 = 11;
    public static final int BARCODE_EAN5 = 12;
    public static final int BARCODE_EAN8 = 13;
    public static final int BARCODE_EAN13 = 14;
    public static final int BARCODE_EAN128 = 15;
    public static final int BARCODE_GS1DATABAR = 16;
    public static final int BARCODE_ITF14 = 17;
    public static final int BARCODE_LATENT_IMAGE = 18;
    public static final int BARCODE_PHARMACODE = 19;
    public static final int BARCODE_PLANET = 20;
    public static final int BARCODE_POSTNET = 21;
    public static final int BARCODE_INTELLIGENT_MAIL = 22;
    public static final int BARCODE_MSI_PLESSEY = 23;
    public static final int BARCODE_POSTBAR = 24;
    public static final int BARCODE_RM4SCC = 25;
    public static final int BARCODE_TELEPEN = 26;
    public static final int BARCODE_UK_PLESSEY = 27;
    public static final int BARCODE_PDF417 = 28;
    public static final int BARCODE_MICROPDF417 = 29;
    public static final int BARCODE_DATAMATRIX = 30;
    public static final int BARCODE_AZTEK = 31;
    public static final int BARCODE_QRCODE = 32;
    public static final int BARCODE_MAXICODE = 33;
    public static final int BARCODE_RESERVED1 = 34;
    public static final int BARCODE_RESERVED2 = 35;
    public static final int BARCODE_RESERVED3 = 36;
    public static final int BARCODE_RESERVED4 = 37;
    public static final int BARCODE_RESERVED5 = 38;
    public static final int BARCODE_UPCA_2 = 39;
    public static final int BARCODE_UPCA_5 = 40;
    public static final int BARCODE_UPCE = 41;
    public static final int BARCODE_UPCE_2 = 42;
    public static final int BARCODE_UPCE_5 = 43;
    public static final int BARCODE_EAN13_2 = 44;
    public static final int BARCODE_EAN13_5 = 45;
    public static final int BARCODE_EAN8_2 = 46;
    public static final int BARCODE_EAN8_5 = 47;
    public static final int BARCODE_CODE39_FULL = 48;
    public static final int BARCODE_ITA_PHARMA = 49;
    public static final int BARCODE_CODABAR_ABC = 50;
    public static final int BARCODE_CODABAR_CX = 51;
    public static final int BARCODE_SCODE = 52;
    public static final int BARCODE_MATRIX_2OF5 = 53;
    public static final int BARCODE_IATA = 54;
    public static final int BARCODE_KOREAN_POSTAL = 55;
    public static final int BARCODE_CCA = 56;
    public static final int BARCODE_CCB = 57;
    public static final int BARCODE_CCC = 58;
    public static final int BARCODE_LAST = 59;
    /**
     * Initial value of mType and the fallback of both converters, so an unrecognised header or an
     * empty buffer ends up here.
     */
    public static final int BARCODE_UNKNOWN = -1;

    /**
     * Records the flag given to the constructor; parse always passes true, so instances built
     * through it report true even when the buffer carried a ']' identifier.
     */
    private final boolean mIsOpticonEngine;

    /**
     * Stays BARCODE_UNKNOWN when neither header branch in the constructor matches, e.g. for an
     * empty buffer.
     */
    private int mType = BARCODE_UNKNOWN;

    /**
     * Payload with the header removed; null when the constructor matched neither branch.
     */
    private byte[] mData;

    /**
     * Copies count bytes starting at index into a new array; a count of zero gives an empty array,
     * and callers keep index + count within the buffer so System.arraycopy does not throw.
     */
    private static byte[] subarray(byte[] buffer, int index, int count) {
        byte[] tmp = new byte[count];
        System.arraycopy(buffer, index, tmp, 0, count);
        return tmp;
    }

    /**
     * Maps the single leading byte used when there is no ']' identifier. The byte is widened to
     * int, so bytes above 0x7F arrive negative and, like any unlisted letter such as 'E' or 'X',
     * fall to BARCODE_UNKNOWN.
     */
    private static int convertOpticonBarcodeType(int type) {
        switch (type)
        {
            case 'A': return Barcode.BARCODE_EAN8;
            case 'B': return Barcode.BARCODE_EAN13;
            case 'C': return Barcode.BARCODE_UPCA;
            case 'D': return Barcode.BARCODE_UPCE;
            case 'F': return Barcode.BARCODE_UPCA_2;
            case 'G': return Barcode.BARCODE_UPCA_5;
            case 'H': return Barcode.BARCODE_UPCE_2;
            case 'I': return Barcode.BARCODE_UPCE_5;
            case 'J': return Barcode.BARCODE_EAN8_2;
            case 'K': return Barcode.BARCODE_EAN8_5;
            case 'L': return Barcode.BARCODE_EAN13_2;
            case 'M': return Barcode.BARCODE_EAN13_5;
            case 'N': return Barcode.BARCODE_CODE25_I2OF5; // Interleaved 2 of 5
            case 'O': return Barcode.BARCODE_CODE25_NI2OF5; // CODE25 NI2OF5
            case 'P': return Barcode.BARCODE_IATA; // IATA 2 of 5
            case 'Q': return Barcode.BARCODE_MATRIX_2OF5; // Matrix 2 of 5
            case 'R': return Barcode.BARCODE_CODABAR; // Codabar
            case 'S': return Barcode.BARCODE_CODABAR_ABC;
            case 'T': return Barcode.BARCODE_CODE128;
            case 'U': return Barcode.BARCODE_CODE93;
            case 'V': return Barcode.BARCODE_CODE39; // CODE 39
            case 'W': return Barcode.BARCODE_CODE39_FULL;
            case 'Y': return Barcode.BARCODE_ITA_PHARMA;
            case 'Z': return Barcode.BARCODE_MSI_PLESSEY;
            case 'a': return Barcode.BARCODE_UK_PLESSEY;
            case 'b': return Barcode.BARCODE_CODE11;
            case 'c': return Barcode.BARCODE_KOREAN_POSTAL;
            case 'd': return Barcode.BARCODE_TELEPEN;
            case 'f': return Barcode.BARCODE_CODABAR_CX;
            case 'g': return Barcode.BARCODE_SCODE;
            case 'l': return Barcode.BARCODE_CCC; // CODE128 - CCC
            case 'm': return Barcode.BARCODE_CCA; // EAN-UCC Emulation - CCA
            case 'n': return Barcode.BARCODE_CCB; // EAN-UCC Emulation - CCB
            case 'o': return Barcode.BARCODE_AZTEK;
            case 'r': return Barcode.BARCODE_PDF417;
            case 's': return Barcode.BARCODE_MICROPDF417;
            case 't': return Barcode.BARCODE_DATAMATRIX;
            case 'u': return Barcode.BARCODE_QRCODE;
            case 'v': return Barcode.BARCODE_MAXICODE;
            case 'y': return Barcode.BARCODE_GS1DATABAR;
            default: return Barcode.BARCODE_UNKNOWN;
        }
    }

    /**
     * Several types share one identifier, and anything unlisted, including BARCODE_UNKNOWN and
     * BARCODE_IATA, gets "]X0". The mapping is therefore not the inverse of convertBarcodeType:
     * BARCODE_CODABAR_ABC yields "]F1", which convertBarcodeType reads back as BARCODE_CODABAR.
     */
    private static String convertISO15424BarcodeType(int barcodeType) {
        switch (barcodeType) {
            case BARCODE_AZTEK: return "]z0";
            case BARCODE_CODABAR:
            case BARCODE_CODABAR_CX: return "]F0";
            case BARCODE_CODABAR_ABC: return "]F1";
            case BARCODE_CODE25_I2OF5: return "]I0";
            case BARCODE_CODE11: return "]H0";
            case BARCODE_CODE25_NI2OF5: return "]S0";
            case BARCODE_CODE39: return "]A0";
            case BARCODE_CODE39_FULL: return "]A4";
            case BARCODE_CODE93: return "]G0";
            case BARCODE_CODE128:
            case BARCODE_EAN128: return "]C0";
            case BARCODE_DATAMATRIX: return "]d0";
            case BARCODE_EAN8: return "]E4";
            case BARCODE_EAN8_5:
            case BARCODE_EAN8_2: return "]E7";
            case BARCODE_EAN2:
            case BARCODE_EAN5:
            case BARCODE_UPCA_2:
            case BARCODE_UPCA_5:
            case BARCODE_UPCE_2:
            case BARCODE_UPCE_5:
            case BARCODE_EAN13_5:
            case BARCODE_EAN13_2: return "]E3";
            case BARCODE_MSI_PLESSEY: return "]M0";
            case BARCODE_GS1DATABAR: return "]e0";
            case BARCODE_PDF417:
            case BARCODE_MICROPDF417: return "]L0";
            case BARCODE_QRCODE: return "]Q0";
            case BARCODE_TELEPEN: return "]B0";
            case BARCODE_UPCA:
            case BARCODE_UPCE:
            case BARCODE_EAN13: return "]E0";
            case BARCODE_CCA:
            case BARCODE_CCB:
            case BARCODE_CCC: return "]e1";
            case BARCODE_MAXICODE: return "]U0";
            default: return "]X0";
        }
    }

    /**
     * Tests run top to bottom and the first match wins. Letters tested without a digit ('A', 'F',
     * 'I', 'M', 'B', 'H', 'd', 'z', 'Q') accept any modifier digit. Pairs with no test, such as
     * 'E' with '1' or 'X' with '2', return BARCODE_UNKNOWN.
     */
    private static int convertBarcodeType(byte[] type, byte[] barcode) {
        // type always has exactly three bytes here because the constructor copies three after
        // checking the length; index 0 is the ']' itself.
        int typeLetter = type[1];
        int typeDigit = type[2];

        // The nested if/else under the 'E' test forms a single statement, so the following else-if
        // still belongs to the outer chain. For 'E' with '0' or '3', a 13-byte payload whose first
        // byte is not '0' is EAN-13, e.g. "4006381333931". Any other length, or a leading '0' as
        // in "0036000291452", gives BARCODE_UPCA.
        if (typeLetter == 'X' && typeDigit == '4')
            return Barcode.BARCODE_EAN13;
        else if (typeLetter == 'E' && (typeDigit == '0' || typeDigit == '3'))
            if (barcode.length == 13 && barcode[0] != '0')
                return Barcode.BARCODE_EAN13;    // Expand UPC-A to EAN-13
            else
                return Barcode.BARCODE_UPCA;
        else if (typeLetter == 'E' && typeDigit == '4')
            return Barcode.BARCODE_EAN8;
        else if (typeLetter == 'E' && typeDigit == '7')
            return Barcode.BARCODE_EAN8;
        else if (typeLetter == 'A')
            return Barcode.BARCODE_CODE39;
        else if (typeLetter == 'F')
            return Barcode.BARCODE_CODABAR;
        else if (typeLetter == 'S' && typeDigit == '0')
            return Barcode.BARCODE_CODE25_NI2OF5;
        else if (typeLetter == 'I')
            return Barcode.BARCODE_CODE25_I2OF5;
        else if (typeLetter == 'M')
            return Barcode.BARCODE_MSI_PLESSEY;
        else if (typeLetter == 'X' && typeDigit == '0')
            return Barcode.BARCODE_MSI_PLESSEY;
        else if (typeLetter == 'B')
            return Barcode.BARCODE_TELEPEN;
        else if (typeLetter == 'C' && typeDigit == '0')
            return Barcode.BARCODE_CODE128;
        else if (typeLetter == 'C' && typeDigit == '1')
            return Barcode.BARCODE_EAN128;
        else if (typeLetter == 'G' && typeDigit == '0')
            return Barcode.BARCODE_CODE93;
        else if (typeLetter == 'H')
            return Barcode.BARCODE_CODE11;
        else if (typeLetter == 'e' && typeDigit == '0')
            return Barcode.BARCODE_GS1DATABAR;
        else if (typeLetter == 'd')
            return Barcode.BARCODE_DATAMATRIX; // ECC200
        else if (typeLetter == 'z')
            return Barcode.BARCODE_AZTEK;
        else if (typeLetter == 'Q')
            return Barcode.BARCODE_QRCODE;
        else if (typeLetter == 'L' && (typeDigit == '0' || typeDigit == '2'))
            return Barcode.BARCODE_PDF417;
        else if (typeLetter == 'L' && typeDigit == '3')
            return Barcode.BARCODE_MICROPDF417;
        else // unspecified types
            return Barcode.BARCODE_UNKNOWN;
    }

    /**
     * The ']' branch is tried first, so even when isOpticonEngine is true a buffer starting with
     * ']' is never read as a single-letter code. A buffer of one or two bytes starting with ']'
     * reaches the second branch, where ']' is unlisted and yields BARCODE_UNKNOWN. With
     * isOpticonEngine false and no ']' header, or with an empty buffer, both fields keep their
     * defaults.
     */
    private Barcode(byte[] data, boolean isOpticonEngine) {
        mIsOpticonEngine = isOpticonEngine;
        if (data.length >= 3 && data[0] == ']') {
            // Example: "]E0" followed by "012345678905" splits into typebuf "]E0" and a 12-byte
            // barcode, which convertBarcodeType classifies as BARCODE_UPCA.
            byte[] typebuf = subarray(data, 0, 3);
            byte[] barcode = subarray(data, 3, data.length - 3);

            mType = convertBarcodeType(typebuf, barcode);
            mData = barcode;
        } else if (isOpticonEngine && data.length >= 1) {
            // Example: "A12345670" gives BARCODE_EAN8 with data "12345670"; a lone "A" gives
            // BARCODE_EAN8 with an empty payload.
            mType = convertOpticonBarcodeType(data[0]);
            mData = subarray(data, 1, data.length - 1);
        }
    }

    /**
     * Only public way to build an instance; it always passes true for isOpticonEngine, so both
     * header formats are accepted.
     */
    public static Barcode parse(byte[] input) {
        return new Barcode(input, true);
    }

    public int getType() {
        return mType;
    }

    /**
     * Names every constant declared above, including ones neither converter produces;
     * "UNSPECIFIED" is reached only for values outside that set, which the constructor never
     * stores.
     */
    public String getTypeString() {
        switch(getType()) {
            case Barcode.BARCODE_UPCA: return "UPCA";
            case Barcode.BARCODE_CODABAR: return "CODABAR";
            case Barcode.BARCODE_CODE25_NI2OF5: return "CODE25 NI2OF5";
            case Barcode.BARCODE_CODE25_I2OF5: return "CODE25 I2OF5";
            case Barcode.BARCODE_CODE39: return "CODE39";
            case Barcode.BARCODE_CODE93: return "CODE93";
            case Barcode.BARCODE_CODE128: return "CODE128";
            case Barcode.BARCODE_EAN2: return "EAN2";
            case Barcode.BARCODE_EAN5: return "EAN5";
            case Barcode.BARCODE_EAN8: return "EAN8";
            case Barcode.BARCODE_EAN13: return "EAN13";
            case Barcode.BARCODE_EAN128: return "EAN128";
            case Barcode.BARCODE_GS1DATABAR: return "GS1 DATABAR";
            case Barcode.BARCODE_UNKNOWN: return "UNKNOWN";
            case Barcode.BARCODE_ALL: return "ALL";
            case Barcode.BARCODE_CODE11: return "CODE11";
            case Barcode.BARCODE_CPCBINARY: return "CPCBINARY";
            case Barcode.BARCODE_DUN14: return "DUN14";
            case Barcode.BARCODE_ITF14: return "ITF14";
            case Barcode.BARCODE_LATENT_IMAGE: return "LATENT IMAGE";
            case Barcode.BARCODE_PHARMACODE: return "PHARMACODE";
            case Barcode.BARCODE_PLANET: return "PLANET";
            case Barcode.BARCODE_POSTNET: return "POSTNET";
            case Barcode.BARCODE_INTELLIGENT_MAIL: return "INTELLIGENT MAIL";
            case Barcode.BARCODE_MSI_PLESSEY: return "MSI PLESSEY";
            case Barcode.BARCODE_POSTBAR: return "POSTBAR";
            case Barcode.BARCODE_RM4SCC: return "RM4SCC";
            case Barcode.BARCODE_TELEPEN: return "TELEPEN";
            case Barcode.BARCODE_UK_PLESSEY: return "UK PLESSEY";
            case Barcode.BARCODE_PDF417: return "PDF417";
            case Barcode.BARCODE_MICROPDF417: return "MICROPDF417";
            case Barcode.BARCODE_DATAMATRIX: return "DATAMATRIX";
            case Barcode.BARCODE_AZTEK: return "AZTEK";
            case Barcode.BARCODE_QRCODE: return "QRCODE";
            case Barcode.BARCODE_MAXICODE: return "MAXICODE";
            case Barcode.BARCODE_RESERVED1: return "RESERVED 1";
            case Barcode.BARCODE_RESERVED2: return "RESERVED 2";
            case Barcode.BARCODE_RESERVED3: return "RESERVED 3";
            case Barcode.BARCODE_RESERVED4: return "RESERVED 4";
            case Barcode.BARCODE_RESERVED5: return "RESERVED 5";
            case Barcode.BARCODE_UPCA_2: return "UPCA 2";
            case Barcode.BARCODE_UPCA_5: return "UPCA 5";
            case Barcode.BARCODE_UPCE: return "UPCE";
            case Barcode.BARCODE_UPCE_2: return "UPCE 2";
            case Barcode.BARCODE_UPCE_5: return "UPCE 5";
            case Barcode.BARCODE_EAN13_2: return "EAN13 2";
            case Barcode.BARCODE_EAN13_5: return "EAN13 5";
            case Barcode.BARCODE_EAN8_2: return "EAN8 2";
            case Barcode.BARCODE_EAN8_5: return "EAN8 5";
            case Barcode.BARCODE_CODE39_FULL: return "CODE39 FULL";
            case Barcode.BARCODE_ITA_PHARMA: return "ITA PHARMA";
            case Barcode.BARCODE_CODABAR_ABC: return "CODABAR ABC";
            case Barcode.BARCODE_CODABAR_CX: return "CODABAR CX";
            case Barcode.BARCODE_SCODE: return "SCODE";
            case Barcode.BARCODE_MATRIX_2OF5: return "MATRIX 2OF5";
            case Barcode.BARCODE_IATA: return "IATA";
            case Barcode.BARCODE_KOREAN_POSTAL: return "KOREAN POSTAL";
            case Barcode.BARCODE_CCA: return "CCA";
            case Barcode.BARCODE_CCB: return "CCB";
            case Barcode.BARCODE_CCC: return "CCC";
            case Barcode.BARCODE_LAST: return "LAST";
        }
        return "UNSPECIFIED";
    }

    /**
     * Derived from mType rather than from the scanned header, so a buffer read as "]A4" reports
     * "]A0", because convertBarcodeType maps every 'A' identifier to BARCODE_CODE39.
     */
    public String getISO15424() {
        return convertISO15424BarcodeType(mType);
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in later
     * getDataString and toString calls.
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * Decodes with the platform default charset through the String(byte[]) constructor, so
     * non-ASCII payload bytes can decode differently between platforms; a null payload gives null.
     */
    public String getDataString() {
        byte[] data = getData();
        return data == null ? null : new String(data);
    }

    /**
     * Reports the constructor flag, not which header format the buffer actually used.
     */
    public boolean isOpticonEngine() {
        return mIsOpticonEngine;
    }

    @Override
    public String toString() {
        // For an empty buffer this yields "Barcode [Type=UNKNOWN(-1),Data=null]".
        return "Barcode [Type=" + getTypeString() + "(" + getType() + "),Data=" + getDataString() + "]";
    }

}
