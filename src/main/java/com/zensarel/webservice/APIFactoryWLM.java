/*
 * Builds a new Retrofit client on each call, with its base URL read from the wlm_api_url string
 * resource and no converters or interceptors added.
 */
package com.zensarel.webservice;

import android.content.Context;

import com.zensarel.R;

import retrofit2.Retrofit;

/**
 * Retrofit client for the WLM API (catalogue texts, locations, states). WLM needs no signing.
 */
public class APIFactoryWLM {

    public static Retrofit getRetrofitClientWLM(Context context) {
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.wlm_api_url))
                .build();
    }
}
