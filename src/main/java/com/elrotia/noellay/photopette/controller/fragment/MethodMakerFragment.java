/*
 * Builds a calibration "method" from a stored measurement dataset, and imports saved method files.
 * The user picks a dataset through a selection activity, then a calibration type and a
 * concentration unit from two NumberPickers, then one to three wavelengths from radio groups that
 * are rebuilt from the dataset's wavelengths. Pressing Next checks for duplicate wavelengths, a
 * numeric factor for type 7 and a minimum number of data points. It then copies each dataset
 * result, keeping only the chosen wavelengths, and hands the copies to either an edit activity or
 * a graph activity. The import menu item opens a file chooser, reads a ".json" file as text and
 * opens a viewer with it.
 */
package com.elrotia.noellay.photopette.controller.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.measurement_setting.DatasetSelectionActivity;
import com.elrotia.noellay.photopette.controller.activity.method_maker.CalibrationGraphActivity;
import com.elrotia.noellay.photopette.controller.activity.method_maker.CalibrationGraphViewActivity;
import com.elrotia.noellay.photopette.controller.activity.method_maker.DatasetResultEditActivity;
import com.elrotia.noellay.photopette.controller.activity.method_maker.MethodMakerTutorialActivity;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.elrotia.noellay.photopette.model.WavelengthResult;
import com.elrotia.noellay.photopette.util.PreferenceManager;
import com.elrotia.noellay.photopette.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

public class MethodMakerFragment extends Fragment {
    private TableRow tableRowUserDefined, tableRowUnitLabel, tableRowCalibrationType,
            tableRowCalibrationTypeNumberPicker, tableRowWavelength2, tableRowWavelength3,
            tableRowWavlengthSelection1, tableRowWavlengthSelection2, tableRowWavlengthSelection3,
            tableRowNext, tableRowDatasetInMethodMaker, tableRowUnitInMethodMaker, tableRowMethodMakerTutorial,
            tableRowBuildIn, tableRowFactorX;
    private TextView tvWavelength1, tvWavelength2, tvWavelength3, tvDatasetInMethodMaker, tvUnitInMethodMaker,
            tvCalibrationType;
    private NumberPicker calibrationTypeNumberPicker, concentrationUnitNumberPicker;
    private RadioGroup rdgWavelengthSelection1, rdgWavelengthSelection2, rdgWavelengthSelection3;
    private EditText edUnit, edFactor;
    private Button btnOK, btnUserDefined, btnBuildIn;
    private View rootView;
    private PreferenceManager prefManager;
    private ImageButton ibClose;
    /**
     * These start as the placeholder "...", so the labels show "..." until a choice is made;
     * showWavelength also tests the wavelength labels for this same text.
     */
    private String datasetName = "...", unit = "...", calibrationType = "...";
    /**
     * calibrationTypeId indexes the eight calibration types 0..7. The wavelength fields hold
     * wavelength values, which are also the ids of the checked radio buttons.
     */
    private int calibrationTypeId = 0, wavelength1, wavelength2, wavelength3;
    /**
     * Stays 0 until a dataset is picked; radioGroupLayoutUpdate treats 0 as "no dataset" and then
     * builds no wavelength buttons.
     */
    private int datasetID;
    /**
     * Replaced by the list returned from the dataset selection. getSupportedWavelength checks it
     * for 4001, and both next activities receive it.
     */
    private ArrayList<Integer> deviceType = new ArrayList<>();
    private ArrayList<Integer> supportedWavelength = new ArrayList<>();
    /**
     * The two request codes let onActivityResult tell a dataset selection result (303) from a
     * method file import result (202).
     */
    private final int METHOD_MAKER_REQUEST_CODE = 303;
    private final int METHOD_IMPORT_REQUEST_CODE = 202;
    /**
     * Filled by getDatasetResults after a dataset is chosen. Next compares its size with the
     * minimum count, and getSupportedWavelength reads its first element.
     */
    ArrayList<DatasetResult> datasetResultArrayList = new ArrayList<>();
    private DatabaseHelper databaseHelper;
    /**
     * Compared with the end of the picked file's display name. The comparison is case-sensitive.
     */
    private String methodExtension = ".json";

    public MethodMakerFragment() {

    }


