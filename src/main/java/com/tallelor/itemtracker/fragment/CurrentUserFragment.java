/*
 * Shows either the signed-in user's name with a count of tracked items, or a sign-in prompt, and
 * opens AccountSettingsActivity when tapped. Each onResume binds the service client and starts an
 * UpdateFragment task unless one is already running. The task works out the heading and subheading
 * text off the main thread and writes them to the two views when it finishes. The isRunning flag
 * is shared between the fragment and the task so that only one update runs at a time; onStop
 * cancels the task and clears the flag, and onPause unbinds the client.
 */
package com.tallelor.itemtracker.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.AccountSettingsActivity;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.TrackrUser;

import java.text.MessageFormat;

/**
 * Fragment that displays the current user if one is signed in.
 * Clicking on the fragment will take user to {@link com.tallelor.itemtracker.activity.AccountSettingsActivity}
 */
public class CurrentUserFragment extends Fragment {
    private static final String LOG_TAG = "CurrentUserFragment";
    private TextView heading;
    private TextView subheading;
    /**
     * Written by the background task on each update; null when no user is signed in.
     */
    public TrackrUser user;
    private final TrackrServiceClient serviceClient = new TrackrServiceClient();
    private UpdateFragment updateFragment;
    /**
     * Set in onPreExecute and cleared in onPostExecute or onStop; while true, onResume does not
     * start another task.
     */
    private boolean isRunning;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DaggerAndroid.inject(this);
        View rootView = inflater.inflate(R.layout.fragment_current_user, container, false);
        heading = (TextView) rootView.findViewById(R.id.heading);
        subheading = (TextView) rootView.findViewById(R.id.subheading);

        rootView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity().getApplicationContext(), AccountSettingsActivity.class));
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The text is recolored only when this fragment is hosted by AccountSettingsActivity.
        if (getActivity() instanceof AccountSettingsActivity) {
            updateTextView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The task reads the tracked item count through this client, so it is bound here before
        // the task is started.
        serviceClient.bind(getActivity());
        if (!isRunning) {
            updateFragment = new UpdateFragment();
            updateFragment.execute();
        }
    }

    @Override
    public void onPause() {
        serviceClient.unbind(getActivity());
        super.onPause();
    }

    @Override
    public void onStop() {
        if (isRunning) {
            // cancel(false) does not interrupt a running doInBackground, which checks isCancelled
            // only on entry. AsyncTask calls onCancelled instead of onPostExecute for a cancelled
            // task, so the flag must be cleared here or later resumes would never start a new
            // task.
            updateFragment.cancel(false);
            isRunning = false;
        }
        super.onStop();
    }

    /**
     * Sets the font color of the text views to creamer.
     */
    public void updateTextView() {
        if (getView() != null) {
            TextView heading = (TextView) getView().findViewById(R.id.heading);
            TextView subheading = (TextView) getView().findViewById(R.id.subheading);

            if (heading != null) {
                heading.setTextColor(getResources().getColor(R.color.creamer));
            }
            if (subheading != null) {
                subheading.setTextColor(getResources().getColor(R.color.creamer));
            }
        }
    }

    /**
     * Builds head and subHead in doInBackground and applies them on the main thread in
     * onPostExecute.
     */
    private class UpdateFragment extends AsyncTask<Void, Void, Bundle> {
        private String head;
        private String subHead;

        @Override
        protected void onPreExecute() {
            isRunning = true;
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            Bundle bundle = new Bundle();
            if (isCancelled()) {
                return bundle;
            }
            user = TrackrUser.getCurrentUser(getActivity());
            if (user != null) {
                try {
                    // Any exception from the count or format is logged and swallowed, leaving head
                    // and subHead at their previous values, which are null on the first run.
                    int count = serviceClient.getTrackedItemsCount();
                    head = user.getName();
                    // The plural form is chosen by count, and count is then passed again as the
                    // first MessageFormat argument to fill the chosen string.
                    subHead = MessageFormat.format(getResources().getQuantityString(R.plurals.device_connected, count), count);
                } catch (Exception e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "CurrentUserFragment: " + e.getMessage(), e);
                    }
                }
            } else {
                try {
                    // getString throws IllegalStateException once the fragment is detached from
                    // its activity, which is why this branch catches it.
                    head = getString(R.string.sign_in);
                    subHead = getString(R.string.crowd_tracking);
                } catch (IllegalStateException e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "CurrentUserFragment: " + e.getMessage(), e);
                    }
                }
            }
            // The bundle is always empty; the results are carried in the head and subHead fields
            // instead.
            return bundle;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            heading.setText(head);
            subheading.setText(subHead);
            isRunning = false;
        }
    }
}
