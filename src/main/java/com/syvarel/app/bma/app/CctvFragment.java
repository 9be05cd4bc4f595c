/*
 * Gives every page typed access to its host CctvActivity and to the shared CctvApplication, and
 * can hide the soft keyboard for a field. Both helpers cast the host, so the fragment must be
 * attached to a CctvActivity when they are called.
 */
package com.syvarel.app.bma.app;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's pages.
 */
public class CctvFragment extends Fragment {

    public CctvApplication getApp() {
        return getCctvActivity().getApp();
    }

    public CctvActivity getCctvActivity() {
        return (CctvActivity) getActivity();
    }

    public void hideKeyboard(EditText view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
