/*
 * Lets the user create or edit a lead for the current stand, filling a form from the static
 * currentLead hand-off and writing it back. onCreate builds the layout, tracks changes on the five
 * text fields and the priority group, and sets an adapter over the in-memory product list, passing
 * the lead's current products when editing. Saving stores the lead, updates MemoryManager.leads
 * and sends it on a background thread through TransmitTask; deleting removes it from storage and
 * from that list. The hasChanges flag is shared by the listeners, save, delete and back handling,
 * and decides whether leaving asks to discard edits.
 */
package com.gallavik.eventtialeads;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gallavik.eventtialeads.interfaceAdapters.MyLinearLayout;
import com.gallavik.eventtialeads.interfaceAdapters.ProductServiceAdapter;
import com.gallavik.eventtialeads.models.Lead;
import com.gallavik.eventtialeads.util.MemoryManager;
import com.gallavik.eventtialeads.util.SessionManager;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.Collections;

public class LeadScreen extends AppCompatActivity {

    private RadioGroup mRadioGroup;
    private SessionManager sessionManager;
    /**
     * True when leaving should ask for confirmation. Any text or priority change sets it, as does
     * setHasChanges, and it starts true for a new lead; save and delete clear it before navigating
     * away.
     */
    private boolean hasChanges;
    private EditText mEditTextName, mEditTextEmail, mEditTextTelephone, mEditTextCompany, mEditTextNotes;
    /**
     * Static hand-off of the lead being edited, set before this screen starts. Null means a new
     * lead is being created. It is cleared on destroy (not on a rotation), on up navigation and
     * when unsaved changes are discarded, so the next screen starts with no lead.
     */
    public static Lead currentLead;
    private RecyclerView mRecyclerViewProducts;
    private RelativeLayout mCardViewProducts;
    private ProductServiceAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = SessionManager.getInstance();
        getLayoutResource();
        // Must run after getLayoutResource: loading an existing lead calls setText, which fires
        // the text watchers and sets the flag. This line then resets it, so an unedited stored
        // lead closes without a prompt, while a new lead, or one with no stored id, always
        // prompts.
        hasChanges = (currentLead == null || currentLead.getId() == null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lead, menu);
        menu.findItem(R.id.action_save_lead).setIcon(new IconDrawable(this, Iconify.IconValue.fa_save).colorRes(R.color.actions_color).actionBarSize());
        menu.findItem(R.id.action_delete_lead).setIcon(new IconDrawable(this, Iconify.IconValue.fa_trash).colorRes(R.color.actions_color).actionBarSize());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_lead) {
            saveLead();
            return true;
        } else if (item.getItemId() == R.id.action_delete_lead) {
            deleteLead();
            return true;
        } else if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the form, looks up every view and attaches the change listeners. It ends in
     * prepareInterface, so the adapter is attached only after the layout manager is in place.
     */
    private void getLayoutResource() {
        setContentView(R.layout.lead_creation_modification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mEditTextName = (EditText) findViewById(R.id.edit_text_name);
        mEditTextEmail = (EditText) findViewById(R.id.edit_text_email);
        mEditTextTelephone = (EditText) findViewById(R.id.edit_text_telephone);
        mEditTextCompany = (EditText) findViewById(R.id.edit_text_company);
        mEditTextNotes = (EditText) findViewById(R.id.edit_text_notes);
        mRadioGroup = (RadioGroup) findViewById(R.id.radio_container);
        mCardViewProducts = (RelativeLayout) findViewById(R.id.cardview_product_services);
        // The products card is hidden when no product list is loaded or it is empty, but the
        // adapter is still built over that list.
        if(MemoryManager.productServices == null ||  MemoryManager.productServices.isEmpty())
            mCardViewProducts.setVisibility(View.GONE);
        mRecyclerViewProducts = (RecyclerView) findViewById(R.id.product_services_recycle_view);
        mRecyclerViewProducts.setHasFixedSize(true);
        MyLinearLayout layoutManager = new MyLinearLayout(this, LinearLayoutManager.VERTICAL, false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewProducts.setItemAnimator(new DefaultItemAnimator());
        mRecyclerViewProducts.setLayoutManager(layoutManager);
        // One watcher is shared by all five fields and marks the form dirty after any edit,
        // including programmatic setText calls.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hasChanges = true;
            }
        };
        mEditTextName.addTextChangedListener(textWatcher);
        mEditTextEmail.addTextChangedListener(textWatcher);
        mEditTextTelephone.addTextChangedListener(textWatcher);
        mEditTextCompany.addTextChangedListener(textWatcher);
        mEditTextNotes.addTextChangedListener(textWatcher);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                hasChanges = true;
            }
        });
        prepareInterface();
    }

    /**
     * When editing, the adapter receives the lead's current product selection; for a new lead null
     * is passed as the selection.
     */
    private void prepareInterface() {
        if(currentLead != null) {
            loadEditInterface();
            mAdapter = new ProductServiceAdapter(MemoryManager.productServices, currentLead.currentSelectedProducts(), getApplicationContext(), this);
        }
        else {
            mAdapter = new ProductServiceAdapter(MemoryManager.productServices, null, getApplicationContext(), this);
        }
        mRecyclerViewProducts.setAdapter(mAdapter);
    }

    private void loadEditInterface() {
        mEditTextName.setText(currentLead.getName());
        mEditTextEmail.setText(currentLead.getEmail());
        mEditTextNotes.setText(currentLead.getNotes());
        mEditTextCompany.setText(currentLead.getCompany());
        mEditTextTelephone.setText(currentLead.getPhone());
        // Priority codes 1, 2 and 3 select high, medium and low; any other value leaves no radio
        // button checked.
        switch (currentLead.getPriority()) {
            case 1:
                mRadioGroup.check(R.id.priority_high);
                break;
            case 2:
                mRadioGroup.check(R.id.priority_medium);
                break;
            case 3:
                mRadioGroup.check(R.id.priority_low);
                break;
        }
    }

    /**
     * Copies every form field onto the lead and saves it, then updates MemoryManager.leads. A new
     * lead is appended and the list is re-sorted; an existing lead replaces its equal entry at the
     * same index, with no re-sort.
     */
    private void saveLead() {
        Lead lead;
        boolean isNewLead = false;
        if(currentLead != null) {
            // The stored copy is looked up by uuid within the session's current stand, not the
            // lead's own stand.
            lead = Lead.findByUuid(currentLead.getUuid(), SessionManager.getInstance().getCurrentStandUuid());
            // Only an already stored lead with the same uuid counts as an update
            isNewLead = (lead == null || !lead.getUuid().equals(currentLead.getUuid()));
            // From here on the hand-off object itself is updated and saved, not the looked-up
            // copy.
            lead = currentLead;
        } else {
            lead = new Lead();
            isNewLead = true;
        }
        lead.setName(mEditTextName.getText().toString());
        lead.setCompany(mEditTextCompany.getText().toString());
        lead.setPhone(mEditTextTelephone.getText().toString());
        lead.setEmail(mEditTextEmail.getText().toString());
        lead.setNotes(mEditTextNotes.getText().toString());
        lead.setPriority(getPriority());
        // Products are stored as the toString form of the adapter's selection.
        lead.setProducts(mAdapter.getSelectedProducts().toString());
        // The lead is assigned to the session's current stand on every save, whether new or
        // edited.
        lead.setStandUuid(sessionManager.getCurrentStandUuid());
        lead.save();
        if(isNewLead) {
            Log.d("FUCK IS NEW", lead.toJson().toString());
            MemoryManager.leads.add(lead);
            Collections.sort(MemoryManager.leads);
        }
        else {
            // indexOf depends on Lead equality to find the entry that matches this lead.
            int index = MemoryManager.leads.indexOf(lead);
            MemoryManager.leads.set(index, lead);
        }
        // Transmission runs after the local save and its outcome is only logged, so the screen
        // closes without waiting for it.
        new TransmitTask(lead).execute();
        Log.d("Products", lead.getProducts());
        Toast.makeText(getApplicationContext(), getString(R.string.contact_successfully_saved), Toast.LENGTH_SHORT).show();
        // Cleared before navigating up so the back handling reached through onSupportNavigateUp
        // does not show the discard dialog.
        this.hasChanges = false;
        onSupportNavigateUp();
    }

    /**
     * Maps the checked radio button to its Lead.Priority value, or 0 when none is checked.
     */
    private int getPriority() {
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.priority_high:
                return Lead.Priority.HIGH.getPriority();
            case R.id.priority_medium:
                return Lead.Priority.MEDIUM.getPriority();
            case R.id.priority_low:
                return Lead.Priority.LOW.getPriority();
            default:
                return 0;
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, leaving waits for confirmation in a dialog. Accepting clears the
        // hand-off and then performs the normal back navigation.
        if (hasChanges) {
            new MaterialDialog.Builder(this)
                    .content(R.string.unsaved_changes)
                    .positiveText(R.string.accept_button)
                    .negativeText(R.string.cancel_button)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            currentLead = null;
                            back();
                        }
                    })
                    .build()
                    .show();
        } else {
            back();
        }
    }

    /**
     * Calls the superclass back handling directly and skips the unsaved-changes check above. The
     * dialog callback needs this, because calling onBackPressed there would show the dialog again.
     */
    private void back() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Kept across a rotation, so the recreated screen still edits the same lead.
        if (!isChangingConfigurations()) currentLead = null;
        super.onDestroy();
    }

    /**
     * Deletes only after confirmation, and only if the lead exists in storage under its own stand;
     * an unsaved new lead is just abandoned. In both cases the flag is cleared and the screen
     * navigates up without a discard prompt.
     */
    private void deleteLead() {
        new MaterialDialog.Builder(this)
                .content(R.string.confirmation_delete_lead)
                .positiveText(R.string.accept_button)
                .negativeText(R.string.cancel_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        if(currentLead != null && Lead.findByUuid(currentLead.getUuid(), currentLead.getStandUuid()) != null) {
                            currentLead.delete();
                            MemoryManager.leads.remove(currentLead);
                            Collections.sort(MemoryManager.leads);
                        }
                        hasChanges = false;
                        onSupportNavigateUp();
                    }
                })
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        currentLead = null;
        onBackPressed();
        onPause();
        return true; // Return false if this call does not handle the up event
    }

    /**
     * Public so code holding this activity can set or clear the unsaved state; the product adapter
     * is given this activity when it is built.
     */
    public void setHasChanges(boolean hasChanges) {
        this.hasChanges = hasChanges;
    }

    /**
     * Sends one lead off the main thread. Any exception from transmit is caught and logged, so a
     * failed transmission does not reach the screen.
     */
    private class TransmitTask extends AsyncTask<Void, Void, Void> {

        private Lead lead;

        public TransmitTask(Lead lead) {
            this.lead = lead;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if(lead != null) {
                    if(lead.transmit())
                        Log.d("Lead trasmited", lead.getName() + " " + "Success");
                    else
                        Log.d("Lead trasmited", lead.getName() + " " + "Failed");
                }
            } catch (Exception e) {
                Log.e("Error", "Error al transmitir el lead");
            }
            return null;
        }
    }
}
