package com.yandex.auth.reg;

import android.content.res.Resources;

import com.yandex.auth.R;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.ValidationError;
import com.yandex.auth.util.AuthUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns server registration errors into localized strings, keyed by field and code.
 */
public class RegistrationErrorLocalizer {
    static {
        AuthUtils.getClassName(RegistrationErrorLocalizer.class);
    }

    private static final int networkErrorMessage;
    private static final int sslErrorMessage;
    private static final int parseErrorMessage;
    private static final int unknownErrorMessage;

    static {
        networkErrorMessage = R.string.reg_error_network;
        sslErrorMessage = R.string.login_ssl_error;
        parseErrorMessage = R.string.reg_error_parse;
        unknownErrorMessage = R.string.reg_error_unknown;
    }

    /**
     * Any status other than the three named ones shows the generic unknown error text.
     */
    public static String getErrorMessage(Resources resources, ResponseStatus responseStatus) {
        String errorMessage;
        switch (responseStatus) {
            case NETWORK_ERROR: {
                errorMessage = resources.getString(networkErrorMessage);
                break;
            }
            case SSL_ERROR: {
                errorMessage = resources.getString(sslErrorMessage);
                break;
            }
            case PARSE_ERROR: {
                errorMessage = resources.getString(parseErrorMessage);
                break;
            }
            default: {
                errorMessage = resources.getString(unknownErrorMessage);
                break;
            }
        }
        return errorMessage;
    }

    /**
     * Field and code pair used as a map key; equality and hash use both parts, and a null field or
     * code makes hashCode or equals throw.
     */
    static final class ErrorKey {
        private String field;
        private String code;

        public ErrorKey(String field, String code) {
            this.field = field;
            this.code = code;
        }

        @Override
        public final int hashCode() {
            // A sum keeps the hash independent of order, so swapped pairs collide but equals still
            // tells them apart.
            return field.hashCode() + code.hashCode();
        }

        @Override
        public final boolean equals(Object object) {
            if (object == null) return false;

            if (!(object instanceof ErrorKey)) return false;

            ErrorKey key = (ErrorKey) object;
            if (!code.equals(key.code)) return false;
            if (!field.equals(key.field)) return false;

            return true;
        }
    }

    private Resources resources;
    private Map<ErrorKey, Integer> errorMessages;

