/*
 * Binds each DatasetResult in a list to a row view that shows one line per wavelength, an optional
 * concentration line, and markers for tip type, notes, photo, warning, enhanced status and
 * auto-zero. Each line gives the wavelength name, absorbance and transmittance. getView inflates a
 * row only when no recycled view is given. In that case the ViewHolder builds the wavelength cells
 * once, from the item at that position, and every later bind writes into those same slots by
 * index. The from value picks the host activity that the click handlers call back into: 1 for the
 * dataset detail screen, 2 for measurement and 3 for enhanced measurement. A row click flips the
 * item's expanded flag, and getView reads that flag to show or hide the top section.
 */
package com.elrotia.noellay.photopette.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.basic_measurement.MeasurementActivity;
import com.elrotia.noellay.photopette.controller.activity.dataset.DatasetDetailActivity;
import com.elrotia.noellay.photopette.controller.activity.enhanced_measurement.EnhancedMeasurementActivity;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.elrotia.noellay.photopette.model.WavelengthResult;
import com.elrotia.noellay.photopette.util.PopupWindowWithArrow;
import com.elrotia.noellay.photopette.util.Utils;

import java.util.ArrayList;

/**
 * User interface to show dataset details.
 */
public class DatasetDetailListViewAdapter extends ArrayAdapter<DatasetResult> {
    /**
     * Used for inflation, resources and colors, and as the host activity that the click handlers
     * cast to and call; the handlers act only when it is an instance of the activity that from
     * names.
     */
    private final Context context;
    /**
     * Passed with each concentration to CommonHelper.getConcentration when the second row is
     * formatted.
     */
    private final String unit;
    /**
     * Label shown beside the concentration result, the same on every row.
     */
    private final String equationName;
    /**
     * Selects the host: 1 DatasetDetailActivity, 2 MeasurementActivity, 3
     * EnhancedMeasurementActivity. With any other value a row click only flips the expanded flag,
     * and note and photo clicks do nothing.
     */
    private final int from;
    /**
     * Same list reference that is handed to ArrayAdapter; getView and every listener read items
     * from it by position.
     */
    private ArrayList<DatasetResult> datasetDetailArrayList = new ArrayList<>();
    /**
     * Device type codes; 3001 and 4001 change how transmittance is formatted, and with a non-zero
     * measurementTypeId they hide llColumn2Full.
     */
    private ArrayList<Integer> deviceType = new ArrayList<>();
    /**
     * Wavelength names to display; an empty list shows every wavelength, otherwise only results
     * whose name it contains get a line.
     */
    private ArrayList<Integer> wavelengthToShow = new ArrayList<>();
    /**
     * Checked with deviceType when each ViewHolder decides whether llColumn2Full is visible.
     */
    private final int measurementTypeId;

    public DatasetDetailListViewAdapter(Context c, int elementXmlID,
                                        ArrayList<DatasetResult> datasetResults, String unit,
                                        String equationName, int from,
                                        ArrayList<Integer> deviceType, int measurementTypeId,
                                        ArrayList<Integer> wavelengthToShow) {
        // ArrayAdapter takes its count from this list, so its size decides which positions getView
        // is asked to bind.
        super(c, elementXmlID, datasetResults);
        this.context = c;
        this.datasetDetailArrayList = datasetResults;
        this.unit = unit;
        this.equationName = equationName;
        this.from = from;
        this.deviceType = deviceType;
        this.measurementTypeId = measurementTypeId;
        this.wavelengthToShow = wavelengthToShow;
    }

