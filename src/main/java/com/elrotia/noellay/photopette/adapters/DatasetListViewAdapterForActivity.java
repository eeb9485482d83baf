/*
 * Turns a list of Dataset objects into swipeable rows for the dataset list screen and sends each
 * row's taps back to the owning DatasetListActivity. getView inflates a row or reuses a recycled
 * one, fills in the name and measurement-type text, and attaches new listeners bound to that row's
 * position. The activity's isShowingCheckBoxes flag controls a selection mode. It decides whether
 * rows show a checkbox or a detail button, and whether a tap toggles selection or opens the detail
 * screen. Selected datasets are copied into the activity's selectedDatasetArrayList, and rename
 * and delete go through dialogs that write through the activity and then ask it to refresh the
 * adapter.
 */
package com.elrotia.noellay.photopette.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.dataset.DatasetDetailActivity;
import com.elrotia.noellay.photopette.controller.activity.dataset.DatasetListActivity;
import com.elrotia.noellay.photopette.model.Dataset;

import java.util.List;

public class DatasetListViewAdapterForActivity extends ArrayAdapter<Dataset> {

    /**
     * Toolbar strip that a long press shows when it enters selection mode and hides when it leaves
     * it.
     */
    private final HorizontalScrollView hsvForToolBar;
    /**
     * This is the same list handed to the ArrayAdapter superclass, so removing an item here
     * changes what the adapter displays once the activity refreshes it.
     */
    private final List<Dataset> datasetList;
    private final Context context;
    /**
     * Owning activity. Its public fields isShowingCheckBoxes and selectedDatasetArrayList are read
     * and written directly here as shared selection state.
     */
    private final DatasetListActivity datasetListActivity;

    public DatasetListViewAdapterForActivity(Context context, int resource, List<Dataset> objects, DatasetListActivity datasetListActivity, HorizontalScrollView hsvForToolBar) {
        super(context, resource, objects);

        this.datasetList = objects;
        this.context = context;
        this.hsvForToolBar = hsvForToolBar;
        this.datasetListActivity = datasetListActivity;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row carries its ViewHolder as its tag, so the findViewById lookups run only
        // when a row is first inflated.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.dataset_listview, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(datasetList.get(position).getDatasetName());
        viewHolder.tvMeasurementType.setText(context.getString(R.string.measurementTypeWithName, datasetList.get(position).getMeasurementTypeName()));

        // Listeners are replaced on every bind because a recycled row may last have shown another
        // position. Each closure captures the position passed to this call.
        viewHolder.tvEdit.setOnClickListener(onEditListener(position, viewHolder));
        viewHolder.tvDelete.setOnClickListener(onDeleteListener(position, viewHolder));
        viewHolder.llDatasetItem.setOnClickListener(onLayoutClickListerner(position, viewHolder));
        viewHolder.llDatasetItem.setOnLongClickListener(onLongClickListener(position, viewHolder));
        viewHolder.ckbDataset.setOnClickListener(onCheckListener(position, viewHolder));
        viewHolder.ibDetail.setOnClickListener(onDetailClickListener(position, viewHolder));

        viewHolder.ckbDataset.setId(position);
        // In selection mode the checkbox takes the place of the detail button, and outside it the
        // reverse, so only one of the two is visible at a time.
        if (datasetListActivity.isShowingCheckBoxes) {
            viewHolder.ckbDataset.setVisibility(View.VISIBLE);
            viewHolder.llDetailButton.setVisibility(View.GONE);
        } else {
            viewHolder.ckbDataset.setVisibility(View.GONE);
            viewHolder.llDetailButton.setVisibility(View.VISIBLE);
        }
        // The tick comes from the model's selected flag rather than from whatever state the
        // recycled checkbox last held.
        viewHolder.ckbDataset.setChecked(datasetList.get(position).isSelected());

        return convertView;
    }

