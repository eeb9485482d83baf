/*
 * Shows the datasets held in the static DatasetsFragment.datasetList in a multi-choice ListView
 * with a swipeable header, and lets the user select, delete, export or send them. onCreate builds
 * the database helpers, then finds views, then adds the header and adapter, then attaches click
 * listeners; each step uses fields the previous one set. Selection is tracked in two places kept
 * in step: the selected flag on each Dataset and selectedDatasetArrayList, which DatasetListHelper
 * also holds. Every change ends in updateAdapter, which onResume also calls so the list is
 * refreshed whenever the activity returns.
 */
package com.elrotia.noellay.photopette.controller.activity.dataset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.daimajia.swipe.SwipeLayout;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.adapters.DatasetListViewAdapterForActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.fragment.DatasetsFragment;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.DatasetListHelper;
import com.elrotia.noellay.photopette.helpers.FileHelper;
import com.elrotia.noellay.photopette.model.Dataset;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class DatasetListActivity extends AppCompatActivity {

    private ListView lvDataset;
    private DatasetListViewAdapterForActivity datasetListViewAdapterForActivity;

    private DatabaseHelper databaseHelper;
    private DatasetListHelper datasetListHelper;

    /**
     * Final because this exact instance is passed to DatasetListHelper in onCreate; it is cleared
     * in place rather than replaced so both keep seeing the same selection.
     */
    public final ArrayList<Dataset> selectedDatasetArrayList = new ArrayList<>();

    /**
     * Public flag that the back button resets to false when leaving selection mode.
     */
    public Boolean isShowingCheckBoxes = false;

    private ImageButton ibBack;
    private ImageButton ibDelete;
    private ImageButton ibExport;
    private ImageButton ibSelectAll;
    private ImageButton ibDeSelectAll;
    private ImageButton ibMail;
    private ImageButton ibDrive;

    /**
     * Toolbar row holding the selection actions; hidden by the back button and also passed to the
     * adapter.
     */
    private HorizontalScrollView hsvForToolBar;

    /**
     * Request code matched in onActivityResult to know that a share screen has returned.
     */
    private int SHARE_REQUEST_CODE = 1122;
    private LinearLayout llSelectAll;
    private LinearLayout llDeSelectAll;
    private LinearLayout llMail;
    private LinearLayout llDrive;

    private SwipeLayout swipeLayout;

    /**
     * Name of a temporary zip file; while it is the empty string, onActivityResult deletes
     * nothing.
     */
    private String tempFileName = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale from LanguageActivity.newLocale is applied first and ViewPump wraps the
        // result, so inflated views see the localized context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dataset_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        setTitle(getString(R.string.datasetListScreenTitle));


        // Initialize DatabaseHelper to use SQLite DB
        databaseHelper = new DatabaseHelper(this);
        // The helper receives the shared selection list, so export and send act on whatever is
        // selected here.
        datasetListHelper = new DatasetListHelper(this, databaseHelper, selectedDatasetArrayList);

        // Must run before designLayout and catchEvent, which read lvDataset, hsvForToolBar and the
        // buttons set here.
        initializeId();

        designLayout();

        catchEvent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Notifies the adapter on each resume so it reflects the current contents of the shared
        // static list.
        updateAdapter();
    }

    /**
     * Initializing views
     */
    private void initializeId() {

        hsvForToolBar = findViewById(R.id.hsvForToolBar);

        ibBack = findViewById(R.id.ibBack);
        ibDelete = findViewById(R.id.ibDelete);
        ibSelectAll = findViewById(R.id.ibSelectAll);
        ibDeSelectAll = findViewById(R.id.ibDeSelectAll);
        ibExport = findViewById(R.id.ibExport);
        ibMail = findViewById(R.id.ibMail);
        ibDrive = findViewById(R.id.ibDrive);

        lvDataset = findViewById(R.id.lvDataset);
        // Multiple choice lets several rows be checked at once for the bulk actions.
        lvDataset.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The no-dataset text replaces the list whenever the adapter reports no items.
        lvDataset.setEmptyView(findViewById(R.id.tvNoDataset));

        llSelectAll = findViewById(R.id.llSelectAll);
        llDeSelectAll = findViewById(R.id.llDeSelectAll);
        llMail = findViewById(R.id.llMail);
        llDrive = findViewById(R.id.llDrive);

    }

    /**
     * Set up the list header and adapter
     */
    private void designLayout() {

        setListViewHeader();
        setListViewAdapter();
    }

    /**
     * Click events
     */
    private void catchEvent() {

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving selection mode clears both the per-dataset flags and the selection list
                // so the two stay consistent.
                isShowingCheckBoxes = false;
                hsvForToolBar.setVisibility(View.GONE);
                for(int i = 0; i < DatasetsFragment.datasetList.size(); i++) {
                    DatasetsFragment.datasetList.get(i).setSelected(false);
                }
                selectedDatasetArrayList.clear();
                updateAdapter();
            }
        });

        ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog();
            }
        });
        ibSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every dataset is marked, and contains prevents duplicates: with three datasets
                // of which one was already selected, the list ends with three entries, not four.
                for(int i = 0; i < DatasetsFragment.datasetList.size(); i++) {
                    DatasetsFragment.datasetList.get(i).setSelected(true);
                    if(!selectedDatasetArrayList.contains(DatasetsFragment.datasetList.get(i))) {
                        selectedDatasetArrayList.add(DatasetsFragment.datasetList.get(i));
                    }
                }

                // Swaps the select-all control for deselect-all so only the applicable action is
                // offered.
                llSelectAll.setVisibility(View.GONE);
                llDeSelectAll.setVisibility(View.VISIBLE);
                updateAdapter();
            }
        });

        ibDeSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear runs on every pass, which has the same result as once; if datasetList is
                // empty the loop body never runs and the selection list is left as it was.
                for(int i = 0; i < DatasetsFragment.datasetList.size(); i++) {
                    DatasetsFragment.datasetList.get(i).setSelected(false);
                    selectedDatasetArrayList.clear();
                }

                llDeSelectAll.setVisibility(View.GONE);
                llSelectAll.setVisibility(View.VISIBLE);
                updateAdapter();
            }
        });

        ibExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export is delegated to the helper, which works from the shared selection list.
                datasetListHelper.selectExportItems();
            }
        });

        ibMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mail and Drive buttons both call the same sendData, so they trigger the same
                // action.
                datasetListHelper.sendData();
            }
        });

        ibDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datasetListHelper.sendData();
            }
        });
    }

    /**
     * Show confirm delete dialog when want to delete dataset
     */
    private void showDeleteConfirmDialog() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same listener serves both buttons, but only the positive one acts; cancel
                // just closes the dialog.
                if(which == DialogInterface.BUTTON_POSITIVE) {

                    // Each selected dataset is deleted through the helper by id, then removed from
                    // the shared list as the same object, so the row disappears after
                    // updateAdapter.
                    for(int i = 0; i < selectedDatasetArrayList.size(); i++) {
                        deleteDataset(selectedDatasetArrayList.get(i).getDatasetId());
                        DatasetsFragment.datasetList.remove(selectedDatasetArrayList.get(i));
                    }

                    // Cleared after deletion so the selection never refers to datasets that no
                    // longer exist.
                    selectedDatasetArrayList.clear();
                    updateAdapter();
                    Toast.makeText(DatasetListActivity.this,
                            getString(R.string.datasetDeletedMessage), Toast.LENGTH_SHORT).show();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(DatasetListActivity.this);
        builder.setMessage(getString(R.string.confirmDatasetDeletion)).setPositiveButton(getString(R.string.confirm), dialogClickListener)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a share returns, any temporary zip named by tempFileName is removed with the ".zip"
        // extension.
        if (requestCode == SHARE_REQUEST_CODE) {
            if (!tempFileName.equals("")) {
                FileHelper.deleteFile(DatasetListActivity.this, tempFileName, ".zip");
            }
        }
    }

    /**
     * Set dataset header
     */
    private void setListViewHeader() {
        // Inflated with the list as parent but not attached, so layout params apply; addHeaderView
        // attaches it and it becomes position 0 in the ListView.
        View listViewHeader = getLayoutInflater().inflate(R.layout.dataset_header_listview, lvDataset, false);

        swipeLayout = listViewHeader.findViewById(R.id.swipe_layout);

        setSwipeViewFeatures();

        lvDataset.addHeaderView(listViewHeader);
    }

    private void setSwipeViewFeatures() {
        // PullOut mode slides the hidden view in alongside the surface while swiping.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        //add drag edge.(If the BottomView has 'layout_gravity' attribute, this line is unnecessary)
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, findViewById(R.id.bottom_wrapper));
        // Add a drag listener
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            // The swipe callbacks only write log lines with an empty tag and change no state.
            @Override
            public void onClose(SwipeLayout layout) {
                //when the SurfaceView totally cover the BottomView.
                Log.i("", "onClose");
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                //you are swiping.
                Log.i("", "on swiping");
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                Log.i("", "on start open");
            }

            @Override
            public void onOpen(SwipeLayout layout) {

                Log.i("", "the BottomView totally show");
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                Log.i("", "the BottomView totally close");
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                //when user's hand released.
            }
        });

    }

    /**
     * Populate data and link it with element
     */
    private void setListViewAdapter() {

        // The adapter is built over the static DatasetsFragment.datasetList itself, so additions
        // and removals on that list show up after a notify call.
        datasetListViewAdapterForActivity = new DatasetListViewAdapterForActivity(DatasetListActivity.this,
                R.layout.dataset_listview, DatasetsFragment.datasetList, DatasetListActivity.this, hsvForToolBar);
        lvDataset.setAdapter(datasetListViewAdapterForActivity);
    }

    /**
     * Notify to update the data in Dataset List View Adapter in activity
     */
    public void updateAdapter() {
        // With no datasets the adapter is invalidated, otherwise just notified of a change; both
        // make the list redraw from datasetList.
        if (DatasetsFragment.datasetList.size() == 0) {
            datasetListViewAdapterForActivity.notifyDataSetInvalidated();
        } else {
            datasetListViewAdapterForActivity.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar up arrow closes this activity and returns to the previous screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Delete the dataset's photos and remove the dataset from the database
     *
     * @param datasetId the selected dataset's id
     */
    public void deleteDataset(int datasetId) {
        // Delegates to DatasetListHelper; the caller removes the dataset from the in-memory list
        // separately.
        datasetListHelper.deleteDataset(datasetId);
    }

    /**
     * Update the dataset in SQLite database
     *
     * @param dataset the dataset to update
     */
    public void updateDatasetinDb(Dataset dataset) {
        // Writes the given dataset's current fields to SQLite through DatabaseHelper.
        databaseHelper.updateDataset(dataset);
    }

    /**
     * Check if the name typed exists in the database
     *
     * @param datasetName the dataset's name
     * @return a boolean which tell us if the name typed exists in dataset's table
     */
    public boolean isDatasetNameExistsInDb(String datasetName) {

        // The name passes through Utils.doubleUpQuoteSQL first, so the database lookup receives
        // the converted string rather than the raw input.
        String correctDatasetName = Utils.doubleUpQuoteSQL(datasetName);

        return databaseHelper.isDatasetNameExists(correctDatasetName);
    }
}
