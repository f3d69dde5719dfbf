package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (play-services-tasks): the outcome of an operation,
 * either a result or the exception it failed with.
 */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The result; throws IllegalStateException when the task has not succeeded. */
    public abstract TResult getResult();
}
