package com.dranotor.utilwebstart.exceptions;

/**
 * A downloaded resource that is empty or cannot be opened as a jar or zip.
 */
public class InvalidResourceException extends UWebstartException {

	public InvalidResourceException(String message) {
		super(message);
	}

	public InvalidResourceException(Throwable cause) {
		super(cause);
	}
}
