/*
 * Parses a social-provider JSON string in its constructor. It builds one SocialAccount per entry
 * of "providers", takes the icon URL keyed by providerIconKey from "icon_sprites", and records OK
 * or PARSE_ERROR.
 */
package com.yandex.auth.reg.data;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.yandex.auth.social.SocialAccount;

public final class SocialProvidersResponse extends ResponseBase {

    public Collection<SocialAccount> providers;
    public String iconUrl;
    public String returnUrl;

    @SuppressWarnings("unused")
    public SocialProvidersResponse(ResponseStatus status) {
        super(status);
    }

    public SocialProvidersResponse(String jsonInString, String providerIconKey, String returnUrl) {
        try {
            JSONObject jsonObject = new JSONObject(jsonInString);
            JSONArray providers = jsonObject.getJSONArray("providers");

            // If "providers" is missing this stays null. A failure on a later entry leaves the
            // list partly filled.
            this.providers = new ArrayList<SocialAccount>();
            for (int iprovider = 0; iprovider < providers.length(); ++iprovider) {
                this.providers.add(new SocialAccount(providers.getJSONObject(iprovider)));
            }

            iconUrl = "http:" + jsonObject.getJSONObject("icon_sprites").getString(
                    providerIconKey);
            setResult(ResponseStatus.OK, null);

        } catch (JSONException exc) {
            // The JSONException is not kept, so getException stays null on PARSE_ERROR.
            setResult(ResponseStatus.PARSE_ERROR, null);
        }
        // Placed after the try so returnUrl is stored whatever the parse outcome.
        this.returnUrl = returnUrl;
    }
}
