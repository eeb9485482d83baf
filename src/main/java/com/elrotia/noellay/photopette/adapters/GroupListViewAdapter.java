package com.elrotia.noellay.photopette.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.method_maker.GroupSelectionActivity;
import com.elrotia.noellay.photopette.model.MeasurementTypeSelection;

import java.util.List;

// This class is used for the ListView adapter for the selecting a group page
public class GroupListViewAdapter extends ArrayAdapter<MeasurementTypeSelection> {

    /**
     * Same list object as passed to super; edits to it are what the adapter shows.
     */
    private final List<MeasurementTypeSelection> groupList;
    /**
     * Must be a GroupSelectionActivity, since the click handlers cast it to one.
     */
    private final Context context;

    public GroupListViewAdapter(Context context, int textViewResourceId, List<MeasurementTypeSelection> groups){
        super(context, textViewResourceId, groups);
        this.groupList = groups;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder; // Store an instance of all the views of the list view item
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_listview, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } // Reuse the views of a recycled list view item
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // To set the group type name
        holder.tvGroup.setText(groupList.get(position).name.toUpperCase());

        // If item is built in, cannot be edited or removed
        if(groupList.get(position).isBuildIn){
            // Visibility is set in both branches because a recycled row keeps whatever state its
            // previous item left.
            holder.tvDelete.setVisibility(View.GONE);
            holder.tvEdit.setVisibility(View.GONE);
        }else{
            holder.tvDelete.setVisibility(View.VISIBLE);
            holder.tvEdit.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind so they capture this row's position and holder
        // rather than a recycled row's.
        holder.tvEdit.setOnClickListener(onEditListener(position, holder)); // Set the onClick method for editing group name
        holder.tvDelete.setOnClickListener(onDeleteListener(position, holder)); // Set the delete click listener
        holder.llGroupItem.setOnClickListener(onLayoutClickListerner(position,holder)); // Set the linear layout on click listerner
        holder.swipeLayout.setClickToClose(true); // Close the swipe layout when clicked

        return convertView;
    }

    // Start of onClickListener for when edit button(textview) is clicked
    private View.OnClickListener onEditListener(final int position, final ViewHolder holder){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showEditDialog(position,holder);
            }
        };
    }

    // Start of onClickListener for when delete button(textview) is clicked
    private View.OnClickListener onDeleteListener(final int position, final ViewHolder holder){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 1: run the onClick event in alert dialog where confirmation is required from the user
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int result) {
                        // The same listener serves both buttons, so only the positive button
                        // deletes anything.
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            // Positive action
                            ((GroupSelectionActivity) context).deleteGroup(groupList.get(position).mID); // Step 2: delete from local database
                            // This list is the one the ArrayAdapter displays, so removing here
                            // changes the rows directly; later rows shift up by one.
                            groupList.remove(position); // Step 3: delete in the current list view adapter

                            holder.swipeLayout.close();
                            ((GroupSelectionActivity) context).updateAdapter();
                        }
                    }
                };
                AlertDialog.Builder ab = new AlertDialog.Builder(context).setMessage(context.getString(R.string.confirmGroupDeletion))
                        .setPositiveButton(context.getString(R.string.confirm), confirmListener).setNegativeButton(context.getString(R.string.cancel), confirmListener); // Shows the confirmation dialog
                ab.show();
            }
        };
    }

    // Start of onClickListener for when the layout is clicked
    private View.OnClickListener onLayoutClickListerner(final int position, final ViewHolder holder){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                goBacktoMethodMaker(position);
            }
        };
    }

    // This function returns the selected group to the calling activity and closes the group selection
    private void goBacktoMethodMaker(int position){
        // Step 1: Put the selected group name and ID as extras
        Intent intent = new Intent();
        // These extra keys are what the receiver of the result must read.
        intent.putExtra("groupName", groupList.get(position).name);
        intent.putExtra("groupID", groupList.get(position).mID);
        // Step 2: Set result and finish
        ((GroupSelectionActivity)getContext()).setResult(Activity.RESULT_OK,intent);
        ((GroupSelectionActivity)context).finish();
    }

    /**
     * ViewHolder will hold the View and will make ListView scrolling smoothly
     */
    private class ViewHolder {
        private final SwipeLayout swipeLayout; // Layout for swiping the group item
        private final View tvDelete, tvEdit; // Textviews buttons
        private final TextView tvGroup; // TextView for the group type name itself
        private final LinearLayout llGroupItem;

        public ViewHolder(View v) {
            swipeLayout = v.findViewById(R.id.swipe_layout);
            tvDelete = v.findViewById(R.id.tvDelete);
            tvEdit = v.findViewById(R.id.tvEdit);
            tvGroup = v.findViewById(R.id.tvGroupName);
            llGroupItem = v.findViewById(R.id.llGroupItem);
            // LayDown keeps the edit and delete buttons in place under the surface while it
            // slides.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        }
    }

    // This function will show alert dialog when user wants to rename group name
    private void showEditDialog(final int position, final ViewHolder holder){
        // Step 1: Get the layout for the textview
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given because the view is handed to the dialog through setView.
        View input_dialogLayout = inflater.inflate(R.layout.edittext_alert_dialog, null);
        final TextInputEditText edGroupName = input_dialogLayout.findViewById(R.id.edTextInput);

        // Step 2: Set up the alert dialog for when user wants to change the group name
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(input_dialogLayout)
                .setTitle(context.getString(R.string.renameAlertTitle))
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null).create();

        // Step 3: Apply onclick listener to confirm changes or if no change then close alert dialog
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog newAlertDialog = (AlertDialog)dialog;
                // getButton only returns the buttons once the dialog has been shown, which is why
                // this wiring is done in onShow.
                Button confirmGroupNameButton = newAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                confirmGroupNameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is trimmed before every check, so "  abc " is saved as "abc".
                        // It is saved only if it is non-empty and not already used by another
                        // group.
                        if((((GroupSelectionActivity )context).isGroupNameExists(edGroupName.getText().toString().trim()) == false)
                                && (edGroupName.getText().toString().trim().equals("") == false)){
                            // The group object in the list is renamed in place, then persisted and
                            // the list refreshed.
                            groupList.get(position).name = edGroupName.getText().toString().trim();
                            ((GroupSelectionActivity) context).updateMethod(groupList.get(position));
                            ((GroupSelectionActivity) context).updateAdapter();

                            holder.swipeLayout.close();
                            alertDialog.cancel();
                        }else if(edGroupName.getText().toString().trim().equals("")){
                            edGroupName.setError(context.getString(R.string.groupNameErrorMessage));
                        }
                        else{
                            edGroupName.setError(context.getString(R.string.groupNameWarningMessage));
                        }
                    }
                });

                // Cancel also closes the swipe so the row returns to its normal state.
                Button closeDialogButton = newAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                closeDialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                        holder.swipeLayout.close();
                    }
                });

            }

        });
        alertDialog.show(); // Shows the alert dialog
    }



}
