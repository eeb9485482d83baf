/*
 * Shows a list of datasets to choose from. What the list holds depends on the "fromFragment"
 * intent extra, which is read before the list is built. With 1, a "new dataset" row comes first,
 * followed by entries from DatasetsFragment.datasetList that have a set value of 0.0 and match the
 * measurement type held in the MeasurementSetting singleton. With 2, every entry of that list is
 * shown unfiltered, and any other value leaves the list empty.
 */
package com.elrotia.noellay.photopette.controller.activity.measurement_setting;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.adapters.SelectDatasetListViewAdapter;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.fragment.DatasetsFragment;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.model.Dataset;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.elrotia.noellay.photopette.model.WavelengthResult;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class DatasetSelectionActivity extends AppCompatActivity {

    private final ArrayList<Dataset> datasetArrayList = new ArrayList<>();
    /**
     * Stays 0 when the extra is absent, and 0 matches no case in designLayout, so no rows are
     * shown.
     */
    private int fromFragment = 0;
    private ListView lvDataset;
    private SelectDatasetListViewAdapter selectDatasetListViewAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through ContextWrapper.wrap with LanguageActivity.newLocale,
        // then through ViewPump, before the activity resolves strings or inflates views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dataset_selection);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setTitle(getString(R.string.datasetSelectionScreenTitle));

        // The order matters: designLayout switches on fromFragment, so the intent must be read
        // first, and it calls setAdapter on lvDataset, so initializeId must run before it.
        getDataFromIntent();
        initializeId();
        designLayout();
        catchEvent();
    }

    private void getDataFromIntent() {
        fromFragment = getIntent().getIntExtra("fromFragment", 0);
    }

    private void initializeId() {
        lvDataset = findViewById(R.id.lvDataset);
    }

    private void designLayout() {
        switch (fromFragment) {
            case 1:
                // The placeholder has id -1 and is inserted at index 0 after the filtered datasets
                // are added, so it is always the first row.
                Dataset newDataset = new Dataset(-1, getString(R.string.newDataset));
                datasetArrayList.addAll(getSameMeasurementTypeAndNonCalibratedDataset());
                datasetArrayList.add(0, newDataset);
                break;
            case 2:
                datasetArrayList.addAll(DatasetsFragment.datasetList);
                break;
        }
        // The adapter also receives fromFragment, so it can render rows differently for each
        // source screen.
        selectDatasetListViewAdapter = new SelectDatasetListViewAdapter(this, datasetArrayList, fromFragment);
        lvDataset.setAdapter(selectDatasetListViewAdapter);
    }

    private void catchEvent() {
        lvDataset.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A click only logs the tapped position and selects nothing.
                Log.i("Hello*", "" + position);
            }
        });
    }

    private ArrayList<Dataset> getSameMeasurementTypeAndNonCalibratedDataset() {
        ArrayList<Dataset> filteredDataList = new ArrayList<>();
        for (Dataset dataset : DatasetsFragment.datasetList) {
            // Only datasets whose set value is exactly 0.0 are considered.
            if (dataset.getSetValue() == 0.0) {
                // A dataset qualifies by matching the selected type name, or by matching the
                // selected type ID when that ID is nonzero. An ID of 0 therefore never matches
                // through the ID test.
                if (dataset.getMeasurementTypeName().equals(MeasurementSetting.getInstance().selectedMeasurementType) ||
                        (dataset.getMeasurementTypeID().equals(MeasurementSetting.getInstance().selectedMeasurementID) &&
                                dataset.getMeasurementTypeID().intValue() != 0)) {
                    // "All" datasets only fit when their wavelengths match exactly the supported ones
                    if (dataset.getMeasurementTypeName().equals("All")) {
                        ArrayList<DatasetResult> datasetResultList = new DatabaseHelper(DatasetSelectionActivity.this)
                                .getDatasetsResult(dataset.getDatasetId());

                        int count = 0;
                        // Only the first result's wavelengths are compared; a dataset without
                        // results has none and is left out.
                        WavelengthResult[] wavelengthResultArray = datasetResultList.isEmpty() ? new WavelengthResult[0] : datasetResultList.get(0).getWavelengthResults();
                        MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(DatasetSelectionActivity.this);
                        // This list is the reference set that the first result's wavelength names
                        // are checked against.
                        ArrayList<Integer> wavelengthList = measurementTypeHelper.getSupportedWavelength(MeasurementSetting.getInstance().selectedMeasurementID, 2);
                        // For example, with three supported wavelengths and three wavelength
                        // results of which only two names are in the list, count reaches 2, not 3,
                        // and the dataset is omitted. If the sizes differ, the dataset is omitted
                        // without counting.
                        if (wavelengthList.size() == wavelengthResultArray.length) {
                            for (WavelengthResult wavelengthResult : wavelengthResultArray) {
                                if (wavelengthList.contains(wavelengthResult.getWavelengthName())) {
                                    count++;
                                }
                            }
                            if (wavelengthList.size() == count) {
                                filteredDataList.add(dataset);
                            }
                        }
                    } else {
                        filteredDataList.add(dataset);
                    }
                }
            }
        }
        return filteredDataList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes this screen, and every other item is passed to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
