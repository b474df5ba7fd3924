package com.evdatec.eduscreenshare2.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/**
 * The OkHttpClient for uploads to the teaching platform: TLS for an https address, plain HTTP otherwise.
 */
public class OKHttpUtils {

    public static OkHttpClient getClient(boolean https) {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectionSpecs(https ? Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS)
                        : Collections.singletonList(ConnectionSpec.CLEARTEXT))
                .build();
    }
}
