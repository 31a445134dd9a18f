/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.apptimize;

public class SdkException extends RuntimeException {

	public SdkException(String message) {
		super(message);
	}

}
