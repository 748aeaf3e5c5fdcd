/*
 * Builds the list of secret questions from the required "questions" array of an "ok" reply. Each
 * entry needs an integer id and a string value.
 */
package com.yandex.auth.reg.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"NoopMethodInAbstractClass"})
public final class QuestionsResponse extends ApiResponse {

    public List<SecretQuestion> questions;

    @Override
    protected final void reset() {
        // A fresh list before every parse lets parseBody append to an empty list.
        questions = new ArrayList<SecretQuestion>();
    }

    @Override
    protected final void parseBody() throws JSONException {
        JSONArray jsonArray = json.getJSONArray("questions");
        for (int i = 0, questionsSize = jsonArray.length(); i < questionsSize; ++i) {
            JSONObject questionObject = jsonArray.getJSONObject(i);
            // A missing or non-numeric id throws and ends the parse in PARSE_ERROR. Entries read
            // before it stay in the list.
            int questionId = questionObject.getInt("id");
            String questionValue = questionObject.getString("value");
            questions.add(new SecretQuestion(questionId, questionValue));
        }
    }
}
