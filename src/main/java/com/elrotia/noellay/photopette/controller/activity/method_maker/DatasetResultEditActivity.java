/*
 * Shows each reading passed in through the intent as one inflated row, where the user can type a
 * concentration, tick the rows to use, and open a row's note or photo. onCreate reads the extras,
 * finds the views, sets the headers from the device type, builds one DatasetResultHolder per
 * reading, then wires the Next button. Each row writes its edits straight into the shared
 * datasetResultArrayList, finding its element through its position, which is stored as the id of
 * its widgets. Next checks the ticked rows and hands the list to CalibrationGraphActivity, while
 * note edits return through onComplete and are saved to the database.
 */
package com.elrotia.noellay.photopette.controller.activity.method_maker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.dialog_fragment.EditNoteDialogFragment;
import com.elrotia.noellay.photopette.controller.dialog_fragment.PhotoDialogFragment;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.PopupWindowWithArrow;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Implements the note dialog's listener so that the edited text comes back through onComplete.
 */
public class DatasetResultEditActivity extends AppCompatActivity implements EditNoteDialogFragment.OnCompleteListener {

    /**
     * Shared by every row, where row i edits element i; getDataFromIntent replaces this empty list
     * with the intent extra.
     */
    private ArrayList<DatasetResult> datasetResultArrayList = new ArrayList<>();
    private LinearLayout llDatasetListItem;
    private TextView tvFillConc, tvColumn2Header, tvColumn1Header;
    private Button btnNext;
    private EditNoteDialogFragment editNoteDialogFragment;
    private PhotoDialogFragment photoDialogFragment;
    /**
     * Index of the row whose note dialog is open; showNote sets it and onComplete reads it back.
     */
    private int currentPosition;
    /**
     * Falls back to -1 when the extra is absent, and is passed as is to updateDatasetResult.
     */
    private int datasetID;
    /**
     * Read by the Up button so that an open dialog is dismissed before the activity is closed.
     */
    private boolean isNoteDialogOpen = false, isPhotoDialogOpen = false;
    private int calibrationTypeId;
    private String unit;
    /**
     * Codes from the intent, where 3001 is tested before 4001 in both the headers and each row's
     * reading, so a list holding both is treated as 3001.
     */
    private ArrayList<Integer> deviceType;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper sits inside the ViewPump wrapper, so inflated views see both the
        // chosen language and ViewPump's handling.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dataset_result_edit);

        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Keeps the display awake while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setTitle(getString(R.string.methodMakerTabTitle));

