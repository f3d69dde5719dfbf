package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnCompleteListener (play-services-tasks): told once a task has
 * completed, successfully or not.
 */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