    public RegistrationErrorLocalizer(Resources resources) {
        this.resources = resources;
        errorMessages = new HashMap<ErrorKey, Integer>();

        //common part
        errorMessages.put(new ErrorKey("firstname", "empty"), 0); //пустое имя
        errorMessages.put(new ErrorKey("lastname", "empty"), 0); //пустая фамилия
        errorMessages.put(new ErrorKey("login", "empty"), 0); //пустой логин

        //fullreg part
        errorMessages.put(new ErrorKey("login", "notavailable"), R.string.reg_error_login_occupied); //логин занят
        errorMessages.put(new ErrorKey("login", "startswithdigit"), R.string.reg_error_login_starts_with_digit); //логин начинается с цифры
        errorMessages.put(new ErrorKey("login", "toolong"), R.string.reg_error_login_too_long); //слишком длинный логин
        errorMessages.put(new ErrorKey("login", "startswithdot"), R.string.reg_error_login_starts_with_dot); //логин начинается с точки
        errorMessages.put(new ErrorKey("login", "startswithhyphen"), R.string.reg_error_login_starts_with_hyphen); //логин начинается с дефиса
        errorMessages.put(new ErrorKey("login", "endswithhyphen"), R.string.reg_error_login_ends_with_hyphen); //логин заканчивается дефисом
        errorMessages.put(new ErrorKey("login", "doubleddot"), R.string.reg_error_login_doubled_dot); //логин содержит две точки
        errorMessages.put(new ErrorKey("login", "doubledhyphen"), R.string.reg_error_login_doubled_hyphen); //логин содержит два дефиса
        errorMessages.put(new ErrorKey("login", "prohibitedsymbols"), R.string.reg_error_login_prohibited_symbols); //логин содержит запрещённые символы
        // "dothyphen" and "hyphendot" are separate server codes with separate strings.
        errorMessages.put(new ErrorKey("login", "dothyphen"), R.string.reg_error_login_dot_hyphen); //логин содержит комбинацию точки с дефисом (в любом порядке)
        errorMessages.put(new ErrorKey("login", "hyphendot"), R.string.reg_error_login_hyphen_dot); //логин содержит комбинацию точки с дефисом (в любом порядке)
        errorMessages.put(new ErrorKey("login", "endswithdot"), R.string.reg_error_login_ends_with_dot); //логин заканчивается точкой
        errorMessages.put(new ErrorKey("password", "empty"), 0); //пустой пароль
        errorMessages.put(new ErrorKey("password", "weak"), R.string.reg_error_password_weak); //слишком простой пароль
        errorMessages.put(new ErrorKey("password", "tooshort"), R.string.reg_error_password_too_short); //слишком короткий пароль
        errorMessages.put(new ErrorKey("password", "prohibitedsymbols"), R.string.reg_error_password_prohibited_symbols); //пароль содержит запрещённые символы
        errorMessages.put(new ErrorKey("password", "toolong"), R.string.reg_error_password_too_long); //слишком длинный пароль
        errorMessages.put(new ErrorKey("password", "likelogin"), R.string.reg_error_password_like_login); //пароль похож на логин
        errorMessages.put(new ErrorKey("hint_question_id", "toohigh"), R.string.reg_error_hint_question_id_too_hign); //неправельный идентификатор секретного вопроса
        errorMessages.put(new ErrorKey("hint_question_id", "toolow"), R.string.reg_error_hint_question_id_too_low); //неправельный идентификатор секретного вопроса
        errorMessages.put(new ErrorKey("hint_question", "empty"), 0); //пустой текст секретного вопроса
        errorMessages.put(new ErrorKey("hint_question", "toolong"), R.string.reg_error_hint_question_too_long); //слишком длинный текст секретного вопроса
        errorMessages.put(new ErrorKey("hint_answer", "empty"), 0); //пустой ответ на секретный вопрос
        errorMessages.put(new ErrorKey("hint_answer", "toolong"), R.string.reg_error_hint_question_answer_too_long); //слишком длинный ответ на секретный вопрос

        //password confirm part
        errorMessages.put(new ErrorKey("phone_number", "empty"), 0); //пустой номер телефона
        errorMessages.put(new ErrorKey("phone_number", "badphonenumber"), R.string.reg_error_phone_bad_number); //некоректный номер телефона
        errorMessages.put(new ErrorKey("code", "empty"), 0); //пустой код подтверждения

        //error types part
        errorMessages.put(new ErrorKey("null", "smssendlimitexceeded"), R.string.reg_error_sms_send_limit_exceeded); //превышен лимит кол-ва смс
        errorMessages.put(new ErrorKey("null", "smssendtooearly"), R.string.reg_error_sms_send_too_early); //отправка слишком рано после прошлой
        errorMessages.put(new ErrorKey("null", "phonealreadyconfirmed"), R.string.reg_error_phone_already_confirmed); //подтверждение уже выполнено
        errorMessages.put(new ErrorKey("null", "bindlimitexceeded"), R.string.reg_error_phone_bind_limit_exceeded); //привышен лимит
    }

    /**
     * Fills error.localizedMessage from the table; for a 0 entry both the message and localized
     * message are cleared, and unknown keys leave the error unchanged.
     */
    public final void localize(ValidationError error) {
        ErrorKey key = new ErrorKey(error.field, error.code);
        if (errorMessages.containsKey(key)) {
            int errorMessage = errorMessages.get(key);
            if (errorMessage != 0) {
                error.localizedMessage = resources.getString(errorMessage);
            } else {
                error.message = null;
                error.localizedMessage = null;
            }
        } else {
            new StringBuilder("Can't localize error: ").append(error);
        }
    }
}
