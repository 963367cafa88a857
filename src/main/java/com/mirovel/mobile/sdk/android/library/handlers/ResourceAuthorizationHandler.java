/*
 * Maps authorization failures onto the resource handler: a general error and an invalid state both
 * become resourceCallErrorAuthenticationFailed, an invalid request becomes resourceCallBadRequest,
 * and an invalid scope becomes getScopeError. authorizationSuccess is left to subclasses, which
 * reach the handler through the protected resourceHandler field.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Authorizes before a resource call; the failures of the authorization reach the resource handler.
 */
public abstract class ResourceAuthorizationHandler<T extends MirovelErrorResourceHandler> implements MirovelAuthorizationHandler {

    protected final T resourceHandler;

    public ResourceAuthorizationHandler(final T resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public void authorizationError() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        resourceHandler.resourceCallBadRequest();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        resourceHandler.getScopeError();
    }

    @Override
    public void authorizationErrorInvalidState() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }
}
