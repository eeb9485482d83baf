/*
 * Shows each Dataset as a row with its name and measurement type name, and returns the tapped
 * dataset to the screen that opened the list. The fromFragment value given at construction picks
 * the path: 1 writes the choice into the MeasurementSetting singleton, and any other value sends
 * it back as an activity result. Dataset id -1 is the new-dataset entry, which needs no database
 * lookup and hides its measurement type. Both paths cast the context to DatasetSelectionActivity
 * in order to finish it.
 */
package com.elrotia.noellay.photopette.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.measurement_setting.DatasetSelectionActivity;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.model.Dataset;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.Utils;

import java.util.ArrayList;

public class SelectDatasetListViewAdapter extends ArrayAdapter<Dataset> {

    private final int fromFragment;

    public SelectDatasetListViewAdapter(Context context, ArrayList<Dataset> datasetsArrayList, int fromFragment) {
        super(context, 0, datasetsArrayList);
        this.fromFragment = fromFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position

        Dataset dataset = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dataset_name, parent, false);
        }

        TextView tvDatasetName = convertView.findViewById(R.id.tvDatasetName);
        TextView tvMeasurementType = convertView.findViewById(R.id.tvMeasurementType);

        tvDatasetName.setText(dataset.getDatasetName());
        tvMeasurementType.setText(dataset.getMeasurementTypeName());

        if(dataset.getDatasetId() == -1){
            tvMeasurementType.setVisibility(View.GONE);
        } else {
            tvMeasurementType.setVisibility(View.VISIBLE);
        }

        // The dataset id is stored in the row's tag and read back at click time, so a recycled row
        // passes the id of the dataset it currently shows.
        convertView.setTag(dataset.getDatasetId());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 means the list was opened from the measurement setting screen
                if (fromFragment == 1) {
                    goBackToMeasurementSetting((int) v.getTag());
                } else {
                    goBackToMethodMaker((int) v.getTag());
                }
            }
        });

        return convertView;

    }

    private void goBackToMeasurementSetting(int datasetID) {

        if (datasetID == -1) {
            MeasurementSetting.getInstance().selectedDataset = getContext().getString(R.string.newDataset);
        } else {

            // set selected dataset name
            DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
            // The stored name is read from the database by id, and the helper is closed right
            // after the lookup.
            MeasurementSetting.getInstance().selectedDataset = databaseHelper.getDatasetbyID(datasetID).getDatasetName();
            databaseHelper.closeDatabase();
        }


        // The id is set on both paths, so the singleton holds -1 when the new-dataset entry is
        // chosen.
        MeasurementSetting.getInstance().selectedDatasetID = datasetID;
        ((DatasetSelectionActivity) getContext()).finish();
    }

    private void goBackToMethodMaker(int datasetID) {
        // The result always carries the name and id, and it carries the device type only for
        // stored datasets; setResult comes before finish so the caller receives the result.
        Intent returnIntent = new Intent();
        if (datasetID == -1) {
            returnIntent.putExtra("selectedDatasetName", getContext().getString(R.string.newDataset));
        } else {
            DatabaseHelper databaseHelper = new DatabaseHelper(getContext());

            Dataset dataset = databaseHelper.getDatasetbyID(datasetID);

            databaseHelper.closeDatabase();

            returnIntent.putExtra("selectedDatasetName", dataset.getDatasetName());
            returnIntent.putExtra("deviceType", dataset.getDeviceType());
            returnIntent.putIntegerArrayListExtra("deviceType", Utils.getArrayListFromString(dataset.getDeviceType()));
        }
        returnIntent.putExtra("selectedDatasetID", datasetID);
        ((DatasetSelectionActivity) getContext()).setResult(Activity.RESULT_OK, returnIntent);
        ((DatasetSelectionActivity) getContext()).finish();
    }
}
