package ru.yandex.golem.service;

/**
 * A Golem server request that did not succeed; the message is shown to the user.
 */
public class RequestFailedException extends Exception {

	public RequestFailedException(String message) {
		super(message);
	}

	public RequestFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
