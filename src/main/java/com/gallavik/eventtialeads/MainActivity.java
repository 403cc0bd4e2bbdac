/*
 * Shows the leads held in MemoryManager.leads as a list, filters them from the search box, and
 * opens LeadScreen for a tapped row, a new blank lead or a lead read from a scanned QR code.
 * onCreate builds the list and the floating buttons, then configures the scanner. It then starts a
 * repeating background pass that sends untransmitted leads every three minutes, sets up the image
 * cache for the current stand, and downloads product services once. Each of the three ways into
 * LeadScreen sets the static LeadScreen.currentLead and this class's static actualListSize before
 * starting it.
 */
package com.gallavik.eventtialeads;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gallavik.eventtialeads.interfaceAdapters.ContactAdapter;
import com.gallavik.eventtialeads.interfaceAdapters.RecyclerItemClickListener;
import com.gallavik.eventtialeads.models.Lead;
import com.gallavik.eventtialeads.models.ProductService;
import com.gallavik.eventtialeads.util.MemoryManager;
import com.gallavik.eventtialeads.util.SessionManager;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {


    private RecyclerView mRecyclerView;
    private ContactAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private Intent intentLeadScreen;
    private FloatingActionMenu floatingActionMenu;
    private FloatingActionButton floatingNewLead;
    private FloatingActionButton floatingScanLead;
    /**
     * Set to the size of MemoryManager.leads just before LeadScreen is started, on each of the
     * three paths that start it.
     */
    public static int actualListSize;
    /**
     * Index of the tapped row in MemoryManager.leads, or -1. onResume resets it to -1 and only a
     * row tap sets it, so new and scanned leads reach LeadScreen with -1.
     */
    public static int currentLead = -1;
    private SessionManager sessionManager;
    /**
     * Built at construction with this activity, which launches the scanner and receives its result
     * in onActivityResult.
     */
    private IntentIntegrator scanIntegrator = new IntentIntegrator(this);
    private ScheduledExecutorService scheduler;


    /**
     * Checked by FetchTask before downloading and by TransmitTask before each lead, so clearing it
     * makes either end early. It is volatile so the task threads see a change made on another
     * thread.
     */
    volatile boolean runningThread = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initializeImageLoader, which reads the current stand uuid from
        // sessionManager.
        sessionManager= SessionManager.getInstance(this.getApplicationContext());
        getLayoutResource();
        intentLeadScreen = new Intent(this, LeadScreen.class);
        configureScan();
        // The scheduler has to exist before onDestroy, which calls shutdownNow on it without a
        // null check.
        pushInBackground();
        initializeImageLoader();
        // Runs once per activity creation, not on every resume.
        new FetchTask().execute();
    }


    private void initializeImageLoader() {


        // The true argument asks for the external cache directory when one is available.
        File storageDir = StorageUtils.getCacheDirectory(getApplicationContext(), true);
        // A subfolder named after the current stand keeps each stand's cached images apart. The
        // mkdirs result is ignored, so an existing folder is simply reused.
        File imgCacheDir = new File(storageDir.getPath() + "/" + sessionManager.getCurrentStandUuid());
        Log.i("Cache Dir", imgCacheDir.toString());
        imgCacheDir.mkdirs();

        // 50 * 1024 * 1024 gives a 52,428,800-byte limit, with at most 100 files, each named from
        // the hash code of its image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())

                .diskCache(new UnlimitedDiscCache(imgCacheDir))
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .writeDebugLogs()

                .build();

        // Configures the shared ImageLoader singleton, so every later ImageLoader.getInstance()
        // call in the app uses this cache.
        ImageLoader.getInstance().init(config);
    }

    private void pushInBackground() {
        // A single thread, so scheduled ticks run one after another. It is shut down on destroy.
        scheduler =
                Executors.newSingleThreadScheduledExecutor();

        // The initial delay is 0, so the first pass starts at once; with a fixed rate, later ticks
        // are counted from the start of the previous one. Each tick only launches an AsyncTask, so
        // shutdownNow in onDestroy stops further ticks but not a pass already running.
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                new TransmitTask(MemoryManager.leads).execute();
            }
        }, 0, 3, TimeUnit.MINUTES);
    }


    /**
     * Must run before the scan button can call initiateScan; onCreate calls it right after the
     * layout is built.
     */
    private void configureScan() {

        scanIntegrator.setPrompt(getResources().getString(R.string.scan_qr_code));
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        scanIntegrator.setCameraId(0);
        scanIntegrator.setBeepEnabled(false);
        scanIntegrator.setBarcodeImageEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);


        MenuItem settingsItem = menu.findItem(R.id.action_settings);

        IconDrawable settingsButton = new IconDrawable(this, Iconify.IconValue.fa_cogs)
                .colorRes(R.color.actions_color)
                .actionBarSize();
        settingsItem.setIcon(settingsButton);


        //Find the view corresponding to the action
        final MenuItem item = menu.findItem(R.id.action_search);
        Log.d("Errorrrr", item.toString());
        //This is the part responsible for search
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // This activity is the listener, so each keystroke reaches onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the search collapses and its text is cleared; the false argument
                // keeps the empty query from being submitted.
                if (!hasFocus) {
                    item.collapseActionView();
                    searchView.setQuery("", false);
                }
            }
        });


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_settings) {
            Intent settingIntent = new Intent(this, SettingScreen.class);
            startActivity(settingIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter receives MemoryManager.leads itself, so edits to that list show up once onResume
     * calls notifyDataSetChanged.
     */
    private void getLayoutResource() {
        setContentView(R.layout.activity_main);
        Log.d("Called", "getLayout");
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ContactAdapter(MemoryManager.leads, getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        // The adapter position is used directly as an index into
                        // MemoryManager.leads, and the same index is stored in
                        // MainActivity.currentLead.
                        LeadScreen.currentLead = MemoryManager.leads.get(position);
                        MainActivity.currentLead = position;
                        actualListSize = MemoryManager.leads.size();
                        onPause();
                        startActivity(intentLeadScreen);

                    }
                })
        );


        floatingActionMenu = (FloatingActionMenu) findViewById(R.id.fab_new_lead);
        floatingNewLead = (FloatingActionButton) findViewById(R.id.fab_manual_new_lead);
        floatingScanLead = (FloatingActionButton) findViewById(R.id.fab_scan_lead);

        floatingNewLead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the floating menu without animation before leaving the screen.
                floatingActionMenu.close(false);
                actualListSize = MemoryManager.leads.size();
                // A fresh Lead is passed in; MainActivity.currentLead keeps the -1 set by
                // onResume, which marks the lead as not taken from the list.
                LeadScreen.currentLead = new Lead();
                startActivity(intentLeadScreen);
                onPause();
            }
        });

        floatingScanLead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActionMenu.close(false);
                // The scan result arrives later through onActivityResult.
                scanIntegrator.initiateScan();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //check for scan result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        // A null result means the returned request was not the scanner's, and nothing is done.
        if (scanningResult != null) {

            // Null contents means the scan returned no text, for example when the user backed out
            // of it.
            if (scanningResult.getContents() != null) {

                Log.d("Scanned", scanningResult.getContents());
                Lead lead = Lead.leadFromQR(scanningResult.getContents());

                // A null lead gets the same failure toast as an empty scan.
                if (lead != null) {
                    LeadScreen.currentLead = lead;

                    actualListSize = MemoryManager.leads.size();

                    startActivity(intentLeadScreen);
                    onPause();

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.qr_fail_read), Toast.LENGTH_LONG).show();
                }

            } else {


                Toast.makeText(getApplicationContext(), getResources().getText(R.string.qr_fail_read), Toast.LENGTH_LONG).show();

                super.onActivityResult(requestCode, resultCode, intent);

            }

        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row, so the list shows the current contents of MemoryManager.leads
        // whenever this screen comes back.
        mAdapter.notifyDataSetChanged();
        currentLead = -1;
    }

    @Override
    protected void onDestroy() {
        // Stops the three-minute ticks when the activity is destroyed.
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // For example, typing "an" builds the matching list and animateTo moves the rows to it.
        // Scrolling to position 0 then puts the first match in view.
        final List<Lead> filteredModelList = Lead.filter(newText);
        mAdapter.animateTo(filteredModelList);
        mRecyclerView.scrollToPosition(0);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens as
        // the text changes.
        return false;
    }

    /**
     * One background pass over the given list, started by each scheduler tick.
     */
    private class TransmitTask extends AsyncTask<Void, Integer, Void> {

        private List<Lead> leads;
        private boolean stopFlag = false;


        public TransmitTask(List<Lead> leads) {

            this.leads = leads;

        }

        @Override
        protected void onPreExecute() {
            Log.d("Backgroudn task", "Transmiting all");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {


            try {

                // The try encloses the whole loop, so an exception from one lead ends the pass.
                // Any leads after it wait for the next tick, three minutes later.
                for (Lead lead : leads) {
                    if (!runningThread) return null;

                    if (stopFlag || !runningThread) return null;
                    // Already-transmitted leads are skipped, so later passes only retry leads that
                    // failed or were added since.
                    if (lead.isTransmited())
                        continue;

                    if (lead.transmit())
                        Log.d("Lead trasmited", lead.getName() + " Success");
                    else
                        Log.d("Lead trasmited", lead.getName() + " Failed");
                }
            } catch (Exception e) {
                Log.e("Error", "algo paso al tratar de transmitir los leads");
            }

            return null;
        }

        private void stop() {
            cancel(true);
            stopFlag = true;
        }
    }

    private class FetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            if (runningThread) {

                try {

                    ProductService.downloadProductServices(SessionManager.getInstance().getCurrentStandUuid());


                } catch (Exception e) {
                    String error = e.getLocalizedMessage();

                    // A thrown message such as "timeout" is appended after the fixed prefix; a
                    // null or empty message leaves the prefix alone.
                    error = (error!=null&&!error.isEmpty())? ("Error al tratar de sincronizar " +e.getLocalizedMessage()):"Error al tratar de sincronizar";

                    Log.e("Error",error);
                }
            }
            return null;
        }
    }
}
