/*
 * Builds three Retrofit interfaces over one RestAdapter, whose interceptor reads the stored access
 * token before every request and, when one exists, adds it as a Bearer Authorization header. login
 * posts the password grant and stores the returned token in LanravoPreferences before passing the
 * result on, so requests made afterwards are authorized, including those made from the success
 * callback. user() and api() return the shared UserApi and LanravoApi.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.R;
import com.lanravo.storage.LanravoPreferences;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * The client of the game's API, at the address in R.string.api_base_url. Calls after login carry
 * the grant's access token.
 */
public class ApiClient {

    interface GrantApi {
        @FormUrlEncoded
        @POST("/oauth/token")
        void token(@Field("grant_type") String grantType, @Field("username") String username,
                   @Field("password") String password, Callback<Grant> callback);
    }

    public static class Grant {
        /**
         * The field name matches the token's key in the response body.
         */
        public String access_token;
    }

    private final LanravoPreferences mPreferences;
    private final GrantApi mGrantApi;
    private final UserApi mUserApi;
    private final LanravoApi mLanravoApi;

    public ApiClient(Context context) {
        mPreferences = LanravoPreferences.instance(context);
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(context.getString(R.string.api_base_url))
                .setRequestInterceptor(request -> {
                    String accessToken = mPreferences.getAccessToken();
                    if (accessToken != null) {
                        request.addHeader("Authorization", "Bearer " + accessToken);
                    }
                })
                .build();
        mGrantApi = adapter.create(GrantApi.class);
        mUserApi = adapter.create(UserApi.class);
        mLanravoApi = adapter.create(LanravoApi.class);
    }

    /**
     * Sends the credentials; the grant's access token is kept before the callback hears success.
     */
    public void login(String username, String password, LanravoCallback<? super Grant> callback) {
        mGrantApi.token("password", username, password, new Callback<Grant>() {
            @Override
            public void success(Grant grant, Response response) {
                // Stored before the callback runs, so calls the callback makes already carry the
                // new token.
                mPreferences.setAccessToken(grant.access_token);
                callback.success(grant, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // The raw RetrofitError goes to LanravoCallback's two-argument failure, which
                // wraps it before the subclass sees it.
                callback.failure(error);
            }
        });
    }

    public UserApi user() {
        return mUserApi;
    }

    public LanravoApi api() {
        return mLanravoApi;
    }
}
