/*
 * Ensures the hint questions are stored and reports to a HintQuestionsListener through onResult3.
 * It takes a parent task, and while that task is running the base class waits on it for up to 2000
 * ms before checking keys. loadResult returns null, so the listener receives null on success and
 * the key-loading error otherwise.
 */
package com.yandex.auth.reg.tasks;

import android.os.AsyncTask;

import com.yandex.auth.AmConfig;
import com.yandex.auth.reg.data.ApiResponse;

/**
 * Задача выполняет обращение к API для получения набора вопросов для
 * восстановления пароля.
 */
public final class HintQuestionsTask extends RegistrationTask {
    public interface HintQuestionsListener {
        void onResult3(ApiResponse result);
    }

    private static final String[] requiredKeys = new String[] { "registratinon.form.hint.questions" };

    public HintQuestionsTask(TaskOwner owner, AsyncTask parentTask, AmConfig config) {
        super(ApiResponse.class, parentTask, owner, config);
    }

    @Override
    protected final String[] getRequiredKeys() {
        return requiredKeys;
    }

    @Override
    protected final ApiResponse loadResult() {
        // вопросы загружаются при проверке обязательных ключей
        return null;
    }

    @Override
    protected final void onPostExecute(Object response) {
        ApiResponse result = (ApiResponse) response;
        final HintQuestionsListener listener = (HintQuestionsListener) owner
                .getListener();
        if (listener != null) {
            listener.onResult3(result);
        }
    }
}
