package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Tasks (play-services-tasks): makes tasks already completed
 * with a result or with an exception.
 */
public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new CompletedTask<>(null, e);
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        CompletedTask(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public TResult getResult() {
            if (exception != null) {
                // A failed task throws IllegalStateException in this stub, unlike Play services,
                // which throws RuntimeExecutionException wrapping the failure.
                throw new IllegalStateException("Task failed", exception);
            }
            return result;
        }
    }
}
