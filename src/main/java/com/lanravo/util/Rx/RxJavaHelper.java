/*
 * Static Rx helper whose subscribers get onComplete and never onNext, so they must read "no item"
 * as null.
 */
package com.lanravo.util.Rx;

import io.reactivex.Observable;

public final class RxJavaHelper {
    private RxJavaHelper() { }

    /**
     * Stands for a null result: RxJava 2 can't emit null, so it completes without an item.
     */
    public static <T> Observable<T> getNullObservable() {
        return Observable.empty();
    }
}
