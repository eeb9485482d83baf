package com.elrotia.noellay.photopette.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.util.GifView;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;

/**
 * A simple {@link Fragment} subclass.
 */
public class TutorialFragment extends Fragment {
    private static final String TUTORIAL_ID = "tutorialId";
    /**
     * The id is stored in the arguments bundle, so it is restored when the system recreates the
     * fragment through the empty constructor.
     */
    public static TutorialFragment newInstance(int tutorialId) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(TUTORIAL_ID, tutorialId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared by all instances. Set to the step's id when a visible hint arrives before the view
     * exists, and reset to 0 after every onCreateView.
     */
    public static int pendingVisibleTutorialId = 0;
    private View rootView;
    private GifView pGif;
    private TextView tvDescription;
    private int tutorialId;

    public TutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, tutorialId stays 0, so no case below matches and neither text nor
        // animation is set.
        if (getArguments() != null && getArguments().containsKey(TUTORIAL_ID))
            tutorialId  = getArguments().getInt(TUTORIAL_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tutorial_fragment, container, false);

        // The integer division runs first. For example, element 1 = 1920 gives 1920/40 = 48, times
        // 19 = 912. The width is then 912*0.56 = 510.72, truncated to 510.
        int height = Utils.getScreenSize(getActivity())[1]/40*19;

        pGif = rootView.findViewById(R.id.pGif);
        tvDescription = rootView.findViewById(R.id.tvDescription);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(height*0.56),height);
        pGif.setLayoutParams(layoutParams);

        Logs.showInfoLog("Sam onCreate", tutorialId);

        switch (tutorialId) {
            case 1:
                tvDescription.setText(Utils.getSpannedText(getString(R.string.tuturialStep1)));
                pGif.setMovieResource(R.drawable.step1);
                // The animation is paused unless pendingVisibleTutorialId equals this id, that is
                // unless an early visible hint came for this step.
                if (pendingVisibleTutorialId != tutorialId || pGif.isPaused())
                    pGif.setPaused(true);
                break;
            case 2:
                tvDescription.setText(Utils.getSpannedText(getString(R.string.tutorialStep2)));
                pGif.setMovieResource(R.drawable.step2);
                if (pendingVisibleTutorialId != tutorialId || pGif.isPaused())
                    pGif.setPaused(true);
                break;
            case 3:
                tvDescription.setText(Utils.getSpannedText(getString(R.string.tutorialStep3)));
                pGif.setMovieResource(R.drawable.step3);
                if (pendingVisibleTutorialId != tutorialId || pGif.isPaused())
                    pGif.setPaused(true);
                break;
        }
        // Clears the pending hint so it affects only the view just created.
        TutorialFragment.pendingVisibleTutorialId = 0;
        return rootView;
    }

    /**
     * This may be called before onCreate and onCreateView. In that case there is no GifView to
     * pause or resume, and only pendingVisibleTutorialId records a visible hint, with the step's
     * id from the arguments.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (pGif != null) {
            if (visible)
                pGif.setPaused(false);
            else
                pGif.setPaused(true);
        } else if (visible) {
            TutorialFragment.pendingVisibleTutorialId = getArguments().getInt(TUTORIAL_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
