/*
 * Hands out one Retrofit service, built lazily on first request with RxJava2 call adapters and
 * Gson conversion, and shared by every RetrofitUtils instance.
 */
package com.fenvetia.chuangxue.utils.network;

import com.fenvetia.chuangxue.utils.Constants;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtils {
    /**
     * Static, so all callers share it; a null value makes the next getService call build it again
     * from Constants.BASE_URL.
     */
    private static RetrofitService service;

    /**
     * One service for the whole app, built on first use on Constants.BASE_URL.
     */
    public RetrofitService getService() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(Constants.BASE_URL)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(RetrofitService.class);
        }
        return service;
    }
}
