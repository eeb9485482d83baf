/*
 * Binds each Dataset in a list to a swipeable row that shows its name and measurement type, and
 * wires the row's taps, long presses and swipe actions. Selection mode lives in the fragment's
 * isShowingCheckBoxes flag. A long press switches it on or off, and it decides whether a tap
 * toggles selection or opens DatasetDetailActivity. Selection is stored twice: as each Dataset's
 * selected flag and in the fragment's selectedDatasetArrayList, and updateSelectedDatasetList
 * keeps the two in step. Rename and delete write through the fragment to its database, then call
 * updateAdapter so the rows are rebound.
 */
package com.elrotia.noellay.photopette.adapters;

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

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.dataset.DatasetDetailActivity;
import com.elrotia.noellay.photopette.controller.fragment.DatasetsFragment;
import com.elrotia.noellay.photopette.model.Dataset;

import java.util.List;

public class DatasetListViewAdapter extends ArrayAdapter<Dataset> {

    /**
     * The same list object is passed to the ArrayAdapter superclass, so removing an item here also
     * changes the adapter's backing data. Each listener's position indexes into this list.
     */
    private final List<Dataset> datasetList;
    /**
     * The fragment owns the selection-mode flag, the list of selected datasets and the database
     * calls used by delete, rename and name validation.
     */
    private final DatasetsFragment datasetsFragment;
    /**
     * The selection toolbar is made visible when a long press turns selection mode on, and hidden
     * when a long press turns it off.
     */
    private final HorizontalScrollView hsvForToolBar;
    private final Context context;

    public DatasetListViewAdapter(Context context, int resource, List<Dataset> objects, DatasetsFragment fragment, HorizontalScrollView hsvForToolBar) {
        super(context, resource, objects);
        this.datasetsFragment = fragment;
        this.datasetList = objects;
        this.context = context;
        this.hsvForToolBar = hsvForToolBar;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are recycled: a new row is inflated only when convertView is null, and its
        // ViewHolder is stored as the tag so the findViewById lookups run once per inflated row.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dataset_listview, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvName.setText(datasetList.get(position).getDatasetName());
        holder.tvMeasurementType.setText(context.getString(R.string.measurementTypeWithName,datasetList.get(position).getMeasurementTypeName()));

        // Every listener is replaced on each bind because a recycled row may have shown a
        // different position before, and each listener captures the position it was built for.
        holder.tvEdit.setOnClickListener(onEditListener(position,holder));
        holder.tvDelete.setOnClickListener(onDeleteListener(position,holder));
        holder.llDatasetItem.setOnClickListener(onLayoutClickListerner(position,holder));
        holder.llDatasetItem.setOnLongClickListener(onLongClickListener(position,holder));
        holder.ckbDataset.setOnClickListener(onCheckListener(position,holder));
        holder.ibDetail.setOnClickListener(OnDetailClickListener(position,holder));
        holder.ckbDataset.setId(position);
        //to hide options after swiping
        holder.swipeLayout.setClickToClose(true);

        // The checkbox and the detail button are never both visible: selection mode shows the
        // checkbox, and normal mode shows the detail button.
        if(datasetsFragment.isShowingCheckBoxes){
            holder.ckbDataset.setVisibility(View.VISIBLE);
            holder.llDetailButton.setVisibility(View.GONE);
        }else{
            holder.ckbDataset.setVisibility(View.GONE);
            holder.llDetailButton.setVisibility(View.VISIBLE);
        }

        // The checked state is always reset from the model, because a recycled row's checkbox
        // would otherwise keep the state of the row it showed before.
        holder.ckbDataset.setChecked(datasetList.get(position).isSelected());

        return convertView;
    }


