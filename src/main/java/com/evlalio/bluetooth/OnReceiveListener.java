package com.evlalio.bluetooth;

/**
 * Callbacks from the reader helper. Every type argument is an IDTechReader.TYPE_OF_* code, except
 * in onConnectedError, which uses the ERROR_* codes.
 */
public interface OnReceiveListener {

	/**
	 * 0x15 and 0x06 are the ASCII NAK and ACK bytes the reader answers with.
	 */
	public static final int OPERATION_FAILED = 0x15;               //operation failed.
	public static final int OPERATION_OK = 0x6;                    //operation success.

	//Receive data types
	public static final int OPERATION_RECEIVE = 0x0;	           //receive data

	/**
	 * ERROR_UNSUPPORTED has the same value as OPERATION_RECEIVE (0). Only the callback that
	 * delivers the code tells them apart.
	 */
	public static final int ERROR_UNSUPPORTED = 0x0;               // unsupported.

	/** get an exception */
	public static final int ERROR_EXCEPTION = 0x1;

	public static final int ERROR_NO_BLUETOOTH_DEVICE = 0x2;       //No bluetooth device or bluetooth device disabled
	public static final int ERROR_INVALID_ADDRESS = 0x3;           // invalid address.

	/**
	 * connecting
	 */
	void onConnecting();

	/**
	 * connected error for type and message.
	 */
	void onConnectedError(int type, String msg);

	/**
	 * disconnected
	 */
	void onDisconnected();

	/**
	 * receive data for types and review datas.
	 */
	void onReceivedData(int type, byte[] datas);

	/**
	 * received operation failed for type.
	 */
	void onReceivedFailed(int type);

	/**
	 * received operation success for type.
	 */
	void onReceivedSuccess(int type);

	void onConnected();

}