    /**
     * Every varying field is set in both branches of each check, because a recycled convertView
     * still carries the values of the item it last showed; only the wavelength cells and a hidden
     * second row are fixed when the holder is created.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Looked up on each call but used only when no recycled view is given.
        LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder holder;

        // A new row is inflated only when there is nothing to recycle; the holder is stored as the
        // tag so later binds skip the findViewById lookups.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.dataset_detail_listitem, parent, false);

            holder = new ViewHolder(convertView, position);
            
            //A concentration of 222.22 means there is no equation, so the second row
            //with the concentration result is hidden
            final Double concentration = datasetDetailArrayList.get(0).getConcentration();

            // The null check comes first because comparing a null Double with 222.22 would unbox
            // it and throw. The test reads item 0, not the item at position, and runs once per
            // created view, so the choice is the same for every row and a hidden second row is
            // never shown again.
            if (concentration != null && concentration == 222.22)
                holder.llSecondRowResult.setVisibility(View.GONE);

            convertView.setTag(holder);
        }
        else{
            // Recycled row: reuse its holder and the wavelength cells it already built.
            holder = (ViewHolder)convertView.getTag();
        }

        // Index i here matches slot i of the holder's column arrays, so a wavelength keeps its
        // slot whether or not earlier ones are filtered out; slots of filtered wavelengths stay
        // null.
        WavelengthResult[] resultsByWavelength = datasetDetailArrayList.get(position)
                .getWavelengthResults();

        for ( int i= 0; i<resultsByWavelength.length ; i++){

            // Same filter the ViewHolder used to build the cells; both must match so that only
            // slots holding a TextView are written.
            if (wavelengthToShow.size() == 0 || wavelengthToShow.contains(resultsByWavelength[i].
                    getWavelengthName())) {

                // Formatted with %d in the current locale, so the wavelength name must be an
                // integral value or String.format throws.
                holder.tvArrayFirstColumn[i].setText(
                        String.format(Utils.getCurrentLocale(context),
                                "%d", datasetDetailArrayList.get(position).
                                        getWavelengthResults()[i].getWavelengthName()));

                // A missing absorbance puts the nan string in red in both value cells, and
                // transmittance is not read.
                if (resultsByWavelength[i].getAbsorbance() == null) {

                    holder.tvArraySecondColumn[i].setText(context.getString(R.string.nan));
                    holder.tvArrayThirdColumn[i].setText(context.getString(R.string.nan));
                    holder.tvArraySecondColumn[i].setTextColor(ContextCompat.
                            getColor(context, R.color.red));
                    holder.tvArrayThirdColumn[i].setTextColor(ContextCompat.
                            getColor(context, R.color.red));

                } else {

                    // Both values are unboxed here, so getTransmittance must not be null once
                    // absorbance is set.
                    double absorbance = resultsByWavelength[i].getAbsorbance();
                    double transmittance = resultsByWavelength[i].getTransmittance();

                    // An absorbance of exactly 3.5 is shown through the greaterThanMaxAbs string
                    // with 3.500, and both cells turn red.
                    if (absorbance == 3.5) {

                        holder.tvArraySecondColumn[i].setText(context.getString(
                                R.string.greaterThanMaxAbs,
                                Utils.showNDecimalPlace(3.500)));

                        // Device types are checked in this order. With 3001 the transmittance is
                        // cast to int, which truncates, so 45.9 shows as 45. Otherwise, with 4001,
                        // it uses the 0.00 pattern. With neither, the lessThanMinTrans string with
                        // 0.032 takes the place of the value.
                        if (deviceType.contains(3001) )
                            holder.tvArrayThirdColumn[i].setText(Integer.toString((int)transmittance));
                        else if (deviceType.contains(4001) )
                            holder.tvArrayThirdColumn[i].setText(Utils.showNDecimalPlace("0.00", transmittance));
                        else
                            holder.tvArrayThirdColumn[i].setText(context.getString(
                                    R.string.lessThanMinTrans,
                                    Utils.showNDecimalPlace(0.032)));

                        holder.tvArraySecondColumn[i].
                                setTextColor(ContextCompat.getColor(context, R.color.red));
                        holder.tvArrayThirdColumn[i].
                                setTextColor(ContextCompat.getColor(context, R.color.red));

                    } else {

                        // Normal reading, with the same device-type order; here the last case
                        // shows the transmittance itself through Utils.showNDecimalPlace.
                        holder.tvArraySecondColumn[i].setText(Utils.showNDecimalPlace(absorbance));

                        if (deviceType.contains(3001) )
                            holder.tvArrayThirdColumn[i].setText(Integer.toString((int)transmittance));
                        else if (deviceType.contains(4001) )
                            holder.tvArrayThirdColumn[i].setText(Utils.showNDecimalPlace("0.00", transmittance));
                        else
                            holder.tvArrayThirdColumn[i].setText(Utils.showNDecimalPlace(transmittance));

                        // Colors are reset because a recycled cell may still be red from an
                        // earlier item.
                        holder.tvArraySecondColumn[i].
                                setTextColor(ContextCompat.getColor(context, R.color.background_color));
                        holder.tvArrayThirdColumn[i].
                                setTextColor(ContextCompat.getColor(context, R.color.background_color));

                    }
                }
            }
        }
        //First row gets its own background color
        if (position == 0) {

            // Both rows are recolored at every position, since the view bound at position 0 may be
            // recycled from another position and the reverse.
            holder.llFirstRowResult.setBackgroundColor(ContextCompat.getColor(context, R.color.lightBlue));
            holder.llSecondRowResult.setBackgroundColor(ContextCompat.getColor(context, R.color.lightYellow));

        }else{

            holder.llFirstRowResult.setBackgroundColor(ContextCompat.getColor(context, R.color.lightGray));
            holder.llSecondRowResult.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

        }

        //Concentration result
        if ( holder.llSecondRowResult.getVisibility() == View.VISIBLE) {

            // Only bound while the second row is visible. A null or NaN concentration is shown in
            // red, and CommonHelper.getConcentration still receives that value with the unit to
            // build the text.
            if (datasetDetailArrayList.get(position).getConcentration() == null
                    || datasetDetailArrayList.get(position).getConcentration().isNaN() ) {

                holder.tvConcentrationResult.setTextColor(ContextCompat.getColor(context, R.color.red));

            } else {

                // Resets the color for recycled views that were red before.
                holder.tvConcentrationResult.setTextColor(ContextCompat.getColor(context, R.color.background_color));

            }

            holder.tvConcentrationResult.setText(
                    CommonHelper.getConcentration(datasetDetailArrayList.get(position).
                            getConcentration(), unit));

            holder.tvConcentrationText.setText(equationName);
        }

        // The row click listener flips this flag; the top section changes only when getView binds
        // this row again.
        if ( !datasetDetailArrayList.get(position).isExpended()) {

            holder.rlDatasetItemTop.setVisibility(View.GONE);

        } else {

            holder.rlDatasetItemTop.setVisibility(View.VISIBLE);

        }

        holder.tvDataAndTime.setText(datasetDetailArrayList.get(position).getDataTime());

        // An isMetalTip of 0 shows P and any other value shows M; the tip popup uses the same
        // test.
        if (datasetDetailArrayList.get(position).getIsMetalTip() == 0)
            holder.tvCuveTip.setText("P");
        else
            holder.tvCuveTip.setText("M");

        //note or photo exist
        if ( datasetDetailArrayList.get(position).getNotes().equals("") &&
                datasetDetailArrayList.get(position).getPhoto().equals("")) {

            // getNotes and getPhoto are both compared with equals, so neither may be null. With
            // neither present, the content flag becomes INVISIBLE and keeps its space, while both
            // buttons are GONE.
            holder.ivContentFlag1.setVisibility(View.INVISIBLE);
            holder.ibNote.setVisibility(View.GONE);
            holder.ibPhoto.setVisibility(View.GONE);

        } else {

            holder.ivContentFlag1.setVisibility(View.VISIBLE);

            // Each button depends only on its own field, so a row can show one without the other.
            if ( !datasetDetailArrayList.get(position).getNotes().equals("") )
                    holder.ibNote.setVisibility(View.VISIBLE);
            else
                holder.ibNote.setVisibility(View.GONE);

            if ( !datasetDetailArrayList.get(position).getPhoto().equals("") )
                    holder.ibPhoto.setVisibility(View.VISIBLE);
            else
                holder.ibPhoto.setVisibility(View.GONE);

            //Note button is enabled only while an update is available
            if (from == 2) {

                // updateAvailable is read when the row is bound, so the button's state follows a
                // change only after the host has the list redrawn.
                if (((MeasurementActivity) context).updateAvailable) {

                    holder.ibNote.setEnabled(true);
                    holder.ibNote.setAlpha(1.0f);

                } else {

                    holder.ibNote.setEnabled(false);
                    // Dimmed to half opacity; the listener stays attached, but a disabled view
                    // delivers no clicks.
                    holder.ibNote.setAlpha(0.5f);

                }
            } else if (from == 3) {

                if (((EnhancedMeasurementActivity) context).updateAvailable) {

                    holder.ibNote.setEnabled(true);
                    holder.ibNote.setAlpha(1.0f);

                } else {

                    holder.ibNote.setEnabled(false);
                    holder.ibNote.setAlpha(0.5f);

                }
            }
        }

        //View Enhanced
        if (datasetDetailArrayList.get(position).getStatus() == 1)
            holder.viewEnhanced.setVisibility(View.VISIBLE);
        else
            holder.viewEnhanced.setVisibility(View.INVISIBLE);

        //Warning
        if ( datasetDetailArrayList.get(position).getWarning() != null &&
                !datasetDetailArrayList.get(position).getWarning().equals("")) {

            // A warning counts only when it is non-null and non-empty; otherwise the icon is
            // INVISIBLE, so its space is kept.
            holder.ivWarning.setVisibility(View.VISIBLE);

        } else {

            holder.ivWarning.setVisibility(View.INVISIBLE);

        }

        //View Enhanced color
        if (datasetDetailArrayList.get(position).getStatus() == 1)
            holder.viewEnhanced.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
        else
            holder.viewEnhanced.setBackgroundColor(ContextCompat.getColor(context, R.color.lightGray));

        //AutoZero
        if (datasetDetailArrayList.get(position).getIsAutoZero() == 1) {

            // An isAutoZero of 1 shows the auto-zero marker and paints the divider orange; any
            // other value hides the marker and restores the divider color.
            holder.llAutoZero.setVisibility(View.VISIBLE);
            holder.llDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.orange));

        } else {

            holder.llAutoZero.setVisibility(View.GONE);
            holder.llDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color));

        }

        // Listeners are replaced on every bind because each one captures this call's position and
        // holder; listeners kept from a recycled view would act on the item it used to show.
        holder.ivWarning.setOnClickListener(onWarningClickListener(position, holder));

        // Only the first result row toggles expansion.
        holder.llFirstRowResult.setOnClickListener(onRowClickListener(position));

        holder.ibNote.setOnClickListener(onNoteClickListerner(position));

        holder.ibPhoto.setOnClickListener(onPhotoClickListerner(position));

        holder.tvCuveTip.setOnClickListener(onTipClickListener(position, holder));

        return convertView;

    }

    /**
     * Holds the row's child views and builds its wavelength cells; as an inner class it reads the
     * adapter's list, deviceType, measurementTypeId and wavelengthToShow.
     */
    private class ViewHolder{

