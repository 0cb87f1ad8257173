package com.renletro.icardreader.apdu;

import java.io.IOException;

/**
 * The reader that holds the SIM card: CardWriter runs its APDUs through it.
 */
public interface CardDevice {
	/**
	 * Sends one APDU and returns the card's answer.
	 */
	byte[] transmitCard(byte[] apdu) throws IOException;

	/**
	 * Powers the card on again; failures are not reported to the caller.
	 */
	void cardPowerOn();
}
