/*
 * Checked exception that carries only a message string.
 */
package ru.yandex.golem.service;

public class NotAuthorizedException extends Exception {
	
	public NotAuthorizedException(String msg) {
		super(msg);
	}
	
}
