/*
 * A checked exception that keeps a message and the underlying cause when building a service
 * request fails.
 */
package ru.yandex.golem.network;

public class ServiceRequestFactoryException extends Exception {

	public ServiceRequestFactoryException(String message, Throwable cause) {
		super(message, cause);
	}

}
