/*
 * Builds a configurable alert dialog fragment. Callers set optional parts through setters before
 * the dialog is shown: icon, title, styled message, question, single-choice item list, rating bar,
 * feedback field, positive/negative/neutral actions and actions mode. onCreateView reads these
 * fields once to fill or hide each part of the dialog_trackr_alert layout, and any part whose
 * field was left unset gets View.GONE. Action clicks pass the Dialog built in onCreateDialog to
 * the caller's DialogInterface.OnClickListener, then dismiss it. With items, the inner adapter
 * keeps the chosen row in lastCheckedPosition and keeps the positive buttons disabled until a row
 * is tapped; the positive listener then receives that row index in place of BUTTON_POSITIVE.
 */
package com.tallelor.itemtracker.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tallelor.itemtracker.R;

/**
 * Apart from isPositiveButtonClickable, the setters only store values; onCreateView applies them,
 * so they must be called before the fragment is shown, and later changes do not reach the current
 * view.
 */
public class TrackRAlertDialog extends DialogFragment {

    /**
     * Value for setActionsMode that selects the text-style actions row; onCreateView matches it
     * ignoring case, and any other value selects the button row.
     */
    public static final String ACTIONS_MODE_BUTTON_TEXT = "ACTIONS_MODE_BUTTON_TEXT";

    /**
     * Means no image or no message style; imageResourceId and messageStyleID start at it because
     * int fields default to 0.
     */
    private static final int NO_RESOURCE_ID = 0;

    private String title;
    private String[] items;
    private String message;
    private String question;
    /**
     * Starts empty so the equalsIgnoreCase call in onCreateView has a non-null receiver; passing
     * null to setActionsMode makes that call throw NullPointerException.
     */
    private String actionsMode = "";
    private int imageResourceId;
    private int messageStyleID;
    private String positiveText;
    private String negativeText;
    /**
     * Filled by onCreateView from R.id.positive and R.id.positive2; both entries get the same
     * text, listener, visibility and enabled state.
     */
    Button[] positiveButtons = new Button[2];
    /**
     * Typed as View because index 0 is cast to Button and index 1 to TextView when labelled, so
     * the layout views must be of those types.
     */
    View[] negativeButtons = new View[2];
    View neutralButton;
    private String neutralText;
    private View view;
    /**
     * Index of the chosen item row, -1 until a row is tapped or setLastCheckedPosition is called;
     * used as the positive listener's 'which' argument when items are set.
     */
    private int lastCheckedPosition = -1;
    private boolean makeEditText = false;
    private boolean isNotDismissible = false;
    private DialogInterface.OnClickListener positiveOnClickListener;
    private DialogInterface.OnClickListener negativeOnClickListener;
    private DialogInterface.OnClickListener neutralOnClickListener;
    private RatingBar.OnRatingBarChangeListener ratingBarChangeListener;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Created in onCreateDialog; the action handlers pass it to the caller's listeners and dismiss
     * through it.
     */
    private Dialog dialog;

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

    public void setQuestion(final String question) {
        this.question = question;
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

    public void setNeutralButton(final String text, final DialogInterface.OnClickListener onClickListener) {
        neutralText = text;
        neutralOnClickListener = onClickListener;
    }

    /**
     * Takes effect in onCreateView, which turns off back-press and outside-touch cancelling on
     * both the fragment and its Dialog.
     */
    public void setNotDismissible() {
        this.isNotDismissible = true;
    }

    public void setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Sets clickable and enabled together on both positive buttons. It needs onCreateView to have
     * filled positiveButtons; before that, both entries are null.
     */
    public void isPositiveButtonClickable(final boolean isClickable) {
        for (Button positiveButton : positiveButtons) {
            positiveButton.setClickable(isClickable);
            positiveButton.setEnabled(isClickable);
        }
    }

    /**
     * The caller's listener runs first, then DialogFragment carries out its own dismissal
     * handling.
     */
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
        // This inflation only fills the Dialog window. onCreateView inflates the same layout
        // again, and only that second copy is filled and wired.
        final View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_trackr_alert, null);

        dialog = new Dialog(getActivity(), R.style.TrackR_Dialog);
        dialog.setContentView(layout);

        return dialog;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The button views are collected first so that the items branch further down can reach
        // them through isPositiveButtonClickable.
        view = inflater.inflate(R.layout.dialog_trackr_alert, container, false);
        positiveButtons[0] =  view.findViewById(R.id.positive);
        positiveButtons[1] =  view.findViewById(R.id.positive2);
        negativeButtons[0] = view.findViewById(R.id.negative);
        negativeButtons[1] = view.findViewById(R.id.negative2);
        neutralButton = view.findViewById(R.id.neutral2);

        LinearLayout actionsButtonLayout = view.findViewById(R.id.layout_actions_button);
        LinearLayout actionsButtonTextLayout = view.findViewById(R.id.layout_actions_button_text);

        // Example: actionsMode "actions_mode_button_text" matches despite the case difference and
        // shows layout_actions_button_text; the default "" shows layout_actions_button.
        if (actionsMode.equalsIgnoreCase(ACTIONS_MODE_BUTTON_TEXT)) {
            actionsButtonLayout.setVisibility(View.GONE);
            actionsButtonTextLayout.setVisibility(View.VISIBLE);
        } else {
            actionsButtonLayout.setVisibility(View.VISIBLE);
            actionsButtonTextLayout.setVisibility(View.GONE);
        }
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                TrackRAlertDialog.this.dismiss();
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
            ImageView imageView = view.findViewById(R.id.icon);

            // animated drawables are played as the background
            Drawable drawable = ContextCompat.getDrawable(getContext(), imageResourceId);

