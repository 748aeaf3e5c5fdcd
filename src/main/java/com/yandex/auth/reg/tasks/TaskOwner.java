package com.yandex.auth.reg.tasks;

/**
 * Интерфейс, реализуемый для возможности вернуть результаты завершенной задачи
 * классам, не являющимся напрямую ее владельцами.
 */
public interface TaskOwner {
    /**
     * Returns the listener the finished task casts to its own interface. Null means the result is
     * dropped.
     */
    Object getListener();
}
