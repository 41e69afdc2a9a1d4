/*
 * Builds the AppGuardService for the server URL set last, and keeps it while that URL stays. The session cookie that login's reply
 * sets is kept in RedirecterPreference's "cookie" key and sent on every later call. The system
 * property redirector.server, when set, replaces every server URL (e.g. a server on this machine).
 */
package com.callebex.redirector2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.callebex.redirector2.prefernce.RedirecterPreference;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WebApiRequestor {

    private static final WebApiRequestor sInstance = new WebApiRequestor();
    private static String sServerUrl;
    private String mServiceUrl;
    private AppGuardService mService;

    public static void setServerUrl(String url) {
        sServerUrl = url;
    }

    public static WebApiRequestor getInstance() {
        return sInstance;
    }

    public AppGuardService getService(Context context) {
        String url = System.getProperty("redirector.server", sServerUrl);
        if (url == null) return null;
        if (url.equals(mServiceUrl)) return mService;
        final RedirecterPreference pref = RedirecterPreference.getInstance(context);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            String cookie = pref.getString("cookie");
            if (!cookie.equals("")) request.header("Cookie", cookie);
            Response response = chain.proceed(request.build());
            String setCookie = response.header("Set-Cookie");
            if (setCookie != null) pref.setString("cookie", setCookie.split(";")[0]);
            return response;
        }).build();
        final Handler main = new Handler(Looper.getMainLooper());
        Executor callbacks = main::post;
        mService = new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .client(client)
                .callbackExecutor(callbacks)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AppGuardService.class);
        mServiceUrl = url;
        return mService;
    }
}
