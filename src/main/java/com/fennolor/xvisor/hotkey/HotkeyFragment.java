/*
 * Fragment that only shows the fragment_hotkey layout; it keeps no state and receives no network
 * callbacks.
 */
package com.fennolor.xvisor.hotkey;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.xvisor.R;

public class HotkeyFragment extends Fragment {
    public HotkeyFragment() {
        // Required empty public constructor
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hotkey, container, false);
    }
}
