/*
 * Posts the given token to the user-info endpoint and returns an AvatarResponse, with no
 * preferences checked first. It has no owner and does not override onPostExecute, so the result is
 * reached through AsyncTask.get() or a subclass.
 */
package com.yandex.auth.reg.tasks;

import com.yandex.auth.AmConfig;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.RegistrationApi;
import com.yandex.auth.reg.data.AvatarResponse;
import com.yandex.auth.reg.data.ApiResponse;

/*
Задача проверки токена.
 */
public class TokenTask extends RegistrationTask {

    private final String token;

    /**
     * The owner is null, which is why this task must not rely on the listener pattern of its
     * siblings.
     */
    public TokenTask(AmConfig config, String token) {
        super(AvatarResponse.class, null, null, config);
        this.token = token;
    }

    @Override
    protected final String[] getRequiredKeys() {
        return null;
    }

    @Override
    protected final ApiResponse loadResult() {
        RegistrationApi api = getApi();
        AvatarResponse response = new AvatarResponse();
        RequestParams params = new RequestParams();
        params.add("token", token);
        return (AvatarResponse) api.new RequestExecutor<>()
                .post(response, api.userInfoUrl, params);
    }
}
