package com.weldaza.fma.views.fragments.adapters.listeners;

import android.widget.ListAdapter;

import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;

/**
 * Told when an AsyncListAdapterProvider has built its list adapter from a response, or when its
 * request failed.
 */
public interface AsyncListProviderListener<K, T extends BaseMindBodyResponse> {

    /**
     * The provider is passed so one listener can serve several providers.
     */
    void onAsyncCallSuccess(AsyncListAdapterProvider<K, T> provider, ListAdapter adapter);

    /**
     * The error message is handed on as a String for the listener to show or handle.
     */
    void onAsyncCallError(AsyncListAdapterProvider<K, T> provider, String errorMessage);
}
