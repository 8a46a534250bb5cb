/*
 * Stand-in for Google Play services' Task (play-services-tasks): a finished outcome (a result, a
 * failure or a cancel) that is handed to each matching listener on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    private final T result;
    private final Exception failure;
    private final boolean canceled;
    private final Handler main = new Handler(Looper.getMainLooper());

    private Task(T result, Exception failure, boolean canceled) {
        this.result = result;
        this.failure = failure;
        this.canceled = canceled;
    }

    public static <T> Task<T> succeeded(T result) {
        return new Task<>(result, null, false);
    }

    public static <T> Task<T> failed(Exception failure) {
        return new Task<>(null, failure, false);
    }

    public static <T> Task<T> canceled() {
        return new Task<>(null, null, true);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (failure == null && !canceled) main.post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) main.post(() -> listener.onFailure(failure));
        return this;
    }

    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        if (canceled) main.post(listener::onCanceled);
        return this;
    }
}
