package com.elrotia.noellay.photopette.controller.activity.measurement_setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.adapters.MeasurementTypeExpandableListAdapter;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.dialog_fragment.MethodTypeDialogFragment;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.FileHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.MeasurementTypeSelection;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Three-level picker: the first level holds the wavelength group and the application group, the
 * second their rows, the third the children of application groups. It also handles pinning, method
 * deletion and multi-select of wavelengths.
 */
public class MeasurementTypeSelectionActivity extends AppCompatActivity implements MethodTypeDialogFragment.MethodTypeDialogFragmentListener {

    private final String CLASS_TAG = "MeasureTypeSelectionA";

    // define variables
    private ExpandableListView explvMeasurementType;
    private MeasurementTypeExpandableListAdapter expladptMeasurementTypeAdapter;
    private MethodTypeDialogFragment methodTypeDialogFragment;
    private boolean isMethodTypeDialogOpen = false;
    /**
     * Same order and length as the application list; positions from setPin and setUnPin apply to
     * both.
     */
    private final ArrayList<Integer> measurementTypeIDs = new ArrayList<>();

    // wavelength application type
    private ArrayList<String> selectedWavelengths = new ArrayList<String>();

    // for listing measurementType
    private List<String> firstLevelTitleList = new ArrayList<>();
    private List<String> secondLevelTitleList = new ArrayList<>();
    private LinkedHashMap<String, List<MeasurementTypeSelection>> secondLevelMeasurementTypes = new LinkedHashMap<>();
    /**
     * Keyed by a group's display name including its child-count suffix.
     */
    private LinkedHashMap<String, List<MeasurementTypeSelection>> thirdLevelMeasurementTypes = new LinkedHashMap<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper is applied first and ViewPump wraps the result, so both the chosen
        // locale and ViewPump inflation apply to this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measurement_type_selection);
        // custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.measurementTypesScreenTitle));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // initialize measurementTypeHelper, to get all measurement types list
        MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(MeasurementTypeSelectionActivity.this);

