/*
 * Turns the list of known BLE devices into swipeable rows on BleDeviceSelectionActivity, showing
 * each device's convenience name and, for a connected device, a mark and a disconnect action. A
 * row tap chooses between connecting, disconnecting or showing an error, based on the service and
 * connection state held by the BluetoothSession singleton. Each connect attempt shows a spinner
 * and is checked again after a delay. Renaming goes through a validated dialog that saves through
 * DatabaseHelper and, for the connected device, also updates MeasurementSetting.
 */
package com.elrotia.noellay.photopette.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.measurement_setting.BleDeviceSelectionActivity;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.model.Device;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.Utils;

import java.util.List;

public class DeviceListViewAdapter extends ArrayAdapter<Device> {

    /**
     * Owning activity. It also serves as this adapter's Context and carries out every connect,
     * disconnect and refresh.
     */
    private final BleDeviceSelectionActivity bleDeviceSelectionActivity;

    /**
     * Same list handed to the ArrayAdapter superclass. Renames change its Device objects in place.
     */
    private final List<Device> deviceList;

    public DeviceListViewAdapter(BleDeviceSelectionActivity context, int resource, List<Device> objects) {
        super(context, resource, objects);
        this.bleDeviceSelectionActivity = context;
        this.deviceList = objects;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        LayoutInflater mInflater = (LayoutInflater) bleDeviceSelectionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.device_listview, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(deviceList.get(position).getDeviceConvenienceName());

        // Both branches hide the spinner, so any refresh of the adapter hides a spinner that a
        // connect attempt showed. checkConnection reads that visibility later.
        if (deviceList.get(position).isConnected()) {
            viewHolder.pbConnecting.setVisibility(View.GONE);
            viewHolder.ivSelectedMark.setVisibility(View.VISIBLE);
            viewHolder.tvDisconnect.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvDisconnect.setVisibility(View.GONE);
            viewHolder.ivSelectedMark.setVisibility(View.GONE);
            viewHolder.pbConnecting.setVisibility(View.GONE);
        }
        // Listeners are rebound on every bind so that a recycled row acts on its current position.
        viewHolder.tvEdit.setOnClickListener(onEditListener(position, viewHolder));
        viewHolder.tvDisconnect.setOnClickListener(onDisconnectListener(position, viewHolder));
        viewHolder.rlDeviceItem.setOnClickListener(onItemClickListener(position, viewHolder));
        return convertView;
    }

