/*
 * Outcome callbacks for one request; GolemServiceHelper calls at most one per request.
 */
package ru.yandex.golem.service;

public interface OperationCompletitionListener {
	
	void onFailure(String errorMessage);
	
	void onSuccessfullyCompleted();

	void onAuthorizationFailure();
	
}
