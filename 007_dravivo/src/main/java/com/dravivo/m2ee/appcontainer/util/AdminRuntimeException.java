/*
 * Unchecked exception that carries an integer exit code alongside an optional message.
 */
package com.dravivo.m2ee.appcontainer.util;

public class AdminRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1337L;
	public final int exitCode;

	public AdminRuntimeException(String message, int code) {
		super(message);
		exitCode = code;
	}

	/**
	 * The message stays null here.
	 */
	public AdminRuntimeException(int code) {
		exitCode = code;
	}

	public AdminRuntimeException(String message) {
		super(message);
		// Without an explicit code, the exit code defaults to 1.
		exitCode = 1;
	}

}
