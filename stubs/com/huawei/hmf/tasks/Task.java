/*
 * Plain stand-in for the Huawei HMS account kit (sign-in): the real kit only answers a signed HMS
 * app, which this host lacks; the run or the test plays that app. The outcome of a sign-in:
 * successful with its result, or not.
 */
package com.huawei.hmf.tasks;

public class Task<T> {

    private final T result;
    private final boolean successful;

    public Task(T result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public boolean isSuccessful() { return successful; }

    public T getResult() { return result; }
}
