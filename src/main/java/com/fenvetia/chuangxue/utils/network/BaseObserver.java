/*
 * Default RxJava observer that logs each emitted item and any error under one tag, ignoring
 * subscription and completion; subclasses override the callbacks to act on results.
 */
package com.fenvetia.chuangxue.utils.network;

import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class BaseObserver<T> implements Observer<T> {

    private static final String TAG = "BaseObserver --> Error:";

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {
        // A null item makes toString throw, which this catch logs instead of crashing the stream.
        try {
            Log.i(TAG, t.toString());
        } catch (Exception e) {
            Log.e(TAG, "Analysis error", e);
        }
    }

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, e.toString());
    }

    @Override
    public void onComplete() {

    }
}
