/*
 * Declares the asynchronous GET of the server's settings, delivered as SettingCell array.
 */
package com.lanravo.api;

import com.lanravo.model.SettingCell;

import retrofit.Callback;
import retrofit.http.GET;

public interface LanravoApi {
    @GET("/settings")
    void getSettings(Callback<SettingCell[]> callback);
}
