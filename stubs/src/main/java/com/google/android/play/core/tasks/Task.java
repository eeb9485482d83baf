// Stand-in for Play Core's Task (library not served here): an already finished task that hands its
// result or its failure to the listeners on the main looper, as the store's tasks do.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<ResultT> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ResultT result;
    private final Exception exception;

    /** A task that succeeded with result when exception is null, else failed with exception. */
    public Task(ResultT result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        if (exception == null) {
            handler.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<ResultT> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null) {
            handler.post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
