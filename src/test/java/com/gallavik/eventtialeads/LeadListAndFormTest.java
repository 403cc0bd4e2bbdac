/*
 * Drives the lead list and the lead form through Robolectric, against the backend and the app's
 * storage. Most tests log in, store two leads in the account's stand and one in another stand,
 * then build MainActivity or LeadScreen and act through views, menu items and dialogs. Results are
 * read from three places: the rows laid out in the list, what Lead reads back from storage, and
 * what the backend received. Sending runs off the main thread, so the tests wait for the backend.
 * LeadScreen.currentLead is static and chooses the lead the form opens, so tests set it before
 * building that screen.
 */
package com.gallavik.eventtialeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavik.eventtialeads.models.Lead;
import com.gallavik.eventtialeads.util.MemoryManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class LeadListAndFormTest extends AppHarness {

    /**
     * logIn has already loaded MemoryManager.leads, so it is read again here; otherwise the list
     * would miss the leads stored after it.
     */
    private String logInWithLeads() throws Exception {
        String stand = logIn("ana", "stand-secret", "ACT-2026");
        storedLead("Carlos", "Globex", 3, stand);
        storedLead("Beatriz", "Acme", 1, stand);
        storedLead("Otra", "Acme", 2, "stand-b");
        MemoryManager.leads = Lead.getAll(stand);
        return stand;
    }

    /**
     * Returns one "name|company" entry per laid-out row, in child order. Idling the looper first
     * lets posted adapter changes run. The fixed 480 by 800 measure and layout make the
     * RecyclerView create its child rows.
     */
    private static List<String> rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.lead_name)).getText() + "|" + ((TextView) row.findViewById(R.id.lead_company)).getText());
        }
        return rows;
    }

    /**
     * Depth-first search that returns the first view of the type, including the given view itself,
     * or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static RecyclerView leadList(Activity main) {
        return (RecyclerView) main.findViewById(R.id.my_recycler_view);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void listShowsTheStandsLeadsWithTheirPriorityColour() throws Exception {
        logInWithLeads();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = leadList(main);
        // Only the two leads of the logged-in stand appear, and not in the order they were stored.
        assertEquals(List.of("Beatriz|Acme", "Carlos|Globex"), rows(list));
        View priority = list.getChildAt(0).findViewById(R.id.lead_priority);
        // The colour checked is the one expected for the first row, which holds the priority-1
        // lead.
        assertEquals(Color.parseColor("#FB101A"), ((ColorDrawable) priority.getBackground()).getColor());
    }

    @Test
    public void searchNarrowsTheListByNameOrCompany() throws Exception {
        logInWithLeads();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The search item lives in the toolbar's ActionMenuView, found by walking the decor view.
        // Expanding the item opens its SearchView.
        MenuItem search = find(main.getWindow().getDecorView(), ActionMenuView.class).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // Submit is false, so the list filters as the query text changes. "glob" matches part of a
        // company and "beat" part of a name, both typed in lower case against capitalised text.
        searchView.setQuery("glob", false);
        assertEquals(List.of("Carlos|Globex"), rows(leadList(main)));
        searchView.setQuery("beat", false);
        assertEquals(List.of("Beatriz|Acme"), rows(leadList(main)));
        // An empty query brings back the full list.
        searchView.setQuery("", false);
        assertEquals(List.of("Beatriz|Acme", "Carlos|Globex"), rows(leadList(main)));
    }

    @Test
    public void newLeadIsStoredListedAndSent() throws Exception {
        String stand = logInWithLeads();
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.findViewById(R.id.fab_manual_new_lead).performClick();
        LeadScreen screen = opened(main, LeadScreen.class).get();
        type(screen, R.id.edit_text_name, "Diana");
        type(screen, R.id.edit_text_company, "Initech");
        type(screen, R.id.edit_text_email, "diana@initech.test");
        screen.findViewById(R.id.priority_medium).performClick();
        shadowOf(screen).clickMenuItem(R.id.action_save_lead);
        // Saving closes the form at once, while sending happens later.
        assertTrue(screen.isFinishing());

        final Lead stored = Lead.getAll(stand).get(2);
        assertEquals("Diana", stored.getName());
        assertEquals(2, stored.getPriority());
        // Sending runs in the background, so the test waits until the stored lead is marked as
        // sent before asking the backend.
        waitUntil(() -> Lead.findByUuid(stored.getUuid(), stand).isTransmited());
        JsonObject sent = backend.lead(stand, stored.getUuid());
        assertEquals("Initech", sent.get("company").getAsString());
        // Medium priority is stored as 2 and sent as the string "2".
        assertEquals("2", sent.get("priority").getAsString());
        // The list is checked after a pause and resume of the main screen, and it shows the new
        // lead third.
        mainController.pause().resume();
        assertEquals(List.of("Beatriz|Acme", "Carlos|Globex", "Diana|Initech"), rows(leadList(main)));
    }

    @Test
    public void scannedCodeOpensTheLeadFormFilledIn() throws Exception {
        String stand = logInWithLeads();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The scan button starts the SCAN intent for a result. The test answers it with a payload
        // of fields separated by "|". The asserts show the first field used as the uuid the lead
        // is stored under, the second as the name, the fourth as the company and the fifth as the
        // telephone.
        main.findViewById(R.id.fab_scan_lead).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "qr-uuid-1|Elena|elena@mail.test|Umbrella|600700")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        LeadScreen screen = opened(main, LeadScreen.class).get();
        assertEquals("Elena", ((EditText) screen.findViewById(R.id.edit_text_name)).getText().toString());
        assertEquals("Umbrella", ((EditText) screen.findViewById(R.id.edit_text_company)).getText().toString());
        assertEquals("600700", ((EditText) screen.findViewById(R.id.edit_text_telephone)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.action_save_lead);
        assertNotNull(Lead.findByUuid("qr-uuid-1", stand));

        // The same code again opens the stored lead, and saving it adds no second row.
        main.findViewById(R.id.fab_scan_lead).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "qr-uuid-1|Elena|elena@mail.test|Umbrella"));
        screen = opened(main, LeadScreen.class).get();
        // A second scan of the same uuid reopens the stored lead, which has a database id. Four
        // fields are enough for it.
        assertNotNull(LeadScreen.currentLead.getId());
        shadowOf(screen).clickMenuItem(R.id.action_save_lead);
        // Three leads in total: the two stored at the start plus the scanned one, both in storage
        // and in memory.
        assertEquals(3, Lead.getAll(stand).size());
        assertEquals(3, MemoryManager.leads.size());

        // Three fields, or an empty result, are refused with a toast, and no lead is set for the
        // form.
        for (String unreadable : new String[]{"only|three|parts", ""}) {
            main.findViewById(R.id.fab_scan_lead).performClick();
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", unreadable));
            assertEquals(main.getString(R.string.qr_fail_read), ShadowToast.getTextOfLatestToast());
            assertNull(LeadScreen.currentLead);
        }
    }

    @Test
    public void tappedRowIsEditedInPlace() throws Exception {
        String stand = logInWithLeads();
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        RecyclerView list = leadList(main);
        // Lays the list out so its rows exist and have positions to touch.
        rows(list);
        View row = list.getChildAt(1);
        // Taps the centre of the second row, the priority-3 lead, with a down event and an up
        // event 50 ms apart, which the list handles as a tap.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        ActivityController<LeadScreen> screenController = opened(main, LeadScreen.class);
        LeadScreen screen = screenController.get();
        assertEquals("Carlos", ((EditText) screen.findViewById(R.id.edit_text_name)).getText().toString());
        // Priority 3 is shown as the low radio button.
        assertTrue(((android.widget.RadioButton) screen.findViewById(R.id.priority_low)).isChecked());
        type(screen, R.id.edit_text_company, "Globex Corp");
        // A rotation before saving still saves over the same lead.
        screen = screenController.recreate().get();
        shadowOf(screen).clickMenuItem(R.id.action_save_lead);

        assertEquals(2, Lead.getAll(stand).size());
        // The edit changed the stored lead at index 1 instead of adding a lead, so the count stays
        // at two.
        assertEquals("Globex Corp", Lead.getAll(stand).get(1).getCompany());
        mainController.pause().resume();
        assertEquals(List.of("Beatriz|Acme", "Carlos|Globex Corp"), rows(list));
    }

    @Test
    public void tickedProductsAreStoredSentAndShownAgain() throws Exception {
        final String stand = logInWithLeads();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab_manual_new_lead).performClick();
        LeadScreen screen = opened(main, LeadScreen.class).get();
        RecyclerView products = (RecyclerView) screen.findViewById(R.id.product_services_recycle_view);
        // The logged-in stand has two products, so the card is shown with both rows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardview_product_services).getVisibility());
        assertEquals(2, products.getChildCount());
        final View first = products.getChildAt(0);
        assertTrue(((TextView) first.findViewById(R.id.product_fields)).getText().toString().contains("Software de registro"));
        // The thumbnail loads asynchronously, so the test waits for the image view to get a
        // drawable.
        waitUntil(() -> ((ImageView) first.findViewById(R.id.product_image)).getDrawable() != null);
        type(screen, R.id.edit_text_name, "Fabio");
        ((CheckBox) first.findViewById(R.id.product_check)).performClick();
        shadowOf(screen).clickMenuItem(R.id.action_save_lead);

        final Lead stored = Lead.getAll(stand).get(2);
        // Ticking the first product stores the id set as "[1]", and the backend gets the same
        // array.
        assertEquals("[1]", stored.getProducts());
        waitUntil(() -> backend.lead(stand, stored.getUuid()) != null);
        assertEquals("[1]", backend.lead(stand, stored.getUuid()).get("product_services").toString());

        // Opening the form again on the stored lead ticks only the first product, read back from
        // its stored ids.
        LeadScreen.currentLead = stored;
        screen = Robolectric.buildActivity(LeadScreen.class).setup().get();
        products = (RecyclerView) screen.findViewById(R.id.product_services_recycle_view);
        assertTrue(((CheckBox) products.getChildAt(0).findViewById(R.id.product_check)).isChecked());
        assertFalse(((CheckBox) products.getChildAt(1).findViewById(R.id.product_check)).isChecked());
    }

    @Test
    public void productsCardIsHiddenWithoutProducts() throws Exception {
        logIn("luis", "otro-secret", "ACT-0001");
        LeadScreen screen = Robolectric.buildActivity(LeadScreen.class).setup().get();
        // This other account's stand has no products, so the form hides the whole card.
        assertEquals(View.GONE, screen.findViewById(R.id.cardview_product_services).getVisibility());
    }

    @Test
    public void trashIconAsksThenDeletesTheLead() throws Exception {
        String stand = logInWithLeads();
        LeadScreen.currentLead = MemoryManager.leads.get(0);
        LeadScreen screen = Robolectric.buildActivity(LeadScreen.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_delete_lead);
        // The trash item only asks. Nothing is deleted until the dialog's positive button is
        // pressed, which removes the first lead from storage and memory and closes the form.
        assertEquals(2, Lead.getAll(stand).size());
        accept();
        assertEquals(1, Lead.getAll(stand).size());
        assertEquals("Carlos", Lead.getAll(stand).get(0).getName());
        assertEquals(1, MemoryManager.leads.size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() throws Exception {
        String stand = logInWithLeads();
        LeadScreen.currentLead = new Lead();
        LeadScreen screen = Robolectric.buildActivity(LeadScreen.class).setup().get();
        type(screen, R.id.edit_text_name, "Nadie");
        screen.onBackPressed();
        // A new lead with typed text asks before leaving. Accepting closes the form without
        // storing anything, so the stand keeps two leads.
        assertFalse(screen.isFinishing());
        accept();
        assertTrue(screen.isFinishing());
        assertEquals(2, Lead.getAll(stand).size());

        LeadScreen.currentLead = MemoryManager.leads.get(0);
        screen = Robolectric.buildActivity(LeadScreen.class).setup().get();
        // A stored lead opened with no edits leaves at once, without a dialog.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
