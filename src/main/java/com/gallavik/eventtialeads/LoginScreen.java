/*
 * Puts a login in front of the app. If the session already holds a login it goes straight to
 * MainActivity; otherwise it shows a form that needs a username, password and activation code.
 * Submitting runs LogInTask, which logs in off the main thread and, once logged in, fetches
 * products and loads the stand's leads and product services into MemoryManager. onPostExecute then
 * opens MainActivity or shows either the server's message or a connection error.
 */
package com.gallavik.eventtialeads;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.gallavik.eventtialeads.models.EventAccount;
import com.gallavik.eventtialeads.models.Lead;
import com.gallavik.eventtialeads.models.ProductService;
import com.gallavik.eventtialeads.util.MemoryManager;
import com.gallavik.eventtialeads.util.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends Activity {

    private EditText myEditUsername, myEditPassword, myEditActivationCode;
    private Button myButtonSignIn;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = SessionManager.getInstance(getApplicationContext());

        // A stored login skips the form entirely, and the screen finishes right after starting
        // MainActivity.
        if (sessionManager.isLoggedIn()) {
            startMainActivity();
        } else {
            getLayoutResource();
        }

    }

    private void getLayoutResource() {
        setContentView(R.layout.login_screen);
        myEditUsername = (EditText) findViewById(R.id.username);
        myEditPassword = (EditText) findViewById(R.id.password);
        myEditActivationCode = (EditText) findViewById(R.id.activation_code);
        myButtonSignIn = (Button) findViewById(R.id.login_button);
        myButtonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = myEditUsername.getText().toString();
                String password = myEditPassword.getText().toString();
                String activationCode = myEditActivationCode.getText().toString();
                // Fields are checked in order (username, password, activation code), and only the
                // first empty one is reported.
                if (username != null && !username.isEmpty()) {
                    if (password != null && !password.isEmpty()) {
                        if (activationCode != null && !activationCode.isEmpty()) {
                            EventAccount account = new EventAccount(username, password, activationCode);
                            new LogInTask(account).execute();
                        } else {
                            showAlert(getResources().getString(R.string.activation_code_cant_be_emtpy));
                        }
                    } else {
                        showAlert(getResources().getString(R.string.password_cant_be_emtpy));
                    }
                } else {
                    showAlert(getResources().getString(R.string.username_cant_be_emtpy));
                }
            }
        });
    }


    /**
     * finish takes the login screen off the back stack, so pressing back in MainActivity does not
     * return here.
     */
    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showAlert(String message) {
        new MaterialDialog.Builder(this)
                .title(R.string.error_title)
                .theme(Theme.LIGHT)
                .content(message)
                .positiveText(R.string.accept_button)
                .positiveColorRes(R.color.action_bar_color)
                .show();
    }

    /**
     * Gives the inner task a reference to the activity, since inside the task this refers to the
     * task.
     */
    private Activity getActivity() {
        return this;
    }

    private class LogInTask extends AsyncTask<Void, Void, JSONObject> {

        private EventAccount account;
        private MaterialDialog dialog;

        private LogInTask(EventAccount account) {
            this.account = account;
        }

        /**
         * Success is judged by session state after logIn, not by the response. Leads and product
         * services load only when the current stand uuid is non-empty. An exception returns null,
         * which is reported as a connection problem unless the session already counts as logged
         * in.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;
            try {
                response = account.logIn(getApplicationContext());
                if(sessionManager.isLoggedIn()) {
                    ProductService.fetchProductServices();
                    if(sessionManager.getCurrentStandUuid() != null && !sessionManager.getCurrentStandUuid().isEmpty()) {
                        MemoryManager.leads = Lead.getAll(SessionManager.getInstance().getCurrentStandUuid());
                        MemoryManager.productServices = ProductService.getAll(SessionManager.getInstance().getCurrentStandUuid());
                    }
                }
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getLocalizedMessage()));
                return null;
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable loading dialog covers the form while the task runs; onPostExecute
            // dismisses it.
            dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.loading_dialog, false)
                    .theme(Theme.LIGHT)
                    .build();
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            dialog.dismiss();

            if (sessionManager.isLoggedIn()) {
                startMainActivity();
                finish();
            } else {
                try {
                    if(response == null)
                        showAlert(getResources().getString(R.string.check_your_connection));
                    else
                        showAlert(response.getString("message"));
                } catch (JSONException exception) {
                    Log.e("Error", exception.getLocalizedMessage());
                }
            }
        }

    }
}
