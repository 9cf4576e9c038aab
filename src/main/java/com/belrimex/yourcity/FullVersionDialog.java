/*
 * A settings dialog that shows the full-version text with a Play Store button; closing it with
 * that button flips the boolean stored for this preference.
 */
package com.belrimex.yourcity;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FullVersionDialog extends DialogPreference {
	private Context context;

    public FullVersionDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setPositiveButtonText("Play Store");
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(context);
        // Padding is in pixels and text size in scaled pixels, as TextView takes them.
        text.setPadding(24, 24, 24, 24);
        text.setTextSize(16);
        text.setText(R.string.fullVerDialog);
        layout.addView(text, new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT));
        
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The stored value reads as false when nothing is stored yet, so the first positive
            // close stores true and the next one stores false again.
            persistBoolean(!getPersistedBoolean(false));
        }
    }	
}
