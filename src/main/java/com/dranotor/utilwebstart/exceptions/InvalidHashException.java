package com.dranotor.utilwebstart.exceptions;

/**
 * A downloaded file whose hash differs from the expected one.
 */
public class InvalidHashException extends UWebstartException {

	public InvalidHashException(String message) {
		super(message);
	}
}
