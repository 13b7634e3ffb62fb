/*
 * Callback for events that NotificationCenter publishes by class, run on the main thread.
 */
package com.app.framework.notification;

public interface Subscriber<T> {
    void onEvent(T event);
}
