/*
 * Sends a support ticket from a form with subject and query fields to a helpdesk endpoint and
 * shows the ticket id the server returns. A tap on submit calls attemptTicketRising, which checks
 * both fields. It then calls checkTicketRising, which asks NetworkUtil for connectivity and, when
 * it is missing, offers a Retry snackbar. ticketRising shows a progress dialog and queues a Volley
 * POST. subject and query are stored in fields during checking because getParams reads them later,
 * when Volley builds the request body. The response listener dismisses the dialog and either
 * replaces the form with the ticket id or shows an error snackbar.
 */
package com.finance.ksfenri.activities.crmchat.testchat;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.finance.ksfenri.R;
import com.finance.ksfenri.activities.crmchat.interfaces.SharedPreferenceMethods;
import com.finance.ksfenri.utils.VolleySingleton;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketRisingActivity extends AppCompatActivity {

    EditText et_subject, et_query;
    CardView btn_submit;
    RelativeLayout cl_main;
    RequestQueue queue;
    StringRequest jsonTicketRising;
    TextView tv_alert;
    LinearLayout ll_main;
    JSONObject response;
    /**
     * subject and query are written in attemptTicketRising and read in getParams; status and
     * ticketId are filled from the server reply.
     */
    String status, subject, query, ticketId;
    SharedPreferences prefs;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_rising);
        cl_main = findViewById(R.id.cl_main);
        tv_alert = findViewById(R.id.tv_alert);
        ll_main = findViewById(R.id.ll_main);
        et_subject = findViewById(R.id.et_subject);
        et_query = findViewById(R.id.et_query);
        btn_submit = findViewById(R.id.btn_submit);

        // The request queue comes from VolleySingleton rather than being created per activity.
        queue = VolleySingleton.getInstance(this).getCRMRequestQueue();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptTicketRising();
            }
        });
    }

    private void attemptTicketRising() {
        // Reset errors.
        et_subject.setError(null);
        et_query.setError(null);

        // Store values at the time of the submit attempt.
        subject = et_subject.getText().toString();
        query = et_query.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Only one field is flagged per attempt: with both empty, just the subject gets the error.
        // TextUtils.isEmpty is true only for null or zero length, so text made only of spaces
        // passes.
        if (TextUtils.isEmpty(subject)) {
            et_subject.setError(getString(R.string.error_field_required));
            focusView = et_subject;
            cancel = true;
        } else if (TextUtils.isEmpty(query)) {
            et_query.setError(getString(R.string.error_field_required));
            focusView = et_query;
            cancel = true;
        }


        // focusView is set in both branches that set cancel, so it is non-null here.
        if (cancel) {
            // There was an error; don't submit and focus the field with the error.
            focusView.requestFocus();
        } else {
            checkTicketRising();
        }
    }

    private void checkTicketRising() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            ticketRising();
        } else {
            // The Retry action calls this method again, so connectivity is re-checked on each tap
            // rather than assumed.
            Snackbar.make(cl_main, getResources().getString(R.string.alert_message_title), Snackbar.LENGTH_LONG).
                    setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkTicketRising();
                        }
                    }).
                    show();
        }
    }

    public void ticketRising() {
        // Back can cancel the dialog but a touch outside cannot; nothing here ties dismissing the
        // dialog to cancelling the queued request.
        progress = ProgressDialog.show(this, "", "Logging in...");
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(true);
        progress.setIndeterminate(true);
        progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.custom_progress_background));

        jsonTicketRising = new StringRequest(Request.Method.POST,
                "https://helpdesk.example/save_ticket",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response_string) {
                        try {
                            // Parsing sits inside the outer try, so a body that is not JSON, or a
                            // missing ticket_id, ends in the "Unable to connect" snackbar with the
                            // dialog dismissed.
                            response = new JSONObject(response_string);
                            // Without a "status" key none of the branches below run, and the
                            // dialog is left as it is.
                            if (response.has("status")) {
                                try {
                                    status = response.getString("status");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                // "1" means success and "0" means failure; any other value only
                                // dismisses the dialog with no message.
                                switch (status) {
                                    case "1": {
                                        ticketId = response.getString("ticket_id");
                                        tv_alert.setText("Your ticket id is "+ticketId);
                                        // Hiding ll_main leaves tv_alert visible, so after a reply
                                        // with ticket_id 42 the screen shows only "Your ticket id
                                        // is 42".
                                        ll_main.setVisibility(View.GONE);
                                        break;
                                    }
                                    case "0": {
                                        Snackbar.make(cl_main, "Ohh.. Something wrong. Please try again later.", Snackbar.LENGTH_LONG).show();
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Snackbar.make(cl_main, "Unable to connect to server. Please try after sometime", Snackbar.LENGTH_LONG).show();
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Volley sends timeouts, no-connection errors and HTTP error statuses here
                        // instead of to onResponse.
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        Snackbar snackbar = Snackbar.make(cl_main, "Unable to connect to server. Please try after sometime", Snackbar.LENGTH_LONG);
                        snackbar.show();

                    }
                }) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("subject", subject);
                params.put("query", query);
                params.put("customer_email", SharedPreferenceMethods.getDefaults("EMAIL", TicketRisingActivity.this));
                params.put("customer_phone_no", SharedPreferenceMethods.getDefaults("PHONE", TicketRisingActivity.this));
                params.put("agent_chat_name", SharedPreferenceMethods.getDefaults("AGENT_ID", TicketRisingActivity.this));
                params.put("thread_id", SharedPreferenceMethods.getDefaults("THREAD_ID", TicketRisingActivity.this));
                return params;
            }
        };
        // The first argument is the per-attempt timeout in milliseconds, here six minutes. With
        // Volley's default of one retry and a backoff multiplier of 1, the retry's timeout becomes
        // 360000 + 360000 × 1 = 720000 ms.
        RetryPolicy mRetryPolicy = new DefaultRetryPolicy(360000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonTicketRising.setRetryPolicy(mRetryPolicy);
        queue.add(jsonTicketRising);
    }
}