            // getBackground returns the drawable that setBackgroundResource just inflated, so
            // start() runs the copy on screen and not the one loaded only for this type check.
            if (drawable instanceof AnimationDrawable) {
                imageView.setBackgroundResource(imageResourceId);
                AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();
                animation.start();
            } else {
                imageView.setImageResource(imageResourceId);
            }
        } else {
            view.findViewById(R.id.image_container).setVisibility(View.GONE);
        }

        // title
        if (title != null) {
            TextView textView = view.findViewById(R.id.title);
            textView.setText(title);
        } else {
            view.findViewById(R.id.title).setVisibility(View.GONE);
        }

        // message
        if (message != null) {
            TextView textView = view.findViewById(R.id.message);
            textView.setText(message);
            if (messageStyleID != NO_RESOURCE_ID) {
                // setTextAppearance(int) exists from API 23 on; older releases need the overload
                // that takes a Context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textView.setTextAppearance(messageStyleID);
                } else {
                    textView.setTextAppearance(getActivity(), messageStyleID);
                }
            }
        } else {
            view.findViewById(R.id.message).setVisibility(View.GONE);
        }

        // question
        if (question != null) {
            TextView textView = view.findViewById(R.id.question);
            textView.setText(question);
        } else {
            view.findViewById(R.id.question).setVisibility(View.GONE);
        }

        // items
        if (items != null) {
            RecyclerView recyclerView = view.findViewById(R.id.rv_list);
            TrackRAlertDialogRVAdapter adapter = new TrackRAlertDialogRVAdapter(items);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // A list makes a choice required: the positive buttons stay disabled until a row tap
            // enables them in the ViewHolder click listener.
            isPositiveButtonClickable(false);
        } else {
            view.findViewById(R.id.rv_list).setVisibility(View.GONE);
        }

        //rating star
        if (ratingBarChangeListener != null) {
            RatingBar ratingBar = view.findViewById(R.id.rating_bar);
            // Five stars, preset to full; setRating runs before the wrapper listener is attached,
            // so that initial 5.0 is not reported to the caller.
            ratingBar.setNumStars(5);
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
            for (Button positiveButton : positiveButtons) {
                positiveButton.setText(positiveText);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // When no listener was given, a tap neither reports nor dismisses, and the
                        // dialog stays open.
                        if (positiveOnClickListener != null) {
                            // Example: with items {"A","B","C"} and row 1 tapped, the call is
                            // onClick(dialog, 1); without items it is onClick(dialog,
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
            }
        } else {
            for (Button positiveButton : positiveButtons) {
                positiveButton.setVisibility(View.GONE);
            }
        }

        // negative button
        if (negativeText != null) {
            for (int i = 0; i < negativeButtons.length; i++) {
                final View negativeButton = negativeButtons[i];
                // The first negative view is labelled as a plain button. The second becomes
                // underlined text by OR-ing UNDERLINE_TEXT_FLAG into its existing paint flags,
                // which keeps the other flags.
                if (i == 0) {
                    ((Button) negativeButton).setText(negativeText);
                } else if (i == 1) {
                    ((TextView) negativeButton).setText(negativeText);
                    ((TextView) negativeButton).setPaintFlags(((TextView) negativeButton).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Like the positive action, the dialog is dismissed only when a listener
                        // was supplied.
                        if (negativeOnClickListener != null) {
                            negativeOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            dialog.dismiss();
                        }
                    }
                });
            }
        } else {
            for (View negativeButton : negativeButtons) {
                negativeButton.setVisibility(View.GONE);
            }
        }

        // neutral button
        if (neutralText != null) {
            ((TextView) neutralButton).setText(neutralText);
            ((TextView) neutralButton).setPaintFlags(((TextView) neutralButton).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The neutral action is a single underlined text view; it reports BUTTON_NEUTRAL and
            // dismisses only when neutralOnClickListener is set.
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (neutralOnClickListener != null) {
                        neutralOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        dialog.dismiss();
                    }
                }
            });
        } else {
            neutralButton.setVisibility(View.GONE);
        }


        // footer and close button are not used by this dialog
        view.findViewById(R.id.footer_text_button).setVisibility(View.GONE);
        view.findViewById(R.id.footer_message).setVisibility(View.GONE);
        view.findViewById(R.id.close).setVisibility(View.GONE);

        return view;
    }

    /**
     * Also written by the adapter on each row tap. Calling it before the view is built pre-checks
     * that row when the list first binds.
     */
    public void setLastCheckedPosition(int lastCheckedPosition) {
        this.lastCheckedPosition = lastCheckedPosition;
    }

    public int getLastCheckedPosition() {
        return lastCheckedPosition;
    }

    public void setActionsMode(String actionsMode) {
        this.actionsMode = actionsMode;
    }

    /**
     * Single-choice list adapter over the items array. Checked state is not stored per row; each
     * bind derives it from lastCheckedPosition, so recycled rows never keep a stale radio state.
     */
    class TrackRAlertDialogRVAdapter extends RecyclerView.Adapter<TrackRAlertDialogRVAdapter.ViewHolder> {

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
            // Example: lastCheckedPosition 2 checks only the row at position 2, and -1 leaves
            // every row unchecked.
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
                // Applies the radio tint once per holder, since each holder is reused for many
                // rows.
                radioButton.setSupportButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.radio_button_statelist));

                itemView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Rebinding the whole range is what unchecks the previous choice, because
                        // each bind compares its position with the new value. Example: 4 rows, tap
                        // row 2 → lastCheckedPosition 2, rows 0–3 rebind, only row 2 is checked,
                        // and both positive buttons are enabled.
                        setLastCheckedPosition(getAdapterPosition());
                        notifyItemRangeChanged(0, list.length);
                        isPositiveButtonClickable(true);
                    }
                });
            }
        }
    }
}
