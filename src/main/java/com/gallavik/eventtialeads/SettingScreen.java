/*
 * Every card click goes through onClick to one of three actions: sign out after confirmation,
 * resend every lead of the current stand, or show the stand's raw lead data. The resend task first
 * refreshes product services and then sends each lead in turn. It reports running counts in a
 * dialog that cannot be dismissed by back or outside taps.
 */
package com.gallavik.eventtialeads;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gallavik.eventtialeads.models.EventAccount;
import com.gallavik.eventtialeads.models.Lead;
import com.gallavik.eventtialeads.models.ProductService;
import com.gallavik.eventtialeads.util.SessionManager;

import java.util.List;

/**
 * Settings screen that logs the user out, sends all of the stand's leads by hand, with a
 * progress dialog, or shows their raw data.
 */
public class SettingScreen extends AppCompatActivity implements View.OnClickListener {


    private CardView cardViewLogOut;
    private CardView cardViewTransmitData;
    private CardView cardViewRawData;

    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up SessionManager with the application context before the click handlers use
        // SessionManager.getInstance() without arguments.
        sessionManager= SessionManager.getInstance(this.getApplicationContext());

        getLayoutResource();
    }

    private void getLayoutResource() {

        setContentView(R.layout.setting_screen);
        // Shows the up arrow, whose press is routed to onBackPressed in onOptionsItemSelected and
        // onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cardViewLogOut = (CardView) findViewById(R.id.cardview_logout);
        cardViewTransmitData = (CardView) findViewById(R.id.cardview_transmit);
        cardViewRawData = (CardView) findViewById(R.id.cardview_raw_data);


        // All three cards share this activity as listener and are told apart by view id in
        // onClick.
        cardViewLogOut.setOnClickListener(this);
        cardViewTransmitData.setOnClickListener(this);
        cardViewRawData.setOnClickListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.cardview_logout:
                logOutUser();

                break;
            case R.id.cardview_transmit:

                // Lead.getAll returns every lead of the stand, and this task does not check
                // isTransmited, so leads already sent are sent again.
                new TransmitTask(Lead.getAll(SessionManager.getInstance().getCurrentStandUuid())).execute();

                break;
            case R.id.cardview_raw_data:
                rawAttendeeData();
                break;
        }

    }

    private void logOutUser() {
        new MaterialDialog.Builder(this)
                .content(R.string.confirmation_sign_out_user)
                .positiveText(R.string.accept_button)
                .negativeText(R.string.cancel_button)
                .positiveColorRes(R.color.action_bar_color)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        // LoginScreen opens only when logOut returns true; otherwise the user
                        // stays on this screen.
                        if(EventAccount.logOut()) {
                            Intent intentLogin = new Intent(SettingScreen.this, LoginScreen.class);
                            startActivity(intentLogin);
                        }



                    }
                }).show();
    }

    private void rawAttendeeData() {


        // The text is selectable so the raw data can be copied; the padding of 20 on left and
        // right is in pixels.
        TextView customContent = new TextView(getApplicationContext());
        customContent.setTextIsSelectable(true);
        customContent.setText(Lead.getRawData(SessionManager.getInstance().getCurrentStandUuid()));
        customContent.setTextColor(getResources().getColor(R.color.text_color));
        customContent.setPadding(20, 0, 20, 0);


        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.information)
                .positiveText(R.string.accept_button)
                .positiveColorRes(R.color.action_bar_color)
                .customView(customContent, false)
                .build();
        dialog.show();


    }


    @Override
    public boolean onSupportNavigateUp() {

        // Goes back first and then lets the superclass handle the navigation.
        onBackPressed();

        return super.onSupportNavigateUp();
    }



    /**
     * Background Async Task to send the leads
     * */
    private class TransmitTask extends AsyncTask<Void, Integer, Void> {


        private TextView mTextView;
        private MaterialDialog dialog;
        private View view;
        private List<Lead> leads;
        /**
         * volatile because stop() runs on the UI thread while doInBackground reads the flag on a
         * worker thread.
         */
        private volatile boolean stopFlag = false;


        public TransmitTask(List<Lead> leads) {

            this.leads = leads;

            // The dialog is built in the constructor, which runs on the UI thread from onClick, so
            // its views exist before onPreExecute shows it.
            view = getLayoutInflater().inflate(R.layout.loading_dialog, null);

            mTextView = (TextView) view.findViewById(R.id.text_progress);


            // Cancel calls stop(), which ends the loop before the next lead; Accept stays disabled
            // until onPostExecute.
            dialog = new MaterialDialog.Builder(SettingScreen.this)
                    .negativeText(getString(R.string.cancel_button))
                    .positiveText(getString(R.string.accept_button))
                    .callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onNegative(MaterialDialog dialog) {

                            stop();
                        }


                    })
                    .customView(view, false)
                    .build();

            // Not cancelable, so the back button and outside taps cannot close the dialog while
            // sending.
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            // Accept is disabled before the dialog appears, so it cannot be pressed mid-transfer.
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // A failed product-service download is only logged, and the lead loop still runs.
                ProductService.downloadProductServices(SessionManager.getInstance(getApplicationContext()).getCurrentStandUuid());

            } catch (Exception e) {
                String error = e.getLocalizedMessage();

                error = (error!=null&&!error.isEmpty())? ("Error al tratar de sincronizar " +e.getLocalizedMessage()):"Error al tratar de sincronizar";

                Log.e("Error",error);            }

            // current counts leads attempted and countFail counts transmit() returning false.
            Integer current = 0;
            Integer countFail = 0;
            for (Lead lead : leads) {
                // Checked before each lead, so a Cancel press takes effect only after the current
                // transmit() call returns.
                if (stopFlag) return null;
                if (lead.transmit())
                    Log.d("Lead trasmited", lead.getName() + " Success");
                else {
                    Log.d("Lead trasmited", lead.getName() + " Failed");
                    countFail++;
                }

                // For example, with 10 leads where only the second fails, the third call publishes
                // 3, 10 and 1.
                publishProgress(++current, leads.size(), countFail);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread; values[0] is leads done, values[1] is the total and values[2]
            // the failures, shown on two lines.
            mTextView.setText(values[0] + " de " + values[1] + " transmitidos." +
                    System.getProperty("line.separator") + values[2] + " con error");
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs only when the task was not cancelled; after Cancel, AsyncTask calls onCancelled
            // instead and these steps are skipped.
            dialog.getCustomView().findViewById(R.id.spinner).setVisibility(View.GONE);
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
            super.onPostExecute(aVoid);
        }

        /**
         * cancel(true) marks the task cancelled and interrupts its thread, and the flag stops the
         * loop at its next check.
         */
        private void stop() {
            cancel(true);
            stopFlag = true;
        }
    }
}
