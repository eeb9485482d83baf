package com.elrotia.noellay.photopette.controller.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daimajia.swipe.SwipeLayout;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.adapters.DatasetListViewAdapter;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.DatasetListHelper;
import com.elrotia.noellay.photopette.model.Dataset;
import com.elrotia.noellay.photopette.util.Utils;

import java.util.ArrayList;

/**
 * The Datasets tab. It lists, selects, deletes and exports datasets as DatasetListActivity does,
 * with the same views, but without a toolbar of its own.
 */
public class DatasetsFragment extends Fragment {

    /**
     * Every dataset, newest first, loaded when this tab's view is created. The measurement screens
     * add and replace datasets in it, and DatasetListActivity and DatasetSelectionActivity read
     * it, so it is never null, even before this tab exists.
     */
    public static ArrayList<Dataset> datasetList = new ArrayList<>();

    private View rootView;

    private ListView lvDataset;
    private DatasetListViewAdapter datasetListViewAdapter;

    private DatabaseHelper databaseHelper;
    private DatasetListHelper datasetListHelper;

    public final ArrayList<Dataset> selectedDatasetArrayList = new ArrayList<>();

    public Boolean isShowingCheckBoxes = false;

    private ImageButton ibBack, ibDelete, ibExport, ibSelectAll, ibDeSelectAll, ibMail, ibDrive;

    private HorizontalScrollView hsvForToolBar;

    private LinearLayout llSelectAll, llDeSelectAll;

    public DatasetsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_datasets, container, false);

        databaseHelper = new DatabaseHelper(getActivity());
        datasetList = databaseHelper.getDatasets();
        datasetListHelper = new DatasetListHelper(getActivity(), databaseHelper, selectedDatasetArrayList);

        initializeId();
        designLayout();
        catchEvent();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on every return shows the datasets other screens added to or removed from
        // the shared list.
        updateAdapter();
    }

    private void initializeId() {
        hsvForToolBar = rootView.findViewById(R.id.hsvForToolBar);

        ibBack = rootView.findViewById(R.id.ibBack);
        ibDelete = rootView.findViewById(R.id.ibDelete);
        ibSelectAll = rootView.findViewById(R.id.ibSelectAll);
        ibDeSelectAll = rootView.findViewById(R.id.ibDeSelectAll);
        ibExport = rootView.findViewById(R.id.ibExport);
        ibMail = rootView.findViewById(R.id.ibMail);
        ibDrive = rootView.findViewById(R.id.ibDrive);

        lvDataset = rootView.findViewById(R.id.lvDataset);
        lvDataset.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvDataset.setEmptyView(rootView.findViewById(R.id.tvNoDataset));

        llSelectAll = rootView.findViewById(R.id.llSelectAll);
        llDeSelectAll = rootView.findViewById(R.id.llDeSelectAll);
    }

    /**
     * Set up the list header and adapter
     */
    private void designLayout() {
        View listViewHeader = getLayoutInflater().inflate(R.layout.dataset_header_listview, lvDataset, false);
        SwipeLayout swipeLayout = listViewHeader.findViewById(R.id.swipe_layout);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        lvDataset.addHeaderView(listViewHeader);

        // The adapter shares the static datasetList, so its removals and selection flags are seen
        // by every screen that reads the list.
        datasetListViewAdapter = new DatasetListViewAdapter(getActivity(), R.layout.dataset_listview,
                datasetList, this, hsvForToolBar);
        lvDataset.setAdapter(datasetListViewAdapter);
    }

    /**
     * Click events of the selection toolbar, shown while the list is in selection mode
     */
    private void catchEvent() {
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving selection mode clears every item's flag as well as the selection list.
                isShowingCheckBoxes = false;
                hsvForToolBar.setVisibility(View.GONE);
                for (Dataset dataset : datasetList) {
                    dataset.setSelected(false);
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
                for (Dataset dataset : datasetList) {
                    dataset.setSelected(true);
                    if (!selectedDatasetArrayList.contains(dataset)) {
                        selectedDatasetArrayList.add(dataset);
                    }
                }
                llSelectAll.setVisibility(View.GONE);
                llDeSelectAll.setVisibility(View.VISIBLE);
                updateAdapter();
            }
        });

        ibDeSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Dataset dataset : datasetList) {
                    dataset.setSelected(false);
                }
                selectedDatasetArrayList.clear();
                llDeSelectAll.setVisibility(View.GONE);
                llSelectAll.setVisibility(View.VISIBLE);
                updateAdapter();
            }
        });

        ibExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datasetListHelper.selectExportItems();
            }
        });

        // Mail and Drive both share the files through the same chooser, with the last ticks of
        // the export dialog.
        ibMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * Show confirm delete dialog when want to delete the selected datasets
     */
    private void showDeleteConfirmDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    for (Dataset dataset : selectedDatasetArrayList) {
                        deleteDatasetinDb(dataset.getDatasetId());
                        datasetList.remove(dataset);
                    }
                    selectedDatasetArrayList.clear();
                    updateAdapter();
                    Toast.makeText(getActivity(), getString(R.string.datasetDeletedMessage), Toast.LENGTH_SHORT).show();
                }
            }
        };

        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.confirmDatasetDeletion))
                .setPositiveButton(getString(R.string.confirm), dialogClickListener)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
    }

    /**
     * Notify to update the data in Dataset List View Adapter
     */
    public void updateAdapter() {
        if (datasetList.size() == 0) {
            datasetListViewAdapter.notifyDataSetInvalidated();
        } else {
            datasetListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Delete the dataset's photos and remove the dataset from the database
     *
     * @param datasetId the selected dataset's id
     */
    public void deleteDatasetinDb(int datasetId) {
        datasetListHelper.deleteDataset(datasetId);
    }

    /**
     * Update the dataset in SQLite database
     *
     * @param dataset the dataset to update
     */
    public void updateDatasetinDb(Dataset dataset) {
        databaseHelper.updateDataset(dataset);
    }

    /**
     * Check if the name typed exists in the database
     *
     * @param datasetName the dataset's name, as typed
     * @return a boolean which tell us if the name typed exists in dataset's table
     */
    public boolean isDatasetNameExistsInDb(String datasetName) {
        return databaseHelper.isDatasetNameExists(Utils.doubleUpQuoteSQL(datasetName));
    }
}
