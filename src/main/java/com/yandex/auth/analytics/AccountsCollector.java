/*
 * Turns the device's accounts into hashed, encrypted analytics data, and sends it only when the
 * set of hashed names changes. reportAccounts hashes each usable account name behind a letter that
 * marks its kind. It collects name/type pairs into a JSON array and passes both the array and the
 * joined hashed names to saveAccounts. saveAccounts compares the joined names with accountsHash,
 * the value from the last successful send. sendAccountsData encrypts the array with the device id
 * as key and passes it to AnalyticsReporter.systemAmInfo.
 */
package com.yandex.auth.analytics;

import android.accounts.Account;
import android.util.Patterns;

import com.yandex.auth.core.Encryptor;
import com.yandex.auth.util.AuthUtils;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountsCollector {
    private static final String tag = AuthUtils.getClassName(AccountsCollector.class);

    /**
     * Starts empty, so a report in which every name is skipped matches it and nothing is sent.
     */
    private String accountsHash = "";

    public final void reportAccounts(Account[] accounts) {
        JSONArray jsonAccounts = new JSONArray();
        StringBuilder sb = new StringBuilder();

        for(Account account : accounts) {
            // Names containing a space are left out of both the JSON and the change key.
            if(!account.name.contains(" ")) {
                JSONArray item = new JSONArray();

                String type = account.type;
                String name = account.name.toLowerCase();
                String flag;

                if(Patterns.PHONE.matcher(name).matches())
                    flag = "a";
                else if(name.contains("@"))
                    flag = "b";
                else
                    flag = "z";

                // Stripping non-digits makes differently punctuated forms of one number hash to
                // the same value.
                if("a".equals(flag))
                    name = name.replaceAll("[^\\d]", "");

                name = flag+md5(name);
                Account safeAccount = new Account(name, type);
                sb.append(safeAccount.name);
                item.put(safeAccount.name);
                item.put(safeAccount.type);
                jsonAccounts.put(item);
            }
        }
          saveAccounts(jsonAccounts, sb.toString());
    }

    private synchronized void saveAccounts(JSONArray jsonAccounts, String accountsString) {
        // accountsHash changes only after a send succeeds, so a failed send is tried again on the
        // next report with the same accounts; synchronized keeps the compare and the update
        // together.
        if(!accountsString.equals(accountsHash)) {
            if(sendAccountsData(jsonAccounts))
                accountsHash = accountsString;
        }
    }

    private static boolean sendAccountsData(JSONArray accounts) {
        try {
            JSONObject data = new JSONObject();
            data.put("a", accounts);
            // true makes AnalyticsEnvironment load missing identifiers synchronously; with no id
            // nothing is sent, and returning false leaves accountsHash unchanged.
            String key = AnalyticsEnvironment.getInstance().getDeviceId(true);
            if(key != null) {
                byte[] msg = data.toString().getBytes("UTF-8");
                String encMsg = new Encryptor(msg, key).encrypt();
                if (encMsg != null)
                    AnalyticsReporter.systemAmInfo(encMsg);
                else
                    return false;
            }
            else
                return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static final String md5(String in) {
        // Stays empty if hashing fails, so the name becomes just its flag letter.
        String digest = "";
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(in.getBytes("UTF-8"));
            byte[] hash = digester.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xFF gives 0..255, so a byte of -1 prints as "ff" and 10 as "0a";
                // 16 digest bytes give 32 characters.
                hexString.append(String.format("%02x", 0xFF & hash[i]));
            }
            digest = hexString.toString();
        }
        catch(Exception ignored) {}
        return digest;
    }
}
