package com.norrilin.mobilesdk.exceptions;

/**
 * This exception may be thrown if some task is already running, try again later. 
 * 
 */
public class TaskAlreadyRunningException extends RuntimeException{
		
	/**
	 * Unchecked exception, so callers are not forced to declare or catch it.
	 */
	private static final long serialVersionUID = -1419530021849108499L;

	public TaskAlreadyRunningException(String detailMessage) {

		super(detailMessage);
	}
}
