package com.elrotia.noellay.photopette.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text box with an arrow pointing at its anchor. A touch on it or outside it closes it.
 */
public class PopupWindowWithArrow {
    /**
     * Type 1 is a result's warning; any other type (4 for the cuvette tip) is information.
     */
    private static final int TYPE_WARNING = 1;
    /**
     * Position 2 shows the box above the anchor with the arrow underneath; any other shows it
     * below with the arrow on top.
     */
    private static final int POSITION_ABOVE = 2;

    private static final int WARNING_COLOR = 0xFFBF360C;
    private static final int INFO_COLOR = 0xFF424242;

    private final Context context;
    private final int color;
    private final String text;

    public PopupWindowWithArrow(Context context, int type, String text) {
        this.context = context;
        this.color = type == TYPE_WARNING ? WARNING_COLOR : INFO_COLOR;
        this.text = text;
    }

    /**
     * focusable is handed to the PopupWindow: true lets the popup take key focus.
     */
    public void showToolTip(View anchor, int pos, boolean focusable) {
        float density = context.getResources().getDisplayMetrics().density;

        TextView tvArrow = new TextView(context);
        tvArrow.setText(pos == POSITION_ABOVE ? "\u25BC" : "\u25B2");
        tvArrow.setTextColor(color);
        tvArrow.setIncludeFontPadding(false);

        TextView tvText = new TextView(context);
        tvText.setText(text);
        tvText.setTextColor(Color.WHITE);
        tvText.setBackgroundColor(color);
        int padding = (int) (8 * density);
        tvText.setPadding(padding, padding, padding, padding);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (pos == POSITION_ABOVE) {
            content.addView(tvText);
            content.addView(tvArrow);
        } else {
            content.addView(tvArrow);
            content.addView(tvText);
        }

        // The arrow sits over the middle of the anchor; the box starts at the anchor's left edge.
        tvArrow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        ((LinearLayout.LayoutParams) tvArrow.getLayoutParams()).leftMargin = Math.max(0, (anchor.getWidth() - tvArrow.getMeasuredWidth()) / 2);

        final PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        // A background is needed for outside touches to reach the popup on older versions.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        if (pos == POSITION_ABOVE) {
            // Measured at most screen wide, as the window will be, so wrapped lines count.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
            content.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            popupWindow.showAsDropDown(anchor, 0, -(anchor.getHeight() + content.getMeasuredHeight()));
        } else {
            popupWindow.showAsDropDown(anchor);
        }
    }
}
