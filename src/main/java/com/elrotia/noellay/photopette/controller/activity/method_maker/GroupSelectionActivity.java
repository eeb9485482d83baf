/*
 * Lists group entries loaded from the database, sorted case-insensitively by name, and lets the
 * user add a new group through a dialog opened from the toolbar add action. onCreate must look up
 * the list view and create the database helper before designLayout fills the list, and only then
 * does catchEvent attach the item listener. groupArrayList is the same list object the adapter
 * displays: adding a group appends to it, then updateAdapter re-sorts it in place and notifies the
 * adapter, so no new adapter is built. updateMethod and deleteGroup write through the database
 * and, while the Bluetooth session reports a connection, push the method types again via
 * MeasurementTypeHelper.
 */
package com.elrotia.noellay.photopette.controller.activity.method_maker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.adapters.GroupListViewAdapter;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.MeasurementTypeSelection;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupSelectionActivity extends AppCompatActivity {

    private ListView lvGroup;
    private DatabaseHelper databaseHelper;
    private GroupListViewAdapter selectGroupListViewAdapter;
    /**
     * Replaced by the database result in designLayout; from then on the adapter holds this same
     * object, so in-place changes to it are what the list shows.
     */
    private ArrayList<MeasurementTypeSelection> groupArrayList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the static locale held by LanguageActivity, then with
        // ViewPump, so this screen's strings follow the chosen language; the locale is read only
        // when the activity attaches.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_selection);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            // The up arrow arrives as android.R.id.home, which onOptionsItemSelected turns into
            // finish().
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        setTitle(getString(R.string.selectGroup));
        initializeId();
        databaseHelper = new DatabaseHelper(this);
        // designLayout uses both lvGroup and databaseHelper, so it has to run after initializeId
        // and the helper creation above.
        designLayout();
        catchEvent();
    }

    private void initializeId() {
        lvGroup = findViewById(R.id.lvGroup);
    }

    private void designLayout() {
        groupArrayList = databaseHelper.getAllGroupMeasurementType();
        // Compares lowercased names, so "beta" and "Alpha" become "Alpha", "beta";
        // Collections.sort is stable, so names equal apart from case keep their database order.
        Collections.sort(groupArrayList, new Comparator<MeasurementTypeSelection>() {
            @Override
            public int compare(MeasurementTypeSelection s1, MeasurementTypeSelection s2) {
                return s1.name.toLowerCase().compareTo(s2.name.toLowerCase());
            }
        });
        selectGroupListViewAdapter = new GroupListViewAdapter(GroupSelectionActivity.this, R.layout.group_listview, groupArrayList);
        lvGroup.setAdapter(selectGroupListViewAdapter);
    }

    private void catchEvent() {
        lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("Hello*", "" + position);
            }
        });
    }

    private void showAddDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View nameView = inflater.inflate(R.layout.edittext_alert_dialog, null);
        final TextInputEditText edGroupName = nameView.findViewById(R.id.edTextInput);
        // The buttons get null listeners here because a dialog button's default click always
        // dismisses the dialog; replacing their click listeners in onShow keeps the dialog open
        // when validation fails.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(nameView)
                .setTitle(getString(R.string.addGroup))
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button okButton = (((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Accepts the trimmed text only if it is non-empty and not already stored,
                        // so "  Soil " is saved as "Soil"; the database lookup runs even for empty
                        // text, before the empty check.
                        if (!databaseHelper.isGroupNameExistsInDB(edGroupName.getText().toString().trim()) && !edGroupName.getText().toString().trim().equals("")) {
                            //add group to db & refresh list view
                            addGroupToDB(edGroupName.getText().toString().trim());
                            updateAdapter();
                            // Closes the dialog only after the new row is in the list and the
                            // adapter has been notified.
                            alertDialog.cancel();
                        } else {
                            //show error
                            if (edGroupName.getText().toString().trim().equals(""))
                                edGroupName.setError(getString(R.string.groupNameErrorMessage));
                            else
                                edGroupName.setError(getString(R.string.groupNameWarningMessage));
                        }
                    }
                });

                Button cancelButton = (((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE));
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.cancel();
                    }
                });
            }
        });
        alertDialog.show();
    }

    public Boolean isGroupNameExists(String name) {
        return databaseHelper.isGroupNameExistsInDB(name);
    }

    private void addGroupToDB(final String name) {
        MeasurementType measurementType = new MeasurementType();
        measurementType.setMeasurementTypeName(name);
        measurementType.setDataTime(Utils.getCurrentDateTime(this));
        // 1 marks the entry as a group
        measurementType.setType(1);
        DatabaseHelper db = new DatabaseHelper(getBaseContext());
        long id = db.setMeasurementType(measurementType);
        // Appends to the shared list with the row id returned by the insert, narrowed to int, so
        // the new group appears after updateAdapter without reloading from the database; the other
        // constructor values are fixed.
        groupArrayList.add(new MeasurementTypeSelection((int) id, name, "600", 0, false, 1));
    }

    public void updateMethod(MeasurementTypeSelection group) {
        databaseHelper.updateNameToMethodType(group.mID, group.name);
        // Renames in the database first; the Bluetooth resync happens only while the session
        // reports a connection.
        if(BluetoothSession.getInstance().mConnected) {
            MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(getBaseContext());
            measurementTypeHelper.updateMethodTypes();
        }
    }

    public void updateAdapter() {
        Collections.sort(groupArrayList, new Comparator<MeasurementTypeSelection>() {
            @Override
            public int compare(MeasurementTypeSelection s1, MeasurementTypeSelection s2) {
                return s1.name.toLowerCase().compareTo(s2.name.toLowerCase());
            }
        });
        // An empty list triggers notifyDataSetInvalidated, any other size notifyDataSetChanged;
        // both follow the re-sort so the order stays alphabetical after an add.
        if (groupArrayList.size() == 0)
            selectGroupListViewAdapter.notifyDataSetInvalidated();
        else
            selectGroupListViewAdapter.notifyDataSetChanged();
    }

    public void deleteGroup(int mID) {
        // Only the database is changed here; groupArrayList is left as it is.
        databaseHelper.deleteMethodTypeByGroup(mID);
        if(BluetoothSession.getInstance().mConnected) {
            MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(getBaseContext());
            measurementTypeHelper.updateMethodTypes();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // The add action opens the dialog and then breaks, so unlike home it also falls
            // through to the superclass handler.
            case R.id.action_add:
                showAddDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