        initializeId();
        designLayout();
    }

    private void initializeId(){
        // assign objects into id
        explvMeasurementType = findViewById(R.id.explvMeasurementType);
    }

    private void designLayout(){
        // populate the lists before creating the adapter
        getMeasurementTypesData();
        // Built only after the data call, because getMeasurementTypesData replaces
        // firstLevelTitleList with a new list rather than filling it; an adapter built earlier
        // would keep the old empty one.
        expladptMeasurementTypeAdapter = new MeasurementTypeExpandableListAdapter(MeasurementTypeSelectionActivity.this,
                firstLevelTitleList, secondLevelMeasurementTypes, thirdLevelMeasurementTypes);
        explvMeasurementType.setAdapter(expladptMeasurementTypeAdapter);
        // Both first-level groups always exist, since getMeasurementTypesData puts both keys even
        // when a list is empty.
        explvMeasurementType.expandGroup(0);
        explvMeasurementType.expandGroup(1);
    }

    private void goBackHome(){
        finish();
    }

    // ==================================== Measurement Type Dropdown Functions===========================================
    public void showMethodTypeInfo(MeasurementTypeSelection mts){
        Bundle args = new Bundle();
        args.putInt("measurementTypeID",mts.mID);
        if(BluetoothSession.getInstance().currentDeviceID==3001||BluetoothSession.getInstance().currentDeviceID==4001){
            args.putString("measurementTypeName",mts.name);
        }else {
            args.putString("measurementTypeName",mts.name);
        }

        // display dialog fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        methodTypeDialogFragment = new MethodTypeDialogFragment();
        methodTypeDialogFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Added as a regular fragment over the content view and put on the back stack.
        fragmentTransaction.add(android.R.id.content,methodTypeDialogFragment).addToBackStack(null).commit();
        // Read by the toolbar home handler to close this dialog instead of leaving the screen.
        isMethodTypeDialogOpen = true;
    }

    // ==================================== Buttons Click from Main ===========================================
    public void selectMeasurementType(MeasurementTypeSelection mts){
        int deviceID = BluetoothSession.getInstance().currentDeviceID;
        boolean isCalibrated = BluetoothSession.getInstance().isCalibrated;
        int mID = mts.mID;
        // On device IDs 3001 and 4001, measurement IDs 45, 46 and 47 are refused until
        // isCalibrated is set; the alert is shown, nothing in MeasurementSetting changes and the
        // screen stays open.
        if((deviceID == 3001 || deviceID == 4001) && (mID == 45 || mID == 46 || mID == 47) && !isCalibrated){
            // show dialog box
            Utils.okAlertDialogShow(MeasurementTypeSelectionActivity.this , getString(R.string.requireCalibrationHeader)
                    ,getString(R.string.requireCalibrationMsg, mts.name));
        }else {
            // Selecting a row stores its name and ID and closes the screen; "..." and -1 are the
            // no-dataset values also written by addWavelengthApplicationType.
            MeasurementSetting.getInstance().selectedMeasurementType = mts.name;
            MeasurementSetting.getInstance().selectedMeasurementID = mts.mID;

            // user could select either dataset or measurement type, but not both
            MeasurementSetting.getInstance().selectedDataset = "...";
            MeasurementSetting.getInstance().selectedDatasetID = -1;

            goBackHome();
        }

    }

    // ==================================== Get Measurement Types from Database ===========================================
    private void getMeasurementTypesData(){
        // wavelength type group
        List<MeasurementTypeSelection> wavelengthMeasurementTypeItems = new ArrayList<>();

        // application type group
        List<MeasurementTypeSelection> applicationMeasurementTypeItems = new ArrayList<>();

        // assign for wavelength level (3rd level)
        final String wave340 =  getString(R.string.m1);
        final  String wave405 = getString(R.string.m2);
        final  String wave440 = getString(R.string.m3);
        final  String wave550 = getString(R.string.m4);
        final  String wave565 = getString(R.string.m5);
        final  String wave580 = getString(R.string.m6);
        final String wave600 = getString(R.string.m7);
        final String wave613 = getString(R.string.m8);
        final String wave620 = getString(R.string.m9);
        final String wave628 = getString(R.string.m10);
        final String wave612_620 = getString(R.string.m12);
        final String wave580_650 = getString(R.string.m13);
        final String wave492_560_650 = getString(R.string.m14);
        final String wave467_530 = getString(R.string.m15);
        final String wave618_570 = getString(R.string.m16);
        final String wave450_600 = getString(R.string.m17);
        final String wave436_546_580 = getString(R.string.m18);
        final String wave400_850 = getString(R.string.m19);
        final String wave420_850 = getString(R.string.m20);
        final String wave450_850 = getString(R.string.m21);
        final String wave470_850 = getString(R.string.m22);
        final String wave490_850 = getString(R.string.m23);
        final String wave500_850 = getString(R.string.m24);
        final String wave510_850 = getString(R.string.m25);
        final String all = getString(R.string.m11);

        // -----------------------Application Type------------------------
        // reset every time to avoid duplicates
        measurementTypeIDs.clear();

        ArrayList<Integer> wavelength = new ArrayList<>();
        ArrayList<MeasurementTypeSelection> pinnedGroup = new ArrayList<MeasurementTypeSelection>();
        ArrayList<MeasurementTypeSelection> unPinnedGroup = new ArrayList<MeasurementTypeSelection>();
        // Never set to true, so method-type groups and their children are built with it false,
        // while measurement-type rows pass true directly.
        Boolean isSelectable = false;

        for(int i=0;i<MeasurementTypeHelper.wavelengths.size();i++){
            wavelength.add(MeasurementTypeHelper.wavelengths.get(i).getWavelength());
        }

        // sort corresponding wavelength array
        Collections.sort(wavelength);

        // add them into the wavelength list
        for(int i=0;i<wavelength.size();i++){
            // Rows carry mID 0; their display name, e.g. "405 nm" built with the nm string, is
            // also the value updateWavelength stores.
            wavelengthMeasurementTypeItems.add(new MeasurementTypeSelection(0, wavelength.get(i)+ " " +getString(R.string.nm), null, 0, true, 0));

        }

        // add 'all' selection
        if(wavelengthMeasurementTypeItems.size()>0)
            wavelengthMeasurementTypeItems.add(new MeasurementTypeSelection(0, getString(R.string.all), null, 0, true, 2));

        // go through all methodTypes
        for(int j=0;j<MeasurementTypeHelper.methodTypes.size();j++){
            // to add methodType parents into 2nd level
            if(MeasurementTypeHelper.methodTypes.get(j).getType()==1){
                // Method-type parent: gathers every method type whose groupID equals its ID. The
                // header name gets the child count appended, e.g. "Name (3)", and that suffixed
                // name is the key into thirdLevelMeasurementTypes and secondLevelTitleList. A
                // later group with the same suffixed name replaces the earlier children in the
                // map. Parents with no children are left out entirely.
                ArrayList<MeasurementTypeSelection> secondLevelMeasurementTypeItems = new ArrayList<>();

                // go through again methodTypes
                for(int k=0;k<MeasurementTypeHelper.methodTypes.size();k++){
                    // to add methodType children into 3rd level
                    if((MeasurementTypeHelper.methodTypes.get(j).getMeasurementTypeID()) == (MeasurementTypeHelper.methodTypes.get(k).getGroupID())){
                        secondLevelMeasurementTypeItems.add(new MeasurementTypeSelection(MeasurementTypeHelper.methodTypes.get(k).getMeasurementTypeID(),
                                MeasurementTypeHelper.methodTypes.get(k).getMeasurementTypeName(),
                                getWavelengthStringFromArrayList(Utils.getArrayFromString(MeasurementTypeHelper.methodTypes.get(k).getWavelengthToShow())),
                                0, isSelectable, 3));
                    }
                }

                // process only the group we have something inside
                if(secondLevelMeasurementTypeItems.size()>0) {
                    // add group item into application list
                    MeasurementTypeSelection mts = new MeasurementTypeSelection(MeasurementTypeHelper.methodTypes.get(j).getMeasurementTypeID(),
                            MeasurementTypeHelper.methodTypes.get(j).getMeasurementTypeName() + " (" + secondLevelMeasurementTypeItems.size() + ")",
                            getWavelengthStringFromArrayList(Utils.getArrayFromString(MeasurementTypeHelper.methodTypes.get(j).getWavelengthToShow())),
                            MeasurementTypeHelper.methodTypes.get(j).getPinID(),
                            isSelectable, 1);

                    // check if it is a pinned or un-pinned item
                    if (mts.pinID==0){
                        unPinnedGroup.add(mts);
                    }else{
                        pinnedGroup.add(mts);
                    }

                    // add group item as a key for later use
                    secondLevelTitleList.add(mts.name);

                    // sort alphabetically
                    Collections.sort(secondLevelMeasurementTypeItems, new Comparator<MeasurementTypeSelection>(){
                        @Override
                        public int compare(MeasurementTypeSelection p1, MeasurementTypeSelection p2) {
                            // Names are lower-cased, so case alone does not order rows; ties keep
                            // their insertion order because Collections.sort is stable.
                            return p1.name.toLowerCase().compareTo(p2.name.toLowerCase()); // To compare String values
                        }
                    });

                    // sub-group items
                    thirdLevelMeasurementTypes.put(mts.name,secondLevelMeasurementTypeItems);
                }
            }
        }

        // go through all measurementTypes
        for(int j=0;j<MeasurementTypeHelper.measurementTypes.size();j++){
            // to add individual measurement type into application type category
            if(MeasurementTypeHelper.measurementTypes.get(j).getType()==2){
                // Type 2 is a standalone row in the application list with no children; it is
                // selectable and keeps its stored pin.
                MeasurementTypeSelection mts = new MeasurementTypeSelection(MeasurementTypeHelper.measurementTypes.get(j).getMeasurementTypeID(),
                        MeasurementTypeHelper.measurementTypes.get(j).getMeasurementTypeName(),
                        getWavelengthStringFromArrayList(Utils.getArrayFromString(MeasurementTypeHelper.measurementTypes.get(j).getWavelengthToShow())),
                        MeasurementTypeHelper.measurementTypes.get(j).getPinID(),
                        true, 2);

                // check if it is a pinned or un-pinned item
                if (mts.pinID==0){
                    unPinnedGroup.add(mts);
                }else{
                    pinnedGroup.add(mts);
                }

                // add group item as a key for later use
                secondLevelTitleList.add(mts.name);
            }
            // to add measurementType groups into application type category
            else if(MeasurementTypeHelper.measurementTypes.get(j).getType()==1){
                // Type 1 measurement group: children come from measurement types with a matching
                // groupID and then from method types with a matching groupID, so method types can
                // sit under a measurement group. Children always get pin 0; only the header keeps
                // a pin.
                ArrayList<MeasurementTypeSelection> secondLevelMeasurementTypeItems = new ArrayList<>();

                // go through all individual measurement types, if any
                for(int k=0;k<MeasurementTypeHelper.measurementTypes.size();k++){
                    // to add individual measurement types belonging to this group
                    if(MeasurementTypeHelper.measurementTypes.get(j).getMeasurementTypeID() == (MeasurementTypeHelper.measurementTypes.get(k).getGroupID())){
                        secondLevelMeasurementTypeItems.add(new MeasurementTypeSelection(MeasurementTypeHelper.measurementTypes.get(k).getMeasurementTypeID(),
                                MeasurementTypeHelper.measurementTypes.get(k).getMeasurementTypeName(),
                                getWavelengthStringFromArrayList(Utils.getArrayFromString(MeasurementTypeHelper.measurementTypes.get(k).getWavelengthToShow())),
                                0, true, 3));
                    }
                }

                // go through again all methodTypes in case they fall in the current iteration measurementType group
                for(int k=0;k<MeasurementTypeHelper.methodTypes.size();k++){
                    // to add methodType children into 3rd level
                    if((MeasurementTypeHelper.measurementTypes.get(j).getMeasurementTypeID()) == (MeasurementTypeHelper.methodTypes.get(k).getGroupID())){
                        secondLevelMeasurementTypeItems.add(new MeasurementTypeSelection(MeasurementTypeHelper.methodTypes.get(k).getMeasurementTypeID(),
                                MeasurementTypeHelper.methodTypes.get(k).getMeasurementTypeName(),
                                getWavelengthStringFromArrayList(Utils.getArrayFromString(MeasurementTypeHelper.methodTypes.get(k).getWavelengthToShow())),
                                0, true, 3));
                    }
                }

                // process only the group we have something inside
                if(secondLevelMeasurementTypeItems.size()>0) {
                    // add group item into application list
                    MeasurementTypeSelection mts = new MeasurementTypeSelection(MeasurementTypeHelper.measurementTypes.get(j).getMeasurementTypeID(),
                            MeasurementTypeHelper.measurementTypes.get(j).getMeasurementTypeName() + " (" + secondLevelMeasurementTypeItems.size() + ")",
                            getWavelengthStringFromArrayList(Utils.getArrayFromString(MeasurementTypeHelper.measurementTypes.get(j).getWavelengthToShow())),
                            MeasurementTypeHelper.measurementTypes.get(j).getPinID(),
                            true, 1);

                    // check if it is a pinned or un-pinned item
                    if (mts.pinID==0){
                        unPinnedGroup.add(mts);
                    }else{
                        pinnedGroup.add(mts);
                    }

                    // add group item as a key for later use
                    secondLevelTitleList.add(mts.name);

                    // sort alphabetically
                    Collections.sort(secondLevelMeasurementTypeItems, new Comparator<MeasurementTypeSelection>(){
                        @Override
                        public int compare(MeasurementTypeSelection p1, MeasurementTypeSelection p2) {
                            return p1.name.toLowerCase().compareTo(p2.name.toLowerCase()); // To compare String values
                        }
                    });

                    // sub-group items
                    thirdLevelMeasurementTypes.put(mts.name,secondLevelMeasurementTypeItems);
                }
            }
        }

        // ================================================================================================
        //  Now to rearrange items in list with sorting and pin tight
        // ================================================================================================

        // Sort all un-pinned items alphabetically
        Collections.sort(unPinnedGroup, new Comparator<MeasurementTypeSelection>(){
            @Override
            public int compare(MeasurementTypeSelection p1, MeasurementTypeSelection p2) {
                return p1.name.toLowerCase().compareTo(p2.name.toLowerCase()); // To compare String values
            }
        });

        // sort pinned group by pinID, largest first
        Collections.sort(pinnedGroup, new Comparator<MeasurementTypeSelection>(){
            @Override
            public int compare(MeasurementTypeSelection p1, MeasurementTypeSelection p2) {
                // Largest pin first, e.g. pins 3, 7, 5 give 7, 5, 3. Since setPin hands out the
                // largest pin plus one, the most recently pinned row comes first.
                return p2.pinID - p1.pinID;
            }
        });

        // add the pin items first
        applicationMeasurementTypeItems.addAll(pinnedGroup);

        // add all un-pined items behind
        applicationMeasurementTypeItems.addAll(unPinnedGroup);

        // at the end of the data processing rearrangement, populate the ID list for easy index confirmaton during add/delete pin actions
        for(MeasurementTypeSelection mts: applicationMeasurementTypeItems){
            // measurementTypeIDs mirrors the application list index for index; setPin and setUnPin
            // look up both by the same position, so any reorder of that list has to be repeated
            // here.
            measurementTypeIDs.add(mts.mID);
        }

        // ================================================================================================
        //  Both groups keyed by their first level title
        // ================================================================================================
        secondLevelMeasurementTypes.put(getResources().getString(R.string.wavelengthType),wavelengthMeasurementTypeItems);
        secondLevelMeasurementTypes.put(getResources().getString(R.string.applicationType),applicationMeasurementTypeItems);
        // Rebuilt from the map's keys after both puts, so its order is insertion order: index 0 is
        // the wavelength group and index 1 the application group. updateWavelength and the
        // expandGroup calls depend on that.
        firstLevelTitleList = new ArrayList<>( secondLevelMeasurementTypes.keySet() );
    }

    // ==================================== Measurement Type Pin and Delete Functions===========================================
    public void setPin(int position){
        // Pins the row at position in the application list; position indexes both that list and
        // measurementTypeIDs, which must keep the same length and order. The new pin is one more
        // than the largest stored pin, so it outranks every other pin and index 0 is where the
        // largest-first order puts it; e.g. stored pins 2 and 5 give 6.
        DatabaseHelper databaseHelper = new DatabaseHelper(MeasurementTypeSelectionActivity.this);
        // to increase the largest pinned item ID
        int newPinID = databaseHelper.getLargestPinID() + 1;
        // add into correct table
        if(this.measurementTypeIDs.get(position) > databaseHelper.measurementTypeCount()){
            // IDs above measurementTypeCount() are treated as method types and the rest as
            // measurement types, so this relies on every method-type ID being numbered after all
            // measurement-type IDs. The matching in-memory MeasurementTypeHelper entry gets the
            // same pin so both stay in step until the next reload.
            databaseHelper.setPinFromMethodType(this.measurementTypeIDs.get(position),newPinID);
            updateMethodType(this.measurementTypeIDs.get(position),newPinID);
        }else{
            databaseHelper.setPinFromMeasurementType(this.measurementTypeIDs.get(position),newPinID);
            updateMeasurementType(this.measurementTypeIDs.get(position),newPinID);
        }

        // move it to the top of the application type list
        // remove
        MeasurementTypeSelection tempMeasurementType = this.secondLevelMeasurementTypes.get(getResources().getString(R.string.applicationType)).get(position);
        // The row object is updated too, because setUnPin later splits the list by this field.
        tempMeasurementType.pinID=newPinID;
        this.secondLevelMeasurementTypes.get(getResources().getString(R.string.applicationType)).remove(position);
        // add
        this.secondLevelMeasurementTypes.get(getResources().getString(R.string.applicationType)).add(0,tempMeasurementType);
        // Mirror the move in measurementTypeIDs so later positions still map to the right IDs.
        this.measurementTypeIDs.remove(position);
        this.measurementTypeIDs.add(0,tempMeasurementType.mID);

        expladptMeasurementTypeAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the pin of the row at position in the database, the helper's lists and the row
     * itself, then rebuilds the list as at load: remaining pinned rows by pin, largest first, then
     * all unpinned rows including this one, alphabetically.
     */
    public void setUnPin(int position){
        DatabaseHelper databaseHelper = new DatabaseHelper(MeasurementTypeSelectionActivity.this);
        // remove the pin in correct table
        if(this.measurementTypeIDs.get(position) > databaseHelper.measurementTypeCount()){
            databaseHelper.setPinFromMethodType(this.measurementTypeIDs.get(position),0);
            updateMethodType(this.measurementTypeIDs.get(position),0);
        }else{
            databaseHelper.setPinFromMeasurementType(this.measurementTypeIDs.get(position),0);
            updateMeasurementType(this.measurementTypeIDs.get(position),0);
        }

        // un-pin in the application type list and proceed to rearrange ordering
        List<MeasurementTypeSelection> unPinnedGroup = new ArrayList<>();
        List<MeasurementTypeSelection> pinnedGroup = new ArrayList<>();

        // find selected item and remove the pin
        MeasurementTypeSelection mts = this.secondLevelMeasurementTypes.get(getResources().getString(R.string.applicationType)).get(position);
        // Pin 0 means unpinned throughout this class.
        mts.pinID=0;
        // remove it from orginal list
        this.secondLevelMeasurementTypes.get(getResources().getString(R.string.applicationType)).remove(position);

        // divide the rest of the list into pinned and un-pinned grouping
        for(MeasurementTypeSelection item: this.secondLevelMeasurementTypes.get(getResources().getString(R.string.applicationType))){
            if(item.pinID==0)
                unPinnedGroup.add(item);
            else
                pinnedGroup.add(item);
        }

        // add back into the un-pinned group again
        unPinnedGroup.add(mts);
        Collections.sort(unPinnedGroup, new Comparator<MeasurementTypeSelection>(){
            @Override
            public int compare(MeasurementTypeSelection p1, MeasurementTypeSelection p2) {
                return p1.name.toLowerCase().compareTo(p2.name.toLowerCase()); // To compare String values
            }
        });

        Collections.sort(pinnedGroup, new Comparator<MeasurementTypeSelection>(){
            @Override
            public int compare(MeasurementTypeSelection p1, MeasurementTypeSelection p2) {
                return p2.pinID - p1.pinID;
            }
        });

        // reassign both list into its group
        // remove all from orignal list
        this.secondLevelMeasurementTypes.get(getResources().getString(R.string.applicationType)).clear();
        this.secondLevelMeasurementTypes.get(getResources().getString(R.string.applicationType)).addAll(pinnedGroup);
        this.secondLevelMeasurementTypes.get(getResources().getString(R.string.applicationType)).addAll(unPinnedGroup);

        // populate the ID list for easy index confirmaton during add/delete pin actions
        this.measurementTypeIDs.clear();
        for(MeasurementTypeSelection item: this.secondLevelMeasurementTypes.get(getResources().getString(R.string.applicationType))){
            measurementTypeIDs.add(item.mID);
        }

        expladptMeasurementTypeAdapter.notifyDataSetChanged();
    }

    /**
     * Order: database row first, then its image named methodName plus .jpg in the pictures
     * directory, then the helper's lists, then a restart, so the rebuilt screen reads the
     * refreshed lists instead of patching the current ones.
     */
    private void deleteMethod(final int mID, String methodName){
        // remove the deleted methodType from database
        DatabaseHelper databaseHelper = new DatabaseHelper(MeasurementTypeSelectionActivity.this);
        databaseHelper.deleteMethodType(mID);

        // delete the corresponding image from device
        FileHelper.deleteFile(MeasurementTypeSelectionActivity.this,methodName, ".jpg", Environment.DIRECTORY_PICTURES);

        // this will update the reference list **measurementType + methodType**
        MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(MeasurementTypeSelectionActivity.this);
        measurementTypeHelper.updateMethodTypes();

        // recall the measurementTypeSelection activity
        recallActivity();
    }

    public void showDeleteConfirmation(final int mID, final String methodName){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons; which tells them apart.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes Button Clicked
                        deleteMethod(mID, methodName);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No Button clicked
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(MeasurementTypeSelectionActivity.this);
        builder.setMessage(getString(R.string.methodTypeDeleteConfirmMessage))
                .setPositiveButton(getString(R.string.yes),dialogClickListener)
                .setNegativeButton(getString(R.string.no),dialogClickListener)
                .show();
    }

    private void updateMethodType(int measurementTypeID, int newPinID){
        for(MeasurementType methodType: MeasurementTypeHelper.methodTypes) {
            if(methodType.getMeasurementTypeID()==measurementTypeID){
                methodType.setPinID(newPinID);
            }
        }
    }

    private void updateMeasurementType(int measurementTypeID, int newPinID){
        for(MeasurementType measurementType: MeasurementTypeHelper.measurementTypes) {
            if(measurementType.getMeasurementTypeID()==measurementTypeID){
                measurementType.setPinID(newPinID);
            }
        }
    }

    /**
     * Finishing and starting the same intent rebuilds every list from scratch; wavelengths picked
     * in selectedWavelengths are not carried over.
     */
    private void recallActivity(){
        finish();
        Intent intent = getIntent();
        startActivity(intent);
    }

    // ==================================== add wavelength functinos ===========================================
    private String getWavelengthStringFromArrayList(ArrayList<Integer> wavelengthArray){
        // Each value gets " nm " appended, e.g. [405, 550] gives "405 nm 550 nm " with a trailing
        // space; an empty list gives an empty string.
        String wavelengths = "";
        for(int wavelength: wavelengthArray){
            wavelengths+= wavelength + " nm ";
        }

        return wavelengths;
    }

    // to get the wavelength selection at the child position
    public void updateWavelength(int childPosition, Boolean isReplace){
        // dont clear, as must be able to select multiple
        if(isReplace==true) {
            // Index 0 of firstLevelTitleList is the wavelength group. Adding the same name twice
            // keeps both copies, and remove takes out only the first match.
            selectedWavelengths.add((this.secondLevelMeasurementTypes.get(this.firstLevelTitleList.get(0)).get(childPosition)).name);
        }else {
            selectedWavelengths.remove((this.secondLevelMeasurementTypes.get(this.firstLevelTitleList.get(0)).get(childPosition)).name);
        }
    }

    /**
     * Joins the picked names with commas, e.g. ["405 nm", "550 nm"] gives "405 nm,550 nm". ID 0
     * matches the mID the wavelength rows carry.
     */
    public void addWavelengthApplicationType(){

        // store the selected wavelengths as the measurement type
        MeasurementSetting.getInstance().selectedMeasurementType = TextUtils.join(",",selectedWavelengths);
        MeasurementSetting.getInstance().selectedMeasurementID = 0;

        // user could select either dataset or measurement type, but not both
        MeasurementSetting.getInstance().selectedDataset = "...";
        MeasurementSetting.getInstance().selectedDatasetID = -1;
    }

    // ==================================== Toolbar buttons ===========================================
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
                // Home closes an open method dialog first and leaves the screen only on the next
                // press; picked wavelengths are stored only when at least one is chosen.
                if(isMethodTypeDialogOpen){
                    Utils.hideKeyboard(MeasurementTypeSelectionActivity.this);
                    methodTypeDialogFragment.dismiss();
                    isMethodTypeDialogOpen=false;
                }else{
                    // only if the user selected any wavelength
                    if(selectedWavelengths.size()!=0)
                        addWavelengthApplicationType();

                    // go back to main
                    finish();
                }
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }
    }

    // ==================================== Delete Dialog Fragment Callback ===========================================
    @Override
    public void onReturnValue(boolean isMethodDeleted) {
        // Only a deletion from the dialog rebuilds the screen; otherwise the lists stay as they
        // are.
        if(isMethodDeleted){
            // recall the measurementTypeSelection activity
            recallActivity();
        }
    }

    // ==================================== Reference function for dialog fragment ===========================================
    // update the adapter
    public void updateAdapter(){
        expladptMeasurementTypeAdapter.notifyDataSetChanged();
    }
}