    //region Button event listeners
    @NonNull
    private View.OnClickListener onEditListener(final int position, final ViewHolder holder) {
        // Swiping open the row and tapping edit opens the rename dialog for this position.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(position, holder);
            }
        };
    }

    @NonNull
    private View.OnClickListener onDeleteListener(final int position, final ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button acts. The dataset is deleted through the activity by
                // its id and taken out of the selection list, then removed from the backing list.
                // After that the swipe is closed and the activity refreshes the adapter.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                datasetListActivity.deleteDataset(datasetList.get(position).getDatasetId());
                                // This unselect runs before the removal, while the item is still
                                // reachable at this position, so selectedDatasetArrayList does not
                                // keep a dataset that has left the list.
                                updateSelectedDatasetList(datasetList.get(position), false);
                                datasetList.remove(position);
                                holder.swipeLayout.close();
                                datasetListActivity.updateAdapter();
                                Toast.makeText(getContext(), getContext().getString(R.string.datasetDeletedMessage), Toast.LENGTH_SHORT).show();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(context).setMessage(context.getString(R.string.confirmDatasetDeletion))
                        .setPositiveButton(context.getString(R.string.confirm), dialogClickListener)
                        .setNegativeButton(context.getString(R.string.cancel), dialogClickListener)
                        .show();
            }
        };
    }

    @NonNull
    private View.OnClickListener onLayoutClickListerner(final int position, final ViewHolder holder) {
        // In selection mode a tap flips the item's selected flag and syncs the selection list, so
        // an unselected item becomes selected and is added. Outside selection mode the tap opens
        // DatasetDetailActivity with the dataset id under the extra key "datasetID".
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datasetListActivity.isShowingCheckBoxes) {
                    datasetList.get(position).setSelected(!datasetList.get(position).isSelected());
                    updateSelectedDatasetList(datasetList.get(position), datasetList.get(position).isSelected());
                    datasetListActivity.updateAdapter();
                } else {
                    Intent intent = new Intent(context, DatasetDetailActivity.class);
                    intent.putExtra("datasetID", datasetList.get(position).getDatasetId());
                    context.startActivity(intent);
                }
            }
        };
    }

    @NonNull
    private View.OnClickListener onDetailClickListener(final int position, final ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail button opens the same screen as a row tap outside selection mode,
                // whatever the mode.
                Intent intent = new Intent(context, DatasetDetailActivity.class);
                intent.putExtra("datasetID", datasetList.get(position).getDatasetId());
                context.startActivity(intent);
            }
        };
    }

    @NonNull
    private View.OnLongClickListener onLongClickListener(final int position, final ViewHolder holder) {
        // A long press toggles selection mode. Leaving it clears every item's flag and the
        // activity's selection list and hides the toolbar. Entering it flips the pressed row's
        // flag, records it in the selection list and shows the toolbar.
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (datasetListActivity.isShowingCheckBoxes) {
                    for (int i = 0; i < datasetList.size(); i++) {
                        datasetList.get(i).setSelected(false);
                    }
                    hsvForToolBar.setVisibility(View.GONE);
                    datasetListActivity.isShowingCheckBoxes = false;
                    datasetListActivity.selectedDatasetArrayList.clear();
                } else {
                    datasetListActivity.isShowingCheckBoxes = true;
                    datasetList.get(position).setSelected(!datasetList.get(position).isSelected());
                    updateSelectedDatasetList(datasetList.get(position), datasetList.get(position).isSelected());
                    hsvForToolBar.setVisibility(View.VISIBLE);
                }
                datasetListActivity.updateAdapter();
                // Returning true marks the long press as consumed, so the row's click listener
                // does not also fire for the same gesture.
                return true;
            }
        };
    }

    @NonNull
    private View.OnClickListener onCheckListener(final int position, final ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checkbox clicks change selection only in selection mode, the same toggle and
                // list sync that a row tap performs there.
                if (datasetListActivity.isShowingCheckBoxes){
                    datasetList.get(position).setSelected(!datasetList.get(position).isSelected());
                    updateSelectedDatasetList(datasetList.get(position), datasetList.get(position).isSelected());
                    datasetListActivity.updateAdapter();
                }
            }
        };
    }
    //endregion

    //region Alert Dialog
    @SuppressLint("InflateParams")
    private void showEditDialog(final int position, final ViewHolder holder) {
        // The dialog content is inflated without a parent because AlertDialog attaches it itself
        // through setView.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.edittext_alert_dialog, null);

        final TextInputEditText edDatasetName = dialogView.findViewById(R.id.edTextInput);

        // Both buttons get null listeners here and are rewired in onShow. AlertDialog's built-in
        // button handling would close the dialog on any click, even when validation fails.
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setTitle(context.getString(R.string.renameAlertTitle))
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button buttonOK = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A name is rejected if, after trimming, it is blank or already exists in
                        // the database. For example, " Run 1 " is checked and stored as "Run 1".
                        if (datasetListActivity.isDatasetNameExistsInDb(edDatasetName.getText().toString().trim()) || edDatasetName.getText().toString().trim().equals("")) {
                            edDatasetName.setError(context.getString(R.string.renameDatasetErrorMessage));
                        } else {
                            // The in-memory dataset is renamed first, then written to the database
                            // through the activity, then the list is refreshed before the swipe
                            // and dialog close.
                            datasetList.get(position).setDatasetName(edDatasetName.getText().toString().trim());
                            datasetListActivity.updateDatasetinDb(datasetList.get(position));
                            datasetListActivity.updateAdapter();
                            holder.swipeLayout.close();
                            alertDialog.cancel();
                        }
                    }
                });

                // Cancel closes both the dialog and the swiped-open row, so the row does not stay
                // open after the dialog goes.
                Button buttonNG = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonNG.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.cancel();
                        holder.swipeLayout.close();
                    }
                });
            }
        });

        alertDialog.show();
    }
    //endregion

    //region private functions
    private void updateSelectedDatasetList(Dataset d, Boolean checked) {
        // When checked, d is added to the activity's selection list. When unchecked, it is removed
        // only if present, so unchecking an item that was never added does nothing.
        if (checked) {
            datasetListActivity.selectedDatasetArrayList.add(d);
        } else {
            if (datasetListActivity.selectedDatasetArrayList.contains(d)) {
                datasetListActivity.selectedDatasetArrayList.remove(d);
            }
        }
    }
    //endregion

    //region Private class ViewHolder
    private class ViewHolder {
        /**
         * Swipe container for the row. It is closed after an edit or delete finishes.
         */
        private final SwipeLayout swipeLayout;

        private final View tvDelete;
        private final View tvEdit;

        private final TextView tvName;
        private final TextView tvMeasurementType;

        private final CheckBox ckbDataset;

        private final LinearLayout llDetailButton;
        private final LinearLayout llDatasetItem;

        private final ImageButton ibDetail;

        public ViewHolder(View v) {
            swipeLayout = v.findViewById(R.id.swipe_layout);

            tvDelete = v.findViewById(R.id.tvDelete);
            tvEdit = v.findViewById(R.id.tvEdit);

            tvName = v.findViewById(R.id.tvDatasetName);
            tvMeasurementType = v.findViewById(R.id.tvMeasurementType);

            ckbDataset = v.findViewById(R.id.ckbDatasetItem);

            ibDetail = v.findViewById(R.id.ibDetailButton);

            llDetailButton = v.findViewById(R.id.llDetailButton);
            llDatasetItem = v.findViewById(R.id.llDatasetItem);



            // The swipe show mode is set once per inflated row, because reused rows keep their
            // holder and skip this constructor.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        }
    }
    //endregion
}
