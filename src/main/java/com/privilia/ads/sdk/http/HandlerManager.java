/*
 * Chains registered handlers in front of a fixed innermost handler, so each one runs in turn and
 * passes the request on. The composed chain is rebuilt whenever the list changes, and callers take
 * a snapshot of it through getHandler.
 */
package com.privilia.ads.sdk.http;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HandlerManager {

    private final ArrayList<HttpHandler> handlers = new ArrayList<>();
    private NextHttpHandler handler;
    private NextHttpHandler defaultHandler;
    private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();

    public HandlerManager(NextHttpHandler handler) {
        defaultHandler = handler;
        this.handler = handler;
    }

    /**
     * Returns the chain as last built; a request that has already started keeps the chain it was
     * given.
     */
    public NextHttpHandler getHandler() {
        return handler;
    }

    private NextHttpHandler getNextHandler(HttpHandler handler, NextHttpHandler next) {
        return request -> handler.handle(request, next);
    }

    private void rebuildHandler() {
        NextHttpHandler next = defaultHandler;
        // Only ever called while the write lock is held, and the reentrant read lock can be taken
        // by the same thread.
        rwlock.readLock().lock();
        // wrap from the last handler inwards so the first registered runs first
        for (int i = handlers.size() - 1; i >= 0; i--) {
            next = getNextHandler(handlers.get(i), next);
        }
        rwlock.readLock().unlock();
        handler = next;
    }

    public void use(HttpHandler handler) {
        rwlock.writeLock().lock();
        handlers.add(handler);
        // rebuilt and published under the write lock, so a later change is never overwritten
        rebuildHandler();
        rwlock.writeLock().unlock();
    }

    public void unuse(HttpHandler handler) {
        rwlock.writeLock().lock();
        // Removes the first equal entry; a handler that was never registered leaves the chain
        // unchanged.
        if (handlers.remove(handler)) {
            rebuildHandler();
        }
        rwlock.writeLock().unlock();
    }
}
