/*
 * Models an ST SRI card. Each operation builds a short command, an opcode byte plus its arguments,
 * in a 32-byte scratch array and sends only the used bytes through the module's transmitCard on
 * the card's channel. Replies come back with RFIDModule's framing removed, and readBlock and
 * getUID enforce fixed reply sizes.
 */
package com.mirivo.rfid;

import java.io.IOException;

public class STSRICard extends ContactlessCard
{
    public STSRICard(RFIDModule module)
    {
        super(module);
    }
    
    @Override
    public boolean initialize() throws IOException
    {
        // Nothing is sent to the card here, so initCard always accepts an ST SRI card, with 4-byte
        // blocks.
        blockSize = 4;
        maxBlocks = 0; // unknown
        return true;
    }
    
    private void delay()
    {
        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException ex)
        {
            // Do nothing
        }
    }
    
    public void completion() throws IOException, RFIDException
    {
        final byte[] cmd = new byte[32];
        int index = 0;
        cmd[index++] = 0x0F;        
        mModule.transmitCard(channel, cmd, index);
    }
    
    public void reset() throws IOException, RFIDException
    {
        final byte[] cmd = new byte[32];
        int index = 0;
        cmd[index++] = 0x0C;        
        mModule.transmitCard(channel, cmd, index);
    }
    
    /**
     * Only the low byte of address is sent, and any reply other than 4 bytes raises -6.
     */
    public byte[] readBlock(int address) throws IOException, RFIDException
    {
        final byte[] cmd = new byte[32];
        int index = 0;
        cmd[index++] = 0x08;
        cmd[index++] = (byte)address;
        final byte[] result = mModule.transmitCard(channel, cmd, index);
        if (result.length != 4) {
            throw new RFIDException(-6);
        }
        
        return result;
    }
    
    public void writeBlock(int address, byte[] data) throws IOException, RFIDException
    {
        // Exactly 4 bytes are copied from data, so a shorter array throws before anything is sent;
        // the command is the opcode, the address byte and the 4 data bytes, 6 bytes in all.
        final byte[] cmd = new byte[32];
        int index = 0;
        cmd[index++] = 0x09;
        cmd[index++] = (byte)address;
        System.arraycopy(data, 0, cmd, index, 4);
        index += 4;        
        mModule.transmitCard(channel, cmd, index);
    }
    
    public byte[] getUID() throws IOException, RFIDException
    {
        final byte[] cmd = new byte[32];
        int index = 0;
        cmd[index++] = 0x0B;        
        final byte[] result = mModule.transmitCard(channel, cmd, index);
        // The reply must be exactly the 8 UID bytes, and anything else raises -6.
        if (result.length != 8) {
            throw new RFIDException(-6);
        }
        return result;
    }
}
