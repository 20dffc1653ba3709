package com.lanravo.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.Rx.RxJavaHelper;

import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocationUtils {

    private static final String TAG = "LOCATION_UTILS";
    /**
     * Timestamps are written and parsed with this one pattern, so the strings locationToString
     * builds are exactly what isValidTimestamp can read back. Threads use their own clones, as a
     * SimpleDateFormat is not safe to share.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        // The pattern ends in a literal 'Z' and does not print a zone, so the formatter must run
        // in GMT. Otherwise local time would be written but labelled as UTC.
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Static cache of the last "latitude,longitude,timestamp" string, shared by every instance.
     * Both the update stream and getLocation set it, and getLastLocation clears it when its
     * timestamp fails isValidTimestamp.
     */
    private static String sLastLocation;

    @SuppressLint("MissingPermission")
    static class LocationUpdateManager {

        /**
         * Gives empty bodies for the callbacks this code ignores, so each listener only implements
         * onLocationChanged and onProviderDisabled.
         */
        abstract static class LanravoLocationListener implements LocationListener {
            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        }

        /**
         * Milliseconds, so 5 seconds. When it runs out, the timeout error is swallowed by
         * onErrorResumeNext like any other error.
         */
        private static final int LOCATION_UPDATE_TIMEOUT = 5000;
        private static final String LOCATION_HANDLER_THREAD = "location.handlerThread";
        private final LocationManager mLocationManager;
        private final Observable<String> mUpdateObservable;
        private final PreferencesManager.LanravoManager mLanravoPreferences;
        /**
         * Created lazily by getLooperSafely and quit when the update stream ends, so a new thread
         * may be started for each request.
         */
        private HandlerThread mHandlerThread = null;

        LocationUpdateManager(LocationManager locationManager, PreferencesManager.LanravoManager manager) {
            mLanravoPreferences = manager;
            mLocationManager = locationManager;

            // The steps run in order. The timeout wraps the single request, the cache is set on
            // emission, and the handler thread is quit on any end. share() lets concurrent
            // subscribers use one request, and each new connection after the stream ends issues a
            // fresh requestSingleUpdate. Errors are turned into RxJavaHelper.getNullObservable()
            // after share(), so subscribers never see an error.
            mUpdateObservable = Observable.create(getLocationObservableOnSubscribe())
                    .map(locationToString())
                    .timeout(LOCATION_UPDATE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .doOnNext(location -> sLastLocation = location)
                    .doFinally(this::quitHandlerThreadSafely)
                    .doFinally(logLocation("getLocationUpdateObservable"))
                    .share() // share() multicasts to concurrent subscribers; prevents multiple requestSingleUpdate
                    .onErrorResumeNext(RxJavaHelper.getNullObservable());
        }

        @NonNull
        private ObservableOnSubscribe<Location> getLocationObservableOnSubscribe() {
            // Each connection registers its own listener. It emits at most one location and then
            // completes, or it errors when the provider is disabled.
            return (ObservableEmitter<Location> emitter) -> {
                LanravoLocationListener listener = new LanravoLocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        emitter.onNext(location);
                        emitter.onComplete();
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        emitter.onError(new Throwable("onProviderDisabled: " + provider));
                    }
                };
                ContraUtils.log(TAG, "i", "Request Single Location Update");
                // Registered before the request, so disposal (timeout or the last subscriber
                // leaving) always unregisters the listener.
                emitter.setCancellable(() -> mLocationManager.removeUpdates(listener));
                // Callbacks arrive on the handler thread's looper, not the caller's thread.
                mLocationManager.requestSingleUpdate(getCriteria(), listener, getLooperSafely());
            };
        }

        @NonNull
        private Criteria getCriteria() {
            Criteria criteria = new Criteria();
            // Low power requirement with fine accuracy
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            return criteria;
        }

        /**
         * A thread stopped by quitHandlerThreadSafely is no longer alive once it ends, so a fresh
         * one is started for the next request.
         */
        private Looper getLooperSafely() {
            if (mHandlerThread == null || !mHandlerThread.isAlive()) {
                mHandlerThread = new HandlerThread(LOCATION_HANDLER_THREAD);
                mHandlerThread.start();
            }
            return mHandlerThread.getLooper();
        }

        /**
         * Converts from location object to string representation that
         * includes latitude,longitude,timestamp.
         */
        @NonNull
        static Function<Location, String> locationToString() {
            // A null Locale means no localization. The decimal separator therefore stays '.', and
            // the commas only separate the three fields that isValidTimestamp splits on. The
            // timestamp is the time of conversion, not Location.getTime().
            return location -> String.format((Locale) null, "%.6f,%.6f,%s",
                    location.getLatitude(),
                    location.getLongitude(),
                    ((SimpleDateFormat) ISO_DATE_FORMAT.clone()).format(new Date()));
        }

        private void quitHandlerThreadSafely() {
            // Null when no update has ever been requested.
            if (mHandlerThread != null) {
                mHandlerThread.quitSafely();
            }
        }

        @NonNull
        private Action logLocation(String name) {
            return () -> ContraUtils.log(
                    TAG,
                    "i",
                    String.format(Locale.getDefault(),
                            "%s: %s",
                            name,
                            sLastLocation)
            );
        }

        /**
         * Blocks the calling thread. The lookup order is the in-memory cache, then the newest
         * last-known fix across all providers, then the value stored in preferences.
         */
        String getLocation() {
            if (sLastLocation != null) {
                return sLastLocation;
            }
            // Providers with no last-known fix are dropped. If none remain, the stored preference
            // value is used instead.
            return Observable.fromIterable(mLocationManager.getAllProviders())
                    .filter(provider -> mLocationManager.getLastKnownLocation(provider) != null)
                    .map(mLocationManager::getLastKnownLocation)
                    .reduce(compareLocations())
                    .map(locationToString())
                    .switchIfEmpty(getMaybeStoredLocation())
                    .doOnSuccess(location -> sLastLocation = location)
                    .doFinally(logLocation("getLocation"))
                    .blockingGet();
        }

        @NonNull
        private BiFunction<Location, Location, Location> compareLocations() {
            // Keeps the fix with the later getTime(). On equal times the second argument wins, and
            // when exactly one is null the other is returned.
            return (location, maybeTarget) -> {
                if (location == null || maybeTarget == null) {
                    if (location == null && maybeTarget == null) {
                        location = null;
                    } else if (location == null) {
                        location = maybeTarget;
                    }
                } else {
                    location = location.getTime() > maybeTarget.getTime() ? location : maybeTarget;
                }
                return location;
            };
        }

        @NonNull
        private MaybeSource<String> getMaybeStoredLocation() {
            // Read from preferences at subscribe time, only when no provider has a fix.
            return observer -> observer.onSuccess(mLanravoPreferences.getLastLocation());
        }

        /**
         * The same shared stream is returned on every call. Subscribing is what triggers a
         * location request.
         */
        Observable<String> getLocationUpdateObservable() {
            return mUpdateObservable;
        }

    }

    private final LocationUpdateManager mUpdateManager;

    @Inject
    @NonNull
    PermissionUtils mPermissions;

    @Inject
    LocationUtils(Context context, PreferencesManager.LanravoManager manager) {
        mUpdateManager = new LocationUpdateManager(
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE),
                manager);
    }

    @Nullable
    public String getLastLocation() {
        // A cached value is kept only while its timestamp parses and lies in the past. Otherwise
        // it is cleared and reloaded.
        if (sLastLocation != null) {
            if (isValidTimestamp())
                return sLastLocation;
            else
                sLastLocation = null;
        }
        // Without fine location permission this returns null, and even the stored preference value
        // is not consulted.
        return mPermissions.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ?
                mUpdateManager.getLocation() : null;
    }

    /**
     * Location Considered valid if
     * - not null
     * - has 3 parts
     * - in the past.
     *
     * @return true if valid.
     */
    private Boolean isValidTimestamp() {
        // Only the third comma-separated field is checked. A value with more or fewer than three
        // parts, or a timestamp that does not parse, counts as invalid. Because the timestamp is
        // taken at conversion time, a freshly written value is normally already in the past.
        if (sLastLocation != null){
            ContraUtils.log(TAG, "d", "Location: " + sLastLocation);
            String[] parts = sLastLocation.split(",");

            if (parts.length == 3) {
                ContraUtils.log(TAG, "d", "Location timestamp: " + parts[parts.length -1]);
                try {
                    final Date lastLocationTimeStamp = ((SimpleDateFormat) ISO_DATE_FORMAT.clone()).parse(parts[parts.length -1]);
                    final Date now = new Date();
                    ContraUtils.log(TAG, "d", "Location timestamp is past: " + lastLocationTimeStamp.before(now));
                    return lastLocationTimeStamp.before(now);
                } catch (ParseException ignored) {

                }
            }
        }

        // Never returns null, so unboxing by the caller is safe.
        return false;
    }


    /**
     * Try to get the location update from one of the providers available on the device.
     * The update will come back as a {@link String} representation of the location.
     * <p>
     * It will automatically throw away any old data and ask for a fresh new location update.
     *
     * @param consumer Where the string location will be returned to.
     */
    public void getForceUpdatedLocation(@NonNull Consumer<String> consumer) {
        // The cache is not cleared first. A fresh emission overwrites sLastLocation, and on
        // timeout or error the consumer receives whatever RxJavaHelper.getNullObservable() emits.
        mPermissions.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, (String s, boolean result) -> {
            if (!result) {
                try {
                    // On denial the consumer gets null, and anything it throws is only printed.
                    consumer.accept(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // The subscription is not kept. The stream ends by itself on completion or after the
            // 5-second timeout.
            mUpdateManager.getLocationUpdateObservable()
                    .subscribe(consumer);
        });
    }
}
