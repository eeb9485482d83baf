// Stand-in for MPAndroidChart's CombinedChart (library not served here): draws the line and scatter data
// sets of its CombinedData in the set draw order, with value labels, grid lines and a legend, and tells its
// listener which drawn entry lies nearest to a tap. Nothing is animated, zoomed or scrolled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends View directly, whereas the library's CombinedChart derives from BarLineChartBase, so
 * none of that base's methods or renderers exist here.
 */
public class CombinedChart extends View {
    /**
     * Only line and scatter kinds exist; the library's enum also has BAR, BUBBLE and CANDLE.
     */
    public enum DrawOrder { LINE, SCATTER }

    /** Text size and gaps in dp; a tap selects the nearest entry up to this many dp away. */
    private static final float TEXT_SIZE = 10f, GAP = 6f, MAX_HIGHLIGHT_DISTANCE = 500f;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat labelFormat = new DecimalFormat("0.##");
    private final float density = getResources().getDisplayMetrics().density;
    private final RectF plot = new RectF();
    private DrawOrder[] drawOrder = {DrawOrder.LINE, DrawOrder.SCATTER};
    private boolean drawGridBackground;
    private boolean drawBarShadow;
    private boolean scaleEnabled = true;
    private CombinedData data;
    private OnChartValueSelectedListener listener;
    private float minX, maxX, minY, maxY;

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * These three flags are only stored, never read: no grid background is filled and no pinch or
     * drag scaling happens, unlike the library.
     */
    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setDrawBarShadow(boolean drawBarShadow) {
        this.drawBarShadow = drawBarShadow;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    /** Only the kinds named here are drawn and selectable, the later ones on top. */
    public void setDrawOrder(DrawOrder[] drawOrder) {
        this.drawOrder = drawOrder;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public CombinedData getData() {
        return data;
    }

    public void setData(CombinedData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        List<List<DataSet>> legendRows = layoutChart();
        paint.setStrokeWidth(density);
        if (axisLeft.isEnabled()) {
            drawYAxis(canvas, axisLeft, plot.left - GAP * density, Paint.Align.RIGHT);
        }
        if (axisRight.isEnabled()) {
            drawYAxis(canvas, axisRight, plot.right + GAP * density, Paint.Align.LEFT);
        }
        if (xAxis.isEnabled()) {
            drawXAxis(canvas);
        }
        // No value text is drawn beside entries, unlike the library, which draws each entry's
        // value unless that is turned off.
        for (DrawOrder kind : drawOrder) {
            for (DataSet set : dataSets(kind)) {
                if (set instanceof LineDataSet) {
                    drawLineDataSet(canvas, (LineDataSet) set);
                } else {
                    drawScatterDataSet(canvas, (ScatterDataSet) set);
                }
            }
        }
        drawLegend(canvas, legendRows);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // A short tap selects a value; a long press is left to the long-click listener.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null && data != null
                && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
            selectValueAt(event.getX(), event.getY());
        }
        return true;
    }

    private void selectValueAt(float x, float y) {
        layoutChart();
        Entry nearest = null;
        int nearestDataSetIndex = -1;
        double nearestDistance = MAX_HIGHLIGHT_DISTANCE * density;
        for (DrawOrder kind : drawOrder) {
            List<? extends DataSet> sets = dataSets(kind);
            for (int i = 0; i < sets.size(); i++) {
                for (Entry e : sets.get(i).getEntries()) {
                    double distance = Math.hypot(toX(e.getX()) - x, toY(e.getY()) - y);
                    if (distance < nearestDistance) {
                        nearest = e;
                        nearestDataSetIndex = i;
                        nearestDistance = distance;
                    }
                }
            }
        }
        if (nearest == null) {
            listener.onNothingSelected();
        } else {
            listener.onValueSelected(nearest, new Highlight(nearest.getX(), nearest.getY(), nearestDataSetIndex));
        }
    }

    private List<? extends DataSet> dataSets(DrawOrder kind) {
        if (kind == DrawOrder.LINE && data.getLineData() != null) {
            return data.getLineData().getDataSets();
        }
        if (kind == DrawOrder.SCATTER && data.getScatterData() != null) {
            return data.getScatterData().getDataSets();
        }
        return Collections.emptyList();
    }

    /**
     * Works out the value ranges (the x-axis's fixed range where set, the drawn entries otherwise, with
     * a tenth of the y-range added above and below) and the plot area left beside the axis labels and
     * above the legend. Returns the legend's rows of data sets.
     */
    private List<List<DataSet>> layoutChart() {
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        List<List<DataSet>> legendRows = new ArrayList<>();
        List<DataSet> row = new ArrayList<>();
        float rowWidth = 0;
        paint.setTextSize(TEXT_SIZE * density);
        for (DrawOrder kind : drawOrder) {
            for (DataSet set : dataSets(kind)) {
                for (Entry e : set.getEntries()) {
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                }
                float itemWidth = legendItemWidth(set);
                if (legend.isWordWrapEnabled() && !row.isEmpty() && rowWidth + itemWidth > getWidth()) {
                    legendRows.add(row);
                    row = new ArrayList<>();
                    rowWidth = 0;
                }
                row.add(set);
                rowWidth += itemWidth;
            }
        }
        if (!row.isEmpty()) {
            legendRows.add(row);
        }
        if (minX > maxX) {
            minX = minY = 0;
            maxX = maxY = 1;
        }
        // Only the x-axis's fixed bounds apply; both y-axes share one range from all entries,
        // unlike the library, where each data set follows its own left or right axis.
        if (!Float.isNaN(xAxis.getAxisMinimum())) {
            minX = xAxis.getAxisMinimum();
        }
        if (!Float.isNaN(xAxis.getAxisMaximum())) {
            maxX = xAxis.getAxisMaximum();
        }
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        float space = (maxY - minY) / 10;
        minY -= space > 0 ? space : 1;
        maxY += space > 0 ? space : 1;

        float gap = GAP * density;
        float lineHeight = paint.getTextSize() + gap;
        float labelWidth = Math.max(paint.measureText(labelFormat.format(minY)), paint.measureText(labelFormat.format(maxY))) + gap;
        plot.set(gap + (axisLeft.isEnabled() ? labelWidth : 0),
                gap + paint.getTextSize() / 2,
                getWidth() - gap - (axisRight.isEnabled() ? labelWidth : 0),
                getHeight() - gap - legendRows.size() * lineHeight - (xAxis.isEnabled() ? lineHeight : 0));
        return legendRows;
    }

    private float toX(float x) {
        return plot.left + (x - minX) / (maxX - minX) * plot.width();
    }

    private float toY(float y) {
        return plot.bottom - (y - minY) / (maxY - minY) * plot.height();
    }

    /** A step of 1, 2 or 5 times a power of ten that gives about five labels, and at least minStep. */
    private static float labelStep(float range, float minStep) {
        float raw = Math.max(range / 5, minStep);
        float magnitude = (float) Math.pow(10, Math.floor(Math.log10(raw)));
        for (float factor : new float[]{1, 2, 5}) {
            if (factor * magnitude >= raw) {
                return factor * magnitude;
            }
        }
        return 10 * magnitude;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float labelX, Paint.Align align) {
        float step = labelStep(maxY - minY, axis.getGranularity());
        float first = (float) Math.ceil(minY / step) * step;
        paint.setTextAlign(align);
        for (int i = 0; first + i * step <= maxY; i++) {
            float value = first + i * step;
            float y = toY(value);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(plot.left, y, plot.right, y, paint);
            }
            if (axis.isDrawTopYLabelEntryEnabled() || value + step <= maxY) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(labelFormat.format(value), labelX, y + paint.getTextSize() / 3, paint);
            }
        }
    }

    private void drawXAxis(Canvas canvas) {
        float step = labelStep(maxX - minX, xAxis.getGranularity());
        float first = (float) Math.ceil(minX / step) * step;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; first + i * step <= maxX; i++) {
            float value = first + i * step;
            float x = toX(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, plot.top, x, plot.bottom, paint);
            }
            paint.setColor(Color.DKGRAY);
            // X labels always go below the plot, whatever position the axis has; the library's
            // default is the top.
            canvas.drawText(labelFormat.format(value), x, plot.bottom + paint.getTextSize() + GAP * density / 2, paint);
        }
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
    }

    private void drawLineDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getEntries();
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * density);
        for (int i = 1; i < entries.size(); i++) {
            canvas.drawLine(toX(entries.get(i - 1).getX()), toY(entries.get(i - 1).getY()),
                    toX(entries.get(i).getX()), toY(entries.get(i).getY()), paint);
        }
        paint.setStrokeWidth(density);
        paint.setColor(set.getCircleColor());
        for (Entry e : entries) {
            canvas.drawCircle(toX(e.getX()), toY(e.getY()), set.getCircleRadius() * density, paint);
        }
    }

    private void drawScatterDataSet(Canvas canvas, ScatterDataSet set) {
        float half = set.getScatterShapeSize() * density / 2;
        paint.setColor(set.getColor());
        for (Entry e : set.getEntries()) {
            float x = toX(e.getX());
            float y = toY(e.getY());
            if (set.getScatterShape() == ScatterChart.ScatterShape.CIRCLE) {
                canvas.drawCircle(x, y, half, paint);
            } else {
                canvas.drawRect(x - half, y - half, x + half, y + half, paint);
            }
        }
    }

    private float legendItemWidth(DataSet set) {
        return paint.getTextSize() * 1.5f + paint.measureText(set.getLabel()) + GAP * density;
    }

    /** Each row centred below the x-axis labels: a colour square, then the data set's label. */
    private void drawLegend(Canvas canvas, List<List<DataSet>> legendRows) {
        float size = paint.getTextSize();
        float y = getHeight() - GAP * density - (legendRows.size() - 1) * (size + GAP * density);
        paint.setTextAlign(Paint.Align.LEFT);
        for (List<DataSet> row : legendRows) {
            float rowWidth = 0;
            for (DataSet set : row) {
                rowWidth += legendItemWidth(set);
            }
            // Rows are always centred, while the library's legend aligns left by default.
            float x = (getWidth() - rowWidth) / 2;
            for (DataSet set : row) {
                paint.setColor(set.getColor());
                canvas.drawRect(x, y - size, x + size, y, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(set.getLabel(), x + size * 1.5f, y, paint);
                x += legendItemWidth(set);
            }
            y += size + GAP * density;
        }
    }
}
