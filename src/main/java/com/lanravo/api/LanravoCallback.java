/*
 * Adapts Retrofit's callbacks to one-argument forms that subclasses implement. success drops the
 * HTTP Response and keeps only the body, and failure wraps the RetrofitError in a SkillzError.
 */
package com.lanravo.api;

import android.support.v4.app.FragmentActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * A retrofit Callback whose users only see the result, or the failure as a SkillzError.
 */
public abstract class LanravoCallback<T> implements Callback<T> {

    /**
     * showProgress and showError ask for progress and errors to be shown on the activity; LoginUtil
     * shows its own and passes false, and nothing here shows them.
     */
    public LanravoCallback(FragmentActivity activity, boolean showProgress, boolean showError) {
    }

    public LanravoCallback(FragmentActivity activity) {
        this(activity, false, false);
    }

    public abstract void success(T result);

    public abstract void failure(SkillzError error);

    @Override
    public void success(T result, Response response) {
        success(result);
    }

    @Override
    public void failure(RetrofitError error) {
        // Every Retrofit failure reaches the subclass only through this wrapping.
        failure(new SkillzError(error));
    }
}
