/*
 * Holds two shared constants: a notification channel id string and a foreground-service
 * notification id.
 */
package com.tallelor.common.utilities;

public interface MessagesConstants {

  String TRACKER_LOW_NOTIFICATION_CHANNEL_ID = "trackr_low_notification_id";

  int FOREGROUND_SERVICE_NOTIFICATION_ID = 423;
}
