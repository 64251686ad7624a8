/*
 * Drives a contactless reader over a byte stream using framed packets: a channel byte, a command
 * or status byte, a big-endian 16-bit data length, and then the data. onDataReceived appends
 * incoming bytes to one shared buffer. Packets whose channel byte has the event bit set are taken
 * off the front and turned into card objects on new threads. Replies are left for readPacket,
 * which polls the buffer after each transmit. The synchronized transmit methods let only one
 * request run at a time, and the card classes send their own commands back through transmitCard.
 */
package com.mirivo.rfid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class RFIDModule extends RFID
{    
    /**
     * Default reply wait in milliseconds for the overloads that take no timeout; readPacket adds
     * it to System.currentTimeMillis to get its deadline.
     */
    private static final int IO_TIMEOUT = 1000;
    private static final int PACKET_HEADER_SIZE = 4;
    /**
     * With the 4-byte header, mPacketBuffer holds 260 bytes, exactly one full-size packet.
     */
    private static final int PACKET_DATA_MAX_SIZE = 256;
    
    public static final int CHANNEL_MAIN = 0;
    public static final int CHANNEL_ISO1443A = 1;
    public static final int CHANNEL_ISO1443B = 2;
    public static final int CHANNEL_ISO15693 = 3;
    public static final int CHANNEL_FELICA = 4;
    public static final int CHANNEL_STSRI = 5;
    
    /**
     * Bit flags combined into the supportedCards mask; enable sends only the low 16 bits of that
     * mask to the module.
     */
    public static final int CARD_SUPPORT_TYPE_A = 0x0001;
    public static final int CARD_SUPPORT_TYPE_B = 0x0002;
    public static final int CARD_SUPPORT_FELICA = 0x0004;
    public static final int CARD_SUPPORT_NFC = 0x0008;
    public static final int CARD_SUPPORT_JEWEL = 0x0010;
    public static final int CARD_SUPPORT_ISO15 = 0x0020;        
    public static final int CARD_SUPPORT_STSRI = 0x0040;
    public static final int CARD_SUPPORT_PICOPASS_ISO14 = 0x0080;
    public static final int CARD_SUPPORT_PICOPASS_ISO15 = 0x0100;
    
    private static final int COMMAND_CLOSE = 1;
    private static final int COMMAND_TRANSCEIVE = 2;
    private static final int COMMAND_RESUME = 3;
    private static final int COMMAND_DETECT = 5;    
    private static final int COMMAND_SET_DETECTION_PARAMS = 11;
    
    private static final int MAIN_INIT = 0x10;    
    
    /**
     * Set in byte 0 of packets the module sends unprompted, and the low seven bits then carry the
     * channel, so 0x81 is a card event on CHANNEL_ISO1443A.
     */
    private static final int EVENT_BIT = 0x80;
        
    public interface CardListener 
    {
        public void onCardDetect(ContactlessCard card);
    }
    
    private final int mSupportedCards;
    /**
     * Holds received bytes not yet consumed; its monitor also guards mPacketLength, which is
     * shared by onDataReceived and readPacket.
     */
    private final byte[] mPacketBuffer;
    /**
     * Count of valid bytes at the front of mPacketBuffer.
     */
    private int mPacketLength;
    private CardListener mCardListener;
    
    public RFIDModule(InputStream in, OutputStream out, int supportedCards)
    {
        super(in, out);        
        mSupportedCards = supportedCards;
        mPacketBuffer = new byte[PACKET_HEADER_SIZE + PACKET_DATA_MAX_SIZE];
    }
    
    public RFIDModule(InputStream in, OutputStream out)
    {
        // All bits are set, so enable sends 0xFF 0xFF and requests every CARD_SUPPORT flag.
        this(in, out, 0xFFFFFFFF);
    }
    
    /**
     * Returns the size of the first packet only once it is fully buffered, and 0 otherwise. For
     * example, a header 01 00 00 03 needs 7 bytes, so with 5 bytes buffered this returns 0 and
     * with 7 or more it returns 7.
     */
    private int getPacketLength()
    {
        if (mPacketLength >= PACKET_HEADER_SIZE) {
            final int dataLength = (mPacketBuffer[2] & 0xFF) << 8 | (mPacketBuffer[3] & 0xFF);
            final int packLength = PACKET_HEADER_SIZE + dataLength;
            if (mPacketLength >= packLength) {
                return packLength;
            }
        }
        
        return 0;
    }
    
    /**
     * Removes the first complete packet, shifts the remaining bytes to the start of the buffer and
     * returns only the packet's data. With no complete packet the length is 0 and dataLength
     * becomes -4, so null is returned and the buffer is left untouched.
     */
    private byte[] getPacketData()
    {
        final int packLength = getPacketLength();
        final int dataLength = packLength - PACKET_HEADER_SIZE;
        if (dataLength >= 0) {
            byte[] tmp = new byte[dataLength];
            System.arraycopy(mPacketBuffer, PACKET_HEADER_SIZE, tmp, 0, tmp.length);
            mPacketLength -= packLength;
            System.arraycopy(mPacketBuffer, packLength, mPacketBuffer, 0, mPacketLength);            
            return tmp;
        }
        
        return null;
    }
    
    /**
     * Consumes the event packets at the front of the buffer, up to the first reply or partial
     * packet. Replies are left for readPacket, which calls this again once it has taken one.
     */
    private void processCardEvent()
    {
        while (getPacketLength() > 0 && (mPacketBuffer[0] & EVENT_BIT) != 0) {
            // Masking off EVENT_BIT leaves the channel, which initCard uses to pick the card
            // class.
            final int channel = mPacketBuffer[0] & 0xFF & ~EVENT_BIT;
            final byte[] data = getPacketData();
            
            // Card setup and the listener run outside the lock on mPacketBuffer that the caller
            // holds. resume waits for its reply through readPacket, which needs that same lock, so
            // this work cannot run inline.
            new Thread(() -> {                
                final ContactlessCard card = initCard(channel, data);
                if (card != null) {
                    raiseOnCardDetected(card);
                }
                else {
                    // Call resume to accept next card event.
                    try {
                        resume();
                    } catch (IOException ex) {
                        // Ignore exception if any.
                    }
                }
            }).start();
        }
    }
    
    @Override
    protected void onDataReceived(byte[] data, int size)
    {
        synchronized(mPacketBuffer) {   
            int chunkSize = Math.min(size, mPacketBuffer.length - mPacketLength);
            System.arraycopy(data, 0, mPacketBuffer, mPacketLength, chunkSize);
            mPacketLength += chunkSize;
            // Events are dispatched as soon as they are complete, without waiting for anyone to
            // call readPacket.
            processCardEvent();
        }
    }
    
    private void raiseOnCardDetected(ContactlessCard card)
    {
        // Read once into a local so that a concurrent setCardListener(null) between the check and
        // the call cannot cause a NullPointerException; the callback runs on the thread started by
        // processCardEvent.
        CardListener l = mCardListener;
        if (l != null) {
            l.onCardDetect(card);
        }
    }
    
    /**
     * Polls every 10 ms until a reply packet is at the front of the buffer, getLastError reports
     * an error, or the deadline passes. The buffer is checked before the deadline, so a reply that
     * is already waiting is returned even with a timeout of 0.
     */
    private byte[] readPacket(int timeout) throws IOException
    {
        long time = System.currentTimeMillis() + timeout;        
        while (true) {
            final String lastError = getLastError();
            if (lastError != null) {
                throw new IOException(lastError);
            }
            
            synchronized(mPacketBuffer) {
                if (getPacketLength() > 0) {
                    // Byte 1 of a reply is a status, and a nonzero status becomes a negative code;
                    // for example, 0x06 gives RFIDException(-6).
                    int errCode = -(mPacketBuffer[1] & 0xFF);
                    byte[] data = getPacketData();
                    // Taking the reply may expose event packets queued behind it, so they are
                    // dispatched here instead of waiting for more data to arrive.
                    processCardEvent();
                    if (errCode == 0) {
                        return data;
                    }
                    
                    throw new RFIDException(errCode);
                }
            }
            
            if (time < System.currentTimeMillis()) {
                throw new IOException("Read packet timeout");
            }
            
            delay();
        }
    }
    
    private void delay()
    {
        try {
            // An interrupt is swallowed, so the polling loop in readPacket keeps running until a
            // reply arrives or its deadline passes.
            Thread.sleep(10);
        }
        catch (InterruptedException ex)
        {
            // Do nothing
        }
    }
    
    /**
     * Sends an already framed packet and takes the next reply; being synchronized, it keeps a
     * second caller from starting a request while one is waiting for its reply.
     */
    public synchronized byte[] transmit(byte[] data, int timeout) throws IOException
    {        
        writeBlock(data, data.length);
        return readPacket(timeout);
    }
    
    public synchronized byte[] transmit(byte[] data) throws IOException
    {
        return transmit(data, IO_TIMEOUT);
    }

    @Override
    public synchronized byte[] transmit(int channel, int command, byte[] data, int timeout) throws IOException, RFIDException
    {
        // Frames the packet as channel, command and then the data length high byte first; 3 data
        // bytes give the header channel, command, 0x00, 0x03.
        byte[] input = new byte[PACKET_HEADER_SIZE + data.length];
        input[0] = (byte)channel;
        input[1] = (byte)command;
        input[2] = (byte)(data.length >> 8);
        input[3] = (byte)(data.length);
        System.arraycopy(data, 0, input, PACKET_HEADER_SIZE, data.length);
        return transmit(input, timeout);
    }

    @Override
    public synchronized byte[] transmit(int channel, int command, byte[] data) throws IOException, RFIDException
    {
        return transmit(channel, command, data, IO_TIMEOUT);
    }
    
    /**
     * Sends a command with no data, so the length field is 0x00 0x00.
     */
    public byte[] transmit(int channel, int command) throws IOException, RFIDException
    {
        return transmit(channel, command, new byte[0]);
    }
    
    /**
     * Sends length bytes of data to the card on the given channel with the transceive command. A
     * longer array is trimmed into a copy, which leaves the caller's array unchanged.
     */
    public byte[] transmitCard(int channel, byte[] data, int length, int timeout) throws IOException, RFIDException
    {
        if (data.length != length) {
            data = Arrays.copyOfRange(data, 0, length);
        }
        
        byte[] result = transmit(channel, COMMAND_TRANSCEIVE, data, timeout);
        // A FeliCa reply shorter than 9 bytes is rejected with -6; otherwise its first byte is
        // dropped, so a 9-byte reply returns 8 bytes.
        if (channel == CHANNEL_FELICA) {
            if (result.length < 9) {
                throw new RFIDException(-6);
            }
            
            byte[] tmp = new byte[result.length - 1];
            System.arraycopy(result, 1, tmp, 0, tmp.length);
            
            result = tmp;
        }
        return result;
    }
    
    public byte[] transmitCard(int channel, byte[] data, int length) throws IOException, RFIDException
    {
        return transmitCard(channel, data, length, IO_TIMEOUT);
    }
    
    public byte[] transmitCard(int channel, byte[] data) throws IOException, RFIDException
    {
        return transmitCard(channel, data, data.length);
    }

    /**
     * Builds the card object for a channel from a detect reply or an event payload, and returns it
     * only if initialize returns true; an unknown channel or an IOException during setup gives
     * null.
     */
    private ContactlessCard initCard(int channel, byte[] data)
    {
        ContactlessCard card = null;
        boolean cardDetected = false;
        
        try {            
            if (channel == CHANNEL_ISO1443A) {
                card = new ISO14443ACard(this);
                card.channel = channel;                
                
                int index = 0;                
                // ATQA is the first two bytes, high byte first, followed by the SAK byte, and the
                // UID is the rest, so a 7-byte payload gives a 4-byte UID.
                card.atqa = (short)(((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF));                
                index += 2; // atqa
                card.sak = (short)(data[index] & 0xFF);
                index += 1; // sak
                
                final int uidLen = data.length - index;                
                card.uid = new byte[uidLen];
                System.arraycopy(data, index, card.uid, 0, uidLen);                
                
                cardDetected = card.initialize();
            }
            else if (channel == CHANNEL_ISO1443B) {
                card = new ISO14443BCard(this);
                card.channel = channel;
                card.type = ContactlessCard.CARD_ISO14443B;
                
                // Only the first 4 payload bytes are taken as the UID.
                final int uidLen = 4;
                card.uid = new byte[uidLen];
                System.arraycopy(data, 0, card.uid, 0, uidLen);
                
                cardDetected = card.initialize();
            }
            else if (channel == CHANNEL_ISO15693) {
                card = new ISO15693Card(this);
                card.channel = channel;
                card.type = ContactlessCard.CARD_ISO15693;
                // Byte 1 is the DSFID and the UID runs from byte 2 to the end; byte 0 is not read.
                card.dsfid = data[1];
                
                final int uidLen = data.length - 2;
                card.uid = new byte[uidLen];
                System.arraycopy(data, 2, card.uid, 0, uidLen);
                
                cardDetected = card.initialize();
            }
            else if (channel == CHANNEL_FELICA) {
                card = new FeliCaCard(this);
                card.channel = channel;
                card.type = ContactlessCard.CARD_FELICA;
                
                final int uidLen = 8;
                card.uid = new byte[uidLen];
                // The 8-byte UID is taken from bytes 2 to 9 of the payload.
                System.arraycopy(data, 2, card.uid, 0, uidLen);
                
                cardDetected = card.initialize();
            }
            else if (channel == CHANNEL_STSRI) {
                card = new STSRICard(this);
                card.channel = channel;
                card.type = ContactlessCard.CARD_ST_SRI;
                
                final int uidLen = 8;
                card.uid = new byte[uidLen];
                // The first 8 payload bytes form the UID.
                System.arraycopy(data, 0, card.uid, 0, uidLen);
                
                cardDetected = card.initialize();
            }
        }
        catch (IOException ex) {
            // Do nothing
        }

        return (cardDetected) ? card : null;
    }
    
    public void setCardListener(CardListener l)
    {
        mCardListener = l;
    }
    
    public void enable() throws RFIDException, IOException
    {
        // The payload is bits 15 to 8 and bits 7 to 0 of the card mask, then the fixed bytes 0x00
        // and 0xC8; higher mask bits are not sent.
        final byte[] buffer = new byte[4];        
        buffer[0] = (byte)(mSupportedCards >> 8);
        buffer[1] = (byte)(mSupportedCards);
        buffer[2] = 0;
        buffer[3] = (byte)0xC8;                
        
        transmit(CHANNEL_MAIN, MAIN_INIT, buffer);
    }
    
    public void disable() throws RFIDException, IOException
    {
        transmit(CHANNEL_MAIN, COMMAND_CLOSE);
    }
    
    public void resume() throws RFIDException, IOException
    {
        transmit(CHANNEL_MAIN, COMMAND_RESUME);
    }
    
    /**
     * The payload is led by the CHANNEL_FELICA byte. System code, detection time and interval time
     * are sent as two bytes, high byte first, while request code and time slot keep only their low
     * byte.
     */
    public void setPollingParams(int requestCode, int systemCode, int timeSlot, int detectionTime, int intervalTime) throws RFIDException, IOException
    {           
        byte[] cmd = new byte[] {
            CHANNEL_FELICA,
            (byte)(systemCode >> 8),
            (byte)systemCode,
            (byte)requestCode,
            (byte)timeSlot,
            (byte)(detectionTime >> 8),
            (byte)detectionTime,
            (byte)(intervalTime >> 8),
            (byte)intervalTime
        };
        
        transmit(CHANNEL_MAIN, COMMAND_SET_DETECTION_PARAMS, cmd);
    }
    
    /**
     * Asks the module to look for a card on one channel by sending the channel byte followed by
     * any params. The reply is parsed the same way initCard parses events, and null is returned if
     * the card fails to initialize.
     */
    public ContactlessCard detectCard(int channel, byte[] params) throws RFIDException, IOException
    {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(channel);
        if (params != null) {
            buffer.write(params);
        }
        
        byte[] result = transmit(CHANNEL_MAIN, COMMAND_DETECT, buffer.toByteArray());
        return initCard(channel, result);
    }
}
