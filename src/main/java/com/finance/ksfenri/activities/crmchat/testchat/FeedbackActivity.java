/*
 * Loads the feedback questions from the CRM into a list, then on submit posts the collected
 * answers with the customer's id. QuestionsListAdapter gathers the answers in two static lists,
 * which onCreate empties before loading, and saveFeedback pairs them by index. Both requests go
 * through post(), which adds the stored thread id and queues them on the shared CRM queue.
 */
package com.finance.ksfenri.activities.crmchat.testchat;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.finance.ksfenri.R;
import com.finance.ksfenri.activities.crmchat.crmadapter.QuestionsListAdapter;
import com.finance.ksfenri.activities.crmchat.interfaces.ConstantStrings;
import com.finance.ksfenri.activities.crmchat.interfaces.SharedPreferenceMethods;
import com.finance.ksfenri.activities.crmchat.model.Questions;
import com.finance.ksfenri.activities.crmchat.views.NonScrollListView;
import com.finance.ksfenri.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The questionnaire shown once a chat has ended
public class FeedbackActivity extends AppCompatActivity {

    NonScrollListView lv_questions;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        lv_questions = findViewById(R.id.lv_questions);
        Button btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveFeedback();
            }
        });
        // The answers recorded belong to this questionnaire only.
        QuestionsListAdapter.submittedQuestions.clear();
        QuestionsListAdapter.submittedAnswers.clear();
        loadQuestions();
    }

    private void loadQuestions() {
        progress = ProgressDialog.show(this, "", ConstantStrings.PROGRESS_LOADING);
        // A fresh map is passed because post() puts the thread id into the map it receives.
        post("feedback_questions", new HashMap<String, String>(), new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                progress.dismiss();
                try {
                    // A reply with no questions array, or with a question missing id, question,
                    // option1 or option2, throws here and ends in the error toast with no list
                    // set.
                    JSONArray array = new JSONObject(result).getJSONArray("questions");
                    ArrayList<Questions> questions = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject q = array.getJSONObject(i);
                        questions.add(new Questions(q.getString("id"), q.getString("question"),
                                q.getString("option1"), q.getString("option2"), q.optString("option3"),
                                q.optString("option4"), q.optString("option5"), q.optString("option6")));
                    }
                    // Only a fully parsed reply sets the adapter, which then records the
                    // customer's answers into the static lists.
                    lv_questions.setAdapter(new QuestionsListAdapter(FeedbackActivity.this, questions));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(FeedbackActivity.this, ConstantStrings.JSON_EXCEPTION_ERROR, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Toast.makeText(FeedbackActivity.this, ConstantStrings.JSON_EXCEPTION_ERROR, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveFeedback() {
        Map<String, String> params = new HashMap<>();
        try {
            JSONObject rating = new JSONObject();
            // Question i is keyed to answer i, so both lists must keep the same length and order.
            // A repeated question key keeps only its last answer, and no answers give "{}".
            for (int i = 0; i < QuestionsListAdapter.submittedQuestions.size(); i++) {
                rating.put(QuestionsListAdapter.submittedQuestions.get(i), QuestionsListAdapter.submittedAnswers.get(i));
            }
            params.put(ConstantStrings.PARAM_SERVICE_RATING, rating.toString());
        } catch (JSONException e) {
            // A JSONException here is rethrown unchecked rather than shown to the customer.
            throw new IllegalStateException(e);
        }
        // LoginActivity stores USER_REG_ID only when an agent was online.
        params.put(ConstantStrings.PARAM_CUSTOMER_ID, SharedPreferenceMethods.getDefaults("USER_REG_ID", this));
        post("save_feedback", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    // Only a JSON reply whose status equals the success value closes the screen.
                    // Any other status, or an unparsable reply, falls through to the failure
                    // toast.
                    if (ConstantStrings.RESPONSE_STATUS_SUCCESS.equals(new JSONObject(result).getString(ConstantStrings.PARAMS_STATUS))) {
                        Toast.makeText(FeedbackActivity.this, ConstantStrings.SUCCESS_FEEDBACK, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(FeedbackActivity.this, ConstantStrings.FAIL_FEEDBACK, Toast.LENGTH_LONG).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(FeedbackActivity.this, ConstantStrings.FAIL_FEEDBACK, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** POSTs the params, with this chat's thread id, to an endpoint on the CRM. */
    private void post(String endpoint, final Map<String, String> params, Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {
        // The thread id comes from preferences set at login. It is added to the caller's own map,
        // which getParams then hands to Volley as is.
        params.put(ConstantStrings.PARAM_THREAD_ID, SharedPreferenceMethods.getDefaults("THREAD_ID", this));
        VolleySingleton.getInstance(this).addToCRMRequestQueue(new StringRequest(Request.Method.POST,
                ConstantStrings.BASE_URL + endpoint, listener, errorListener) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        });
    }
}
