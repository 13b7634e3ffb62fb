/*
 * Keeps subscribers in one map, keyed by an event class or by a topic string. On publish, the
 * key's list is copied under the lock, and each delivery then runs on the main thread: directly
 * when the caller is already there, otherwise posted through a main-looper Handler. Each delivery
 * checks again that its subscriber is still registered, so one removed between publish and
 * delivery is skipped. Events match by their exact runtime class, so subscribers of a superclass
 * receive nothing.
 */
package com.app.framework.notification;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers events to the subscribers of their class and data to the subscribers of a topic. Every
 * call is safe from any thread; delivery happens on the main thread.
 */
public class NotificationCenter {

    private static final NotificationCenter sDefault = new NotificationCenter();

    /**
     * Keys are either Class objects or Strings. Each list holds a subscriber at most once, in
     * subscription order. Lists stay in the map after they become empty.
     */
    private final Map<Object, List<Object>> mSubscribers = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static NotificationCenter defaultCenter() {
        return sDefault;
    }

    public void subscribe(Class<?> eventClass, Subscriber<?> subscriber) {
        add(eventClass, subscriber);
    }

    public void unsubscribe(Class<?> eventClass, Subscriber<?> subscriber) {
        remove(eventClass, subscriber);
    }

    public void subscribe(String topic, TopicSubscriber<?> subscriber) {
        add(topic, subscriber);
    }

    public void unsubscribe(String topic, TopicSubscriber<?> subscriber) {
        remove(topic, subscriber);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void publish(final Object event) {
        // Looping over a copy lets a subscriber subscribe or unsubscribe inside onEvent without
        // disturbing this loop. The cast holds because only subscribe(Class, Subscriber) stores
        // entries under a Class key.
        for (final Object subscriber : snapshot(event.getClass())) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    // The check runs again at delivery time, because a posted delivery can run
                    // after unsubscribe.
                    if (isSubscribed(event.getClass(), subscriber)) {
                        ((Subscriber) subscriber).onEvent(event);
                    }
                }
            });
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void publish(final String topic, final Object data) {
        for (final Object subscriber : snapshot(topic)) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    if (isSubscribed(topic, subscriber)) {
                        ((TopicSubscriber) subscriber).onEvent(topic, data);
                    }
                }
            });
        }
    }

    /**
     * On the main thread, delivery is synchronous, so every subscriber has run before publish
     * returns. From other threads, publish returns at once and the subscribers run later.
     */
    private void deliver(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    private synchronized void add(Object key, Object subscriber) {
        List<Object> list = mSubscribers.get(key);
        if (list == null) {
            list = new ArrayList<>();
            mSubscribers.put(key, list);
        }
        // Subscribing the same object twice under one key is ignored, so it still gets each event
        // once.
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    private synchronized void remove(Object key, Object subscriber) {
        List<Object> list = mSubscribers.get(key);
        if (list != null) {
            // Removing a subscriber that was never added, or from an unknown key, does nothing.
            list.remove(subscriber);
        }
    }

    private synchronized boolean isSubscribed(Object key, Object subscriber) {
        List<Object> list = mSubscribers.get(key);
        return list != null && list.contains(subscriber);
    }

    private synchronized List<Object> snapshot(Object key) {
        List<Object> list = mSubscribers.get(key);
        // A key never subscribed to gives an empty list, so publishing to it delivers nothing.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
