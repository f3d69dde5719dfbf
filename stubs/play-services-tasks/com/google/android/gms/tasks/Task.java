package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (play-services-tasks): the outcome of an operation,
 * either a result or the exception it failed with.
 */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The result; throws IllegalStateException when the task has not succeeded. */
    public abstract TResult getResult();

    /**
     * Tasks here are made already complete (see Tasks), so the listener is handed to the executor
     * at once.
     */
    public Task<TResult> addOnCompleteListener(java.util.concurrent.Executor executor,
                                               final OnCompleteListener<TResult> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
