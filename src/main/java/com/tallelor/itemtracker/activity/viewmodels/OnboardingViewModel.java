package com.tallelor.itemtracker.activity.viewmodels;

/**
 * Type of the onboardingViewModel data-binding variable of the onboarding layouts.
 */
public class OnboardingViewModel extends BaseViewModel {
}
