/*
 * Callback for a task outcome: success, a failure with its cause, or missing authorization.
 */
package ru.yandex.golem.tasks;

public interface TaskResultListener {

    void onSuccess();

    void onError(Throwable e);

    void onNotAuthorized();

}
