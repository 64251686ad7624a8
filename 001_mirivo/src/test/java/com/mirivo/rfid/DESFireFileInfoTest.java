/*
 * Checks that DESFireFileInfo.fromData chooses the subclass from the first byte of the settings
 * data and reads each type's little-endian fields.
 */
package com.mirivo.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class DESFireFileInfoTest {

    @Test
    public void fromDataPicksTheClassOfTheFileType() {
        // For 0103EE1F200000: type 01, commSettings 0x03, access bytes EE 1F read as 0x1FEE, size
        // bytes 20 00 00 read as 32, and no trailing bytes, so accessConditions is null.
        DESFireFileInfo info = DESFireFileInfo.fromData(1, Hex.decode("0103EE1F200000"));
        assertTrue(info instanceof DESFireFileInfoStandard);
        assertEquals(1, info.fileID);
        assertEquals(0x03, info.commSettings);
        assertEquals(0x1FEE, info.accessRights);
        assertEquals(32, ((DESFireFileInfoStandard) info).size);
        assertNull(((DESFireFileInfoStandard) info).accessConditions);

        // A backup file is read as a standard one, here with its access-condition list.
        info = DESFireFileInfo.fromData(2, Hex.decode("01800000400000" + "02" + "1100" + "2200"));
        assertEquals(0x01, info.fileType);
        // The bytes after the seven-byte header, 02 then 1100 and 2200, yield the two conditions
        // 0x11 and 0x22.
        assertArrayEquals(new int[] {0x11, 0x22}, ((DESFireFileInfoStandard) info).accessConditions);

        DESFireFileInfoValue value = (DESFireFileInfoValue) DESFireFileInfo.fromData(3,
                Hex.decode("0201EEEE" + "0A000000" + "E8030000" + "05000000" + "01"));
        assertEquals(10, value.lowerLimit);
        assertEquals(1000, value.upperLimit);
        assertEquals(Integer.valueOf(5), value.limitedCreditValue);

        for (String type : new String[] {"03", "04"}) {
            // Types 03 and 04 both yield record info, with three-byte fields 16, 10 and 3.
            DESFireFileInfoRecord record = (DESFireFileInfoRecord) DESFireFileInfo.fromData(4,
                    Hex.decode(type + "00EEEE" + "100000" + "0A0000" + "030000"));
            assertEquals(16, record.recordSize);
            assertEquals(10, record.maxRecordsCount);
            assertEquals(3, record.currentRecordsCount);
        }

        // Type 05 falls back to the base class.
        info = DESFireFileInfo.fromData(5, Hex.decode("0500EEEE"));
        assertEquals(DESFireFileInfo.class, info.getClass());
    }
}