    //region Button event listeners
    private View.OnClickListener onEditListener(final int position, final ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(position, holder);
            }
        };
    }

    /**
     * The swipe closes right away for feedback, and the actual disconnect is left to the activity
     * by position.
     */
    private View.OnClickListener onDisconnectListener(final int position, final ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //region Immediate UI Feedback
                holder.swipeLayout.close();
                //endregion
                bleDeviceSelectionActivity.disconnectDevice(position);
            }
        };
    }

    private View.OnClickListener onItemClickListener(final int position, final ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no BLE service exists yet, this counts as disconnected. The row shows the
                // spinner, asks the activity to connect, and starts the delayed check.
                if (BluetoothSession.getInstance().mBluetoothLeService == null) {
                    //region Immediate UI Feedback
                    holder.pbConnecting.setVisibility(View.VISIBLE);
                    //endregion
                    bleDeviceSelectionActivity.connectDevice(position);
                    // Starts the delayed check of this connect attempt.
                    checkConnection(position, holder);
                } else if (BluetoothSession.getInstance().mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    //region Immediate UI Feedback
                    holder.pbConnecting.setVisibility(View.VISIBLE);
                    //endregion
                    bleDeviceSelectionActivity.connectDevice(position);
                    // An existing service that reports STATE_DISCONNECTED is handled exactly like
                    // a missing one.
                    checkConnection(position, holder);
                } else if (BluetoothSession.getInstance().mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    // While connected, a tap on the row whose address matches the session's
                    // deviceAddress disconnects it, and a tap on any other row shows a "disconnect
                    // first" alert. The comparison uses the session's own deviceList entry at this
                    // position, not this adapter's list. Other connection states, such as
                    // connecting, do nothing.
                    if (BluetoothSession.getInstance().deviceAddress.equals(BluetoothSession.getInstance().deviceList.get(position).getDeviceAddress())) {
                        //region Immediate UI Feedback
                        holder.swipeLayout.close();
                        //endregion
                        bleDeviceSelectionActivity.disconnectDevice(position);
                    } else {
                        Utils.okAlertDialogShow(getContext(), getContext().getString(R.string.error), getContext().getString(R.string.disconnectFirstMessage));
                    }
                }
            }
        };
    }

    /**
     * Checks one connect attempt after 10000 ms on the thread that created the Handler. If the
     * spinner is still visible and the session is not connected, it shows a failure alert,
     * refreshes the adapter, and asks the activity to disconnect that position. If a refresh has
     * already hidden the spinner, nothing happens.
     */
    private void checkConnection(final int position, final ViewHolder holder) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (holder.pbConnecting.getVisibility() == View.VISIBLE) {
                    if (!BluetoothSession.getInstance().mConnected) {
                        Utils.okAlertDialogShow(getContext(), getContext().getString(R.string.connectionUnsuccessfulAlertTitle), getContext().getString(R.string.connectionUnsuccessfulAlertMessage));
                        bleDeviceSelectionActivity.updateAdapter();
                        bleDeviceSelectionActivity.disconnectDevice(position);
                    }
                }
            }
        }, 10000);
    }

    //endregion

    //region Alert Dialog
    @SuppressLint("InflateParams")
    private void showEditDialog(final int position, final ViewHolder holder) {
        // Rename dialog, built like the dataset one: content inflated without a parent, buttons
        // rewired in onShow so that failed validation keeps it open.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.edittext_alert_dialog, null);

        final TextInputEditText edDeviceName = dialogView.findViewById(R.id.edTextInput);

        final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setTitle(getContext().getString(R.string.renameAlertTitle))
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button buttonOK = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Blank and duplicate names are both rejected but get different error
                        // messages. Text made only of spaces, for example, trims to "" and gets
                        // the empty-name message.
                        if (bleDeviceSelectionActivity.isDeviceNameExistsInDb(edDeviceName.getText().toString().trim()) || edDeviceName.getText().toString().trim().equals("")) {
                            if (edDeviceName.getText().toString().trim().equals("")) {
                                edDeviceName.setError(getContext().getString(R.string.renameDeviceEmptyErrorMessage));
                            } else {
                                edDeviceName.setError(getContext().getString(R.string.renameDeviceDuplicateErrorMessage));
                            }
                        } else {
                            // The new trimmed name is set on the Device and saved through a fresh
                            // DatabaseHelper. Then, if the session is connected and this device is
                            // marked connected, MeasurementSetting's connected-device name gets
                            // the same text.
                            deviceList.get(position).setDeviceConvenienceName(edDeviceName.getText().toString().trim());
                            new DatabaseHelper(getContext()).updateDevice(deviceList.get(position));
                            // When the renamed device is the connected one, the measurement
                            // setting's connected-device name is also replaced with the new name.
                            if (BluetoothSession.getInstance().mConnected && deviceList.get(position).isConnected())
                                MeasurementSetting.getInstance().connectedDeviceName = edDeviceName.getText().toString().trim();
                            bleDeviceSelectionActivity.updateAdapter();
                            holder.swipeLayout.close();
                            alertDialog.cancel();

                        }
                    }
                });

                // Cancel closes the dialog and the swiped-open row without saving anything.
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

    //region Private class ViewHolder

    private class ViewHolder {
        private final SwipeLayout swipeLayout;
        private final View tvDisconnect;
        private final View tvEdit;
        private final TextView tvName;
        private final ImageView ivSelectedMark;
        private final LinearLayout rlDeviceItem;
        /**
         * Spinner shown during a connect attempt. Its visibility is the signal checkConnection
         * reads after the delay.
         */
        private final ProgressBar pbConnecting;

        private ViewHolder(View v) {
            swipeLayout = v.findViewById(R.id.swipe_layout);
            tvDisconnect = v.findViewById(R.id.tvDisconnect);
            tvEdit = v.findViewById(R.id.tvEdit);
            tvName = v.findViewById(R.id.tvDeviceName);
            ivSelectedMark = v.findViewById(R.id.ivMark);
            rlDeviceItem = v.findViewById(R.id.rlDeviceItem);
            pbConnecting = v.findViewById(R.id.pbConnecting);
            // The show mode is set once per inflated row, because recycled rows reuse this holder.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        }
    }

    //endregion
}
