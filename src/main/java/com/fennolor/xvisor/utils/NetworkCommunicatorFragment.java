/*
 * Fragment base type that must implement every NetworkCommunicator connection callback.
 */
package com.fennolor.xvisor.utils;

import android.support.v4.app.Fragment;

public abstract class NetworkCommunicatorFragment extends Fragment implements NetworkCommunicator.NetworkListener  {
}
