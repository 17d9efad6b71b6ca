/*
 * Collects five required fields and posts them to the CRM's chat_login endpoint. attemptLogin
 * validates, checkLogin checks for a network, login queues the request, and onLoginResponse saves
 * the thread and customer details to preferences. With no agent online it opens
 * TicketRisingActivity. Otherwise it saves the XMPP details, registers a receiver and starts the
 * connection, then opens ChatActivity once the library broadcasts that it is authenticated.
 */
package com.finance.ksfenri.activities.crmchat.testchat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.finance.ksfenri.R;
import com.finance.ksfenri.activities.crmchat.interfaces.ConstantStrings;
import com.finance.ksfenri.activities.crmchat.interfaces.SharedPreferenceMethods;
import com.finance.ksfenri.utils.VolleySingleton;
import com.google.android.material.snackbar.Snackbar;
import com.minofen.myxmpplibrary.delegate.ConnectionDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The launcher: the customer's details go to the CRM, then the chat (or, with no agent online, a ticket)
public class LoginActivity extends AppCompatActivity {

    /**
     * Static, so these outlive this activity; each login that reaches an online agent sets them
     * again.
     */
    public static String receiverNameString;
    public static String receiverNameJId;
    /**
     * Replaced by a new delegate on each login that reaches an online agent.
     */
    public static ConnectionDelegate mDelegate;

    EditText et_first_name, et_email, et_country_code, et_mobile_number, et_query;
    RelativeLayout cl_main;
    /**
     * Copies of the field text taken on submit. getParams reads these, not the EditTexts, so later
     * edits don't change a queued request.
     */
    String firstName, email, countryCode, mobileNumber, query;
    private ProgressDialog progress;
    private BroadcastReceiver mAuthenticatedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        cl_main = findViewById(R.id.cl_main);
        et_first_name = findViewById(R.id.et_first_name);
        et_email = findViewById(R.id.et_email);
        et_country_code = findViewById(R.id.et_country_code);
        et_mobile_number = findViewById(R.id.et_mobile_number);
        et_query = findViewById(R.id.et_query);
        Button btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        EditText[] fields = {et_first_name, et_email, et_country_code, et_mobile_number, et_query};
        for (EditText field : fields) {
            // Clears errors left by a previous attempt before checking again.
            field.setError(null);
        }
        firstName = et_first_name.getText().toString();
        email = et_email.getText().toString();
        countryCode = et_country_code.getText().toString();
        mobileNumber = et_mobile_number.getText().toString();
        query = et_query.getText().toString();
        for (EditText field : fields) {
            // Fields are checked in screen order and only the first empty one is marked; text of
            // only spaces is not empty and passes.
            if (TextUtils.isEmpty(field.getText())) {
                // There was an error; don't submit and focus the field with the error.
                field.setError(getString(R.string.error_field_required));
                field.requestFocus();
                return;
            }
        }
        checkLogin();
    }

    private void checkLogin() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            login();
        } else {
            // The retry action runs this check again, so each tap without a network shows a new
            // snackbar.
            Snackbar.make(cl_main, getResources().getString(R.string.alert_message_title), Snackbar.LENGTH_LONG)
                    .setAction(ConstantStrings.RETRY_TAG, view -> checkLogin()).show();
        }
    }

    private void login() {
        progress = ProgressDialog.show(this, "", ConstantStrings.PROGRESS_LOGIN);
        StringRequest loginRequest = new StringRequest(Request.Method.POST, ConstantStrings.BASE_URL + "chat_login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // The dialog is dismissed first on both the success and the error path.
                        progress.dismiss();
                        try {
                            onLoginResponse(new JSONObject(result));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Snackbar.make(cl_main, ConstantStrings.JSON_EXCEPTION_ERROR, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        Snackbar.make(cl_main, ConstantStrings.JSON_EXCEPTION_ERROR, Snackbar.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantStrings.PARAM_AUTHENTICATION_KEY, ConstantStrings.AUTHENTICATION_KEY);
                params.put(ConstantStrings.PARAM_FIRST_NAME, firstName);
                params.put(ConstantStrings.PARAM_EMAIL, email);
                params.put(ConstantStrings.PARAM_COUNTRY_CODE, countryCode);
                params.put(ConstantStrings.PARAM_MOBILE_NUMBER, mobileNumber);
                params.put(ConstantStrings.PARAM_QUERY, query);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToCRMRequestQueue(loginRequest);
    }

    private void onLoginResponse(JSONObject response) throws JSONException {
        // A non-success status shows the server's message when it sent one, or the generic error
        // text.
        if (!ConstantStrings.RESPONSE_STATUS_SUCCESS.equals(response.getString(ConstantStrings.PARAMS_STATUS))) {
            Snackbar.make(cl_main, response.optString("message", ConstantStrings.JSON_EXCEPTION_ERROR), Snackbar.LENGTH_LONG).show();
            return;
        }
        SharedPreferenceMethods.setDefaults("EMAIL", email, this);
        SharedPreferenceMethods.setDefaults("PHONE", mobileNumber, this);
        // THREAD_ID is required and AGENT_ID optional (empty when absent). Both are stored before
        // the agent check, so they are set on the ticket path too.
        SharedPreferenceMethods.setDefaults("THREAD_ID", response.getString(ConstantStrings.PARAM_THREAD_ID), this);
        SharedPreferenceMethods.setDefaults("AGENT_ID", response.optString(ConstantStrings.PARAM_AGENT_ID), this);
        // Any agent_status other than the online value leads to raising a ticket, and then
        // USER_REG_ID and the XMPP details are not stored.
        if (!ConstantStrings.RESPONSE_ONLINE_AGENT.equals(response.getString("agent_status"))) {
            Toast.makeText(this, ConstantStrings.TOAST_USER_NOT_ACTIVATE, Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, TicketRisingActivity.class));
            return;
        }
        SharedPreferenceMethods.setDefaults("USER_REG_ID", response.getString(ConstantStrings.PARAM_CLIENT_ID), this);
        SharedPreferenceMethods.setDefaults("receiver", response.getString("agent_jid"), this);
        SharedPreferenceMethods.setDefaults("xmpp_jid", response.getString("xmpp_jid"), this);
        SharedPreferenceMethods.setDefaults("xmpp_password", response.getString("xmpp_password"), this);
        receiverNameString = response.getString("agent_name");
        receiverNameJId = response.getString("agent_jid");

        // Once XMPP has logged in, follow the agent's presence and open the chat.
        mAuthenticatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering at once and clearing the field makes the chat open once per login,
                // and keeps onDestroy from unregistering a second time, which would throw.
                unregisterReceiver(this);
                mAuthenticatedReceiver = null;
                mDelegate.getEntries(receiverNameJId);
                mDelegate.activatePresenceListener();
                startActivity(new Intent(LoginActivity.this, ChatActivity.class));
            }
        };
        // Registered before connect() is called, so the authenticated broadcast cannot come first.
        // mDelegate is also set before connect(), so onReceive finds it.
        registerReceiver(mAuthenticatedReceiver, new IntentFilter("myxmpplibrary.uiauthenticated"));
        mDelegate = new ConnectionDelegate(getApplicationContext());
        mDelegate.connect();
    }

    @Override
    protected void onDestroy() {
        // Only a receiver still waiting for the broadcast is unregistered.
        if (mAuthenticatedReceiver != null) {
            unregisterReceiver(mAuthenticatedReceiver);
        }
        super.onDestroy();
    }
}
