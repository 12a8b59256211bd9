package com.norrilin.mobilesdk.exceptions;

/**
 * This exception may be thrown if there is connection issue during connecting to Norrilin Web Services.
 * 
 */
public class ConnectionException extends Exception {

	/**
	 * Serialization version id, kept fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -4990933193991524614L;

	public ConnectionException(String msg) {
		super(msg);
	}
}
