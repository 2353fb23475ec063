/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * What MAX, as host, asks of every mediation adapter it loads.
 */
package com.applovin.mediation.adapter;

import android.app.Activity;

import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;

public interface MaxAdapter {
    void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener onCompletionListener);

    String getSdkVersion();

    String getAdapterVersion();

    void onDestroy();

    interface OnCompletionListener {
        void onCompletion(InitializationStatus initializationStatus, String errorMessage);
    }

    /**
     * Three states here; the AppLovin SDK's enum also has INITIALIZING and NOT_INITIALIZED.
     */
    enum InitializationStatus {
        DOES_NOT_APPLY,
        INITIALIZED_SUCCESS,
        INITIALIZED_FAILURE
    }
}
