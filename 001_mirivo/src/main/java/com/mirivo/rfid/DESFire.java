/*
 * Drives a DESFire card through an ISO14443ACard, building command frames and applying the secure
 * messaging that the current authentication requires. executeCommand is the common path: it
 * prefixes the command byte, works out the command and response modes from the caller or from one
 * of the two mode tables, and sends the frame. It then strips and checks a response MAC, or
 * decrypts a response and checks its CRC. The authenticate methods must run first, because they
 * set the shared state that executeCommand reads: sessionKey, authenticationMode, lastKeyType and
 * lastIV. selectApplication clears authenticationMode, so commands after it go out plain until the
 * next authentication.
 */
package com.mirivo.rfid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public class DESFire {
    private static final boolean SIMULATE = false;
    // Use a native implementation of 3DES instead of the Java one
    private static final boolean NATIVE_3DES = false;

    /**
     * Modes used under D40Mac when the caller passes null: element 0 decides whether a MAC is
     * appended to the command, element 1 how the response is checked. A command missing from the
     * table falls back to Plain in both directions. Being an anonymous HashMap subclass filled by
     * an instance initializer, each DESFire object builds its own copy.
     */
    public final HashMap<DESFireCommand, DESFireCommMode[]> CommandModeD40 = new HashMap<DESFireCommand, DESFireCommMode[]>() {
        {
            put(DESFireCommand.ReadDataNativeChaining, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.ReadDataISOChaining, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.WriteDataNativeChaining, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.WriteDataISOChaining, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.GetValue, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.Credit, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.Debit, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.LimitedCredit, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.ReadRecordsNativeChaining, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.ReadRecordsISOChaining, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.WriteRecordNativeChaining, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.WriteRecordISOChaining, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.UpdateRecordNativeChaining, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.UpdateRecordISOChaining, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.InitializeKeySet, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.FinalizeKeySet, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.RollKeySet, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
            put(DESFireCommand.CommitReaderID, new DESFireCommMode[]{DESFireCommMode.Mac, DESFireCommMode.Plain});
        }
    };

    /**
     * Modes used under EV1Mac when the caller passes null, indexed like CommandModeD40. A null
     * element also means Plain, so ReadDataISOChaining is checked as Plain unless the caller names
     * a mode, as readFile does with fileMode.
     */
    public final HashMap<DESFireCommand, DESFireCommMode[]> CommandModeEV1EV2 = new HashMap<DESFireCommand, DESFireCommMode[]>() {
        {
            put(DESFireCommand.AbortTransaction, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.Authenticate, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.AuthenticateAES, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.AuthenticateEV2First, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.AuthenticateEV2NonFirst, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.AuthenticateISO, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.ChangeFileSettings, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Full});
            put(DESFireCommand.ChangeKey, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.ChangeKeyEV2, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.ChangeKeySettings, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Full});
            put(DESFireCommand.ClearRecordFile, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.CommitReaderID, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.CommitTransaction, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.CreateApplication, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.CreateBackupDataFile, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.CreateCyclicRecordFile, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.CreateDelegatedApplication, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.CreateLinearRecordFile, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.CreateStdDataFile, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.CreateTransactionMACFile, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Full});
            put(DESFireCommand.CreateValueFile, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.Credit, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.Debit, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.DeleteApplication, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.DeleteFile, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.FinalizeKeySet, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.Format, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.FreeMem, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.GetApplicationIDs, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.GetCardUID, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Full});
            put(DESFireCommand.GetDFNames, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.GetDelegatedInfo, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.GetFileIDs, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.GetFileSettings, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.GetISOFileIDs, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.GetKeySettings, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.GetKeyVersion, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.GetValue, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.GetVersion, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.InitializeKeySet, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.LimitedCredit, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.ReadDataNativeChaining, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.ReadDataISOChaining, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.ReadRecordsNativeChaining, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.ReadRecordsISOChaining, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.RollKeySet, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Mac});
            put(DESFireCommand.SelectApplication, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Plain});
            put(DESFireCommand.SetConfiguration, new DESFireCommMode[]{DESFireCommMode.Plain, DESFireCommMode.Full});
            put(DESFireCommand.UpdateRecordNativeChaining, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.UpdateRecordISOChaining, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.WriteDataNativeChaining, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.WriteDataISOChaining, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.WriteRecordNativeChaining, new DESFireCommMode[]{DESFireCommMode.Plain, null});
            put(DESFireCommand.WriteRecordISOChaining, new DESFireCommMode[]{DESFireCommMode.Plain, null});
        }
    };

    private static final byte[] Zero = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Reduction constant for deriving the 128-bit CMAC subkeys: it is XORed in when a left shift
     * pushes a set bit out of the top byte.
     */
    private static final byte[] Rb = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x87};

    /**
     * Holds 16 bytes after either authentication and is read afresh through toByteArray at every
     * use; reset() before writing keeps an older key from staying in front of the new one.
     */
    public ByteArrayOutputStream sessionKey = new ByteArrayOutputStream();
    /**
     * Null means not authenticated, and executeCommand then sends frames without any MAC or
     * decryption. The authenticate methods set it and selectApplication clears it.
     */
    public DESFireAuthenticationMode authenticationMode;
    public DESFireKeyType authenticationKeyType;

    /**
     * Running IV for EV1 CMACs and Full-mode decryption. cryptoCMACAES writes into it through
     * ivOut, so every EV1 command moves it on. Each authentication replaces it with a zero block
     * of the key's block size, 8 bytes for 3DES and 16 for AES.
     */
    private byte[] lastIV = new byte[8];
    /**
     * Chooses AES or 3DES when a Full-mode response is decrypted. Any type other than Aes takes
     * the 3DES branch.
     */
    private DESFireKeyType lastKeyType = DESFireKeyType.Aes;
    private final ISO14443ACard mISO14443ACard;

    /**
     * Every frame this object sends goes through this card, whose uid is also read for key
     * diversification.
     */
    DESFire(ISO14443ACard card) {
        mISO14443ACard = card;
    }

    /**
     * Rounds data up to a multiple of nBytes. Already aligned input, including an empty array, is
     * returned as the same array and not copied. Otherwise a zero-filled copy is made with an
     * optional 0x80 right after the data: 20 bytes with nBytes 16 gives toAppend 4, padding 12,
     * length 32 and 0x80 at index 20.
     */
    private static byte[] paddedToBlock(byte[] data, int nBytes, boolean append80) {
        int toAppend = data.length % nBytes;

        if (toAppend == 0) {
            return data;
        }

        int paddingLength = nBytes - toAppend;
        int newLength = data.length + paddingLength;
        byte[] paddedData = new byte[newLength];

        System.arraycopy(data, 0, paddedData, 0, data.length);

        if (append80) {
            paddedData[data.length] = (byte) 0x80;
        }

        return paddedData;
    }

    /**
     * Cuts data into blockSize pieces in order, and the last piece may be shorter: 20 bytes with
     * blockSize 16 gives blocks of 16 and 4. An empty array gives an empty list.
     */
    private static LinkedList<byte[]> splitToBlocks(byte[] data, int blockSize) {
        LinkedList<byte[]> blocks = new LinkedList<>();
        for (int i = 0; i < data.length; i += blockSize) {
            int length = Math.min(blockSize, data.length - i);

            byte[] block = new byte[length];
            System.arraycopy(data, i, block, 0, length);
            blocks.add(block);
        }
        return blocks;
    }

    /**
     * Ceiling division: 20 bytes with blockSize 16 gives (20 + 15) / 16 = 2, and 0 bytes gives 0.
     */
    private static int numBlocks(byte[] data, int blockSize) {
        return (data.length + blockSize - 1) / blockSize;
    }

    /**
     * Keeps the first 8 of the 16 CMAC bytes as the MAC sent to and checked against the card.
     * ivOut still receives bytes from the full 16-byte result, which is what chains lastIV
     * forward.
     */
    private static byte[] cardCMAC(byte[] key, byte[] iv, byte[] data, byte[] ivOut) {
        byte[] r = cryptoCMACAES(key, iv, data, ivOut);
        return Arrays.copyOfRange(r, 0, r.length / 2);
    }

    /**
     * Computes an AES-CMAC over data starting from the given IV rather than from zero, and returns
     * the whole 16-byte tag.
     */
    private static byte[] cryptoCMACAES(byte[] key, byte[] iv, byte[] data, byte[] ivOut) {
        int blockSize = 16;
        byte[] civ = new byte[blockSize];
        // Derive the CMAC subkeys from the encrypted zero block
        byte[] l = Util.encryptCBCAES(key, civ, new byte[blockSize], civ);
        // K1 is L shifted left one bit. The test below looks at the top bit of the unshifted L,
        // because the shift has already dropped that bit.
        byte[] k1 = Util.leftShiftOneBit(l);

        if ((l[0] & 0x80) != 0) {
            k1 = Util.xor(Rb, k1);
        }

        byte[] k2 = Util.leftShiftOneBit(k1);
        if ((k1[0] & 0x80) != 0) {
            k2 = Util.xor(Rb, k2);
        }

        // A nonzero multiple of 16 counts as complete and takes K1. Anything else is padded with
        // 0x80 and zeros and takes K2: 32 bytes uses K1 on block two, while 20 bytes becomes 32
        // with 0x80 at index 20 and uses K2.
        int blockCount = numBlocks(data, blockSize);
        boolean lastBlockComplete;

        if (blockCount == 0) {
            lastBlockComplete = false;
        } else {
            lastBlockComplete = (data.length % blockSize) == 0;
        }

        byte[] paddedBytes = paddedToBlock(data, blockSize, true);

        LinkedList<byte[]> blocks = splitToBlocks(paddedBytes, blockSize);
        // The final block is taken out so that the loop chains only the blocks before it, and then
        // it is masked with the chosen subkey.
        byte[] lastBlock = blocks.removeLast();

        if (lastBlockComplete) {
            lastBlock = Util.xor(lastBlock, k1);
        } else {
            lastBlock = Util.xor(lastBlock, k2);
        }

        // The chain starts from the caller's IV, zero-extended to the block. Each block is XORed
        // with the running result and encrypted on its own with a zero IV.
        byte[] x = Arrays.copyOf(iv, blockSize);

        // Encrypting a single block in CBC with a zero IV is the same as encrypting the block
        // directly, so x, not the cipher's IV, carries the chain from block to block.
        for (byte[] block : blocks) {
            byte[] y = Util.xor(block, x);
            x = Util.encryptCBCAES(key, new byte[blockSize], y, null);
        }

        byte[] y = Util.xor(lastBlock, x);
        byte[] r = Util.encryptCBCAES(key, new byte[blockSize], y, null);

        // Writes the first ivOut.length bytes of the full result, which lets the caller chain the
        // next IV from this MAC. ivOut may be the same array as iv, because iv is only read
        // before this.
        if (ivOut != null) {
            System.arraycopy(r, 0, ivOut, 0, ivOut.length);
        }

        return r;
    }

    /**
     * Sends command plus data and returns the card's result with any MAC or padding removed.
     * inMode and outMode override the tables when not null, and okStatus lists the status bytes
     * the card layer will accept.
     */
    public IsoTransceiveResult executeCommand(DESFireCommand command, byte[] data, DESFireCommMode inMode, DESFireCommMode outMode, int[] okStatus, int timeout) throws RFIDException, IOException {
        ByteArrayOutputStream sendData = new ByteArrayOutputStream();

        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the command value goes
        // out as one byte in front of the payload.
        sendData.write(command.value);

        if (data != null) {
            sendData.write(data);
        }

        IsoTransceiveResult r;

        // With no authentication the frame is sent as is, and the mode arguments are ignored.
        if (authenticationMode != null) {
            switch (authenticationMode) {
                case D40Mac: {
                    // The resolution order is caller's mode, then the table entry if it is not
                    // null, then Plain; the same rule is used for the response mode below.
                    DESFireCommMode cInMode = DESFireCommMode.Plain;
                    if (inMode != null) {
                        cInMode = inMode;
                    } else if (CommandModeD40.containsKey(command)) {
                        DESFireCommMode[] commModes = CommandModeD40.get(command);
                        if (commModes[0] != null) {
                            cInMode = commModes[0];
                        }
                    }
                    DESFireCommMode cOutMode = DESFireCommMode.Plain;
                    if (outMode != null) {
                        cOutMode = outMode;
                    } else if (CommandModeD40.containsKey(command)) {
                        DESFireCommMode[] commModes = CommandModeD40.get(command);
                        if (commModes[1] != null) {
                            cOutMode = commModes[1];
                        }
                    }

                    byte[] cmac = null;

                    // Calculate command CMAC
                    {
                        // The D40 MAC is the first four bytes of 3DES CBC output over the whole
                        // frame, command byte included. A new zero IV is used each time, so D40
                        // MACs never chain across commands. It is always computed, even when not
                        // appended, because its length of 4 is used to cut the response MAC.
                        byte[] iv = new byte[8];
                        cmac = Util.encryptCBC3DES(sessionKey.toByteArray(), iv, sendData.toByteArray(), iv);
                        cmac = Arrays.copyOfRange(cmac, 0, 4);
                        if (cInMode == DESFireCommMode.Mac) {
                            sendData.write(cmac);
                        }
                    }

                    r = mISO14443ACard.isoTransceive(sendData.toByteArray(), okStatus, 0, timeout);

                    // Verify response CMAC
                    if (cOutMode == DESFireCommMode.Mac) {
                        // The card's MAC is the last four bytes of the response: a 12-byte
                        // response gives data 0 to 7 and MAC 8 to 11. A response shorter than four
                        // bytes makes copyOfRange throw.
                        byte[] rCmac = Arrays.copyOfRange(r.data, r.data.length - cmac.length, r.data.length);
                        r = new IsoTransceiveResult(r.status, Arrays.copyOfRange(r.data, 0, r.data.length - cmac.length));

                        byte[] iv = new byte[8];
                        // The D40 response MAC covers only the data without the status byte,
                        // unlike the EV1 check, and again starts from a zero IV.
                        byte[] calcCmac = Util.encryptCBC3DES(sessionKey.toByteArray(), iv, r.data, iv);
                        calcCmac = Arrays.copyOfRange(calcCmac, 0, 4);

                        if (!Arrays.equals(calcCmac, rCmac)) {
                            // The same code, -20, is thrown for every MAC, CRC or random-number
                            // mismatch in this class.
                            throw new RFIDException(-20);
                        }
                    }

                    // Decrypt and verify response CRC
                    if (outMode == DESFireCommMode.Full) {
                        // Decryption starts from lastIV, and the cipher is picked by the key type
                        // of the last authentication.
                        byte[] decrypted;
                        if (lastKeyType == DESFireKeyType.Aes) {
                            decrypted = Util.decryptCBCAES(sessionKey.toByteArray(), lastIV, r.data, lastIV);
                        } else {
                            decrypted = Util.decryptCBC3DES(sessionKey.toByteArray(), lastIV, r.data, lastIV);
                        }
                        // The last 0x80 is taken as the padding marker, with the four bytes before
                        // it as a little-endian CRC and everything before those as data. For data
                        // of 5 bytes, CRC at 5 to 8 and 0x80 at 9, the data is 0 to 4. A marker
                        // before index 4 leaves no room for a CRC and throws.
                        int index = Util.findLastIndexOf(decrypted, (byte) 0x80);
                        if (index >= 4) {
                            r = new IsoTransceiveResult(r.status, Arrays.copyOfRange(decrypted, 0, index - 4));

                            int rCrc = Util.littleEndianBytesToInt(decrypted, index - 4, 4);
                            // The CRC is computed over the returned data followed by the status
                            // byte and must equal the value from the card.
                            int calcCrc = Util.calcJAMCRC(Util.concatByteArrays(r.data, new byte[]{(byte) r.status}));

                            if (rCrc != calcCrc) {
                                throw new RFIDException(-20);
                            }
                        } else {
                            throw new RFIDException(-20);
                        }
                    }
                }
                break;
                // Works like D40Mac, but uses AES CMACs chained through lastIV and the EV1EV2
                // table.
                case EV1Mac: {
                    DESFireCommMode cInMode = DESFireCommMode.Plain;

                    if (inMode != null) {
                        cInMode = inMode;
                    } else if (CommandModeEV1EV2.containsKey(command)) {
                        DESFireCommMode[] commModes = CommandModeEV1EV2.get(command);
                        if (commModes[0] != null) {
                            cInMode = commModes[0];
                        }
                    }

                    DESFireCommMode cOutMode = DESFireCommMode.Plain;

                    if (outMode != null) {
                        cOutMode = outMode;
                    } else if (CommandModeEV1EV2.containsKey(command)) {
                        DESFireCommMode[] commModes = CommandModeEV1EV2.get(command);
                        if (commModes[1] != null) {
                            cOutMode = commModes[1];
                        }
                    }

                    byte[] cmac = null;

                    // Calculate command CMAC
                    {
                        // The CMAC is computed over every frame, whether it is sent or not, so
                        // lastIV moves on with every command; its 8-byte length also sets how much
                        // of the response is cut off as MAC below.
                        cmac = cardCMAC(sessionKey.toByteArray(), lastIV, sendData.toByteArray(), lastIV);

                        if (cInMode == DESFireCommMode.Mac) {
                            sendData.write(cmac);
                        }
                    }

                    r = mISO14443ACard.isoTransceive(sendData.toByteArray(), okStatus, 0, timeout);

                    // Verify response CMAC
                    if (cOutMode == DESFireCommMode.Mac) {
                        // Splits off the last 8 bytes as the card's MAC, the length that cardCMAC
                        // returns.
                        byte[] rCmac = Arrays.copyOfRange(r.data, r.data.length - cmac.length, r.data.length);
                        r = new IsoTransceiveResult(r.status, Arrays.copyOfRange(r.data, 0, r.data.length - cmac.length));

                        // The response MAC covers data plus status byte and continues from the IV
                        // the command CMAC just left in lastIV. The command CMAC must therefore be
                        // computed before this check.
                        byte[] calcCmac = cardCMAC(sessionKey.toByteArray(), lastIV, Util.concatByteArrays(r.data, new byte[]{(byte) r.status}), lastIV);

                        if (!Arrays.equals(calcCmac, rCmac)) {
                            throw new RFIDException(-20);
                        }
                    }

                    // Decrypt and verify response CRC
                    if (cOutMode == DESFireCommMode.Full) {
                        // Full responses are decrypted from the chained lastIV with the cipher of
                        // the last authentication.
                        byte[] decrypted;
                        if (lastKeyType == DESFireKeyType.Aes) {
                            decrypted = Util.decryptCBCAES(sessionKey.toByteArray(), lastIV, r.data, lastIV);
                        } else {
                            decrypted = Util.decryptCBC3DES(sessionKey.toByteArray(), lastIV, r.data, lastIV);
                        }
                        // Skips trailing zeros to find the padding. For 16 bytes of 5 data, 4 CRC,
                        // 0x80 and 6 zeros, index stops at 9 on the 0x80 and the CRC is 5 to 8. If
                        // the last nonzero byte is not 0x80, there was no padding and index moves
                        // past it, so 12 data and 4 CRC in 16 bytes gives index 16. All zeros
                        // gives index 1, which fails the length check.
                        int index = decrypted.length - 1;
                        for (; index >= 0 && decrypted[index] == 0; index--) ;
                        if (index < 0) {
                            index = 0;
                        }
                        if (decrypted[index] != (byte) 0x80) {
                            index += 1;
                        }
                        if (index >= 4) {
                            r = new IsoTransceiveResult(r.status, Arrays.copyOfRange(decrypted, 0, index - 4));

                            int rCrc = Util.littleEndianBytesToInt(decrypted, index - 4, 4);
                            int calcCrc = Util.calcJAMCRC(Util.concatByteArrays(r.data, new byte[]{(byte) r.status}));

                            if (rCrc != calcCrc) {
                                throw new RFIDException(-20);
                            }
                        } else {
                            throw new RFIDException(-20);
                        }
                    }
                }
                break;
                case EV2Full: {
                    // Under EV2Full the frame is sent unchanged through the three-argument
                    // transceive, with no MAC, no decryption and no change to lastIV.
                    r = mISO14443ACard.isoTransceive(sendData.toByteArray(), okStatus, timeout);
                }
                break;
                default:
                    throw new IllegalArgumentException("Invalid authentication mode");
            }
        } else {
            // Unauthenticated frames go through the same four-argument transceive as the MAC
            // modes, with no extra processing.
            r = mISO14443ACard.isoTransceive(sendData.toByteArray(), okStatus, 0, timeout);
        }
        return r;
    }

    /**
     * Goes straight to the card rather than through executeCommand, so no MAC is added and lastIV
     * is not advanced. Only status 0x00 is accepted. The card drops its authentication, so
     * authenticationMode is cleared.
     */
    public void selectApplication(int appID, Integer secondaryAppID) throws RFIDException, IOException {
        // Send select application command
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();

        // AIDs are three bytes, least significant first: 0x123456 is sent as 56 34 12.
        cmd.write(0x5A);                   // Command
        cmd.write(appID & 0xFF);           // AID
        cmd.write((appID >> 8) & 0xFF);
        cmd.write((appID >> 16) & 0xFF);

        // A second AID is appended only when given, making the frame seven bytes instead of four.
        if (secondaryAppID != null) {
            cmd.write(secondaryAppID & 0xFF);           // AID
            cmd.write((secondaryAppID >> 8) & 0xFF);
            cmd.write((secondaryAppID >> 16) & 0xFF);
        }
        mISO14443ACard.isoTransceive(cmd.toByteArray(), new int[]{0x00}, 0);
        authenticationMode = null;
    }

    /**
     * Selects only the primary AID.
     */
    public void selectApplication(int appID) throws RFIDException, IOException {
        selectApplication(appID, null);
    }

    /**
     * Reads length bytes from offset. The request goes out Plain and the response is handled as
     * fileMode, so under authentication it is MAC-checked or decrypted before the data is
     * returned.
     */
    public byte[] readFile(int fileID, int offset, int length, DESFireCommMode fileMode, DESFireApplication application) throws RFIDException, IOException {
        // Read file with offset
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        // Bit 7 of the file byte marks the secondary application, so fileID has to fit in seven
        // bits for the flag to stay distinct.
        cmd.write(fileID | (application == DESFireApplication.Secondary ? 0x80 : 0));
        // Offset and length are each three bytes, least significant first: offset 0x000100 gives
        // 00 01 00.
        cmd.write(offset & 0xFF);
        cmd.write((offset >> 8) & 0xFF);
        cmd.write((offset >> 16) & 0xFF);
        cmd.write(length & 0xFF);
        cmd.write((length >> 8) & 0xFF);
        cmd.write((length >> 16) & 0xFF);

        return executeCommand(DESFireCommand.ReadDataISOChaining, cmd.toByteArray(), DESFireCommMode.Plain, fileMode, new int[]{0x00}, 0).data;
    }

    public byte[] readFile(int fileID, int offset, int length, DESFireCommMode fileMode) throws RFIDException, IOException {
        return readFile(fileID, offset, length, fileMode, DESFireApplication.Primary);
    }

    public void writeFile(int fileID, byte[] data, DESFireCommMode fileMode, DESFireApplication application) throws RFIDException, IOException {
        // Write file with offset 0
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        // The offset bytes are always zero, so writes start at the file's beginning. The length is
        // taken from data.length, and the data follows the header as given.
        cmd.write(fileID | (application == DESFireApplication.Secondary ? 0x80 : 0));
        cmd.write(0);
        cmd.write(0);
        cmd.write(0);
        cmd.write(data.length & 0xFF);
        cmd.write((data.length >> 8) & 0xFF);
        cmd.write((data.length >> 16) & 0xFF);
        cmd.write(data);

        // inMode is Plain, so no MAC is appended and the payload is not encrypted here. Under
        // EV1Mac the CMAC is still computed and lastIV still advances, and fileMode decides how
        // the reply is checked.
        executeCommand(DESFireCommand.WriteDataISOChaining, cmd.toByteArray(), DESFireCommMode.Plain, fileMode, new int[]{0x00}, 0);
    }

    /**
     * Frame layout: file byte, optional two-byte ISO file ID, settings byte, optional two-byte
     * access rights, then a three-byte size. Bit 7 of the settings byte is set exactly when
     * accessRights is given, which flags that the two rights bytes follow.
     */
    private void createDataFile(int fileID, int length, Integer isoFileID, DESFireCommMode commMode, Integer accessRights, DESFireApplication application) throws RFIDException, IOException {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(fileID | (application == DESFireApplication.Secondary ? 0x80 : 0));
        if (isoFileID != null) {
            cmd.write(isoFileID & 0xFF);
            cmd.write((isoFileID >> 8) & 0xFF);
        }
        cmd.write(commMode.value | (accessRights != null ? 0x80 : 0));
        if (accessRights != null) {
            cmd.write(accessRights & 0xFF);
            cmd.write((accessRights >> 8) & 0xFF);
        }
        cmd.write(length & 0xFF);
        cmd.write((length >> 8) & 0xFF);
        cmd.write((length >> 16) & 0xFF);
        executeCommand(DESFireCommand.CreateStdDataFile, cmd.toByteArray(), DESFireCommMode.Plain, DESFireCommMode.Plain, new int[]{0x00}, 0);
    }

    /**
     * Both modes are left null, so the table decides how the reply is checked: Mac under EV1Mac,
     * Plain under D40Mac, where GetFileIDs has no entry. Each byte is widened without sign into 0
     * to 255.
     */
    public int[] getFileIDs() throws RFIDException, IOException {
        byte[] result = executeCommand(DESFireCommand.GetFileIDs, null, null, null, new int[]{0x00}, 0).data;

        int[] intValues = new int[result.length];
        for (int i = 0; i < intValues.length; i++) {
            intValues[i] = result[i] & 0xFF;
        }
        return intValues;
    }

    public byte[] getRealUID() throws RFIDException, IOException {
        // Plain in both directions overrides the Full response mode that the EV1EV2 table lists
        // for GetCardUID. An empty data array adds nothing to the frame.
        return executeCommand(DESFireCommand.GetCardUID, new byte[0], DESFireCommMode.Plain, DESFireCommMode.Plain, new int[]{0x00}, 0).data;
    }

    /**
     * Only the file byte is sent, and DESFireFileInfo.fromData parses the settings that come back
     * along with fileID.
     */
    public DESFireFileInfo getFileInfo(int fileID, DESFireApplication application) throws RFIDException, IOException {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(fileID | (application == DESFireApplication.Secondary ? 0x80 : 0));
        byte[] data = executeCommand(DESFireCommand.GetFileSettings, cmd.toByteArray(), null, null, new int[]{0x00}, 0).data;
        return DESFireFileInfo.fromData(fileID, data);
    }

    public DESFireFileInfo getFileInfo(int fileID) throws RFIDException, IOException {
        return getFileInfo(fileID, DESFireApplication.Primary);
    }

    /**
     * Runs locally and sends nothing to the card. The bytes 0x88 followed by the card's uid serve
     * as the IV, and the key is encrypted under itself. Any type other than Des takes the AES
     * branch.
     */
    public byte[] authenticateDiversifyKey(byte[] key, DESFireKeyType keyType) throws RFIDException, IOException {
        ByteArrayOutputStream divInputBuffer = new ByteArrayOutputStream();
        divInputBuffer.write(0x88);
        divInputBuffer.write(mISO14443ACard.uid);

        byte[] divInput = divInputBuffer.toByteArray();

        byte[] keyResult;

        if (keyType == DESFireKeyType.Des) {
            keyResult = Util.encryptCBC3DES(key, divInput, key, divInput);
        } else {
            keyResult = Util.encryptCBCAES(key, divInput, key, divInput);
        }

        // The expression groups as (b & 0xFF) | 1, so every byte gets its low bit set: 0xA4
        // becomes 0xA5 and 0x37 stays 0x37.
        for (int i = 0; i < keyResult.length; i++) {
            keyResult[i] = (byte) (keyResult[i] & 0xFF | 1);
        }

        return keyResult;
    }

    /**
     * Native 0x0A authentication. The card's first reply must carry status 0xAF and the final one
     * 0x00. Each cipher step here starts from a new zero IV, where the ISO method keeps one IV
     * array throughout.
     */
    public void authenticateNativeWithFixedKey(byte[] key, int cardKeyIndex, DESFireApplication application) throws RFIDException, IOException {
        int blockSize = 8;

        byte[] cmd = new byte[]{0x0A, (byte) (cardKeyIndex | (application == DESFireApplication.Secondary ? 0x80 : 0))};

        byte[] ekRndB = mISO14443ACard.isoTransceive(cmd, new int[]{0xAF}, 0, 0).data; // Throws exception if result status not 0xAF

        byte[] iv = new byte[blockSize];
        byte[] rndB = Util.decryptCBC3DES(key, iv, ekRndB, iv);
        byte[] rndBPrime = rndB.clone();
        // RndB' is RndB rotated with Util.rol. The card's answer is later undone with Util.ror, so
        // the two rotations must match.
        Util.rol(rndBPrime, rndBPrime.length);

        byte[] rndA = new byte[blockSize];
        SecureRandom random = new SecureRandom();
        random.nextBytes(rndA);

        iv = new byte[blockSize];
        // In this legacy exchange the reader's blocks are produced with the decrypt operation. The
        // second block is RndB' XORed with the first result and then deciphered, which chains the
        // two blocks by hand.
        byte[] ekBoth1 = Util.decryptCBC3DES(key, iv, rndA, iv);

        iv = new byte[blockSize];
        byte[] ekBoth2 = Util.decryptCBC3DES(key, iv, Util.xor(rndBPrime, ekBoth1), iv);
        byte[] ekBoth = Util.concatByteArrays(ekBoth1, ekBoth2);

        ByteArrayOutputStream cmd1 = new ByteArrayOutputStream();
        cmd1.write(0xAF);
        cmd1.write(ekBoth);
        byte[] ekRndAPrime = mISO14443ACard.isoTransceive(cmd1.toByteArray(), new int[]{0x00}, 0, 0).data;

        iv = new byte[blockSize];
        byte[] rndAPrime = Util.decryptCBC3DES(key, iv, ekRndAPrime, iv);

        byte[] rndACheck = rndAPrime.clone();
        Util.ror(rndACheck, rndACheck.length);

        // The card proves it holds the key by returning RndA rotated. A mismatch leaves the
        // previous session state untouched, because sessionKey is only reset after this check.
        if (!Arrays.equals(rndA, rndACheck)) {
            throw new RFIDException(-20);
        }

        sessionKey.reset();

        sessionKey.write(Arrays.copyOfRange(rndA, 0, 4));
        sessionKey.write(Arrays.copyOfRange(rndB, 0, 4));

        // When both 8-byte halves of the key are equal, the key is single DES written as 3DES, and
        // the session key repeats the first halves: rndA 0 to 3, rndB 0 to 3, twice. Otherwise the
        // second halves, 4 to 7, fill the last eight bytes.
        if (Arrays.equals(Arrays.copyOfRange(key, 0, 8), Arrays.copyOfRange(key, 8, 16))) {
            sessionKey.write(Arrays.copyOfRange(rndA, 0, 4));
            sessionKey.write(Arrays.copyOfRange(rndB, 0, 4));
        } else {
            sessionKey.write(Arrays.copyOfRange(rndA, 4, 8));
            sessionKey.write(Arrays.copyOfRange(rndB, 4, 8));
        }

        // D40Mac, a 3DES key type and an 8-byte zero IV together set up the D40 branch of
        // executeCommand.
        authenticationMode = DESFireAuthenticationMode.D40Mac;
        lastKeyType = DESFireKeyType.Des;
        lastIV = new byte[blockSize];
    }

    public void authenticateNativeWithFixedKey(byte[] key, int cardKeyIndex) throws RFIDException, IOException {
        authenticateNativeWithFixedKey(key, cardKeyIndex, DESFireApplication.Primary);
    }

    /**
     * ISO authentication with command 0x1A for 3DES or 0xAA for AES. The block size is 8 or 16.
     * Unlike the native method, one iv array is passed as both IV and fourth argument through
     * every cipher call, and no new zero IV is made between steps.
     */
    public void authenticateISOWithFixedKey(DESFireKeyType keyType, byte[] key, int cardKeyIndex, DESFireApplication application) throws RFIDException, IOException {
        int blockSize = (keyType == DESFireKeyType.Des) ? 8 : 16;
        byte[] iv = new byte[blockSize];

        byte[] cmd = (keyType == DESFireKeyType.Des) ? new byte[]{0x1A, (byte) (cardKeyIndex | (application == DESFireApplication.Secondary ? 0x80 : 0))} : new byte[]{(byte) 0xAA, (byte) (cardKeyIndex | (application == DESFireApplication.Secondary ? 0x80 : 0))};

        byte[] ekRndB = mISO14443ACard.isoTransceive(cmd, new int[]{0xAF}, 0, 0).data;

        byte[] rndB;
        if (keyType == DESFireKeyType.Des) {
            rndB = Util.decryptCBC3DES(key, iv, ekRndB, iv);
        } else {
            rndB = Util.decryptCBCAES(key, iv, ekRndB, iv);
        }
        byte[] rndBPrime = rndB.clone();

        Util.rol(rndBPrime, rndBPrime.length);

        byte[] rndA = new byte[blockSize];
        SecureRandom random = new SecureRandom();

        random.nextBytes(rndA);

        // The reply is RndA followed by RndB', two blocks: 16 bytes for 3DES or 32 for AES.
        byte[] rndABPrime = Util.concatByteArrays(rndA, rndBPrime);
        byte[] ekBoth;

        if (keyType == DESFireKeyType.Des) {
            ekBoth = Util.encryptCBC3DES(key, iv, rndABPrime, iv);
        } else {
            ekBoth = Util.encryptCBCAES(key, iv, rndABPrime, iv);
        }

        byte[] cmd1 = Util.concatByteArrays(new byte[]{(byte) 0xAF}, ekBoth);

        byte[] ekRndAPrime = mISO14443ACard.isoTransceive(cmd1, new int[]{0x00}, 0, 0).data;

        byte[] rndAPrime;

        if (keyType == DESFireKeyType.Des) {
            rndAPrime = Util.decryptCBC3DES(key, iv, ekRndAPrime, iv);
        } else {
            rndAPrime = Util.decryptCBCAES(key, iv, ekRndAPrime, iv);
        }

        byte[] rndACheck = rndAPrime.clone();

        Util.ror(rndACheck, rndACheck.length);

        if (!Arrays.equals(rndA, rndACheck)) {
            throw new RFIDException(-20);
        }

        // Generate session key
        sessionKey.reset();

        // The session key is the first four bytes of RndA and RndB followed by the last four of
        // each (12 to 15 for AES, 4 to 7 for 3DES), 16 bytes in total.
        sessionKey.write(Arrays.copyOfRange(rndA, 0, 4));
        sessionKey.write(Arrays.copyOfRange(rndB, 0, 4));

        sessionKey.write(Arrays.copyOfRange(rndA, blockSize - 4, blockSize));
        sessionKey.write(Arrays.copyOfRange(rndB, blockSize - 4, blockSize));

        // Any key type switches executeCommand to EV1Mac with AES CMACs. lastKeyType only affects
        // how Full responses are decrypted, and lastIV restarts as a zero block of the key's block
        // size.
        authenticationMode = DESFireAuthenticationMode.EV1Mac;
        lastKeyType = keyType;
        lastIV = new byte[blockSize];
    }
}
