package com.tallelor.itemtracker.activity.viewmodels;

import androidx.databinding.BaseObservable;

/**
 * Type of the baseViewModel data-binding variable. The layouts bind none of its members yet.
 */
public class BaseViewModel extends BaseObservable {
}