    /**
     * The order matters. InitializeId must bind the views and create prefManager before
     * designLayout and CatchEvent use them. databaseHelper can be created last because only later
     * callbacks use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_method_maker, container, false);
        InitializeId();
        designLayout();
        CatchEvent();
        // Without this call the fragment would get no onCreateOptionsMenu or onOptionsItemSelected
        // callbacks, and the import action would not appear.
        this.setHasOptionsMenu(true);
        databaseHelper = new DatabaseHelper(getActivity());
        return rootView;

    }

    /**
     * Replaces the whole list with the results stored under the current datasetID, so switching
     * datasets drops the previous dataset's results.
     */
    private void getDatasetResults() {
        datasetResultArrayList = databaseHelper.getDatasetsResult(datasetID);
    }

    private void InitializeId() {
        tableRowDatasetInMethodMaker = rootView.findViewById(R.id.tableRowDatasetsInMethodMaker);
        tableRowUnitInMethodMaker = rootView.findViewById(R.id.tableRowUnitInMethodMaker);
        tableRowCalibrationType = rootView.findViewById(R.id.tableRowCalibrationType);
        tableRowCalibrationTypeNumberPicker = rootView.findViewById(R.id.tableRowCalibrationTypeNumberPicker);
        tableRowWavelength2 = rootView.findViewById(R.id.tableRowWavelength2);
        tableRowWavelength3 = rootView.findViewById(R.id.tableRowWavelength3);
        tableRowWavlengthSelection1 = rootView.findViewById(R.id.tableRowWavelengthSelection1);
        tableRowWavlengthSelection2 = rootView.findViewById(R.id.tableRowWavelengthSelection2);
        tableRowWavlengthSelection3 = rootView.findViewById(R.id.tableRowWavelengthSelection3);
        tableRowNext = rootView.findViewById(R.id.tableRowNext);
        tableRowMethodMakerTutorial = rootView.findViewById(R.id.tableRowMethodMakerTutorial);
        tableRowBuildIn = rootView.findViewById(R.id.tableRowBuildIn);
        tableRowUserDefined = rootView.findViewById(R.id.tableRowUserDefined);
        tableRowUnitLabel = rootView.findViewById(R.id.tableRowUnitLabel);
        tableRowFactorX = rootView.findViewById(R.id.tableRowFactorX);

        tvDatasetInMethodMaker = rootView.findViewById(R.id.tvDatasetInMethodMaker);
        tvCalibrationType = rootView.findViewById(R.id.tvCalibrationType);
        tvWavelength1 = rootView.findViewById(R.id.tvWavelength1);
        tvWavelength2 = rootView.findViewById(R.id.tvWavelength2);
        tvWavelength3 = rootView.findViewById(R.id.tvWavelength3);
        tvUnitInMethodMaker = rootView.findViewById(R.id.tvUnitInMethodMaker);

        calibrationTypeNumberPicker = rootView.findViewById(R.id.calibrationTypeNumberPicker);

        rdgWavelengthSelection1 = rootView.findViewById(R.id.rdgWavelengthSelection1);
        rdgWavelengthSelection2 = rootView.findViewById(R.id.rdgWavelengthSelection2);
        rdgWavelengthSelection3 = rootView.findViewById(R.id.rdgWavelengthSelection3);


        btnBuildIn = rootView.findViewById(R.id.btnBuildIn);
        btnUserDefined = rootView.findViewById(R.id.btnUserDefined);
        btnOK = rootView.findViewById(R.id.btnOk);

        concentrationUnitNumberPicker = rootView.findViewById(R.id.concentrationUnitNumberPicker);
        edUnit = rootView.findViewById(R.id.edUnit);
        edFactor = rootView.findViewById(R.id.edFactor);


        ibClose = rootView.findViewById(R.id.ibClose);

        // prefManager is created here rather than in onCreateView because designLayout calls
        // showMethodMakerTutorial, which reads it.
        prefManager = new PreferenceManager(getContext());
    }

