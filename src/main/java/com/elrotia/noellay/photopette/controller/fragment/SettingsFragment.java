/*
 * Builds the settings screen by inflating the layout, binding its views, prefixing the quick-start
 * entry with a bullet and attaching click listeners. Each settings row and its image button start
 * the same action: the self test (only while the Bluetooth session reports a connection), the
 * about screen, the language screen, or expanding and collapsing a section. The backup and restore
 * buttons check connectivity and then open the Drive activity in mode 1 or 2. Private helpers run
 * backup and restore through BackupAndRestoreHelper and report the outcome in an OK dialog.
 * onCreateView fixes the order: views are bound before any other step touches them.
 */
package com.elrotia.noellay.photopette.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.SelfTestActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.about.AboutActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.backup_restore_drive.BackupAndRestoreDriveActivity;
import com.elrotia.noellay.photopette.controller.activity.splash.TutorialActivity;
import com.elrotia.noellay.photopette.helpers.BackupAndRestoreHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {

    /**
     * Assigned once in onCreateView; every findViewById in InitializeId reads from it, so the
     * layout must be inflated first.
     */
    private View rootView;

    private LinearLayout llTestMode, llChangeLanguage, llAbout, llBackupAndRestore, llBackupAndRestoreDetail,
            llTutorial, llTutorialList;

    private ImageButton ibTestMode, ibChangeLanguage, ibAbout, ibBackupAndRestore, ibTutorial;

    private TextView tvQuickStartTutorial, tvMethodMakerTutorial, tvBackupStatus;

    private Button btnBackup, btnRestore;

    /**
     * Created with the fragment and shared by the internal backup, restore and status helpers
     * below.
     */
    private BackupAndRestoreHelper backupAndRestoreHelper = new BackupAndRestoreHelper();

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // DesignLayout and CatchEvent both dereference the fields bound here, so this call has to
        // come first.
        InitializeId();
        DesignLayout();
        CatchEvent();

        return rootView;
    }

    /**
     * Each lookup is scoped to the inflated fragment layout, not to the hosting activity.
     */
    private void InitializeId() {
        llTestMode                  = rootView.findViewById(R.id.llTestmode);
        llChangeLanguage            = rootView.findViewById(R.id.llChangeLanguage);
        llAbout                     = rootView.findViewById(R.id.llAbout);
        llBackupAndRestore          = rootView.findViewById(R.id.llBackupAndRestore);
        llBackupAndRestoreDetail    = rootView.findViewById(R.id.llBackupAndRestoreDetail);
        llTutorial                  = rootView.findViewById(R.id.llTutorial);
        llTutorialList              = rootView.findViewById(R.id.llTutorialList);
        ibTestMode                  = rootView.findViewById(R.id.ibTestmode);
        ibChangeLanguage            = rootView.findViewById(R.id.ibChangeLanguage);
        ibAbout                     = rootView.findViewById(R.id.ibAbout);
        ibBackupAndRestore          = rootView.findViewById(R.id.ibBackupAndRestore);
        ibTutorial                  = rootView.findViewById(R.id.ibTutorial);
        tvQuickStartTutorial        = rootView.findViewById(R.id.tvQuickStartTutorial);
        btnBackup                   = rootView.findViewById(R.id.btnBackup);
        btnRestore                  = rootView.findViewById(R.id.btnRestore);
    }

    private void DesignLayout() {

        tvQuickStartTutorial.setText("\u2022 " + getString(R.string.quickStartTutorial));
    }

    private void CatchEvent() {
        llTestMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection flag is read at click time, so a peripheral connected after the
                // screen opened is still honored; otherwise an alert with an empty title asks the
                // user to connect.
                if (BluetoothSession.getInstance().mConnected) {
                    Intent i = new Intent(getActivity(), SelfTestActivity.class);
                    startActivity(i);
                }
                else Utils.okAlertDialogShow(getContext(), "", getString(R.string.connectPeripheralAlertMessage));
            }
        });

        llAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AboutActivity.class);
                startActivity(i);
            }
        });

        llTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle rule: a visible list is hidden and its arrow set back to 0 degrees; a
                // GONE or INVISIBLE list is shown and the arrow turned to 90 degrees.
                if (llTutorialList.getVisibility() == View.VISIBLE) {
                    llTutorialList.setVisibility(View.GONE);
                    ibTutorial.setRotation(0);
                } else  {
                    llTutorialList.setVisibility(View.VISIBLE);
                    ibTutorial.setRotation(90);
                }
            }
        });

        // Repeats the row's toggle so a tap on the arrow itself acts like a tap on the row.
        ibTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llTutorialList.getVisibility() == View.VISIBLE) {
                    llTutorialList.setVisibility(View.GONE);
                    ibTutorial.setRotation(0);
                } else  {
                    llTutorialList.setVisibility(View.VISIBLE);
                    ibTutorial.setRotation(90);
                }
            }
        });

        llChangeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), LanguageActivity.class);
                startActivity(i);
            }
        });

        llBackupAndRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same expand and collapse rule as the tutorial section, applied to the backup and
                // restore details and their arrow.
                if (llBackupAndRestoreDetail.getVisibility() == View.VISIBLE) {
                    llBackupAndRestoreDetail.setVisibility(View.GONE);
                    ibBackupAndRestore.setRotation(0);
                } else {
                    llBackupAndRestoreDetail.setVisibility(View.VISIBLE);
                    ibBackupAndRestore.setRotation(90);

                }
            }
        });

        // Repeats the row's connection check, so the icon cannot open the self test while
        // disconnected.
        ibTestMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (BluetoothSession.getInstance().mConnected) {
                    Intent i = new Intent(getActivity(), SelfTestActivity.class);
                    startActivity(i);
                }
                else Utils.okAlertDialogShow(getContext(), "", getString(R.string.connectPeripheralAlertMessage));
            }
        });

        ibAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AboutActivity.class);
                startActivity(i);
            }
        });

        ibChangeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), LanguageActivity.class);
                startActivity(i);
            }
        });


        ibBackupAndRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llBackupAndRestoreDetail.getVisibility() == View.VISIBLE) {
                    llBackupAndRestoreDetail.setVisibility(View.GONE);
                    ibBackupAndRestore.setRotation(0);
                } else {
                    llBackupAndRestoreDetail.setVisibility(View.VISIBLE);
                    ibBackupAndRestore.setRotation(90);

                }
            }
        });

        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drive needs the network: when offline, a long toast shows the
                // connection-unsuccessful text and no activity is started.
                if(Utils.isDeviceOnline(getContext()))
                    goToDriveBackUpAndRestore(1);
                else Toast.makeText(getContext(), getString(R.string.connectionUnsuccessfulAlertTitle), Toast.LENGTH_LONG).show();
            }
        });

        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same connectivity gate as backup, but it opens the Drive activity in restore
                // mode (2).
                if(Utils.isDeviceOnline(getContext()))
                    goToDriveBackUpAndRestore(2);
                else Toast.makeText(getContext(), getString(R.string.connectionUnsuccessfulAlertTitle), Toast.LENGTH_LONG).show();
            }
        });

        tvQuickStartTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "from" extra is 2 here and 1 in the Drive launch; the receiving activity
                // reads it.
                Intent i = new Intent(getActivity(), TutorialActivity.class);
                i.putExtra("from", 2);
                startActivity(i);
            }
        });
    }

    /**
     * Runs three steps in order: back up the database, clear application data, then restore. Each
     * step runs only if the one before returned true, and any failure returns false. Backing up
     * before clearing keeps a copy to restore from. For example, a successful backup followed by a
     * failed clear returns false and no restore is tried.
     */
    private boolean doBackUpClearAppAndRestore() {
        if (backupAndRestoreHelper.backUpDBToInternalMemory(getContext()))
            if (Utils.clearApplicationData(getContext())) {
                if (backupAndRestoreHelper.restoreDBFromInternalMemory(getContext())) {
                    return true;
                } else
                    return false;
            } else
                return false;
        else
            return false;
    }

    /**
     * On success, the restore button's enabled state is refreshed before the dialog so it reflects
     * the new backup; on failure, an error-titled dialog is shown and the button is left as it
     * was.
     */
    private void doInternalBackUp() {
        if (backupAndRestoreHelper.backUpDBToInternalMemory(getContext())) {
            updateBackupStatusAndRestore();
            Utils.okAlertDialogShow(getContext(), "", getString(R.string.backUpSuccessful));
        } else {
            Utils.okAlertDialogShow(getContext(), getString(R.string.error), getString(R.string.backUpFail));
        }
    }

    /**
     * Restores the database from internal memory and, on success, rebuilds the method types from
     * the restored data before confirming.
     */
    private void doInternalRestore() {
        if (backupAndRestoreHelper.restoreDBFromInternalMemory(getContext())) {
            List listWavelength = new ArrayList<>();
            for (Wavelength wavelength : MeasurementTypeHelper.wavelengths
            ) {
                listWavelength.add(wavelength.getWavelength());
            }
            // Bound to the hosting activity; updateMethodTypes refreshes the method types after
            // the stored database has been replaced.
            MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(getActivity());
            measurementTypeHelper.updateMethodTypes();
            Utils.okAlertDialogShow(getContext(), "", getString(R.string.restoreSuccessful));
        } else {
            Utils.okAlertDialogShow(getContext(), getString(R.string.error), getString(R.string.restoreFail));
        }
    }

    /**
     * Restore is enabled only when the helper reports a non-empty backup-info string for internal
     * memory.
     */
    private void updateBackupStatusAndRestore() {
            if (!backupAndRestoreHelper.getBackupFileInfoFromInternalMemory().equals("")) {
                btnRestore.setEnabled(true);
            } else btnRestore.setEnabled(false);
    }

    /**
     * backUpOrRestore selects the action for the Drive activity through "BackUpOrRestore": 1 is
     * backup, 2 is restore.
     */
    private void goToDriveBackUpAndRestore(int backUpOrRestore) {
        // The mode extra picks backup (1) or restore (2), and "from" is 1 for launches from this
        // screen.
        Intent i = new Intent(getActivity(), BackupAndRestoreDriveActivity.class);
        i.putExtra("BackUpOrRestore", backUpOrRestore);
        i.putExtra("from", 1);
        startActivity(i);
    }
}
