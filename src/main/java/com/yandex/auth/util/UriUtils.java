/*
 * Account and URI helpers. Login matching compares normalized names, which turn dots into hyphens
 * and lowercase in US locale. resolveService picks the login or team service from an account-type
 * bitmask and the login's domain. Content URIs, list joining, config extraction and the comparison
 * of stored and server account extra data complete the set.
 */
package com.yandex.auth.util;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.auth.AccountType;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.base.ConfigProvider;
import com.yandex.auth.core.LocalAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class UriUtils {

    private static final Pattern teamDomainPattern = Pattern.compile("@yandex-team\\.ru$");

    @NonNull
    public static String normalizeName(@NonNull String name) {
        // Example: "Ivan.Petrov" becomes "ivan-petrov". Locale.US keeps lowercasing independent of
        // the device locale.
        return name.replace('.', '-').toLowerCase(Locale.US);
    }

    @NonNull
    public static <T> String joinList(@Nullable List<T> list) {
        final StringBuilder builder = new StringBuilder();
        if (list != null) {
            for (T element : list) {
                // Every element, the last included, is followed by "; ": [a, b] gives "a; b; ",
                // and a null list gives "".
                builder.append(element.toString()).append("; ");
            }
        }

        return builder.toString();
    }

    @NonNull
    public static Uri getAccountUri(@NonNull String packageName) {
        return buildContentUri(packageName, "account");
    }

    @NonNull
    public static Uri buildContentUri(@NonNull String packageName, @NonNull String table) {
        return Uri.parse(String.format("content://%s/%s", packageName, table));
    }

    @NonNull
    public static <T extends YandexAccount> List<T> filterByLogin(
            @NonNull List<T> accounts,
            @Nullable String login
    ) {
        if (accounts.isEmpty() || AuthUtils.isBlank(login)) {
            // Returns the input list itself, not a copy, so callers share it.
            return accounts;
        }

        final List<T> filtered = new ArrayList<T>();

        // Normalized once, so it compares directly with each account's normalized name.
        login = normalizeName(login);
        for (T account : accounts) {
            if (account.getNormalizedName().equals(login)) {
                filtered.add(account);
            }
        }

        return filtered;
    }

    @Nullable
    public static <T extends YandexAccount> YandexAccount findByLogin(
            @Nullable Iterable<T> accounts,
            @NonNull String login
    ) {
        if (accounts != null) {
            login = normalizeName(login);
            for (YandexAccount account : accounts) {
                if (account.getNormalizedName().equals(login)) {
                    // Returns the first match in iteration order; a null iterable yields null.
                    return account;
                }
            }
        }
        return null;
    }

    public static <T extends YandexAccount> boolean containsLogin(
            @NonNull Iterable<T> accounts,
            @NonNull String login
    ) {
        return findByLogin(accounts, login) != null;
    }

    /**
     * Определить тип сервиса, через который нужно производить авторизацию. Если фильтр типов
     * не задаёт сервис однозначно, для логинов с доменом @yandex-team.ru используется сервис "team",
     * для остальных — сервис "login".
     *
     * @param login заданный логин
     * @param types фильтр типов аккаунтов
     * @return сервис, с которым следует выполнять аутентификацию
     */
    @NonNull
    public static AmTypes.Service resolveService(@Nullable String login, int types) {
        // types is a bitmask: bit 2 selects login accounts and bit 4 selects team accounts.
        final boolean isLoginMode = AccountType.hasType(types, 2);
        final boolean isTeamMode = AccountType.hasType(types, 4);

        if (isLoginMode && !isTeamMode) {
            return AmTypes.Service.LOGIN;
        }
        if (!isLoginMode && isTeamMode) {
            return AmTypes.Service.TEAM;
        }
        if (login != null && teamDomainPattern.matcher(login).find()) {
            return AmTypes.Service.TEAM;
        }
        return AmTypes.Service.LOGIN;
    }

    @Nullable
    public static AmConfig toAmConfig(Object configProvider) {
        // Null, or any object that is not a ConfigProvider, gives null.
        return configProvider instanceof ConfigProvider ? ((ConfigProvider) configProvider).getConfig() : null;
    }

    public static boolean haveSameExtraData(
            @Nullable List<LocalAccount> storedAccounts,
            @Nullable List<LocalAccount> serverAccounts
    ) {
        if (storedAccounts == null || serverAccounts == null) {
            return false;
        }
        if (storedAccounts.size() != serverAccounts.size()) {
            return false;
        }
        // Keyed by LocalAccount equality, so each server account finds its equal stored account.
        final Map<LocalAccount, LocalAccount> map = new HashMap<LocalAccount, LocalAccount>();
        for (LocalAccount account : storedAccounts) {
            map.put(account, account);
        }
        for (LocalAccount serverAccount : serverAccounts) {
            final LocalAccount storedAccount = map.get(serverAccount);
            // A missing stored account makes equals(null) false, and the check returns before
            // getExtraData is called on null.
            if (!(serverAccount.equals(storedAccount) && serverAccount.getExtraData().equals(storedAccount.getExtraData()))) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public static List<YandexAccount> toYandexAccounts(@NonNull List<LocalAccount> accounts) {
        // Builds a new list holding the same account objects.
        return new ArrayList<YandexAccount>((List<? extends YandexAccount>) accounts);
    }

    public static String encode(String value) {
        return Uri.encode(value);
    }
}
