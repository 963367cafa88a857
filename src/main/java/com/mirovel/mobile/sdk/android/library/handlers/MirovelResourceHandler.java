package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Hears the result of a resource call, or its failures.
 */
public abstract class MirovelResourceHandler<T> extends MirovelErrorResourceHandler {

    public abstract void resourceCallSuccess(T result);
}
