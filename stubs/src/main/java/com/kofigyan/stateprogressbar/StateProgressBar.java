// Stand-in for the StateProgressBar library's view (library not served here): draws one numbered circle
// per state on a line, fills the states up to the current one (all of them once all are completed) and
// writes each state's description under its circle.
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StateProgressBar extends View {
    public enum StateNumber {
        TWO(2), THREE(3), FOUR(4), FIVE(5);

        private final int value;

        StateNumber(int value) {
            this.value = value;
        }
    }

    private static final int DONE_COLOR = Color.rgb(0, 150, 136);
    private static final int TODO_COLOR = Color.rgb(189, 189, 189);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private int maxStateNumber = 4;
    private int currentStateNumber = 1;
    private boolean allStatesCompleted;
    private String[] stateDescriptionData = new String[0];

    public StateProgressBar(Context context, AttributeSet attrs) {
        // Reads no custom layout attributes, unlike the library's view, so the state count,
        // current state, colours and sizes come only from the setters and the fixed values here.
        super(context, attrs);
    }

    public void setMaxStateNumber(StateNumber maxStateNumber) {
        this.maxStateNumber = maxStateNumber.value;
        invalidate();
    }

    public void setCurrentStateNumber(StateNumber currentStateNumber) {
        this.currentStateNumber = currentStateNumber.value;
        invalidate();
    }

    public void setAllStatesCompleted(boolean allStatesCompleted) {
        this.allStatesCompleted = allStatesCompleted;
        invalidate();
    }

    public void setStateDescriptionData(String[] stateDescriptionData) {
        this.stateDescriptionData = stateDescriptionData;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (56 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 12 * density;
        float step = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) maxStateNumber;
        float y = getPaddingTop() + radius + 2 * density;
        int done = allStatesCompleted ? maxStateNumber : currentStateNumber;

        paint.setStrokeWidth(4 * density);
        paint.setColor(TODO_COLOR);
        canvas.drawLine(centerX(0, step), y, centerX(maxStateNumber - 1, step), y, paint);
        paint.setColor(DONE_COLOR);
        canvas.drawLine(centerX(0, step), y, centerX(Math.min(done, maxStateNumber) - 1, step), y, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * density);
        for (int i = 0; i < maxStateNumber; i++) {
            float x = centerX(i, step);
            paint.setColor(i < done ? DONE_COLOR : TODO_COLOR);
            canvas.drawCircle(x, y, radius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(i + 1), x, y - (paint.ascent() + paint.descent()) / 2, paint);
            if (i < stateDescriptionData.length) {
                paint.setColor(i == currentStateNumber - 1 ? DONE_COLOR : Color.GRAY);
                canvas.drawText(stateDescriptionData[i], x, y + radius + 16 * density, paint);
            }
        }
    }

    private float centerX(int index, float step) {
        return getPaddingLeft() + step * (index + 0.5f);
    }
}
