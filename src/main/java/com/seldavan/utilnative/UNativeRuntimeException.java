/*
 * Unchecked exception of the utilnative package; Platform throws it when no application data
 * folder can be found.
 */
package com.seldavan.utilnative;

public class UNativeRuntimeException extends RuntimeException {

	public UNativeRuntimeException() {
	}

	public UNativeRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public UNativeRuntimeException(String message) {
		super(message);
	}

	public UNativeRuntimeException(Throwable cause) {
		super(cause);
	}

}
