// Stand-in for Google Play services Tasks (not served): a result completed once, listeners called on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Completes the task on the main looper, with a result or, when exception is not null, a failure. */
    public void complete(final TResult result, final Exception exception) {
        handler.post(new Runnable() {
            @Override public void run() {
                Task.this.result = result;
                Task.this.exception = exception;
                complete = true;
                for (OnCompleteListener<TResult> listener : new ArrayList<>(listeners)) listener.onComplete(Task.this);
                listeners.clear();
            }
        });
    }

    public boolean isSuccessful() { return complete && exception == null; }

    public TResult getResult() {
        // Real Task throws RuntimeExecutionException here, and IllegalStateException while
        // incomplete, where this stub returns null.
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public Exception getException() { return exception; }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        if (complete) {
            handler.post(new Runnable() {
                @Override public void run() { listener.onComplete(Task.this); }
            });
        } else {
            listeners.add(listener);
        }
        return this;
    }
}
