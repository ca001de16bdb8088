/*
 * Builds a Snackbar with custom colors whose message text, when tapped, runs an optional listener
 * and then dismisses the bar.
 */
package com.fennolor.xvisor.utils;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.fennolor.xvisor.R;

public class CustomSnackbar {
    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;
    public static final int LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE;
    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;

    /**
     * bgColorId and textColor are passed straight to setBackgroundColor and setTextColor, so both
     * must be color values, not resource ids; textId is looked up in the view's resources.
     */
    public static Snackbar make(View view, int textId, int duration, int bgColorId, int textColor, final View.OnClickListener listener) {
        final Snackbar snackbar = Snackbar.make(view, view.getResources().getText(textId), duration);

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(bgColorId);
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
        tv.setBackgroundColor(bgColorId);
        tv.setTextColor(textColor);
        tv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(listener != null) listener.onClick(view);
                snackbar.dismiss();
            }
        });

        return snackbar;
    }
}
