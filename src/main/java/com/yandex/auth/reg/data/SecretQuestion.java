/*
 * One secret question with its numeric id and text. toString returns only the text, so the object
 * prints as the question.
 */
package com.yandex.auth.reg.data;

public final class SecretQuestion {

    public int questionId;
    public String value;

    public SecretQuestion(int id, String question) {
        questionId = id;
        value = question;
    }

    @Override
    public final String toString() {
        return value;
    }

}