        final LinearLayout llColumn1;
        final LinearLayout llColumn2;
        final LinearLayout llColumn3;
        final LinearLayout llColumn2Full;
        final LinearLayout llFirstRowResult;
        final LinearLayout llSecondRowResult;
        final LinearLayout llAutoZero;
        final LinearLayout llDivider;
        final TextView tvConcentrationResult;
        final TextView tvConcentrationText;
        final TextView tvDataAndTime;
        final TextView tvCuveTip;
        final ImageButton ibNote;
        final ImageButton ibPhoto;
        final ImageView ivContentFlag1;
        final ImageView ivContentFlag2;
        final ImageView ivWarning;
        final TextView[] tvArrayFirstColumn;
        final TextView[] tvArraySecondColumn;
        final TextView[] tvArrayThirdColumn;
        final View viewEnhanced;
        final RelativeLayout rlDatasetItemTop;

        /**
         * Runs only when a view is first created, so its cell layout comes from the item at that
         * position, and later items bound to the view are written into the same slots.
         */
        public ViewHolder(View convertView, int position) {

            // Twelve slots per column, indexed by the position of each wavelength in the result
            // array, so an item may have at most twelve wavelength results.
            tvArrayFirstColumn = new TextView[12];
            tvArraySecondColumn = new TextView[12];
            tvArrayThirdColumn = new TextView[12];

            llColumn1 = convertView.findViewById(R.id.llColumn1);
            llColumn2 = convertView.findViewById(R.id.llColumn2);
            llColumn3 = convertView.findViewById(R.id.llColumn3);
            llColumn2Full = convertView.findViewById(R.id.llColumn2Full);
            llFirstRowResult = convertView.findViewById(R.id.llFirstRowResult);
            llAutoZero = convertView.findViewById(R.id.llAutoZero);
            llDivider = convertView.findViewById(R.id.llDivider);
            rlDatasetItemTop= convertView.findViewById(R.id.rlDatasetItemTop);
            tvConcentrationResult = convertView.findViewById(R.id.tvConcentrationResult);
            tvConcentrationText = convertView.findViewById(R.id.tvConcentrationText);
            tvDataAndTime = convertView.findViewById(R.id.tvDataAndTime);
            tvCuveTip = convertView.findViewById(R.id.tvCuveTip);
            ibNote = convertView.findViewById(R.id.ibNote);
            ibPhoto = convertView.findViewById(R.id.ibPhoto);
            ivContentFlag1 = convertView.findViewById(R.id.ivContentflag1);
            ivContentFlag2 = convertView.findViewById(R.id.ivContentflag2);
            ivWarning = convertView.findViewById(R.id.ivWarning);
            viewEnhanced = convertView.findViewById(R.id.viewEnhanced);
            llSecondRowResult = convertView.findViewById(R.id.llSecondRowResult);

            //Full second column is hidden for 3001/4001 devices with a non-zero measurement type
            if ( (deviceType.contains(3001) || deviceType.contains(4001)) && measurementTypeId != 0) {

                llColumn2Full.setVisibility(View.GONE);

            } else {

                llColumn2Full.setVisibility(View.VISIBLE);

            }

            // Adds one cell per shown wavelength to each of the three column layouts in array
            // order, so the cells line up across the columns.
            for ( int i = 0; i<datasetDetailArrayList.get(position).getWavelengthResults().length; i++) {

                if (wavelengthToShow.size() == 0 || wavelengthToShow.contains(
                        datasetDetailArrayList.get(position).getWavelengthResults()[i].getWavelengthName())) {

                    // Three separate cells are inflated, one per column, because a view can have
                    // only one parent.
                    final TextView tvFirstColumn = (TextView) View.inflate(getContext(),
                            R.layout.textview, null);
                    final TextView tvSecondColumn = (TextView) View.inflate(getContext(),
                            R.layout.textview, null);
                    final TextView tvThirdColumn = (TextView) View.inflate(getContext(),
                            R.layout.textview, null);

                    // Every cell gets the toolBar_item height, which keeps the lines of the three
                    // columns aligned.
                    tvFirstColumn.setHeight((int) getContext().getResources().getDimension(R.dimen.toolBar_item));
                    tvSecondColumn.setHeight((int) getContext().getResources().getDimension(R.dimen.toolBar_item));
                    tvThirdColumn.setHeight((int) getContext().getResources().getDimension(R.dimen.toolBar_item));

                    tvArrayFirstColumn[i] = tvFirstColumn;
                    tvArraySecondColumn[i] = tvSecondColumn;
                    tvArrayThirdColumn[i] = tvThirdColumn;

                    // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX
                    // to avoid scaling it a second time.
                    tvFirstColumn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            context.getResources().getDimension(R.dimen.text_small));
                    tvSecondColumn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            context.getResources().getDimension(R.dimen.text_small));
                    tvThirdColumn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            context.getResources().getDimension(R.dimen.text_small));

