package com.norrilin.mobilesdk.exceptions;

/**
 * This exception may be thrown when authentication credential are invalid or not provided.
 * */
public class AuthorizationException extends Exception{

	/**
	 * Serialization version id, kept fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -1419530021849108399L;

	public AuthorizationException(String detailMessage) {

		super(detailMessage);
	}
}
