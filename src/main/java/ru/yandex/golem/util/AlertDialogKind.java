/*
 * Distinguishes the two alert dialog kinds, COMMENT and SET_DOWNTIME.
 */
package ru.yandex.golem.util;

public enum AlertDialogKind {
    COMMENT, SET_DOWNTIME
}
