/*
 * Retrofit interface of the manager server. Every call answers an HttpBinResponse.
 */
package com.callebex.redirector2;

import com.callebex.redirector2.elements.HttpBinResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Each call posts to its path under the Retrofit base URL and sends its Field arguments as a
 * URL-encoded form.
 */
public interface AppGuardService {

    @FormUrlEncoded
    @POST("login")
    Call<HttpBinResponse> login(@Field("userid") String userid, @Field("password") String password,
                                @Field("uuid") String uuid, @Field("model") String model);

    @FormUrlEncoded
    @POST("state")
    Call<HttpBinResponse> getState(@Field("uuid") String uuid, @Field("model") String model);

    /**
     * AsyncTaskRunner passes 1 for on and 0 for off.
     */
    @FormUrlEncoded
    @POST("switch")
    Call<HttpBinResponse> setSwitch(@Field("uuid") String uuid, @Field("model") String model,
                                    @Field("switch") int switchState);

    /**
     * Without any Field, logout sends no form, so only the cookie that WebApiRequestor's
     * interceptor attaches tells which session to end.
     */
    @POST("logout")
    Call<HttpBinResponse> logout();
}
