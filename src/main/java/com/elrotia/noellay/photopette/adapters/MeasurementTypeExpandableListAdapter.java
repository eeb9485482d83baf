/*
 * Builds a three-level expandable list of measurement types for MeasurementTypeSelectionActivity.
 * The levels are first-level titles, second-level entries looked up by title, and third-level
 * entries looked up by the name of a second-level entry. Each title has one child row, which is a
 * freshly built nested ExpandableListView. That nested list has its own
 * SecondLevelMeasurementTypeExpandableListAdapter over the title's entries, and every nested
 * adapter reads the outer adapter's third-level map. Row widgets are cached in ViewHolder, and row
 * positions are stored in widget ids and tags. Click listeners read those positions back to send
 * check, pin, info, delete and selection events to the activity, so the context must be that
 * activity for the casts to succeed.
 */
package com.elrotia.noellay.photopette.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.measurement_setting.MeasurementTypeSelectionActivity;
import com.elrotia.noellay.photopette.model.MeasurementTypeSelection;
import com.elrotia.noellay.photopette.util.Logs;

import java.util.HashMap;
import java.util.List;

public class MeasurementTypeExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> firstLevelTitleList;
    /**
     * Maps each first-level title to its second-level entries; every title in firstLevelTitleList
     * needs an entry here, because getChild and getChildView look titles up without a null check.
     */
    private final HashMap<String, List<MeasurementTypeSelection>> secondLevelMeasurementTypes;
    /**
     * Maps a second-level entry's name to its third-level entries; a name with no key here means
     * that entry has no children in the nested list.
     */
    private final HashMap<String, List<MeasurementTypeSelection>> thirdLevelMeasurementTypes;

    public MeasurementTypeExpandableListAdapter(Context context, List<String> firstLevelTitleList, HashMap<String, List<MeasurementTypeSelection>> secondLevelMeasurementTypes, HashMap<String, List<MeasurementTypeSelection>> thirdLevelMeasurementTypes) {
        this.context = context;
        this.firstLevelTitleList = firstLevelTitleList;
        this.secondLevelMeasurementTypes = secondLevelMeasurementTypes;
        this.thirdLevelMeasurementTypes = thirdLevelMeasurementTypes;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        // Because getChildrenCount reports one child per title, only position 0 is requested, so
        // this returns the first entry of the title's list.
        return this.secondLevelMeasurementTypes.get(this.firstLevelTitleList.get(listPosition)).get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        List<MeasurementTypeSelection> secondLevelMeasurementType = this.secondLevelMeasurementTypes.get(this.firstLevelTitleList.get(listPosition));

        // A new nested list is built on every call, and convertView is not reused. The
        // second-level getGroupView registers its listeners on the nested list that lays out its row.
        SecondLevelMeasurementTypeExpandableListView secondLevelELV = new SecondLevelMeasurementTypeExpandableListView(this.context);

        // The divider comes from a color resource and separates the third-level rows of the nested
        // list.
        secondLevelELV.setChildDivider(context.getResources().getDrawable(R.color.lightGrayMedium));
        secondLevelELV.setAdapter(new SecondLevelMeasurementTypeExpandableListAdapter(context, secondLevelMeasurementType));

        // Both built-in indicators are cleared because second-level rows draw their own arrow
        // (ivIndicator), which has its own click handling.
        secondLevelELV.setChildIndicator(null);
        secondLevelELV.setGroupIndicator(null);

        return secondLevelELV;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Each title has exactly one child, the nested list holding all of that title's
        // second-level entries, built in getChildView.
        return 1;
    }

    @Override
    public Object getGroup(int listPosition) {
        return this.firstLevelTitleList.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.firstLevelTitleList.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String listTitle = (String) getGroup(listPosition);


        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against parent for its layout params but not attached, since the list view
            // attaches the returned row itself.
            convertView = layoutInflater.inflate(R.layout.expandable_list_first_level, parent, false);
        }
        TextView listTitleTextView = convertView.findViewById(R.id.tvExpandableListTitle);
        listTitleTextView.setTypeface(null, Typeface.BOLD);
        listTitleTextView.setText(listTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }

    /**
     * Sends the row position and the checkbox state to updateWavelength; isChecked is read inside
     * onClick, after the CheckBox has already toggled, so it reports the new state.
     */
    private View.OnClickListener onCheckListener(final int position, final ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MeasurementTypeSelectionActivity) context).updateWavelength(position, holder.chkWavelength.isChecked());
            }
        };
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);

    }

    /**
     * Caches the widgets of the layout shared by second- and third-level rows; it is stored as the
     * row's tag so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {

        private final TextView tvBullet;
        private final TextView tvMeasurementType;
        private final TextView tvWavelength;
        private final ImageButton ibInfo;
        private final TextView tvPin;
        private final TextView tvDelete;
        private final SwipeLayout swipeLayout;
        private final ImageButton ibPin;
        private final CheckBox chkWavelength;
        private final ImageView ivIndicator;
        private final LinearLayout llSurface;

        public ViewHolder(View v) {

            tvMeasurementType = v.findViewById(R.id.tvExpandedListName);
            tvWavelength = v.findViewById(R.id.tvExpandedListWavelength);
            ibInfo = v.findViewById(R.id.ibInfo);
            tvPin = v.findViewById(R.id.tvPin);
            tvDelete = v.findViewById(R.id.tvDelete);
            swipeLayout = v.findViewById(R.id.swipe_layout);
            ibPin = v.findViewById(R.id.ibPin);
            chkWavelength = v.findViewById(R.id.chkWavelength);
            ivIndicator = v.findViewById(R.id.ivIndicator);
            llSurface = v.findViewById(R.id.llSurface);
            tvBullet = v.findViewById(R.id.tvBullet);

        }

    }

    /**
     * Adapter for one nested list: its groups are one title's second-level entries, and its
     * children come from the outer third-level map, looked up by each entry's name.
     */
    public class SecondLevelMeasurementTypeExpandableListAdapter extends BaseExpandableListAdapter {
        private final List<MeasurementTypeSelection> secondLevelHeaders;
        private Context context;

        public SecondLevelMeasurementTypeExpandableListAdapter(Context context, List<MeasurementTypeSelection> secondLevelHeaders) {
            this.context = context;
            this.secondLevelHeaders = secondLevelHeaders;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Logs on every lookup, so it runs on each group bind and on each group click.
            Logs.showInfoLog("GroupPosition", groupPosition + " / ");
            return this.secondLevelHeaders.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final MeasurementTypeSelection msType = (MeasurementTypeSelection) getGroup(groupPosition);

            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final ViewHolder holder;

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.expandable_list_second_or_third_level, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Entries with wavelengths become swipeable rows with pin and info actions, and
            // entries without wavelengths become plain checkbox rows.
            if (msType.wavelengths != null) {
                // type 1 is shown as an expandable header row
                if (msType.type != 1) {
                    // Non-header entries show their info button and wavelength text on a white
                    // background.
                    holder.tvMeasurementType.setText(msType.name);
                    holder.ibInfo.setVisibility(View.VISIBLE);
                    holder.ivIndicator.setVisibility(View.GONE);
                    holder.llSurface.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    holder.tvWavelength.setVisibility(View.VISIBLE);
                } else {
                    // Header entries get an upper-cased name and the expand arrow in place of the
                    // info button, on a gray background with no wavelength.
                    holder.tvMeasurementType.setText(msType.name.toUpperCase());
                    holder.ibInfo.setVisibility(View.GONE);
                    holder.ivIndicator.setVisibility(View.VISIBLE);
                    holder.llSurface.setBackgroundColor(ContextCompat.getColor(context, R.color.lightGray2));
                    holder.tvWavelength.setVisibility(View.GONE);
                }

                // Wavelength rows never show the checkbox; swiping reveals the pin action, and a
                // tap closes it again.
                holder.chkWavelength.setVisibility(View.GONE);
                holder.tvWavelength.setText(msType.wavelengths);
                holder.swipeLayout.setSwipeEnabled(true);
                holder.swipeLayout.setClickToClose(true);

                // A non-zero pinID marks the entry as pinned, so the pin icon shows and the swipe
                // action reads unpin; the tvPin listener below reads this label to choose setPin
                // or setUnPin.
                if (msType.pinID != 0) {
                    holder.ibPin.setVisibility(View.VISIBLE);
                    holder.tvPin.setText(R.string.unPin);
                } else {
                    holder.ibPin.setVisibility(View.INVISIBLE);
                    holder.tvPin.setText(R.string.pin);
                }
            } else {
                // Rows without wavelengths get no swipe, pin, info or arrow; both branches set
                // every widget they touch because a recycled row may still carry the other
                // branch's settings.
                holder.tvMeasurementType.setText(msType.name);
                holder.ibInfo.setVisibility(View.INVISIBLE);
                holder.tvWavelength.setVisibility(View.GONE);
                holder.ibPin.setVisibility(View.GONE);
                holder.ivIndicator.setVisibility(View.GONE);
                holder.llSurface.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                holder.swipeLayout.setSwipeEnabled(false);


                // The entry whose name equals the all string hides its checkbox with INVISIBLE,
                // which keeps the box's space in the layout, unlike GONE.
                if (msType.name.equals(context.getString(R.string.all))) {
                    holder.chkWavelength.setVisibility(View.INVISIBLE);
                } else {
                    holder.chkWavelength.setVisibility(View.VISIBLE);
                }
            }

            // Delete is never shown on second-level rows; only third-level rows that are not built
            // in offer it.
            holder.tvDelete.setVisibility(View.GONE);

            // The group position is written into the widgets' ids, replacing their layout ids, so
            // the listeners can find the entry; it is rewritten on every bind, so a recycled row
            // points at its current position.
            holder.ibInfo.setId(groupPosition);
            holder.tvPin.setId(groupPosition);

            holder.ivIndicator.setId(groupPosition);
            holder.chkWavelength.setId(groupPosition);
            // A new listener is attached on every bind and replaces the one from the row's
            // previous position.
            holder.chkWavelength.setOnClickListener(onCheckListener(groupPosition, holder));

            // The position is read from ibInfo's id at click time, and header entries (type 1)
            // open no info.
            holder.ibInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MeasurementTypeSelection methodType = secondLevelHeaders.get(holder.ibInfo.getId());

                    if (methodType.type != 1) {
                        ((MeasurementTypeSelectionActivity) context).showMethodTypeInfo(secondLevelHeaders.get(holder.ibInfo.getId()));
                    }


                }
            });

            holder.tvPin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The swipe is closed before the activity is told to pin or unpin.
                    holder.swipeLayout.close();

                    // The label set by the pinID check decides the action: the pin text means the
                    // entry is not pinned yet, so the tap pins it, and any other label unpins it.
                    if (holder.tvPin.getText().toString().equals(context.getString(R.string.pin))) {
                        ((MeasurementTypeSelectionActivity) context).setPin(holder.tvPin.getId());
                    } else {
                        ((MeasurementTypeSelectionActivity) context).setUnPin(holder.tvPin.getId());
                    }

                }
            });

            // The nested list laying out this row is the one this adapter serves.
            final ExpandableListView secondLevelList = (ExpandableListView) parent;

            holder.ivIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the arrow expands or collapses the row, as tapping the row does.
                    if (secondLevelList.isGroupExpanded(groupPosition)) {
                        secondLevelList.collapseGroup(groupPosition);
                    } else {
                        secondLevelList.expandGroup(groupPosition);
                    }
                }
            });

            // The expand and collapse listeners do nothing; every bind sets them again, replacing
            // whatever the nested list held before.
            SecondLevelMeasurementTypeExpandableListView.OnGroupExpandListener onGroupExpandListener = new SecondLevelMeasurementTypeExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                }
            };
            secondLevelList.setOnGroupExpandListener(onGroupExpandListener);

            SecondLevelMeasurementTypeExpandableListView.OnGroupCollapseListener  onGroupCollapseListener = new SecondLevelMeasurementTypeExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {

                }
            };

            secondLevelList.setOnGroupCollapseListener(onGroupCollapseListener);

            // A child click hands the tapped third-level entry to selectMeasurementType, and
            // returning false keeps the list's own click handling.
            SecondLevelMeasurementTypeExpandableListView.OnChildClickListener onChildClickListener = new SecondLevelMeasurementTypeExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {

                    MeasurementTypeSelection measurementType = (MeasurementTypeSelection) getChild(groupPosition, childPosition);

                    ((MeasurementTypeSelectionActivity) context).selectMeasurementType(measurementType);

                    return false;
                }
            };

            secondLevelList.setOnChildClickListener(onChildClickListener);

            // A group click selects only type 2 entries directly; returning false lets the list
            // still expand or collapse the group as usual.
            SecondLevelMeasurementTypeExpandableListView.OnGroupClickListener onGroupClickListener = new SecondLevelMeasurementTypeExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {

                    MeasurementTypeSelection msType = (MeasurementTypeSelection) getGroup(groupPosition) ;

                    if (msType.type == 2){
                        ((MeasurementTypeSelectionActivity)context).selectMeasurementType(msType);
                    }

                    return false;
                }
            };

            secondLevelList.setOnGroupClickListener(onGroupClickListener);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts the third-level entries for the group's name, with 0 when the name has no
            // key; for example, a name mapped to three entries gives 3, and an unmapped name gives
            // 0.
            return (thirdLevelMeasurementTypes.get(this.secondLevelHeaders.get(groupPosition).name) == null)
                    ? 0
                    : thirdLevelMeasurementTypes.get(this.secondLevelHeaders.get(groupPosition).name).size();
        }

        @Override
        public View getChildView(int groupPosition, final int expandedListPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final MeasurementTypeSelection thirdLevelMeasurementType = (MeasurementTypeSelection) getChild(groupPosition, expandedListPosition);

            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final ViewHolder holder;

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.expandable_list_second_or_third_level, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Third-level rows always look the same: light gray background, bullet and wavelength
            // shown, checkbox hidden, pin icon invisible, and the pin action removed.
            holder.llSurface.setBackgroundColor(ContextCompat.getColor(context, R.color.lightGrayLow));
            holder.tvMeasurementType.setText(thirdLevelMeasurementType.name);
            holder.tvWavelength.setText(thirdLevelMeasurementType.wavelengths);
            holder.ibInfo.setVisibility(View.VISIBLE);
            holder.tvWavelength.setVisibility(View.VISIBLE);
            holder.chkWavelength.setVisibility(View.GONE);
            holder.swipeLayout.setSwipeEnabled(true);
            holder.swipeLayout.setClickToClose(true);
            holder.ibPin.setVisibility(View.INVISIBLE);
            holder.tvPin.setVisibility(View.GONE);
            holder.tvBullet.setVisibility(View.VISIBLE);

            // Built-in entries cannot be deleted, so only the other entries show delete when
            // swiped.
            if (thirdLevelMeasurementType.isBuildIn) {

                holder.tvDelete.setVisibility(View.GONE);

            } else {

                holder.tvDelete.setVisibility(View.VISIBLE);
            }

            // The child position goes in the id and the group position in the tag, and listeners
            // need both to find the entry; for example, tag 2 with id 0 means the first child of
            // the third second-level entry.
            holder.ibInfo.setId(expandedListPosition);
            holder.ibInfo.setTag(groupPosition);

            holder.tvDelete.setId(expandedListPosition);

            holder.tvDelete.setTag(groupPosition);

            holder.chkWavelength.setId(expandedListPosition);
            holder.chkWavelength.setOnClickListener(onCheckListener(expandedListPosition, holder));

            holder.ibInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is looked up again at click time from the stored tag and id
                    // instead of being captured, so it matches the row's latest bind.
                    MeasurementTypeSelection methodType = thirdLevelMeasurementTypes.get(
                            secondLevelHeaders.get((int) holder.ibInfo.getTag()).name)
                            .get(holder.ibInfo.getId());

                    ((MeasurementTypeSelectionActivity) context).showMethodTypeInfo(methodType);
                }
            });

            holder.tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the swipe first, then re-reads the entry from the tag and id and
                    // passes its mID and name to showDeleteConfirmation.
                    holder.swipeLayout.close();
                    int mid = thirdLevelMeasurementTypes
                            .get(secondLevelHeaders.get((int) holder.tvDelete.getTag()).name)
                            .get(holder.tvDelete.getId()).mID;

                    String methodTypeName = thirdLevelMeasurementTypes
                            .get(secondLevelHeaders.get((int) holder.tvDelete.getTag()).name)
                            .get(holder.tvDelete.getId()).name;


                    ((MeasurementTypeSelectionActivity) context).showDeleteConfirmation(mid, methodTypeName);
                }
            });

            return convertView;
        }

        @Override
        public int getGroupCount() {
            return this.secondLevelHeaders.size();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Called only for groups whose getChildrenCount is above zero, so the map lookup for
            // the name is not null here.
            return thirdLevelMeasurementTypes.get(this.secondLevelHeaders.get(groupPosition).name).get(childPosition);
        }
    }

    /**
     * The nested list placed as the single child of each first-level group.
     */
    public class SecondLevelMeasurementTypeExpandableListView extends ExpandableListView {


        public SecondLevelMeasurementTypeExpandableListView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height spec is replaced with an AT_MOST bound, so the nested list measures the
            // height its rows need rather than the height offered by the outer row.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(999999, MeasureSpec.AT_MOST));
        }
    }
}