                    llColumn1.addView(tvArrayFirstColumn[i]);
                    llColumn2.addView(tvArraySecondColumn[i]);
                    llColumn3.addView(tvArrayThirdColumn[i]);
                }
            }
        }

    }

    /**
     * Shows the item's warning text in a popup anchored to the warning icon; the item is read at
     * click time, so the warning shown is the current one.
     */
    private View.OnClickListener onWarningClickListener(final int position, final ViewHolder holder){

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindowWithArrow popup = new PopupWindowWithArrow(
                        context, 1, datasetDetailArrayList.get(position).getWarning());
                popup.showToolTip(holder.ivWarning, 1, false);
            }
        };
    }

    /**
     * Explains the tip letter with the same isMetalTip test as getView: 0 gives doneByPlastic and
     * any other value doneByMetal.
     */
    private View.OnClickListener onTipClickListener(final int position, final ViewHolder holder) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindowWithArrow popup = null;
                if ( datasetDetailArrayList.get(position).getIsMetalTip() == 0 )
                    popup = new PopupWindowWithArrow(context, 4,
                            context.getString(R.string.doneByPlastic));
                else
                    popup = new PopupWindowWithArrow(context, 4,
                            context.getString(R.string.doneByMetal));

                popup.showToolTip(holder.tvCuveTip, 2, false);

            }
        };

    }

    /**
     * Flips the expanded flag first and then asks the host chosen by from to refresh, with hosts 2
     * and 3 given the argument 2. If the context is not the expected activity, the flag stays
     * flipped but no refresh is requested.
     */
    private View.OnClickListener onRowClickListener(final int position) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datasetDetailArrayList.get(position).
                        setExpended(!datasetDetailArrayList.get(position).isExpended());
                switch (from) {

                    case 1:
                        if (context instanceof DatasetDetailActivity)
                            ((DatasetDetailActivity) context).updateAdapter();
                        break;

                    case 2:
                        if (context instanceof MeasurementActivity)
                            ((MeasurementActivity) context).updateAdapter(2);
                        break;
                    case 3:
                        if (context instanceof EnhancedMeasurementActivity)
                            ((EnhancedMeasurementActivity) context).updateAdapter(2);
                        break;
                }

            }
        };
    }

    /**
     * Passes the position to the host's showNote; nothing happens if from is not 1 to 3 or the
     * context is not the matching activity.
     */
    private View.OnClickListener onNoteClickListerner(final int position) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (from) {

                    case 1:
                        if (context instanceof DatasetDetailActivity)
                            ((DatasetDetailActivity) context).showNote(position);
                        break;
                    case 2:
                        if (context instanceof MeasurementActivity)
                            ((MeasurementActivity) context).showNote(position);
                        break;
                    case 3:
                        if (context instanceof EnhancedMeasurementActivity)
                            ((EnhancedMeasurementActivity) context).showNote(position);
                        break;

                }
            }
        };
    }

    /**
     * Same dispatch as the note handler, calling showPhoto instead.
     */
    private View.OnClickListener onPhotoClickListerner(final int position) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (from) {

                    case 1:
                        if (context instanceof DatasetDetailActivity)
                            ((DatasetDetailActivity) context).showPhoto(position);
                        break;
                    case 2:
                        if (context instanceof MeasurementActivity)
                            ((MeasurementActivity) context).showPhoto(position);
                        break;
                    case 3:
                        if (context instanceof EnhancedMeasurementActivity)
                            ((EnhancedMeasurementActivity) context).showPhoto(position);
                        break;

                }
            }
        };
    }
}
