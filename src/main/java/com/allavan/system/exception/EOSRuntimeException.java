/*
 * Unchecked wrapper for DAS failures, carrying either a message of its own or the underlying
 * cause.
 */
package com.allavan.system.exception;

/**
 * <p>The unchecked exception of the DAS calls; a failure of the database or of a library is its cause.</p>
 */
public class EOSRuntimeException extends RuntimeException {

	public EOSRuntimeException(String message) {
		super(message);
	}

	public EOSRuntimeException(Throwable cause) {
		super(cause);
	}
}
