/*
 * Checked exception type offering the four standard Exception constructors for message and cause
 * combinations.
 */
package com.dranotor.utilwebstart.exceptions;

public class UWebstartException extends Exception {

	public UWebstartException() {
	}

	public UWebstartException(String message, Throwable cause) {
		super(message, cause);
	}

	public UWebstartException(String message) {
		super(message);
	}

	public UWebstartException(Throwable cause) {
		super(cause);
	}
}
