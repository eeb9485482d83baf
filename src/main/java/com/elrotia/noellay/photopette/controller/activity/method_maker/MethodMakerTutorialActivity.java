/*
 * Swaps the tutorial's fragment pages for views built in code, while TutorialActivity keeps its
 * Skip and Next handling. The pager asks this adapter for a page count and for each page; the
 * adapter creates a TextView per string id and adds it to the pager's container, then removes it
 * when the pager drops that page.
 */
package com.elrotia.noellay.photopette.controller.activity.method_maker;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.splash.TutorialActivity;

/**
 * The method maker tutorial, started from MethodMakerFragment: the controls of TutorialActivity
 * over pages of text, one a step. It gets no "from", so ending it just closes it.
 */
public class MethodMakerTutorialActivity extends TutorialActivity {

    /**
     * The page order follows this array, and Next ends the tutorial once the current page is the
     * last index, 3 here.
     */
    private final int[] steps = {R.string.methodMakerTutorialStep1, R.string.methodMakerTutorialStep2,
            R.string.methodMakerTutorialStep3, R.string.methodMakerTutorialStep4};

    @Override
    protected PagerAdapter getPagerAdapter() {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return steps.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own TextView, so matching is by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView tvStep = new TextView(MethodMakerTutorialActivity.this);
                tvStep.setGravity(Gravity.CENTER);
                // These padding values are raw pixels, not dp.
                tvStep.setPadding(48, 48, 48, 48);
                tvStep.setText(steps[position]);
                container.addView(tvStep);
                return tvStep;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // This undoes the addView in instantiateItem; without it, discarded pages would
                // stay in the container.
                container.removeView((View) object);
            }
        };
    }
}
