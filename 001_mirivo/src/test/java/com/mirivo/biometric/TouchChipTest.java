/*
 * Drives TouchChip against a TouchChipStub, which answers every frame the chip's transmit sends.
 * The tests enrol fingers put on the stub into numbered slots, then match, delete and wipe them.
 * They also move templates in and out, and read an image in chunks that is parsed as an ANSI
 * record and as an ISO record. Module errors are checked by assertError, which expects the cause
 * to carry the negated stub status.
 */
package com.mirivo.biometric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.mirivo.stubs.TouchChipStub;

public class TouchChipTest {
    private static final byte[] FINGER_A = {10, 20, 30, 40, 50};
    private static final byte[] FINGER_B = {11, 22, 33};

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh stub. The library
     * string given here must come back from getLibraryInformation.
     */
    private final TouchChipStub stub = new TouchChipStub("TouchChip lib 3.2");

    // The caller supplies the transport: here it hands each frame to the stand-in.
    private final TouchChip chip = new TouchChip() {
        @Override
        protected byte[] transmit(byte[] buffer) {
            return stub.transmit(buffer);
        }
    };

    /**
     * Passes only if check throws a RuntimeException whose cause is a TouchChipException with code
     * -status. fail() throws an AssertionError, which this catch does not take, so a call that
     * returns normally fails the test.
     */
    private void assertError(int status, Runnable check) {
        try {
            check.run();
            fail();
        } catch (RuntimeException e) {
            assertEquals(-status, ((TouchChipException) e.getCause()).getErrorCode());
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Call lets a lambda throw checked exceptions. This wrapper rethrows any failure as a
     * RuntimeException with the original as its cause, which is the shape assertError unpacks.
     */
    private static Runnable unchecked(Call call) {
        return () -> {
            try {
                call.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void enrolListCheckDeleteAndWipe() throws Exception {
        // Each putFinger sets the finger that the next operation reads. The two enrolments get
        // slots 1 and 2, one with a String identity and one with a byte[] identity.
        stub.putFinger(FINGER_A);
        assertEquals(1, chip.enrolIdentity("alice"));
        stub.putFinger(FINGER_B);
        assertEquals(2, chip.enrolIdentity("bob".getBytes()));
        assertArrayEquals(new int[] {1, 2}, chip.listSlots());

        // The finger on the stub is still FINGER_B, so the match is slot 2 and the stored name
        // comes back as bob.
        TouchChip.Identity identity = chip.checkIdentity();
        assertEquals(2, identity.getSlot());
        assertEquals("bob", identity.getIdentityAsString());

        chip.deleteIdentity(2);
        assertArrayEquals(new int[] {1}, chip.listSlots());
        // Once slot 2 is gone, the current finger matches nothing, and deleting slot 2 again
        // reports that no such slot exists.
        assertError(TouchChipStub.STATUS_NO_MATCH, unchecked(chip::checkIdentity));
        assertError(TouchChipStub.STATUS_NO_SLOT, unchecked(() -> chip.deleteIdentity(2)));

        // Wiping removes every slot, so even slot 1 can no longer be deleted.
        chip.wipeIdentity();
        assertArrayEquals(new int[0], chip.listSlots());
        assertError(TouchChipStub.STATUS_NO_SLOT, unchecked(() -> chip.deleteIdentity(1)));
        assertEquals("TouchChip lib 3.2", chip.getLibraryInformation());
    }

    @Test
    public void templates() throws Exception {
        stub.putFinger(FINGER_A);
        int slot = chip.enrolIdentity("alice");
        // Both without a slot and with the enrolled slot, the ANSI template must equal the
        // finger's bytes.
        assertArrayEquals(FINGER_A, chip.getTemplate(TouchChip.TEMPLATE_FORMAT_ANSI));
        assertArrayEquals(FINGER_A, chip.getTemplate(TouchChip.TEMPLATE_FORMAT_ANSI, slot));

        // setTemplate stores FINGER_B and returns the slot it used, and reading that slot gives
        // the same bytes back.
        int stored = chip.setTemplate(TouchChip.TEMPLATE_FORMAT_ISO_FMR, FINGER_B);
        assertArrayEquals(FINGER_B, chip.getTemplate(TouchChip.TEMPLATE_FORMAT_ISO_FMR, stored));

        // The current finger (A) is matched against the candidates, and the answer is the matching
        // index as text: "1", the second entry.
        TouchChip.Template[] candidates = {
            new TouchChip.Template(TouchChip.TEMPLATE_FORMAT_ANSI, FINGER_B),
            new TouchChip.Template(TouchChip.TEMPLATE_FORMAT_ANSI, FINGER_A),
        };
        assertEquals("1", new String(chip.getTemplate(TouchChip.TEMPLATE_FORMAT_ANSI, candidates)));
    }

    /**
     * Reads a large uncompressed image, and the callback records the current byte count on every
     * call.
     */
    private AnsiIso readImage(int format, List<Integer> progress) throws Exception {
        return chip.getIdentity(TouchChip.IMAGE_SIZE_LARGE, format, TouchChip.IMAGE_COMPRESSION_NONE,
                (total, current, data) -> progress.add(current));
    }

    @Test
    public void imageReadInChunksIntoAnsiAndIso() throws Exception {
        stub.putFinger(FINGER_A);
        int pixels = TouchChipStub.IMAGE_WIDTH * TouchChipStub.IMAGE_HEIGHT;

        List<Integer> progress = new ArrayList<>();
        AnsiIso ansi = readImage(TouchChip.IMAGE_FORMAT_ANSI, progress);
        // Three progress reports are expected: at the start, after a first chunk of 2044 bytes,
        // and at the whole record of 50 + width*height bytes.
        assertEquals(Arrays.asList(0, 2044, 50 + pixels), progress);
        assertEquals("FIR", ansi.getFormatIdentifierAsString());
        assertEquals("010", ansi.getVersionNumberAsString());
        // The ANSI record has 50 bytes besides the pixels, and its finger data block has 14 bytes
        // besides the pixels.
        assertEquals(50 + pixels, ansi.getRecordLength());
        assertEquals("12345678", ansi.getProductIdentifierAsHexString());
        assertEquals("0102", ansi.getCaptureDeviceIDAsHexString());
        assertEquals(197, ansi.getImageResolutionVert());
        assertEquals(14 + pixels, ansi.getFingerDataBlockLength());
        assertEquals(TouchChipStub.IMAGE_WIDTH, ansi.getHorizontalLineLength());
        assertEquals(TouchChipStub.IMAGE_HEIGHT, ansi.getVerticalLineLength());
        byte[] image = ansi.getImageData();
        assertEquals(pixels, image.length);
        // The pixels must repeat the finger's bytes, so pixel 7 equals FINGER_A[7 % 5], which is
        // FINGER_A[2] = 30.
        assertEquals(FINGER_A[7 % FINGER_A.length], image[7]);

        AnsiIso iso = readImage(TouchChip.IMAGE_FORMAT_ISO, new ArrayList<>());
        // The ISO record has 46 bytes besides the pixels, four fewer than ANSI, and an all-zero
        // product identifier. Its device ID and pixels match the ANSI record, and getHeader
        // returns exactly those 46 bytes.
        assertEquals(46 + pixels, iso.getRecordLength());
        assertEquals("00000000", iso.getProductIdentifierAsHexString());
        assertEquals("0102", iso.getCaptureDeviceIDAsHexString());
        assertEquals(TouchChipStub.IMAGE_HEIGHT, iso.getVerticalLineLength());
        assertArrayEquals(image, iso.getImageData());
        assertEquals(46, iso.getHeader().length);
    }
}
