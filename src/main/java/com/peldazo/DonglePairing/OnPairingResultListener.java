/*
 * Receives the pairing outcome, usually on the pairing thread.
 */
package com.peldazo.DonglePairing;

public interface OnPairingResultListener {
	void OnPairingSuccess();
	void OnPairingFail();
}
