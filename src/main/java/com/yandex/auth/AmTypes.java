/*
 * Groups the enums for theme, server affinity and service kind that the auth configuration uses.
 */
package com.yandex.auth;

public class AmTypes {
    public enum Theme {
        DARK,
        LIGHT,
        KIT,
        ERIKA_LIGHT,
        ERIKA,
        MUSIC,
        MUSIC_UA;

        public static final Theme DEFAULT = DARK;

        /**
         * Matches the exact constant name, case-sensitively; an unknown or null name yields
         * DEFAULT (DARK).
         */
        public static Theme getValue(String name) {
            for(Theme theme : Theme.values()) {
                if(theme.toString().equals(name)) {
                    return theme;
                }
            }

            return DEFAULT;
        }
    }

    public enum Affinity {
        PROD,
        TEST;

        public static final Affinity DEFAULT = PROD;

        /**
         * Same lookup as Theme.getValue; anything unmatched falls back to PROD.
         */
        public static Affinity getValue(String name) {
            for(Affinity affinity : Affinity.values()) {
                if(affinity.toString().equals(name)) {
                    return affinity;
                }
            }

            return DEFAULT;
        }
    }

    public enum Service {
        LOGIN,
        TEAM,
        PAYMENT
    }
}
