/*
 * Holds the SDK's process-wide objects in static fields, filled once by onCreate from the
 * Application. The Dagger app component is built first, because the asset manager injects its own
 * dependencies from it; the API client and deep-link helper follow. Activity lifecycle callbacks
 * track the currently resumed activity, which the Dagger module hands out as the "Current"
 * activity. Every getter returns null until onCreate has run, except the HTTP client, which exists
 * from class load.
 */
package com.lanravo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lanravo.api.ApiClient;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoAssetManagerImpl;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.DeepLinkUtil;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;

import dagger.BindsInstance;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;

/**
 * Creates the SDK's parts once, from the Application, and hands them to the code that asks.
 */
public class LanravoApplicationDelegate {

    /**
     * One client for the whole process, created when the class loads and shared by every caller of
     * getOkHttpClient.
     */
    private static final OkHttpClient sOkHttpClient = new OkHttpClient();
    private static Context sContext;
    private static AppComponent sAppComponent;
    private static LanravoAssetManager sAssetManager;
    private static ApiClient sApiClient;
    private static DeepLinkUtil sDeepLinkUtil;
    /**
     * Written by the lifecycle callbacks on resume and pause; null while no activity of the app is
     * resumed.
     */
    private static Activity sCurrentActivity;

    /**
     * A part that builds its Dagger subcomponent from the component C and returns itself as T.
     */
    public interface LanravoComponentInitializer<C, T> {
        T initialize(C component);
    }

    @Singleton
    @dagger.Component(modules = AppModule.class)
    public interface AppComponent {
        LanravoAssetManager.Component.Builder assetManagerComponentBuilder();
        LanravoAssetManager.ThemeManager.Component.Builder themeManagerComponentBuilder();
        PermissionUtils permissionUtils();
        LocationUtils locationUtils();

        @dagger.Component.Builder
        interface Builder {
            @BindsInstance Builder context(Context context);
            AppComponent build();
        }
    }

    @dagger.Module
    static class AppModule {
        @Provides @Nullable @Named("Current")
        static Activity provideCurrentActivity() {
            return sCurrentActivity;
        }

        @Provides
        static PreferencesManager.LanravoManager provideLanravoManager() {
            // Delegates to the static getter, so it provides null before onCreate has set the
            // context.
            return getLanravoPreferencesManager();
        }
    }

    public static void onCreate(Application application) {
        sContext = application;
        sAppComponent = DaggerLanravoApplicationDelegate_AppComponent.builder().context(application).build();
        // initialize runs the subcomponent injection, which needs the component built on the line
        // above.
        sAssetManager = new LanravoAssetManagerImpl(application).initialize(sAppComponent);
        sApiClient = new ApiClient(application);
        sDeepLinkUtil = new DeepLinkUtil(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { sCurrentActivity = activity; }
            @Override public void onActivityPaused(Activity activity) {
                // The identity check keeps a late pause of an activity that is no longer current
                // from clearing the one that has since resumed.
                if (sCurrentActivity == activity) sCurrentActivity = null;
            }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static AppComponent getAppComponent() {
        return sAppComponent;
    }

    public static OkHttpClient getOkHttpClient() {
        return sOkHttpClient;
    }

    @Nullable
    public static PreferencesManager.LanravoManager getLanravoPreferencesManager() {
        // Builds a new preferences wrapper on every call; the data behind it is the same named
        // SharedPreferences file each time.
        return sContext == null ? null : LanravoPreferences.instance(sContext);
    }

    public static LanravoAssetManager getAssetManager() {
        return sAssetManager;
    }

    public static ApiClient getApiClient() {
        return sApiClient;
    }

    public static DeepLinkUtil getDeepLinkUtil() {
        return sDeepLinkUtil;
    }
}
