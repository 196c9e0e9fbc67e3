/*
 * Ties RxJava subscriptions to a lifecycle: each observer it creates goes into one
 * CompositeDisposable that is disposed on ON_DESTROY, and removes itself once it gets a result.
 */
package com.dratevan.map.rx;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.plugins.RxJavaPlugins;

/** Holds the subscriptions of its observers and disposes them when the lifecycle is destroyed. */
public class DisposableManager {
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public DisposableManager(Lifecycle lifecycle) {
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                mDisposables.dispose();
            }
        });
    }

    public <T> DisposableSingleObserver<T> createSingleObserver(Consumer<? super T> onSuccess,
                                                                Consumer<? super Throwable> onError) {
        DisposableSingleObserver<T> observer = new DisposableSingleObserver<T>() {
            @Override
            public void onSuccess(T value) {
                // delete removes the observer without disposing it, so finished observers do not
                // pile up in the composite for the rest of the lifecycle.
                mDisposables.delete(this);
                accept(onSuccess, value);
            }

            @Override
            public void onError(Throwable e) {
                mDisposables.delete(this);
                accept(onError, e);
            }
        };
        // Once the composite has been disposed, add disposes the new observer at once, so
        // subscriptions made after ON_DESTROY never deliver.
        mDisposables.add(observer);
        return observer;
    }

    private static <T> void accept(Consumer<? super T> consumer, T value) {
        try {
            consumer.accept(value);
        } catch (Exception e) {
            // Fatal errors are rethrown; any other exception from a callback goes to RxJava's
            // global error handler instead of the caller.
            Exceptions.throwIfFatal(e);
            RxJavaPlugins.onError(e);
        }
    }
}
