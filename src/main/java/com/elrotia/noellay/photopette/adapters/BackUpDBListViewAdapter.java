/*
 * Shows each database backup as a swipeable list row with its creation date, a restore button and
 * a delete control. Restoring and deleting are handed to the owning backup activity, and delete
 * first asks for confirmation. The adapter and its superclass share one list, so removing an entry
 * here is what drops it from the display.
 */
package com.elrotia.noellay.photopette.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.settings.backup_restore_drive.BackupAndRestoreDriveActivity;
import com.elrotia.noellay.photopette.model.DbBackUp;

import java.util.ArrayList;

public class BackUpDBListViewAdapter extends ArrayAdapter<DbBackUp> {

    BackupAndRestoreDriveActivity backUpAndRestoreActivity;
    ArrayList<DbBackUp> dbBackUpArrayList;

    /**
     * The layout id 0 passed up is never used for inflation, because getView is overridden and
     * inflates its own row layout.
     */
    public BackUpDBListViewAdapter(BackupAndRestoreDriveActivity backUpDBActivity, ArrayList<DbBackUp> dbList) {
        super(backUpDBActivity, 0, dbList);
        backUpAndRestoreActivity = backUpDBActivity;
        dbBackUpArrayList = dbList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) backUpAndRestoreActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;

        // A new row view gets its holder stored as the tag, so the child lookups run once per
        // view; recycled views reuse that holder.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.db_backup_listview, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.tvDate.setText(dbBackUpArrayList.get(position).getCreatedDate().toString());

        // Listeners are set again on every bind because a recycled view still holds the listeners
        // of its previous row; each one captures the position at bind time, so a row bound at
        // position 2 restores the list entry at index 2.
        viewHolder.ibRestore.setOnClickListener(onItemClickListener(position, viewHolder));

        viewHolder.tvDelete.setOnClickListener(onDeleteListener(position, viewHolder));
        return convertView;
    }

    private View.OnClickListener onItemClickListener(final int position, final ViewHolder viewHolder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                backUpAndRestoreActivity.restoreDB(dbBackUpArrayList.get(position));
            }
        };
    }

    private View.OnClickListener onDeleteListener(final int position, final ViewHolder viewHolder) {

        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // One listener serves both dialog buttons, and only the positive button acts; the
                // negative button just lets the dialog dismiss.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            backUpAndRestoreActivity.deleteDataFromAppFolder(dbBackUpArrayList.get(position));
                            // Removes by index from the same list handed to the superclass, so the
                            // adapter's own data shrinks along with this field; the list is
                            // refreshed at once, so later rows are bound to their new positions.
                            dbBackUpArrayList.remove(position);
                            notifyDataSetChanged();
                            // After the refresh this view may already be rebound to the next
                            // entry, so closing it resets whatever row now occupies it.
                            viewHolder.swipeLayout.close();
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(backUpAndRestoreActivity.getString(R.string.backupDeleteConfirmMessage))
                        .setPositiveButton(backUpAndRestoreActivity.getString(R.string.confirm), dialogClickListener)
                        .setNegativeButton(backUpAndRestoreActivity.getString(R.string.cancel), dialogClickListener).show();
            }
        };

    }


    /**
     * Caches the row's child views so recycled rows skip findViewById when rebound.
     */
    private class ViewHolder {
        private final TextView tvDate;
        private final ImageButton ibRestore;
        private final View tvDelete;
        private final SwipeLayout swipeLayout;


        public ViewHolder(View v) {

            tvDate = v.findViewById(R.id.tvCreatedDate);
            ibRestore = v.findViewById(R.id.ibRestore);
            tvDelete = v.findViewById(R.id.tvDelete);
            swipeLayout = v.findViewById(R.id.swipe_layout);
        }
    }
}
