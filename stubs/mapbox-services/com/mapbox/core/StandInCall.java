package com.mapbox.core;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.Protocol;
import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Part of the stand-ins for the Mapbox web services (Directions, Geocoding), whose servers can't be
 * reached here: a retrofit Call for the service's URL whose answer is worked out on the device.
 * enqueue answers on the main thread, as retrofit does on Android.
 */
public final class StandInCall<T> implements Call<T> {

    private final Request request;
    private final Callable<T> answer;
    private boolean executed;
    private volatile boolean canceled;

    public StandInCall(String url, Callable<T> answer) {
        this.request = new Request.Builder().url(url).build();
        this.answer = answer;
    }

    @Override
    public Response<T> execute() throws IOException {
        markExecuted();
        if (canceled) {
            throw new IOException("Canceled");
        }
        try {
            return respond(answer.call());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void enqueue(final Callback<T> callback) {
        markExecuted();
        // The answer itself is also worked out on the main thread, so a slow one blocks the UI;
        // retrofit runs the request on OkHttp's background threads and only delivers the callback
        // on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (canceled) {
                callback.onFailure(this, new IOException("Canceled"));
                return;
            }
            Response<T> response;
            try {
                response = respond(answer.call());
            } catch (Exception e) {
                callback.onFailure(this, e);
                return;
            }
            callback.onResponse(this, response);
        });
    }

    @Override
    public synchronized boolean isExecuted() {
        return executed;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public Call<T> clone() {
        return new StandInCall<>(request.url().toString(), answer);
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public Timeout timeout() {
        return Timeout.NONE;
    }

    private synchronized void markExecuted() {
        if (executed) {
            throw new IllegalStateException("Already executed.");
        }
        executed = true;
    }

    private Response<T> respond(T body) {
        return Response.success(body, new okhttp3.Response.Builder()
                .code(200).message("OK").protocol(Protocol.HTTP_1_1).request(request).build());
    }
}
