/*
 * Callback for data published under a topic string; it receives the topic with the data.
 */
package com.app.framework.notification;

public interface TopicSubscriber<T> {
    void onEvent(String topic, T data);
}
