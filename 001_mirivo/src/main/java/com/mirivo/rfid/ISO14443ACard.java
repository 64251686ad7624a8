package com.mirivo.rfid;

import java.io.IOException;

/**
 * An ISO 14443-A card. The type is worked out from SAK and ATQA; DESFire and Ultralight C
 * operations are reached through getDESFire() and getUlc().
 */
public class ISO14443ACard extends ContactlessCard
{
    private final DESFire mDESFire;
    private final Ulc mUlc;
    
    public ISO14443ACard(RFIDModule module)
    {
        super(module);
        mDESFire = new DESFire(this);
        mUlc = new Ulc(this);
    }
    
    @Override
    public boolean initialize() throws IOException
    {
        if (sak == 0x09) {
            setType(CARD_MIFARE_MINI, 20, 16);
        }
        else if (sak == 0x08) {
            setType(CARD_MIFARE_CLASSIC_1K, 64, 16);
        }
        else if (sak == 0x18) {
            setType(CARD_MIFARE_CLASSIC_4K, 256, 16);
        }
        else if (sak == 0x00 && atqa == 0x0044) {
            setType(CARD_MIFARE_ULTRALIGHT, 16, 4);
        }
        else if (sak == 0x10 || sak == 0x11) {
            type = CARD_MIFARE_PLUS;
        }
        else if (sak == 0x20 && atqa == 0x0344) {
            type = CARD_MIFARE_DESFIRE;
        }
        else {
            type = CARD_ISO14443A;
        }
        return true;
    }
    
    private void setType(int cardType, int blocks, int bytesPerBlock)
    {
        type = cardType;
        maxBlocks = blocks;
        blockSize = bytesPerBlock;
        capacity = blocks * bytesPerBlock;
    }
    
    public DESFire getDESFire()
    {
        return mDESFire;
    }
    
    public Ulc getUlc()
    {
        return mUlc;
    }
    
    /**
     * Sends data to the card. The first reply byte is the card's status, which must be one of
     * okStatus, or RFIDException(-status) is thrown; the rest is its data, which must be length
     * bytes when length is above 0. A timeout of 0 or less takes the module's default.
     */
    public IsoTransceiveResult isoTransceive(byte[] data, int[] okStatus, int length, int timeout) throws IOException, RFIDException
    {
        final byte[] result = (timeout > 0)
                ? mModule.transmitCard(channel, data, data.length, timeout)
                : mModule.transmitCard(channel, data);
        if (result.length == 0) {
            throw new RFIDException(-6);
        }
        
        final int status = result[0] & 0xFF;
        boolean ok = false;
        for (int s : okStatus) {
            ok |= (s == status);
        }
        if (!ok) {
            throw new RFIDException(-status);
        }
        
        final byte[] cardData = new byte[result.length - 1];
        System.arraycopy(result, 1, cardData, 0, cardData.length);
        if (length > 0 && cardData.length != length) {
            throw new RFIDException(-6);
        }
        return new IsoTransceiveResult(status, cardData);
    }
    
    public IsoTransceiveResult isoTransceive(byte[] data, int[] okStatus, int length) throws IOException, RFIDException
    {
        return isoTransceive(data, okStatus, length, 0);
    }
    
    public void selectCard() throws IOException, RFIDException
    {
        mModule.detectCard(channel, null);
    }
    
    /**
     * Writes one 4-byte page; the card acknowledges with 0x0A.
     */
    public void write4(int page, byte[] data) throws IOException, RFIDException
    {
        final byte[] cmd = new byte[] { (byte)0xA2, (byte)page, data[0], data[1], data[2], data[3] };
        isoTransceive(cmd, new int[] { 0x0A }, 0);
    }
}
