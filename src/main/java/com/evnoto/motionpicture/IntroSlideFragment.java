/*
 * One onboarding slide whose whole content is a single layout resource id, passed in through the
 * arguments bundle and inflated when the view is created.
 */
package com.evnoto.motionpicture;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class IntroSlideFragment extends Fragment {
    private int layoutResId;

    public IntroSlideFragment() {
    }

    /**
     * Use this rather than the empty constructor: the id travels in the arguments, which the
     * framework restores when it recreates the fragment.
     */
    public static IntroSlideFragment newInstance(int layoutResId) {
        IntroSlideFragment fragment = new IntroSlideFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("layoutResId", layoutResId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("layoutResId")) {
            // Without the key, layoutResId stays 0 and onCreateView inflates with that id.
            layoutResId = getArguments().getInt("layoutResId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(layoutResId, container, false);
    }
}
