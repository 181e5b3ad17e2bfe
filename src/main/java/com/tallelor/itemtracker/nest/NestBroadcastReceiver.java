/*
 * Starts or stops NestService in response to two broadcast actions, which NestPreferences and
 * NestSettingsListener send after reading the structure settings. A start action always starts the
 * service. A stop action is acted on only after the stored settings are checked again.
 */
package com.tallelor.itemtracker.nest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class NestBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_START_UPDATE_HOME_AWAY_STATUS =
            "com.tallelor.itemtracker.nest.service.start_home_update";

    public static final String ACTION_STOP_UPDATE_HOME_AWAY_STATUS =
            "com.tallelor.itemtracker.nest.service.stop_home_update";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START_UPDATE_HOME_AWAY_STATUS.equals(action)) {
                context.startService(new Intent(context, NestService.class));
            } else if (ACTION_STOP_UPDATE_HOME_AWAY_STATUS.equals(action)) {
                boolean shouldStopService = false;
                List<NestPreferences.AlertSettings.StructureSettings> settingsList = NestPreferences.AlertSettings.get(context);
                // After the loop the flag is true once any stored structure has
                // disableSeparationAlertWhenAtHome set, because the OR keeps it true. The service
                // is stopped only when no structure has the flag, which includes the case where
                // nothing is stored.
                for (NestPreferences.AlertSettings.StructureSettings settings : settingsList) {
                    if (shouldStopService || settings.disableSeparationAlertWhenAtHome) {
                        shouldStopService = true;
                    } else {
                        shouldStopService = false;
                    }
                }
                if (!shouldStopService) {
                    context.stopService(new Intent(context, NestService.class));
                }
            }

        }
    }
}