    private void designLayout() {
        // The range 0..7 gives one slot for each of the eight calibrationTypes strings set up in
        // CatchEvent. The picker value is used directly as calibrationTypeId.
        calibrationTypeNumberPicker.setMinValue(0);
        calibrationTypeNumberPicker.setMaxValue(7);
        calibrationType = getString(R.string.calibrationType1);
        calibrationTypeId = 0;
        tvCalibrationType.setText(calibrationType);

        // The range 0..11 matches the twelve units. The default unit2 is index 1, the same value
        // the picker is set to each time the unit row opens.
        concentrationUnitNumberPicker.setMinValue(0);
        concentrationUnitNumberPicker.setMaxValue(11);
        unit = getString(R.string.unit2);
        tvUnitInMethodMaker.setText(unit);


        // Hides the tutorial row on first layout if the user has already closed it with ibClose.
        showMethodMakerTutorial();
    }

    private void CatchEvent() {
        // The order of the array must match the picker indices: calibrationTypes[n] is the label
        // for calibrationTypeId n.
        final String[] calibrationTypes = {getString(R.string.calibrationType1), getString(R.string.calibrationType2), getString(R.string.calibrationType3),
                getString(R.string.calibrationType4), getString(R.string.calibrationType5), getString(R.string.calibrationType6),
                getString(R.string.calibrationType7), getString(R.string.calibrationType8)};

        final String[] units = {getString(R.string.unit1), getString(R.string.unit2), getString(R.string.unit3),
                getString(R.string.unit4), getString(R.string.unit5), getString(R.string.unit6),
                getString(R.string.unit7), getString(R.string.unit8), getString(R.string.unit9), getString(R.string.unit10),
                getString(R.string.unit11), getString(R.string.unit12)};
        // Opens the dataset selection activity with fromFragment = 2. Its answer arrives in
        // onActivityResult under METHOD_MAKER_REQUEST_CODE.
        tableRowDatasetInMethodMaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DatasetSelectionActivity.class);
                intent.putExtra("fromFragment", 2);
                startActivityForResult(intent, METHOD_MAKER_REQUEST_CODE);

            }
        });

        tableRowUnitInMethodMaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GONE means the unit editor is closed. Opening it sets the labels and moves the
                // picker back to index 1 each time. Closing it also hides the user-defined row, so
                // the next opening starts in built-in mode.
                if (tableRowUnitLabel.getVisibility() == View.GONE) {
                    concentrationUnitNumberPicker.setDisplayedValues(units);
                    concentrationUnitNumberPicker.setValue(1);

                    tableRowUnitLabel.setVisibility(View.VISIBLE);
                    tableRowBuildIn.setVisibility(View.VISIBLE);
                } else {
                    tableRowUnitLabel.setVisibility(View.GONE);
                    tableRowBuildIn.setVisibility(View.GONE);
                    tableRowUserDefined.setVisibility(View.GONE);
                }

            }
        });

        tableRowMethodMakerTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToMethodMakerTutorialActiviy();
            }
        });

        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice is stored in preferences, so later calls to showMethodMakerTutorial
                // from onResume keep the row hidden.
                prefManager.setShowMethodMakerTutorial(false);
                tableRowMethodMakerTutorial.setVisibility(View.GONE);
            }
        });
        tableRowCalibrationType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This works the same way as the unit row: the displayed strings are set only when
                // the picker is opened.
                if (tableRowCalibrationTypeNumberPicker.getVisibility() == View.GONE) {
                    calibrationTypeNumberPicker.setDisplayedValues(calibrationTypes);
                    tableRowCalibrationTypeNumberPicker.setVisibility(View.VISIBLE);
                } else
                    tableRowCalibrationTypeNumberPicker.setVisibility(View.GONE);
            }

        });

        calibrationTypeNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // newVal is always in 0..7 because of the picker range, so the array lookup stays
                // in bounds. Changing the type rebuilds the wavelength groups, because the number
                // of groups depends on the type.
                calibrationTypeId = newVal;
                calibrationType = calibrationTypes[calibrationTypeId];
                tvCalibrationType.setText(calibrationType);
                //Based on different calibration type, Update UI
                radioGroupLayoutUpdate(datasetID);
            }
        });


        concentrationUnitNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Choosing a built-in unit overwrites any unit typed into edUnit earlier.
                unit = units[newVal];
                tvUnitInMethodMaker.setText(unit);
            }
        });


        rdgWavelengthSelection1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // id is the view id of the checked button, and showWavelength sets that id to the
                // wavelength value. So a button labelled 560 gives wavelength1 = 560.
                wavelength1 = id;
                tvWavelength1.setText(getString(R.string.wavelengthWithNm, wavelength1));
            }
        });

        rdgWavelengthSelection2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                wavelength2 = id;
                tvWavelength2.setText(getString(R.string.wavelengthWithNm, wavelength2));
            }
        });
        rdgWavelengthSelection3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                wavelength3 = id;
                tvWavelength3.setText(getString(R.string.wavelengthWithNm, wavelength3));
            }
        });

        tableRowNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is taken before the checks and compared with the minimum number of
                // points for the selected type.
                int lengthDataset = datasetResultArrayList.size();

                // The duplicate check runs first, so a type 7 request with an empty factor still
                // passes it, because single-wavelength types always return true.
                if (!checkForDuplicateWavelength()) {
                    Utils.okAlertDialogShow(getContext(), getString(R.string.error), getString(R.string.duplicateWavelengthErrorMessage));
                    return;
                }

                // The pattern only requires at least one digit somewhere. For example, "2.5"
                // passes, while "" or "x" shows the error.
                if ((calibrationTypeId == 7) && (!edFactor.getText().toString().matches(".*\\d+.*"))) {
                    Utils.okAlertDialogShow(getContext(), getString(R.string.error), getString(R.string.enterFactorXErrorMessage));
                } else if (lengthDataset < CommonHelper.getNumberofDataPointForCalibrationType(calibrationTypeId)) {
                    Utils.okAlertDialogShow(getContext(), getString(R.string.error), getString(R.string.minimumDataPointErrorMessage, CommonHelper.getNumberofDataPointForCalibrationType(calibrationTypeId)));
                } else {
                    //Proceed to next Activity
                    goToNextActivity();
                }
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text made only of spaces counts as empty here. A valid entry is stored untrimmed
                // as the unit.
                if (edUnit.getText().toString().trim().equals(""))
                    edUnit.setError(getString(R.string.unitNotEnteredErrorMessage));
                else {
                    tableRowUnitLabel.setVisibility(View.GONE);
                    tableRowUserDefined.setVisibility(View.GONE);
                    unit = edUnit.getText().toString();
                    tvUnitInMethodMaker.setText(unit);
                }
            }

        });

        btnBuildIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when the built-in row is hidden, so pressing the active tab again does
                // nothing. White marks the active tab and lightGrayHigh the inactive one.
                if (tableRowBuildIn.getVisibility() == View.GONE) {
                    tableRowUserDefined.setVisibility(View.GONE);
                    tableRowBuildIn.setVisibility(View.VISIBLE);
                    btnBuildIn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                    btnUserDefined.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightGrayHigh));
                }
            }

        });

        btnUserDefined.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This mirrors btnBuildIn: it shows the typed-unit row, hides the picker row and
                // swaps the two highlight colours.
                if (tableRowUserDefined.getVisibility() == View.GONE) {
                    tableRowUserDefined.setVisibility(View.VISIBLE);
                    tableRowBuildIn.setVisibility(View.GONE);
                    btnBuildIn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightGrayHigh));
                    btnUserDefined.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                }
            }

        });

    }

    private void showMethodMakerTutorial() {
        // The tutorial row starts visible in the layout and is hidden only when the stored flag
        // says not to show it.
        if (!prefManager.isShowMethodMakerTutorial()) {
            tableRowMethodMakerTutorial.setVisibility(View.GONE);
        }
    }

    private void goToMethodMakerTutorialActiviy() {
        Intent intent = new Intent(getActivity(), MethodMakerTutorialActivity.class);
        startActivity(intent);
    }

    private void goToNextActivity() {
        // The filtered copies are built once before branching, so both destinations get the same
        // list.
        ArrayList<DatasetResult> datasetResultArrayListForMethodMaker = getDatasetResultArrayListForMethodMaker(datasetResultArrayList);
        // Types 0 and 1 go to the edit activity, which also receives datasetID. Every other type
        // goes to the graph activity without datasetID.
        if (calibrationTypeId == 0 || calibrationTypeId == 1) {
            Intent intent = new Intent(getActivity(), DatasetResultEditActivity.class);
            intent.putExtra("unit", unit);
            intent.putExtra("calibrationTypeId", calibrationTypeId);
            intent.putExtra("datasetResult", datasetResultArrayListForMethodMaker);
            intent.putExtra("datasetID", datasetID);
            intent.putIntegerArrayListExtra("deviceType", deviceType);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), CalibrationGraphActivity.class);
            intent.putExtra("unit", unit);
            intent.putExtra("calibrationTypeId", calibrationTypeId);
            intent.putExtra("datasetResult", datasetResultArrayListForMethodMaker);
            intent.putIntegerArrayListExtra("deviceType", deviceType);
            // The factor is parsed only for type 7, after Next has checked that the text holds a
            // digit.
            if (calibrationTypeId == 7) {
                intent.putExtra("factor", Double.parseDouble(edFactor.getText().toString()));
            }
            startActivity(intent);
        }


    }

    /**
     * Makes a new DatasetResult for each input result. Each copy keeps the metadata fields but
     * only the wavelength readings whose wavelength equals one of the chosen values. The readings
     * are added in the order wavelength1, wavelength2, wavelength3.
     */
    private ArrayList<DatasetResult> getDatasetResultArrayListForMethodMaker(ArrayList<DatasetResult> datasetResultArrayList) {
        ArrayList<DatasetResult> datasetResultArrayListForMethodMaker = new ArrayList<>();
        DatasetResult datasetResult, datasetResultForMethodMaker;
        WavelengthResult[] wavelengthResult;
        ArrayList<WavelengthResult> wavelengthResultArrayForMethodMaker;
        WavelengthResult wavelengthResultForMethodMaker;

        for (int i = 0; i < datasetResultArrayList.size(); i++) {
            datasetResult = datasetResultArrayList.get(i);
            // The wavelength readings are loaded from the database by result id, not taken from
            // the objects passed in.
            wavelengthResult = databaseHelper.getWavelengthResult(datasetResult.getDatasetResultId());

            datasetResultForMethodMaker = new DatasetResult();
            wavelengthResultArrayForMethodMaker = new ArrayList<>();

            for (WavelengthResult result : wavelengthResult) {
                // Only the wavelength1 reading decides workability. If several readings match, the
                // last one sets the flag. If none matches, setWorkable is not called for this
                // copy.
                if (result.getWavelengthName() == wavelength1) {
                    wavelengthResultForMethodMaker = new WavelengthResult();
                    wavelengthResultForMethodMaker.setWavelengthName(result.getWavelengthName());
                    wavelengthResultForMethodMaker.setAbsorbance(result.getAbsorbance());
                    wavelengthResultForMethodMaker.setTransmittance(result.getTransmittance());
                    wavelengthResultArrayForMethodMaker.add(wavelengthResultForMethodMaker);
                    //A dataset result without absorbance or with an absorbance of 3.5 is not workable
                    if (result.getAbsorbance() != null && result.getAbsorbance().doubleValue() != 3.5) {
                        datasetResultForMethodMaker.setWorkable(true);
                    } else {
                        datasetResultForMethodMaker.setWorkable(false);
                    }
                }
            }
            // The number of wavelengths comes from CommonHelper. If it reports 3, the copy's array
            // is [wavelength1, wavelength2, wavelength3]. If it reports 1, only the wavelength1
            // reading is kept.
            if (CommonHelper.getNumberofWavelengthForCalibrationType(calibrationTypeId) >= 2) {
                for (WavelengthResult result : wavelengthResult) {
                    if (result.getWavelengthName() == wavelength2) {
                        wavelengthResultForMethodMaker = new WavelengthResult();
                        wavelengthResultForMethodMaker.setWavelengthName(result.getWavelengthName());
                        wavelengthResultForMethodMaker.setAbsorbance(result.getAbsorbance());
                        wavelengthResultForMethodMaker.setTransmittance(result.getTransmittance());
                        wavelengthResultArrayForMethodMaker.add(wavelengthResultForMethodMaker);
                    }
                }
            }
            if (CommonHelper.getNumberofWavelengthForCalibrationType(calibrationTypeId) == 3) {
                for (WavelengthResult result : wavelengthResult) {
                    if (result.getWavelengthName() == wavelength3) {
                        wavelengthResultForMethodMaker = new WavelengthResult();
                        wavelengthResultForMethodMaker.setWavelengthName(result.getWavelengthName());
                        wavelengthResultForMethodMaker.setAbsorbance(result.getAbsorbance());
                        wavelengthResultForMethodMaker.setTransmittance(result.getTransmittance());
                        wavelengthResultArrayForMethodMaker.add(wavelengthResultForMethodMaker);
                    }
                }
            }


            // Copies the remaining fields from the source result unchanged, and resets the
            // expanded flag.
            datasetResultForMethodMaker.setDatasetResultId(datasetResult.getDatasetResultId());
            datasetResultForMethodMaker.setSelected(datasetResultForMethodMaker.isWorkable()); //Pre-select dataset result for calibration except absorbance of 3.5
            datasetResultForMethodMaker.setExpended(false);
            datasetResultForMethodMaker.setConcentration(datasetResult.getConcentration());
            datasetResultForMethodMaker.setTemperature(datasetResult.getTemperature());
            datasetResultForMethodMaker.setLatitute(datasetResult.getLatitute());
            datasetResultForMethodMaker.setLongitude(datasetResult.getLongitude());
            datasetResultForMethodMaker.setDeviceName(datasetResult.getDeviceName());
            datasetResultForMethodMaker.setIsAutoZero(datasetResult.getIsAutoZero());
            datasetResultForMethodMaker.setIsMetalTip(datasetResult.getIsMetalTip());
            datasetResultForMethodMaker.setNotes(datasetResult.getNotes());
            datasetResultForMethodMaker.setPhoto(datasetResult.getPhoto());
            datasetResultForMethodMaker.setWarning(datasetResult.getWarning());
            datasetResultForMethodMaker.setDataTime(datasetResult.getDataTime());
            datasetResultForMethodMaker.setStatus(datasetResult.getStatus());
            //Convert to an array
            WavelengthResult[] wavelengthResultsArray = new WavelengthResult[wavelengthResultArrayForMethodMaker.size()];
            // toArray fills the pre-sized array in list order, so the wavelength1 reading comes
            // first.
            wavelengthResultsArray = wavelengthResultArrayForMethodMaker.toArray(wavelengthResultsArray);
            datasetResultForMethodMaker.setWavelengthResults(wavelengthResultsArray);

            datasetResultArrayListForMethodMaker.add(datasetResultForMethodMaker);

        }
        return datasetResultArrayListForMethodMaker;
    }



    private boolean checkForDuplicateWavelength() {
        boolean isWavelengthDifferent = false;
        // Types 0, 1 and 7 use a single wavelength, so they always pass. For types 2 to 5 the two
        // wavelengths must differ; for type 6 all three must differ pairwise. The third is left
        // over from an earlier type 6 choice on the other types, so it is compared only for 6.
        if (calibrationTypeId < 2 || calibrationTypeId > 6)
            return true;
        // Example: type 3 with 450 and 450 returns false. Type 6 with 450, 560 and 450 also
        // returns false, because wavelength1 equals wavelength3.
        if ((wavelength1 != wavelength2) && (calibrationTypeId != 6 || ((wavelength1 != wavelength3) && (wavelength2 != wavelength3)))) {
            isWavelengthDifferent = true;
        }
        return isWavelengthDifferent;
    }

    /**
     * Fills the wavelength radio groups with one button per supported wavelength and shows as many
     * groups as the calibration type needs. The caller must have emptied the groups and reset the
     * labels to "..." first.
     */
    private void showWavelength() {

        RadioButton rb;
        RadioGroup rg = rdgWavelengthSelection1;


        //Get wavelengths supported by the devices
        supportedWavelength = getSupportedWavelength();

        // Adding the buttons to the radio group
        for (int wavelength : supportedWavelength) {
            // Each button gets the wavelength value as its view id, which is how the check
            // listeners recover the wavelength.
            rb = new RadioButton(getActivity());
            rb.setText(getString(R.string.wavelengthWithNm, wavelength));
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
            rb.setId(wavelength);
            // Adding a button that is already checked makes RadioGroup report it to the listener,
            // which rewrites tvWavelength1. This keeps the previous wavelength1 if it is still
            // offered, or selects the only wavelength there is.
            if (wavelength == wavelength1 || supportedWavelength.size() == 1)
                rb.setChecked(true);
            rg.addView(rb);
        }

        // The label is still "..." only when no button was pre-checked. In that case the first and
        // smallest wavelength becomes the default.
        if (tvWavelength1.getText().equals("...")) {
            ((RadioButton) rg.getChildAt(0)).setChecked(true);
            wavelength1 = supportedWavelength.get(0);
        }
        tableRowWavlengthSelection1.setVisibility(View.VISIBLE);

        // Types outside 2..6 use only the first group. Of these, only type 7 shows the factor row.
        if (calibrationTypeId < 2 || calibrationTypeId > 6) {
            tableRowWavelength2.setVisibility(View.GONE);
            tableRowWavlengthSelection2.setVisibility(View.GONE);
            tableRowWavelength3.setVisibility(View.GONE);
            tableRowWavlengthSelection3.setVisibility(View.GONE);
            if (calibrationTypeId == 7) {
                tableRowFactorX.setVisibility(View.VISIBLE);
            } else {
                tableRowFactorX.setVisibility(View.GONE);
            }
            return;
        }
        // The second group never pre-checks a button, so after each rebuild wavelength2 falls back
        // to the smallest wavelength.
        rg = rdgWavelengthSelection2;

        // Adding the buttons to the radio group
        for (int wavelength : supportedWavelength) {
            rb = new RadioButton(getActivity());
            rb.setText(getString(R.string.wavelengthWithNm, wavelength));
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
            rb.setId(wavelength);
            rg.addView(rb);
        }
        tableRowWavelength2.setVisibility(View.VISIBLE);
        tableRowWavlengthSelection2.setVisibility(View.VISIBLE);

        if (tvWavelength2.getText().equals("...")) {
            ((RadioButton) rg.getChildAt(0)).setChecked(true);
            wavelength2 = supportedWavelength.get(0);
        }

        if (calibrationTypeId != 6) {
            tableRowWavelength3.setVisibility(View.GONE);
            tableRowWavlengthSelection3.setVisibility(View.GONE);
        } else {
            // Only type 6 gets the third group, and it uses the same default of the first button.
            rg = rdgWavelengthSelection3;

            // Adding the buttons to the radio group
            for (int wavelength : supportedWavelength) {
                rb = new RadioButton(getActivity());
                rb.setText(getString(R.string.wavelengthWithNm, wavelength));
                rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
                rb.setId(wavelength);
                rg.addView(rb);
            }
            tableRowWavelength3.setVisibility(View.VISIBLE);
            tableRowWavlengthSelection3.setVisibility(View.VISIBLE);

            if (tvWavelength3.getText().equals("...")) {
                ((RadioButton) rg.getChildAt(0)).setChecked(true);
                wavelength3 = supportedWavelength.get(0);
            }
        }
        // Reached only for types 2 to 6, none of which uses the factor.
        tableRowFactorX.setVisibility(View.GONE);
    }

    /**
     * Reads the wavelengths held in the first dataset result and returns them in ascending order.
     * For device type 4001 only the first of them is offered.
     */
    public ArrayList<Integer> getSupportedWavelength() {
        ArrayList<Integer> supportedWavelength = new ArrayList<>();

        if (deviceType.contains(4001)) { //Only the first wavelength is offered for this device type
            supportedWavelength.add(datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName());

        } else { //Offer every wavelength of the first dataset result
            WavelengthResult[] wavelenthResult = datasetResultArrayList.get(0).getWavelengthResults();

            for (WavelengthResult result : wavelenthResult) {
                supportedWavelength.add(result.getWavelengthName());
            }
        }
        // Sorting makes index 0 the smallest wavelength, which showWavelength uses as its default.
        Collections.sort(supportedWavelength);

        return supportedWavelength;
    }

    /**
     * Runs on every onResume, so the labels and wavelength groups reflect any dataset chosen in
     * onActivityResult.
     */
    private void updateUI() {
        tvDatasetInMethodMaker.setText(datasetName);
        tvUnitInMethodMaker.setText(unit);
        radioGroupLayoutUpdate(datasetID);
        showMethodMakerTutorial();
    }

    /**
     * Rebuilds the wavelength groups from scratch. It does nothing while no dataset has been
     * selected.
     */
    private void radioGroupLayoutUpdate(int datasetId) {
        if (datasetId != 0) {
            supportedWavelength.clear();
            // Resetting the labels to "..." lets showWavelength tell which groups still need a
            // default.
            tvWavelength1.setText("...");
            tvWavelength2.setText("...");
            tvWavelength3.setText("...");
            // The groups are emptied first; otherwise showWavelength would append a second set of
            // buttons with the same ids.
            rdgWavelengthSelection1.removeAllViews();
            rdgWavelengthSelection2.removeAllViews();
            rdgWavelengthSelection3.removeAllViews();
            showWavelength();
        }
    }

    /**
     * Asks for any content type, starting from the external storage path, through a chooser. The
     * picked file returns under METHOD_IMPORT_REQUEST_CODE.
     */
    public void openFolder() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setDataAndType(Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath()), "*/*");
        startActivityForResult(Intent.createChooser(i, "Select Method file"), METHOD_IMPORT_REQUEST_CODE);

    }

    /**
     * Android delivers onActivityResult before onResume, so a freshly selected dataset is already
     * loaded when updateUI rebuilds the groups.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == getActivity().RESULT_OK && requestCode == METHOD_MAKER_REQUEST_CODE)
        {
            // Both extras must be present, or the current dataset stays in place.
            if (data.hasExtra("selectedDatasetName") && data.hasExtra("selectedDatasetID")) {
                datasetName = data.getStringExtra("selectedDatasetName");
                datasetID = data.getIntExtra("selectedDatasetID", -1);
                // deviceType is replaced together with the dataset, so the wavelength filter in
                // getSupportedWavelength matches the new selection.
                deviceType = data.getIntegerArrayListExtra("deviceType");
                getDatasetResults();
                tvDatasetInMethodMaker.setText(datasetName);
            }
        }
        else if (resultCode == getActivity().RESULT_OK && requestCode == METHOD_IMPORT_REQUEST_CODE) {
            // Import path: the file name is read through OpenableColumns.DISPLAY_NAME, and only
            // names ending in methodExtension are read.
            Uri uri = data.getData();
            Cursor returnCursor =
                    getContext().getContentResolver().query(uri, null, null, null, null);
            /*
             * Get the column indexes of the data in the Cursor,
             * move to the first row in the Cursor, get the data,
             * and display it.
             */
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // Moves to the first row, which holds the picked file's metadata.
            returnCursor.moveToFirst();

            String displayName = returnCursor.getString(nameIndex);
            returnCursor.close();
            // Example: "method.json" is read, while "method.JSON" or "method.txt" gets the
            // unsupported-file dialog.
            if (displayName.endsWith(methodExtension)) {
                // try-with-resources closes the stream after reading, whether or not an exception
                // occurs.
                try (InputStream inputStream =
                             getContext().getContentResolver().openInputStream(uri)) {
                    String strData = getStringFromInputStream(inputStream);
                    // The whole file text is passed to the viewer as one string extra.
                    if (strData != null) {
                        goToCalibrationGraphViewActivity(strData);
                    } else {
                        Utils.okAlertDialogShow(getContext(), "", getString(R.string.corruptedFile));
                    }
                } catch (IOException e) {
                    // An IOException is only printed; the user sees no dialog in this case.
                    e.printStackTrace();
                }
            }
            else {
                Utils.okAlertDialogShow(getContext() , getString(R.string.unsupportedFileHeader), getString(R.string.unsupportedFileText));
            }
        }
    }
    /**
     * Hands the imported text to the viewer activity under the key "strData".
     */
    private void goToCalibrationGraphViewActivity(String strData) {
        Intent intent = new Intent(getContext(), CalibrationGraphViewActivity.class);
        intent.putExtra("strData", strData);
        startActivity(intent);
    }
    /**
     * Decodes the stream as UTF-8 in blocks of up to 4096 chars and appends each block. A
     * 10000-char file is read as 4096 + 4096 + 1808 chars, after which read returns -1 and the
     * loop ends.
     */
    private String getStringFromInputStream(InputStream stream) throws IOException {
        final int CHUNK_SIZE = 4096;
        Reader inputStreamReader = new InputStreamReader(stream, "UTF8");
        char[] rawData = new char[CHUNK_SIZE];
        StringWriter writer = new StringWriter();
        int readSize;
        while ((readSize = inputStreamReader.read(rawData)) != -1) {
            writer.write(rawData, 0, readSize);
        }
        return writer.toString();
    }

    @Override
    public void onPause() {
        // Adds nothing beyond the superclass call.
        super.onPause();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu so that only the import menu is shown while this
        // fragment is active.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_import, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The import item opens the file chooser and reports the event as handled. Other items go
        // to the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_import) {
            openFolder();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