        // Order matters: the intent data must be read before DesignLayout and
        // CreateDatasetResultViews use unit, deviceType and the list, and views must be found
        // before DesignLayout sets their text.
        getDataFromIntent();
        InitializeId();
        DesignLayout();
        CreateDatasetResultViews();
        CatchEvent();
    }

    private void getDataFromIntent() {
        Intent intent = getIntent();
        // The caller must supply this extra, because CreateDatasetResultViews and
        // getAllDataFromChild call size() on it.
        datasetResultArrayList = (ArrayList<DatasetResult>) intent.getSerializableExtra("datasetResult");
        // Defaults to 0 when absent, and is later used to look up the minimum number of points.
        calibrationTypeId = intent.getIntExtra("calibrationTypeId",0);
        unit = intent.getStringExtra("unit");
        datasetID = intent.getIntExtra("datasetID", -1);
        // Must be present, because DesignLayout and every row call contains() on it.
        deviceType = intent.getIntegerArrayListExtra("deviceType");
    }

    private void InitializeId() {
        tvFillConc = findViewById(R.id.tvFillConc);
        tvColumn2Header = findViewById(R.id.tvColumn2Header);
        btnNext = findViewById(R.id.btnNext);
        llDatasetListItem = findViewById(R.id.dataset_list_item);
        tvColumn1Header = findViewById(R.id.tvColumn1Header);
    }

    private void DesignLayout() {
        tvFillConc.setText(getString(R.string.fillConcentrationMessage));
        // Builds a header such as the unit label followed by " (mg/L)" when unit is "mg/L".
        tvColumn2Header.setText(getString(R.string.unit) + " (" + unit + ")");

        if (deviceType.contains(3001)) {
            tvColumn1Header.setText(getString(R.string.ntu));
        } else if (deviceType.contains(4001)){
            tvColumn1Header.setText(getString(R.string.nickelHeader));
        } else {
            tvColumn1Header.setText(getString(R.string.absorbance));
        }
    }

    private void CatchEvent() {
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved here, since the rows have already written their edits into the
                // list and this click only validates and moves on.
                getAllDataFromChild();
            }
        });
    }

    private void CreateDatasetResultViews() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Each pass passes its index to the holder, which is how the row's widgets later find
        // their list element.
        for (int i = 0; i < datasetResultArrayList.size(); i++) {
            // Inflating with the parent but attachToRoot false applies the container's layout
            // params, and the row is then added explicitly.
            View view = inflater.inflate(R.layout.dataset_result_edit_item, llDatasetListItem, false);
            // Storing the holder as the tag keeps it and its listeners tied to the row view.
            view.setTag(new DatasetResultHolder(view, i));
            llDatasetListItem.addView(view);
        }
    }

    private void getAllDataFromChild() {
        // Set when any ticked row has no concentration; unticked rows are ignored whatever they
        // hold.
        boolean nullIncluded = false;
        int numOfDataPointChecked = 0;

        // For example, ticked rows holding 1.0, null and 2.0 give nullIncluded true and a count of
        // 2, which is an error.
        for (int i = 0; i < datasetResultArrayList.size(); i++) {
            if (datasetResultArrayList.get(i).getConcentration() == null && datasetResultArrayList.get(i).isSelected()) {
                nullIncluded = true;
            } else if (datasetResultArrayList.get(i).isSelected()){
                numOfDataPointChecked += 1;
            }
        }

        // A ticked empty row and no ticked rows at all lead to the same error message.
        if (nullIncluded || numOfDataPointChecked == 0) {
            Utils.okAlertDialogShow(this,
                    getString(R.string.error),
                    getString(R.string.nullIncludedErrorMessage));
        } else {
            // The minimum comes from CommonHelper for this calibration type; if it returns 3 and
            // only 2 rows are ticked, the message shows 3.
            if (numOfDataPointChecked < CommonHelper.getNumberofDataPointForCalibrationType(calibrationTypeId)) {
                Utils.okAlertDialogShow(this, getString(R.string.error),
                        getString(R.string.minimumDataPointErrorMessage, CommonHelper.getNumberofDataPointForCalibrationType(calibrationTypeId)));
            } else {
                goToCalibrationGraph();
            }
        }
    }

    //After fill all data and submitted, will go to graph and list showing
    private void goToCalibrationGraph() {
        // The whole list is sent, unticked rows included, because each element carries its own
        // selected flag.
        Intent i = new Intent(getBaseContext(), CalibrationGraphActivity.class);
        i.putExtra("from", 1);
        i.putExtra("unit", unit);
        i.putExtra("calibrationTypeId", calibrationTypeId);
        i.putExtra("datasetResult", datasetResultArrayList);
        i.putIntegerArrayListExtra("deviceType", deviceType);
        startActivity(i);

    }

    //For started showing Photo
    private void showPhoto(int position){
        // Sets the flag so the Up button dismisses the photo dialog instead of leaving the screen.
        photoDialogFragment = CommonHelper.setUpPhoto(this, datasetResultArrayList.get(position).getPhoto());
        isPhotoDialogOpen = true;
    }

    private void showNote(int position){
        // Remembers the row so onComplete can store the returned note on the right element.
        currentPosition = position;
        editNoteDialogFragment = CommonHelper.setUpNote(this, datasetResultArrayList.get(currentPosition).getNotes());
        isNoteDialogOpen = true;
    }

    @Override
    public void onComplete(String noteFromDialog) {
        Utils.hideKeyboard(this);
        // Updates the in-memory element first, so the saved record and the list that is later
        // passed to the graph agree.
        datasetResultArrayList.get(currentPosition).setNotes(noteFromDialog);
        //update db
        new DatabaseHelper(this).updateDatasetResult(datasetResultArrayList.get(currentPosition), datasetID);
        isNoteDialogOpen = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // A note dialog is checked before a photo dialog, and only with neither open does Up
            // finish the activity.
            if (isNoteDialogOpen) {
                Utils.hideKeyboard(this);
                editNoteDialogFragment.dismiss();
                isNoteDialogOpen = false;
            } else if (isPhotoDialogOpen) {
                photoDialogFragment.dismiss();
                isPhotoDialogOpen = false;
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One per row: it finds the row's widgets, fills them from element position, and then attaches
     * listeners that read the index back from the widget ids.
     */
    private class DatasetResultHolder {

        TextView tvDataAndTime;
        TextView tvAbsorbance;
        EditText edConcentration;
        CheckBox chkDataPoint;
        RelativeLayout rlDatasetItemTop;
        LinearLayout llAbsResult;
        View viewEnhanced;
        ImageView ivWarning;
        ImageButton ibNote, ibPhoto;
        ImageView ivContentFlag1;


        /**
         * Built once per row at creation, and nothing refreshes the row afterwards.
         */
        public DatasetResultHolder(View v, int position) {
            InitializeChildId(v);
            DesignChildLayout(position);
            CatchChildEvent();
        }

        //ID initialization for child
        private void InitializeChildId(View v) {
            // Lookups use layout ids, so they must run before setIDs overwrites those ids with the
            // position, after which these widgets can no longer be found by their layout id.
            tvAbsorbance =  v.findViewById(R.id.tvAbsorbance);
            edConcentration = v.findViewById(R.id.edConcentration);
            chkDataPoint = v.findViewById(R.id.chkDataPoint);
            rlDatasetItemTop =  v.findViewById(R.id.rlDatasetItemTop);
            llAbsResult = v.findViewById(R.id.llAbsResult);
            ibNote = v.findViewById(R.id.ibNote);
            ibPhoto = v.findViewById(R.id.ibPhoto);
            ivContentFlag1 = v.findViewById(R.id.ivContentflag1);
            tvDataAndTime = v.findViewById(R.id.tvDataAndTime);
            ivWarning = v.findViewById(R.id.ivWarning);
            viewEnhanced = v.findViewById(R.id.viewEnhanced);
        }

        //Design layout for child
        private void DesignChildLayout(int position) {
            // These setters run before CatchChildEvent, so the initial setText and setChecked
            // calls fire no listeners. If listeners were attached first, the checkbox toggle would
            // flip the stored selection, and the text watcher would store the concentration again
            // from the shown text.
            setIDs(position);
            // Both fields get the same pixel height from the toolBar_item dimension, with the cast
            // dropping any fraction.
            setHeights();
            setChkDataPoint(position);
            setTvAbsorbance(position);
            setTvDateAndTime(position);
            setEdConcentration(position);
            setRlDatasetItemTop(position);
            setIbNoteAndPhoto(position);
            setIvWarning(position);
            setIvEnhancedStar(position);
        }

        //Event Initialization for child
        private void CatchChildEvent() {
            ivWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logs.showInfoLog("Click Warning", "Click Warning " + ivWarning.getId());
                    // The index is taken from the icon's id, which setIDs set to this row's
                    // position.
                    PopupWindowWithArrow popUp = new PopupWindowWithArrow(getBaseContext(), 1, datasetResultArrayList.get(ivWarning.getId()).getWarning());
                    popUp.showToolTip(ivWarning, 1, false);
                }
            });

            llAbsResult.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logs.showInfoLog("Click llAbsResult", "Click llAbsResult ");

                    // Only toggles the view, and the element's isExpended value read at build time
                    // is left unchanged.
                    if (rlDatasetItemTop.getVisibility() == View.VISIBLE) {
                        rlDatasetItemTop.setVisibility(View.GONE);
                    } else {
                        rlDatasetItemTop.setVisibility(View.VISIBLE);
                    }
                }
            });

            ibNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's id holds this row's position.
                    showNote(ibNote.getId());
                }
            });

            ibPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads ibNote's id, which setIDs gave the same position as ibPhoto, so this
                    // still opens this row's photo.
                    showPhoto(ibNote.getId());
                }
            });

            edConcentration.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    Logs.showInfoLog("afterTextChanged", edConcentration.getText().toString().length() + " - " + edConcentration.getText().toString().matches(".*\\d+.*"));

                    // The text must contain at least one digit, so "12.5" stores 12.5 and ".5"
                    // stores 0.5, while "" or "-" store null.
                    if (edConcentration.getText().toString().length() > 0 && edConcentration.getText().toString().matches(".*\\d+.*")) {
                        datasetResultArrayList.get(edConcentration.getId()).setConcentration(Double.parseDouble(edConcentration.getText().toString()));
                    } else {
                        // Null marks the row as missing a value, which getAllDataFromChild rejects
                        // if the row is ticked.
                        datasetResultArrayList.get(edConcentration.getId()).setConcentration(null);
                    }
                }
            });

            edConcentration.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus with a number writes the parsed value again. Empty text, or text
                    // with no digit, is left to the text watcher, which has already stored null.
                    if (!hasFocus && edConcentration.getText().toString().matches(".*\\d+.*")) {
                        datasetResultArrayList.get(edConcentration.getId()).setConcentration(Double.parseDouble(edConcentration.getText().toString()));
                    }
                }
            });

            edConcentration.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Done applies the same rule as the text watcher: text with a digit is
                        // parsed, and anything else stores null.
                        datasetResultArrayList.get(edConcentration.getId()).setConcentration(edConcentration.getText().toString().matches(".*\\d+.*") ? Double.parseDouble(edConcentration.getText().toString()) : null);
                    }

                    // Returning false leaves the action unconsumed, so the keyboard's default Done
                    // handling still runs.
                    return false;
                }
            });

            chkDataPoint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Flips the stored flag instead of copying isChecked, which relies on the flag
                    // matching the box; setChkDataPoint ensures this by setting the box before
                    // this listener exists, so a stored true shown ticked becomes false when
                    // unticked.
                    datasetResultArrayList.get(chkDataPoint.getId()).setSelected(!datasetResultArrayList.get(chkDataPoint.getId()).isSelected());
                }
            });
        }

        private void setIDs(int position) {
            // Widgets in different rows share ids, for example all of row 0's get id 0, and the
            // listeners depend on these ids as list indexes.
            ivWarning.setId(position);
            ibNote.setId(position);
            ibPhoto.setId(position);
            edConcentration.setId(position);
            chkDataPoint.setId(position);
        }

        private void setHeights() {
            tvAbsorbance.setHeight((int) getResources().getDimension(R.dimen.toolBar_item));
            edConcentration.setHeight((int) getResources().getDimension(R.dimen.toolBar_item));
        }

        private void setChkDataPoint(int position) {
            // The box starts from the stored selection and is disabled when the element is not
            // workable, so such rows cannot be toggled.
            chkDataPoint.setChecked(datasetResultArrayList.get(position).isSelected());
            chkDataPoint.setEnabled(datasetResultArrayList.get(position).isWorkable());
        }

        private void setTvAbsorbance(int position) {
            if (deviceType.contains(3001)) {
                // Only the first wavelength result is shown, and intValue drops the fraction, so a
                // transmittance of 87.6 shows as "87".
                tvAbsorbance.setText(datasetResultArrayList.get(position).getWavelengthResults()[0].getTransmittance().intValue() + "");
            } else if (deviceType.contains(4001)){
                // Formats the first wavelength's transmittance with the "0.00" pattern.
                tvAbsorbance.setText(Utils.showNDecimalPlace("0.00", datasetResultArrayList.get(position).getWavelengthResults()[0].getTransmittance()));
            } else {
                if (datasetResultArrayList.get(position).getWavelengthResults()[0].getAbsorbance() != null) {
                    // Unboxes and compares exactly, so only a value of 3.5 gets the over-maximum
                    // text and red colour.
                    if (datasetResultArrayList.get(position).getWavelengthResults()[0].getAbsorbance() == 3.5) {
                        tvAbsorbance.setText(getString(R.string.greaterThanMaxAbs, Utils.showNDecimalPlace(3.5)));
                        tvAbsorbance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.red));
                    } else {
                        tvAbsorbance.setText(Utils.showNDecimalPlace(datasetResultArrayList.get(position).getWavelengthResults()[0].getAbsorbance()));
                        tvAbsorbance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.background_color));
                    }
                } else {
                    // A null absorbance is handed to the formatter unchanged, and the text colour
                    // is left as the layout sets it.
                    tvAbsorbance.setText(Utils.showNDecimalPlace(datasetResultArrayList.get(position).getWavelengthResults()[0].getAbsorbance()));
                }
            }
        }

        private void setTvDateAndTime(int position) {
            tvDataAndTime.setText(datasetResultArrayList.get(position).getDataTime());
        }

        private void setEdConcentration(int position) {
            if (datasetResultArrayList.get(position).getConcentration() != null) {
                // Shown in full, with a point as the parser reads it back, so a stored 12.6 shows
                // as "12.6" and a stored 40.0 as "40".
                edConcentration.setText(BigDecimal.valueOf(datasetResultArrayList.get(position).getConcentration()).stripTrailingZeros().toPlainString());
            }

            // An empty field with a hint signals a concentration still to be filled in.
            if (datasetResultArrayList.get(position).getConcentration() == null) {
                edConcentration.setText("");
                edConcentration.setHint(getString(R.string.fillInConcentration));
            }
        }

        private void setRlDatasetItemTop(int position) {
            // The stored expanded flag decides whether the detail section starts open.
            if (!datasetResultArrayList.get(position).isExpended()) {
                rlDatasetItemTop.setVisibility(View.GONE);
            } else {
                rlDatasetItemTop.setVisibility(View.VISIBLE);
            }
        }

        private void setIbNoteAndPhoto(int position) {
            // Both values are compared with "" through equals, so notes and photo must be non-null
            // here.
            if (datasetResultArrayList.get(position).getNotes().equals("") && datasetResultArrayList.get(position).getPhoto().equals("")) {
                // INVISIBLE keeps the flag's space when the row has neither a note nor a photo.
                ivContentFlag1.setVisibility(View.INVISIBLE);
                ibNote.setVisibility(View.GONE);
                ibPhoto.setVisibility(View.GONE);
            } else {
                ivContentFlag1.setVisibility(View.VISIBLE);
                // Each button appears only when its own value is non-empty, so a row with a photo
                // but no note shows just the photo button.
                if (!datasetResultArrayList.get(position).getNotes().equals("")) {
                    ibNote.setVisibility(View.VISIBLE);
                } else {
                    ibNote.setVisibility(View.GONE);
                }

                if (!datasetResultArrayList.get(position).getPhoto().equals("")) {
                    ibPhoto.setVisibility(View.VISIBLE);
                } else {
                    ibPhoto.setVisibility(View.GONE);
                }
            }
        }

        private void setIvWarning(int position) {
            // The icon is hidden for both a null and an empty warning, with INVISIBLE keeping its
            // space.
            if (datasetResultArrayList.get(position).getWarning() != null && !datasetResultArrayList.get(position).getWarning().equals("")) {
                // The tag holds the position, while the click handler reads the id instead.
                ivWarning.setTag(position);
                ivWarning.setVisibility(View.VISIBLE);
            } else {
                ivWarning.setVisibility(View.INVISIBLE);
            }
        }

        private void setIvEnhancedStar(int position) {
            // Only status 1 shows this view, and every other value hides it.
            if (datasetResultArrayList.get(position).getStatus() == 1 ) {
                viewEnhanced.setVisibility(View.VISIBLE);
            } else {
                viewEnhanced.setVisibility(View.INVISIBLE);
            }
        }
    }
}
