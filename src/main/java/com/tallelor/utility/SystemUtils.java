/*
 * Chooses how many Bluetooth connections to allow at once from the device's model string, with the
 * OS API level as a fallback. The switch on Build.MODEL uses exact, case-sensitive String.equals
 * matching, so a model string that differs even in case falls through to the default branch.
 * Listed models map to fixed limits of 6, 7 or 10. Any other model gets 4 on API 19 or 20 and 15
 * otherwise.
 */
package com.tallelor.utility;

import android.os.Build;

public class SystemUtils {

    // Recommended number of simultaneous Bluetooth connections for the current device model
    public static int getRecommendedMaxBluetoothDevices() {
        // Several blank-line-separated case groups share one return, so adding a model to a group
        // gives it that group's limit.
        switch (Build.MODEL) {
            case "SM-G930F":
            case "SM-G930X":
            case "SM-G930W8":
            case "SM-G930K":
            case "SM-G930L":
            case "SM-G930S":
            case "SM-G930R7":
            case "SAMSUNG-SM-G930AZ":
            case "SAMSUNG-SM-G930A":
            case "SM-G930VC":

            case "SM-G9300":
            case "SM-G9308":
            case "SM-G930R6":
            case "SM-G930T1":
            case "SM-G930P":
            case "SM-G930VL":
            case "SM-G930T":
            case "SM-G930U":
            case "SM-G930R4":
            case "SM-G930V":

            case "SAMSUNG-SM-G891A":
            case "SC-02H":
            case "SCV33":
            case "SM-G935F":
            case "SM-G935X":
            case "SM-G935W8":
            case "SM-G935K":
            case "SM-G935L":
            case "SM-G935S":
            case "SAMSUNG-SM-G935A":
            case "SM-G935VC":

            case "SM-G9350":
            case "SM-G935P":
            case "SM-G935T":
            case "SM-G935U":
            case "SM-G935R4":
            case "SM-G935V":
                // Every model from the first case down to here gets 6.
                return 6;
            case "SC-05G":
            case "SM-G920F":
            case "SM-G920I":
            case "SM-G920X":
            case "SM-G920R7":
            case "SAMSUNG-SM-G920AZ":
            case "SAMSUNG-SM-G920A":
            case "SM-G920W8":
            case "SM-G9200":
            case "SM-G9208":
            case "SM-G9209":
            case "SM-G920K":
            case "SM-G920L":
            case "SM-G920R6":
            case "SM-G920T1":
            case "SM-G920S":
            case "SM-G920P":
            case "SM-S906L":
            case"SM-S907VL":
            case "SM-G920T":
            case "SM-G920R4":
            case "SM-G920V":
            case "Nexus 5X":
                // Models in this group get 7.
                return 7;

            //SONY
            case "SO-04G":
                // This single model gets 10, the same limit as the later group that also returns
                // 10.
                return 10;

            case "401SO":
                return 6;

            case "402SO":
            case"SO-03G":
            case"SOV31":
            case"E6508":
            case "501SO":
            case "E6603":
            case "E6653":
            case "SO-01H":
            case "SOV32":
                return 10;
            case "502SO":
            case "F8131":
            case "F8132":
            case"SO-04H":
            case "SOV33":
            case "D6616":
            case "D6643":
            case "D6646":
            case "D6653":
            case "SO-01G":
            case "SOL26":
            case "D6603":
            case "D6708":
                return 6;
            // Unlisted models depend on the API level: for example, an unlisted model on API 23
            // gets 15, while one on API 19 gets 4.
            default:
                // Android 4.4 (API 19/20) gets a lower limit
                int maj = Build.VERSION.SDK_INT;
                if (maj == 19 || maj==20)
                    return 4;
                return 15;
        }
    }


}
