/*
 * Listener that is handed a received packet as a byte array.
 */
package co.kr.veldazo.android.epayment.serial;

interface IModuleRecvCallback {
	public void recvPacket(byte[] packet);
}
