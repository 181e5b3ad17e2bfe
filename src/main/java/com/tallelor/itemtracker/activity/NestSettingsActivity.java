/*
 * Shows the alert settings of each linked structure and lets the user switch off separation alerts
 * while at home, or remove the account link. onResume checks for an account, then registers for
 * preference changes, loads the list and broadcasts a request to start home updates; onPause
 * undoes each of these. Flipping a row's switch writes the whole settings list back through
 * updateDisableAlertsForStructure. A change to the alerts key then reaches
 * onSharedPreferenceChanged, which refreshes the adapter. Deauthorizing goes through a
 * confirmation dialog before the account is removed.
 */
package com.tallelor.itemtracker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.account.NestAuthenticatorService;
import com.tallelor.itemtracker.nest.NestPreferences;
import com.tallelor.itemtracker.preferences.Preferences;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class NestSettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    final Handler handler = new Handler();
    public static final String LOG_TAG = "NestSettingsActivity";
    /**
     * Tag under which the confirmation dialog is added to the fragment manager.
     */
    private final static String TAG_CONFIRM_DEAUTH = "deauth_confirm";

    /**
     * Page opened in a viewer when the user confirms deauthorization.
     */
    static private String NEST_SETTINGS = "http://home.nest.com";
    private ProgressBar progressBar;
    private View settingsView;
    private View noStructures;
    private ListView nestListView;
    private NestSettingsArrayAdapter settingsArrayAdapter;

    @Inject
    Preferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs first so that prefs is set before onResume registers the change listener.
        DaggerAndroid.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nest_settings);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        nestListView = (ListView) findViewById(R.id.structureList);
        settingsView = (View) findViewById(R.id.settingsView);
        noStructures = (View) findViewById(R.id.noStructures);
        findViewById(R.id.deauthorize).setOnClickListener

                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickDeauthorize();
                    }
                });

        // The adapter gets this activity as its context, and onCheckedChanged casts getContext()
        // back to NestSettingsActivity to save switch changes.
        settingsArrayAdapter = new NestSettingsArrayAdapter(this);
        nestListView.setAdapter(settingsArrayAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an account there is nothing to show, so the benefits screen is opened and this
        // one finishes, keeping it off the back stack.
        if (!NestAuthenticatorService.hasNestAccount()) {
            startActivity(new Intent(getApplicationContext(), NestBenefitsActivity.class));
            finish();
        } else {
            // Preference changes made while paused were missed, so the list is reloaded here after
            // the listener is registered again.
            prefs.registerOnChangeListener(this);
            updateSettingsList();
            // Asks the home-update service to start; the matching stop broadcast is sent in
            // onPause.
            Intent intent = new Intent("com.tallelor.itemtracker.nest.service.start_home_update");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        prefs.unregisterOnChangeListener(this);
        Intent intent = new Intent("com.tallelor.itemtracker.nest.service.stop_home_update");
        sendBroadcast(intent);
        handler.removeCallbacks(null);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the alerts key matters here; changes to any other preference are ignored.
        if ("com.tallelor.itemtracker.pref.nest.alerts".equals(key)) {
            updateSettingsList();
        }
    }

    private void updateSettingsList() {
        // onCreate always creates the adapter, so this branch only logs a stack trace to show
        // where the call came from.
        if (settingsArrayAdapter != null) {
            settingsArrayAdapter.update(NestPreferences.AlertSettings.get(this));
        } else {
            Log.w(LOG_TAG, "settingsArrayAdapter is null at updateSettingsList", new Exception());
        }
    }

    private void onClickDeauthorize() {
        DeauthorizeConfirmDialog dialog = new DeauthorizeConfirmDialog();
        dialog.show(getFragmentManager(), TAG_CONFIRM_DEAUTH);
    }

    /**
     * Opens the web settings page, removes the account and resets the stored preferences to their
     * defaults, then closes the screen.
     */
    private void onConfirmDeauthorize() {
        Intent nestIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(NEST_SETTINGS));
        startActivity(nestIntent);
        NestAuthenticatorService.removeNestAccount();
        NestPreferences.setPrefsToDefault(this);
        finish();
    }

    public void showList() {
        // Acts only once, while the spinner is still visible. If the list is empty, the spinner
        // stays up and the settings view stays hidden.
        if (progressBar.getVisibility() == View.VISIBLE && nestListView.getCount() != 0) {
            settingsView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            noStructures.setVisibility(View.GONE);
        }
    }


    /**
     * Reads a fresh copy of the settings and flips the flag on the first structure whose id
     * matches. It then saves the whole list. If no id matches, the list is saved unchanged. The
     * save reaches onSharedPreferenceChanged while the listener is registered.
     */
    private void updateDisableAlertsForStructure(String structureId, boolean disableAlerts) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
            Log.v(LOG_TAG, "updateDisableAlertsForStructure(" + structureId + ", " + disableAlerts + ")");
        }
        List<NestPreferences.AlertSettings.StructureSettings> settings = NestPreferences.AlertSettings.get(this);
        for (NestPreferences.AlertSettings.StructureSettings structure: settings) {
            if (structure.id.equals(structureId)) {
                structure.disableSeparationAlertWhenAtHome = disableAlerts;
                break;
            }
        }
        NestPreferences.AlertSettings.set(this, settings);
    }

    /**
     * Keeps one row per structure id. Each row's switch reports changes to the activity, using the
     * id stored as the switch's tag.
     */
    public class NestSettingsArrayAdapter extends ArrayAdapter<NestPreferences.AlertSettings.StructureSettings>
             implements CompoundButton.OnCheckedChangeListener {
        public class ViewInfo {
            private TextView nameView;
            private Switch disableSwitch;
            private TextView statusView;

            public void update(NestPreferences.AlertSettings.StructureSettings structureSettings) {
                nameView.setText(structureSettings.structureName);
                disableSwitch.setChecked(structureSettings.disableSeparationAlertWhenAtHome);
                statusView.setText(structureSettings.homeAwayStatus);
            }
        }

        public NestSettingsArrayAdapter(NestSettingsActivity activity) {
            // The layout given here is not used for rows, because getView inflates its own layout
            // instead of calling the default row creation.
            super(activity, android.R.layout.list_content);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewInfo viewInfo = null;
            View view = convertView;
            // A new row caches its child views in a ViewInfo stored as the view's tag. A recycled
            // row gets its ViewInfo back from that tag.
            if (view == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getContext().getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.adapter_nest_structure_settings, parent, false);
                if (view != null) {
                    viewInfo = new ViewInfo();
                    viewInfo.disableSwitch = (Switch) view.findViewById(R.id.disable);
                    viewInfo.disableSwitch.setOnCheckedChangeListener(this);
                    viewInfo.statusView = (TextView) view.findViewById(R.id.status);
                    viewInfo.nameView = (TextView) view.findViewById(R.id.title);
                    view.setTag(viewInfo);
                }
            } else {
                viewInfo = (ViewInfo) view.getTag();
            }

            if (viewInfo != null) {
                NestPreferences.AlertSettings.StructureSettings structureSettings = getItem(position);
                // The tag is set before update because setChecked can fire onCheckedChanged when a
                // recycled switch changes state. The callback then carries this row's id, not the
                // id of the row the view last showed.
                viewInfo.disableSwitch.setTag(structureSettings.id);
                viewInfo.update(structureSettings);
            }
            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
               Log.v(LOG_TAG, "onCheckedChanged(" + buttonView.getTag() + ", " + isChecked + ")");
           }
            ((NestSettingsActivity)getContext()).updateDisableAlertsForStructure(
                    (String)buttonView.getTag(), isChecked);

        }

        /**
         * Merges the incoming list into the adapter by id. Existing items are changed in place,
         * and unseen ids are appended. A backward pass then removes items whose id is not in the
         * incoming list. For example, adapter [A,B] and input [B,C] become [A,B,C] and then [B,C].
         * A repeated id in the input is added once and then updated by the later copy.
         */
        public void update(List<NestPreferences.AlertSettings.StructureSettings> structuresSettings) {
            List<String> updatedStructureIds = new ArrayList<String>();
            NestPreferences.AlertSettings.StructureSettings existing;

            //update or add structures
            for (NestPreferences.AlertSettings.StructureSettings structureSettings : structuresSettings) {
                updatedStructureIds.add(structureSettings.id);
                boolean foundExisting = false;
                for (int i = 0; i < getCount(); i++) {
                    existing = getItem(i);
                    if (existing.id.equals(structureSettings.id)) {
                        //update existing
                        existing.disableSeparationAlertWhenAtHome = structureSettings.disableSeparationAlertWhenAtHome;
                        existing.homeAwayStatus = structureSettings.homeAwayStatus;
                        existing.structureName = structureSettings.structureName;
                        foundExisting = true;
                        break;
                    }
                }
                if (!foundExisting) {
                    //add new
                    add(structureSettings);
                }
            }
            //delete structures, walking backwards so removals don't skip items
            for (int i = getCount() - 1; i >= 0; i--) {
                existing = getItem(i);
                boolean foundUpdated = false;
                for (String id : updatedStructureIds) {
                    if (id.equals(existing.id)) {
                        foundUpdated = true;
                        break;
                    }
                }
                if (!foundUpdated) {
                    //no longer exists
                    remove(existing);
                }
            }
            // showList needs the new count, so it runs before the views are refreshed.
            showList();
            notifyDataSetChanged();
        }
    }

    /**
     * Static so the fragment manager can recreate it. It reaches the activity through getActivity,
     * and creates no dialog if none is attached.
     */
    public static class DeauthorizeConfirmDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final NestSettingsActivity activity = (NestSettingsActivity) getActivity();
            AlertDialog dialog = null;

            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.deauthorize);
                builder.setMessage(R.string.deauthorize_confirm);
                builder.setPositiveButton(R.string.deauthorize, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.onConfirmDeauthorize();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
            }
            return (Dialog) dialog;
        }
    }
}
