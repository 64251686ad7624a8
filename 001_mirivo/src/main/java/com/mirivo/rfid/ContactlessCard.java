package com.mirivo.rfid;

import java.io.IOException;

/**
 * This is an abstract class for working with contactless cards. It has to be
 * extended to work only with contactless cards. This class provides access to
 * RFID reader and common card properties.
 */
public abstract class ContactlessCard {
	/** Card was not created from a detected one. */
	public static final int CARD_UNKNOWN = 0;

	/** Mifare card (mini). */
	public static final int CARD_MIFARE_MINI = 1;

	/** Mifare card (1K). */
	public static final int CARD_MIFARE_CLASSIC_1K = 2;

	/** Mifare card (4K). */
	public static final int CARD_MIFARE_CLASSIC_4K = 3;

	/** Mifare ultral card. */
	public static final int CARD_MIFARE_ULTRALIGHT = 4;

	/** Mifare ultral C card. */
	public static final int CARD_MIFARE_ULTRALIGHT_C = 5;

	/** Any tag compatible with ISO14443-A type. */
	public static final int CARD_ISO14443A = 6;

	/** Mifare Plus card. */
	public static final int CARD_MIFARE_PLUS = 7;

	/** Any tag compatible with ISO15693 type. */
	public static final int CARD_ISO15693 = 8;

	/** Mifare Desfire card. */
	public static final int CARD_MIFARE_DESFIRE = 9;

	/** Any tag compatible with ISO14443-B type. */
	public static final int CARD_ISO14443B = 10;

	/** Any tag compatible with Sony Felica type. */
	public static final int CARD_FELICA = 11;

	/** Any tag compatible with ST SRI type. */
	public static final int CARD_ST_SRI = 12;
	
	/** Any tag compatible with Payment type A. */
	public static final int CARD_PAYMENT_A = 13;

	/** PicoPass card (ISO15693). */
	public static final int CARD_PICOPASS_15693 = 14;
	
	/** PicoPass card (ISO14443B). */
	public static final int CARD_PICOPASS_14443B = 15;

    /** ePassport tag compatible with ISO14443-A and Basic Access Control (BAC) */
    public static final int CARD_EPASSPORT = 16;

	/** Any tag compatible with Payment card type B. */
	public static final int CARD_PAYMENT_B = 17;
	
    /** LFC card. */
    public static final int CARD_LFC = 18;

	/** Type of the card. */
	public int type;

	/** Channel used to detect the card. */
	public int channel;

	/** Unique identifier of the card. */
	public byte[] uid;

	/** Answer to request (ATQA). */
	public short atqa;

	/** Select acknowledge (SAK). */
	public short sak;

	/** Card memory capacity in bytes. */
	public int capacity;

	/** Number of blocks in card. */
	public int maxBlocks;

	/** Number of bytes in one block. */
	public int blockSize;

	/** Application Family Identifier. */
	public byte afi;

	/** Data Storage Format Identifier. */
	public byte dsfid;

	/** RFID module manager. */
	protected RFIDModule mModule;
	
	public boolean hyatt64Card;
	

	public ContactlessCard(RFIDModule module) {
		mModule = module;
	}

	/**
	 * Initialize contactless card object. Called internally after successful
	 * detection in all extended classes. This method read all properties of
	 * contactless card such as ATR and etc., but does not read information from
	 * it's memory. Those are performed on user's demand.
	 * 
	 * @return true on success or false if contactless card is not formatted or
	 *         supported card type.
	 * @throws IOException
	 *             if initialization was unsuccessful due to communication
	 *             failure.
	 */
	protected abstract boolean initialize() throws IOException;

	/**
	 * Wait card remove from field. Detect method is executed and player waits
	 * until the method report that card is not detected anymore.
	 * 
	 * @param resumeDetection
	 *            whether to resume card detection after the card is removed.
	 * @throws IOException
	 *             if communication failure occurs.
	 */
	public void waitRemove(boolean resumeDetection) throws IOException {
		// Polls the card until detection fails. Any exception leaving the loop counts as removal,
		// so an IOException from detectCard also ends the wait and is not rethrown.
		try {
			while (true) {
				try {
					// One RFIDException is not taken as removal. The check is retried twice, 50 ms
					// apart, and only a third consecutive failure leaves the loop.
					mModule.detectCard(channel, null);
				} catch (RFIDException ex) {
					delay(50);

					try {
						mModule.detectCard(channel, null);
					} catch (RFIDException ex2) {
						delay(50);

						mModule.detectCard(channel, null);
					}
				}

				// The card is still present, so poll again after 300 ms.
				delay(300);
			}
		} catch (Exception ex) {
			// Card remove detected
		} finally {
			// Runs however the loop ended, so detection is resumed whenever it was requested.
			if (resumeDetection) {
				mModule.resume();
			}
		}
	}

	/**
	 * Wait card remove from field. Detect method is executed and player waits
	 * until the method report that card is not detected anymore.
	 * 
	 * @throws IOException
	 *             if communication failure occurs.
	 */
	public void waitRemove() throws IOException {
		// Detection is not resumed after the card is removed.
		waitRemove(false);
	}

	/**
	 * An interrupt only ends this pause early, and polling carries on afterwards.
	 */
	private void delay(final int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			// Cancel
		}
	}

	/**
	 * Get RFID communicator object. If the card is detected the object is used
	 * for communication with the card.
	 * 
	 * @return RFID object
	 */
	public RFID getModule() {
		return mModule;
	}

	/**
	 * Returns a display name, or null for type codes without a case here, such as CARD_PAYMENT_A
	 * through CARD_LFC (13 to 18).
	 */
	public String getTypeName() {
		switch (type) {
		case CARD_UNKNOWN:
			return "Unknown";
		case CARD_ISO14443A:
			return "ISO 14443A";
		case CARD_ISO14443B:
			return "ISO 14443B";
		case CARD_ISO15693:
			return "ISO 15693";
		case CARD_FELICA:
			return "FeliCa";
		case CARD_ST_SRI:
			return "ST SRI";
		case CARD_MIFARE_ULTRALIGHT:
			return "Mifare Ultralight";
		case CARD_MIFARE_ULTRALIGHT_C:
			return "Mifare Ultralight C";
		case CARD_MIFARE_MINI:
			return "Mifare Mini";
		case CARD_MIFARE_CLASSIC_1K:
			return "Mifare Classic 1K";
		case CARD_MIFARE_CLASSIC_4K:
			return "Mifare Classic 4K";
		case CARD_MIFARE_PLUS:
			return "Mifare Plus";
		case CARD_MIFARE_DESFIRE:
			return "Mifare Desfire";

		default:
			return null;
		}
	}
}