    private View.OnClickListener onEditListener(final int position, final ViewHolder holder){
        return new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showEditDialog(position, holder);

            }
        };
    }

    private View.OnClickListener onDeleteListener(final int position, final ViewHolder holder){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener is given to both dialog buttons, so the which argument tells them
                // apart.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete dialog gives the same listener to both buttons, so this test
                        // picks out the positive button; Cancel falls through and does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The row is deleted from the database by id before it is removed from
                            // the list, because the id is read from the list entry. After removal
                            // the later items shift down, so with five items, deleting index 2
                            // moves the old index 3 to index 2. updateAdapter then rebinds the
                            // rows so their listeners capture the new positions.
                            datasetsFragment.deleteDatasetinDb(datasetList.get(position).getDatasetId());
                            datasetList.remove(position);
                            holder.swipeLayout.close();
                            datasetsFragment.updateAdapter();
                            Toast.makeText(getContext(),getContext().getString(R.string.datasetDeletedMessage),Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.confirmDatasetDeletion))
                        .setPositiveButton(context.getString(R.string.confirm), dialogClickListener)
                        .setNegativeButton(context.getString(R.string.cancel), dialogClickListener)
                        .show();
            }
        };
    }

    /**
     * In selection mode a tap on the row toggles that dataset's selection. Otherwise it opens the
     * detail screen, passing the dataset id as the "datasetID" extra.
     */
    private View.OnClickListener onLayoutClickListerner(final int position, final ViewHolder holder){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datasetsFragment.isShowingCheckBoxes){
                    // The flag is flipped first, and its new value tells updateSelectedDatasetList
                    // whether to add the dataset to the fragment's list or remove it.
                    datasetList.get(position).setSelected(!datasetList.get(position).isSelected());
                    updateSelectedDatasetList(datasetList.get(position),datasetList.get(position).isSelected());
                    datasetsFragment.updateAdapter();
                }else{
                    Intent myIntent = new Intent(context, DatasetDetailActivity.class);
                    myIntent.putExtra("datasetID", datasetList.get(position).getDatasetId());
                    context.startActivity(myIntent);
                }

            }
        };
    }

    /**
     * Opens the same detail screen as a row tap in normal mode. The button is hidden in selection
     * mode, so it is only reachable outside it.
     */
    private View.OnClickListener OnDetailClickListener(final int position, final ViewHolder holder){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(context, DatasetDetailActivity.class);
                myIntent.putExtra("datasetID", datasetList.get(position).getDatasetId());
                context.startActivity(myIntent);

            }
        };
    }

    /**
     * A long press leaves selection mode if it is on, or enters it if it is off. Returning true
     * consumes the event, so no ordinary click is delivered for the same press.
     */
    private View.OnLongClickListener onLongClickListener(final int position, final ViewHolder holder){
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (datasetsFragment.isShowingCheckBoxes){
                    // Leaving selection mode clears every dataset's flag and empties the
                    // fragment's selected list, so no stale selection carries into the next time
                    // the mode is entered.
                    for (int i = 0; i < datasetList.size(); i++){
                        datasetList.get(i).setSelected(false);
                    }
                    hsvForToolBar.setVisibility(View.GONE);
                    datasetsFragment.isShowingCheckBoxes = false;
                    datasetsFragment.selectedDatasetArrayList.clear();
                }else{
                    datasetsFragment.isShowingCheckBoxes = true;
                    // The pressed row's flag is toggled rather than set, and the change is
                    // mirrored into the selected list the same way a tap does it.
                    datasetList.get(position).setSelected(!datasetList.get(position).isSelected());
                    updateSelectedDatasetList(datasetList.get(position),datasetList.get(position).isSelected());
                    hsvForToolBar.setVisibility(View.VISIBLE);
                }
                datasetsFragment.updateAdapter();
                return true;
            }
        };
    }

    /**
     * This listener acts only in selection mode. Outside it the checkbox is hidden, so the check
     * does nothing there.
     */
    private View.OnClickListener onCheckListener(final int position, final ViewHolder holder){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datasetsFragment.isShowingCheckBoxes) {
                    datasetList.get(position).setSelected(!datasetList.get(position).isSelected());
                    updateSelectedDatasetList(datasetList.get(position),datasetList.get(position).isSelected());
                    datasetsFragment.updateAdapter();
                }
            }
        };
    }

    /**
     * Holds the child views of one inflated row, so rebinding a recycled row needs no new lookups.
     */
    private class ViewHolder {
        private final SwipeLayout swipeLayout;
        private final View tvDelete;
        private final View tvEdit;
        private final TextView tvName;
        private final TextView tvMeasurementType;
        private final CheckBox ckbDataset;
        private final ImageButton ibDetail;
        private final LinearLayout llDetailButton;
        private final LinearLayout llDatasetItem;

        public ViewHolder(View v){
            swipeLayout = v.findViewById(R.id.swipe_layout);
            tvDelete = v.findViewById(R.id.tvDelete);
            tvEdit = v.findViewById(R.id.tvEdit);
            tvName = v.findViewById(R.id.tvDatasetName);
            tvMeasurementType = v.findViewById(R.id.tvMeasurementType);
            ckbDataset = v.findViewById(R.id.ckbDatasetItem);
            ibDetail = v.findViewById(R.id.ibDetailButton);
            llDetailButton = v.findViewById(R.id.llDetailButton);
            llDatasetItem = v.findViewById(R.id.llDatasetItem);
            // In LayDown mode the swipe actions lie beneath the row and are uncovered as the row
            // slides away.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        }


    }

    /**
     * The OK and Cancel buttons are created with null listeners and replaced in onShow. An
     * AlertDialog button's own listener would dismiss the dialog, so a rejected name would lose
     * the prompt. Replacing the listener keeps the dialog open until the input is valid.
     */
    private void showEditDialog(final int position, final ViewHolder holder) {
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View promptView = layoutInflater.inflate(R.layout.edittext_alert_dialog,null);
        final TextInputEditText edDatasetName = promptView.findViewById(R.id.edTextInput);

        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(promptView)
                .setTitle(context.getString(R.string.renameAlertTitle))
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel,null)
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog d = (AlertDialog) dialog;
                Button buttonAdd = d.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The input is trimmed before it is checked and saved, so "  Run A " is
                        // looked up and stored as "Run A". The name is rejected if it is empty or
                        // already exists in the database.
                        if (datasetsFragment.isDatasetNameExistsInDb(edDatasetName.getText().toString().trim()) ||
                                edDatasetName.getText().toString().trim().equals("")){
                            // An empty name gets the error message, and a name already in use gets
                            // the warning message. Both are shown on the text field and leave the
                            // dialog open.
                            if (edDatasetName.getText().toString().trim().equals("")){
                                edDatasetName.setError(context.getString(R.string.renameDatasetErrorMessage));
                            }else{
                                edDatasetName.setError(context.getString(R.string.renameDatasetWarningMessage));
                            }
                        }else{
                            // The new name is set on the model first, because updateDatasetinDb
                            // receives the whole Dataset. The rows are then redrawn and the swipe
                            // panel and dialog are closed.
                            datasetList.get(position).setDatasetName(edDatasetName.getText().toString().trim());
                            datasetsFragment.updateDatasetinDb(datasetList.get(position));
                            datasetsFragment.updateAdapter();
                            holder.swipeLayout.close();
                            alertDialog.cancel();
                        }
                    }
                });
                // Cancel closes the swipe panel as well as the dialog, so the row does not stay
                // open on its edit action.
                Button buttonCancel = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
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

    /**
     * This keeps the fragment's selected list in step with a flag that has just been changed.
     * Checked adds the dataset, and unchecked removes it only if the list already contains it.
     */
    private void updateSelectedDatasetList(Dataset d, Boolean checked){
        if (checked) {
            datasetsFragment.selectedDatasetArrayList.add(d);
        }else{
            if (datasetsFragment.selectedDatasetArrayList.contains(d)){
                datasetsFragment.selectedDatasetArrayList.remove(d);
            }
        }
    }

}
