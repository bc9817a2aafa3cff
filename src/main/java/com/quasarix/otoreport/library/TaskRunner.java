/*
 * Starts a new thread for each call, runs the Callable there and passes its result, or null when
 * it throws, to the callback.
 */
package com.quasarix.otoreport.library;

import java.util.concurrent.Callable;

/**
 * Runs a task off the main thread and hands its result to a callback on that thread; a task that
 * throws hands on null.
 */
public class TaskRunner {
    public interface Callback<R> {
        void onComplete(R result);
    }

    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        new Thread(() -> {
            R result = null;
            try {
                result = callable.call();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // onComplete runs on this same new thread, not the main one. A null result can mean
            // either a failure or a task that returned null.
            callback.onComplete(result);
        }).start();
    }
}
