/*
 * Shows a dialog with a message, a colour picker with a saturation/value bar, and OK and Cancel
 * buttons, all set from the arguments given to newInstance. The picked colour is kept in mColor as
 * the user drags, and either button passes the result to the registered ConfirmListener before the
 * dialog closes. The listener sees true for OK and false for Cancel, and can read getColor and
 * getDialogId from the dialog it is handed.
 */
package com.rey.torquetheme;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.rey.torquetheme602.R;

import java.lang.ref.WeakReference;

public class ColorDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Callback for the button result; confirmed is true for OK and false for Cancel.
     */
    public interface ConfirmListener {
        void confirm(ColorDialogFragment dialog, boolean confirmed);
    }

    public static final String TAG = ColorDialogFragment.class.getSimpleName();
    /**
     * Held weakly, so the dialog does not keep the listener alive; if it has been collected, the
     * buttons still close the dialog but nothing is notified. It is not saved with the fragment,
     * so a recreated dialog needs setListener again.
     */
    private WeakReference<ConfirmListener> listener;
    private static final String ARG_MESSAGE = "MESSAGE";
    private static final String ARG_ID = "ID";
    private static final String ARG_COLOR = "COLOR";
    /**
     * Starts as the argument colour in onCreateView and then follows every picker change; getColor
     * returns it.
     */
    private int mColor;

    /**
     * The id lets one listener tell several dialogs apart through getDialogId.
     */
    public static ColorDialogFragment newInstance(int id, String message, int color) {
        ColorDialogFragment f = new ColorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_ID, id);
        args.putInt(ARG_COLOR, color);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title area, so the layout's message view is the only heading.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Closing by an outside touch does not pass through onClick, so no confirm call is made
        // for it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_color, container, false);
        TextView tv_text = (TextView)v.findViewById(R.id.color_tv_message);
        Button bt_ok = (Button)v.findViewById(R.id.color_bt_ok);
        Button bt_cancel = (Button)v.findViewById(R.id.color_bt_cancel);
        ColorPicker cp = (ColorPicker)v.findViewById(R.id.color_cp);
        SVBar svb = (SVBar)v.findViewById(R.id.color_svb);

        bt_ok.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);

        tv_text.setText(getArguments().getString(ARG_MESSAGE));
        // Reset from the arguments each time the view is built, so a rebuilt view starts again
        // from the initial colour.
        mColor = getArguments().getInt(ARG_COLOR);

        // Links the bar to the picker so saturation and value changes reach the picker's colour.
        cp.addSVBar(svb);
        // Both the old and the current colour start at the argument value, so an untouched dialog
        // returns the colour it was given.
        cp.setOldCenterColor(mColor);
        cp.setColor(mColor);

        cp.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                mColor = color;
            }
        });

        return v;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public int getDialogId() {
        return getArguments().getInt(ARG_ID);
    }

    public int getColor() {
        return mColor;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.color_bt_cancel:
                bt_cancelClicked();
                break;
            case R.id.color_bt_ok:
                bt_okClicked();
                break;
        }
    }

    /**
     * The listener runs before dismiss, while the dialog still holds the chosen colour.
     */
    private void bt_okClicked() {
        if(listener != null && listener.get() != null) {
            listener.get().confirm(this, true);
        }
        dismiss();
    }

    private void bt_cancelClicked() {
        if(listener != null && listener.get() != null) {
            listener.get().confirm(this, false);
        }
        dismiss();
    }
}
