/*
 * Permission names kept as string constants: one in the app's own namespace and one for reading
 * account credentials.
 */
package ru.yandex.golem;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.yandex.golem.permission.C2D_MESSAGE";
        public static final String READ_CREDENTIALS="com.yandex.permission.READ_CREDENTIALS";
    }
}
