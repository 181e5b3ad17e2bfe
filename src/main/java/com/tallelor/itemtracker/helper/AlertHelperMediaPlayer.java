package com.tallelor.itemtracker.helper;

/**
 * Listed among TrackRModule's injection targets; it has no injected members and nothing uses it.
 */
public class AlertHelperMediaPlayer {
}
