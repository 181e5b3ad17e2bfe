/*
 * Builds a permission-style alert dialog fragment on the dialog_trackr_alert layout. Optional
 * parts are an icon, title, styled message, single-choice list, rating bar, feedback field, one
 * positive and one negative button, a footer text button, a footer message and a close icon.
 * Setters store values, and onCreateView shows each part whose value is set and hides the rest.
 * Button clicks pass the Dialog created in onCreateDialog to the caller's DialogInterface
 * listeners. With items, the inner adapter records the tapped row in lastCheckedPosition; that
 * enables the positive button and becomes the positive listener's 'which' argument.
 */
package com.tallelor.itemtracker.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tallelor.itemtracker.R;

/**
 * onCreateView reads the setter values once, so they must be set before the dialog is shown;
 * changes made later are not applied.
 */
public class TrackRPermissionsAlertDialog extends DialogFragment {

    /**
     * Zero means no image or no message style; the int fields start at it by default.
     */
    private static final int NO_RESOURCE_ID = 0;

    private String title;
    private String[] items;
    private String message;
    private int imageResourceId;
    private int messageStyleID;
    private String positiveText;
    private String negativeText;
    private String footerMessage;
    private String footerButtonText;
    private View view;
    /**
     * Stays -1 until a row is tapped or setLastCheckedPosition is called.
     */
    private int lastCheckedPosition = -1;
    private boolean makeEditText = false;
    private boolean isNotDismissible = false;
    /**
     * Starts false, so the close icon is hidden unless hasCloseIcon(true) is called.
     */
    private boolean hasCloseButton;
    private DialogInterface.OnClickListener positiveOnClickListener;
    private DialogInterface.OnClickListener negativeOnClickListener;
    private DialogInterface.OnClickListener footerOnClickListener;
    private RatingBar.OnRatingBarChangeListener ratingBarChangeListener;
    private DialogInterface.OnDismissListener onDismissListener;
    private Dialog dialog;

    public TrackRPermissionsAlertDialog() {
    }

    public void setImage(final int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setEditText(final boolean makeEditText) {
        this.makeEditText = makeEditText;
    }

    public void setMessage(final String message) {
        setMessage(message, NO_RESOURCE_ID);
    }

    public void setMessage(final String message, final int messageStyleID) {
        this.message = message;
        this.messageStyleID = messageStyleID;
    }

    public void setItems(final String[] items) {
        this.items = items;
    }

    public void setRatingBarListener(final RatingBar.OnRatingBarChangeListener ratingBarChangeListener) {
        this.ratingBarChangeListener = ratingBarChangeListener;
    }

    public void setPositiveButton(final String text, final DialogInterface.OnClickListener onClickListener) {
        positiveText = text;
        positiveOnClickListener = onClickListener;
    }

    public void setNegativeButton(final String text, final DialogInterface.OnClickListener onClickListener) {
        negativeText = text;
        negativeOnClickListener = onClickListener;
    }

    public void setNotDismissible() {
        this.isNotDismissible = true;
    }

    public void setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Takes a boxed Boolean; passing null throws NullPointerException when it is unboxed into the
     * primitive field.
     */
    public void hasCloseIcon(final Boolean hasCloseButton) {
        this.hasCloseButton = hasCloseButton;
    }

    public void setFooterMessage(final String footerMessage) {
        this.footerMessage = footerMessage;
    }

    /**
     * The footer listener receives 0 as its 'which' argument, and a footer tap dismisses the
     * dialog whether or not a listener was given.
     */
    public void setFooterTextButton(final String text, final DialogInterface.OnClickListener onClickListener) {
        footerButtonText = text;
        footerOnClickListener = onClickListener;
    }

    /**
     * Looks up R.id.positive in the fragment view on every call, so it works only after
     * onCreateView has assigned view.
     */
    public void isPositiveButtonClickable(final boolean isClickable) {
        final Button positiveButton = (Button) view.findViewById(R.id.positive);
        positiveButton.setClickable(isClickable);
        positiveButton.setEnabled(isClickable);
    }

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {

        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialogInterface);
        }

