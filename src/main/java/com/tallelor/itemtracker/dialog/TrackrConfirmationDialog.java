/*
 * Shows a title-less dialog with an enable-notifications button and a close cross. The button
 * press goes to a caller-supplied click listener, and every dismissal goes to a caller-supplied
 * dismiss listener. The caller registers both listeners with the setters before the dialog is
 * shown. onCreateDialog stores the created Dialog so that onClick can pass it to the click
 * listener as its DialogInterface.
 */
package com.tallelor.itemtracker.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.tallelor.itemtracker.R;

public class TrackrConfirmationDialog extends DialogFragment
        implements View.OnClickListener {

    private ImageView imageviewCross;
    private Button buttonEnableNotifications;
    private Dialog dialog;
    private DialogInterface.OnClickListener onClickListener;
    private DialogInterface.OnDismissListener onDismissListener;


    /**
     * STYLE_NO_TITLE with theme 0 drops the title bar and keeps the default dialog theme.
     */
    public TrackrConfirmationDialog() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because onClick reports this Dialog, not the fragment, to the click
        // listener.
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trackr_confirmation_dialog,
                container, false);

        //Enable notifications
        buttonEnableNotifications = (Button) view.findViewById(R.id.button_enable_notifications);
        imageviewCross = (ImageView) view.findViewById(R.id.imageview_cross);

        buttonEnableNotifications.setOnClickListener(this);
        imageviewCross.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The positive listener runs before dismiss(), so the dialog is still showing when it is
        // called. Both branches end in onDismiss.
        if (view == buttonEnableNotifications) {
            if (onClickListener != null)
                onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            dismiss();
        } else if (view == imageviewCross) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller's listener runs before the fragment's own dismiss handling in super.
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        onClickListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }
}
