/*
 * Keeps a typed reference to the host FragmentActivity while the fragment is attached, for
 * subclasses to reach through getFragmentActivity.
 */
package me.targa.iptvbr.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class BaseFragment extends Fragment {

    protected FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity)
            activity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    protected FragmentActivity getFragmentActivity() {
        // Covers calls made before onAttach set the field by casting whatever getContext returns.
        if (activity == null)
            activity = (FragmentActivity) getContext();
        return activity;
    }
}