        super.onDismiss(dialogInterface);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // This inflation only fills the Dialog window; onCreateView inflates the layout again and
        // wires that second copy.
        final View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_trackr_alert, null);

        dialog = new Dialog(getActivity(), R.style.TrackR_Dialog);
        dialog.setContentView(layout);

        return dialog;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.dialog_trackr_alert, container, false);

        // When hasCloseButton is true, the listener set further down replaces this one with an
        // equal dismiss; otherwise the close view is hidden.
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                TrackRPermissionsAlertDialog.this.dismiss();
            }
        });

        // getDialog() is already set here because DialogFragment builds the Dialog through
        // onCreateDialog before asking for the fragment view.
        if (isNotDismissible) {
            getDialog().setCancelable(false);
            setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }

        // icon
        if (imageResourceId != NO_RESOURCE_ID) {
            final ImageView imageView = (ImageView) view.findViewById(R.id.icon);

            // animated drawables are played as the background
            Drawable drawable;

                // Loaded only to test whether the resource is an AnimationDrawable; the ImageView
                // then inflates its own copy through setBackgroundResource or setImageResource.
                drawable = getResources().getDrawable(imageResourceId);
                if (drawable instanceof AnimationDrawable) {
                    imageView.setBackgroundResource(imageResourceId);
                    final AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();
                    animation.start();
                } else {
                    imageView.setImageResource(imageResourceId);
                }

        } else {
            view.findViewById(R.id.image_container).setVisibility(View.GONE);
        }

        // title
        if (title != null) {
            final TextView textView = view.findViewById(R.id.title);
            textView.setText(title);
        } else {
            view.findViewById(R.id.title).setVisibility(View.GONE);
        }

        // message
        if (message != null) {
            final TextView textView = (TextView) view.findViewById(R.id.message);
            textView.setText(message);
            if (messageStyleID != NO_RESOURCE_ID) {
                // Always uses the setTextAppearance overload that takes a Context, whatever the
                // API level.
                textView.setTextAppearance(getActivity(), messageStyleID);
            }
        } else {
            view.findViewById(R.id.message).setVisibility(View.GONE);
        }

        // items
        if (items != null) {
            final RecyclerView recyclerView = view.findViewById(R.id.rv_list);
            final TrackRAlertDialogRVAdapter adapter = new TrackRAlertDialogRVAdapter(items);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The positive button stays disabled until a row tap in the ViewHolder enables it, so
            // a choice is required.
            isPositiveButtonClickable(false);
        } else {
            view.findViewById(R.id.rv_list).setVisibility(View.GONE);
        }

        //rating star
        if (ratingBarChangeListener != null) {
            final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
            ratingBar.setNumStars(5);
            // Rating starts at the full five stars; this is set before the wrapper listener is
            // attached, so the initial value is not reported.
            ratingBar.setRating(5.0f);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                @Override
                public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
                    ratingBarChangeListener.onRatingChanged(ratingBar, rating, fromUser);
                }
            });
        } else {
            view.findViewById(R.id.rating_bar).setVisibility(View.GONE);
        }

        //EditText
        if (!makeEditText) {
            view.findViewById(R.id.feedback_edit_text).setVisibility(View.GONE);
        }

        // positive button
        if (positiveText != null) {
            final Button button = (Button) view.findViewById(R.id.positive);
            button.setText(positiveText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Without a listener, a tap neither reports nor dismisses.
                    if (positiveOnClickListener != null) {
                        // Example: with items {"A","B"} and row 0 tapped, the call is
                        // onClick(dialog, 0); without items it is onClick(dialog,
                        // BUTTON_POSITIVE), which is -1.
                        if (items != null) {
                            positiveOnClickListener.onClick(dialog, lastCheckedPosition);
                        } else {
                            positiveOnClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                }
            });
        } else {
            view.findViewById(R.id.positive).setVisibility(View.GONE);
        }

        // negative button
        if (negativeText != null) {
            final Button button = (Button) view.findViewById(R.id.negative);
            button.setText(negativeText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (negativeOnClickListener != null) {
                        negativeOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                }
            });
        } else {
            view.findViewById(R.id.negative).setVisibility(View.GONE);
        }

        // footer text button
        if (footerButtonText != null) {
            final TextView textView = (TextView) view.findViewById(R.id.footer_text_button);
            textView.setText(footerButtonText);
            // Unlike the positive and negative buttons, this one dismisses through the fragment
            // even when footerOnClickListener is null.
            view.findViewById(R.id.footer_text_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (footerOnClickListener != null) {
                        footerOnClickListener.onClick(dialog, 0);
                    }
                    dismiss();
                }
            });
        } else {
            view.findViewById(R.id.footer_text_button).setVisibility(View.GONE);
        }

        // footer message
        if (footerMessage != null) {
            final TextView textView = (TextView) view.findViewById(R.id.footer_message);
            textView.setText(footerMessage);
        } else {
            view.findViewById(R.id.footer_message).setVisibility(View.GONE);
        }

        // The close icon stays visible only when hasCloseIcon(true) was called; a tap just
        // dismisses the fragment.
        if (hasCloseButton) {
            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            view.findViewById(R.id.close).setVisibility(View.GONE);
        }
        return view;
    }

    public void setLastCheckedPosition(int lastCheckedPosition) {
        this.lastCheckedPosition = lastCheckedPosition;
    }

    public int getLastCheckedPosition() {
        return lastCheckedPosition;
    }

    /**
     * Single-choice list adapter; each bind derives the radio state from lastCheckedPosition
     * instead of per-row storage, so recycled rows show the current choice.
     */
    public class TrackRAlertDialogRVAdapter extends RecyclerView.Adapter<TrackRAlertDialogRVAdapter.ViewHolder> {

        private final String[] list;

        TrackRAlertDialogRVAdapter(final String[] list) {
            this.list = list;
        }

        @NonNull
        @Override
        public TrackRAlertDialogRVAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_dialog_trackr_questionnaire, parent, false);
            return new TrackRAlertDialogRVAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull TrackRAlertDialogRVAdapter.ViewHolder holder, int position) {
            holder.choiceName.setText(list[position]);
            // Example: lastCheckedPosition 1 checks only the row at position 1; -1 leaves all rows
            // unchecked.
            holder.radioButton.setChecked(position == getLastCheckedPosition());
        }

        @Override
        public int getItemCount() {
            return list.length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView choiceName;
            AppCompatRadioButton radioButton;

            public ViewHolder(View itemView) {
                super(itemView);
                choiceName = itemView.findViewById(R.id.vh_name);
                radioButton = itemView.findViewById(R.id.vh_select);
                // Tints the radio once per holder with the app's color state list; holders are
                // reused across rows.
                radioButton.setSupportButtonTintList(getResources().getColorStateList(R.color.radio_button_statelist));

                itemView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Rebinding every row unchecks the previous choice. Example: 3 rows, tap
                        // row 1 → lastCheckedPosition 1, rows 0–2 rebind, only row 1 is checked,
                        // and the positive button is enabled.
                        setLastCheckedPosition(getAdapterPosition());
                        notifyItemRangeChanged(0, list.length);
                        isPositiveButtonClickable(true);
                    }
                });
            }
        }
    }
}
