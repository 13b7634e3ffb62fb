/*
 * Checks the default NotificationCenter. Events published from a worker thread reach subscribers
 * only after the main looper runs, and they arrive on the main thread. Subscribing the same
 * subscriber twice to a class delivers once. Class and topic subscriptions both work, and nothing
 * arrives after unsubscribe.
 */
package com.app.framework.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void deliversOnceOnTheMainThreadUntilUnsubscribed() throws Exception {
        NotificationCenter center = NotificationCenter.defaultCenter();
        final List<String> got = new ArrayList<>();
        Subscriber<StringBuilder> byClass = new Subscriber<StringBuilder>() {
            @Override
            public void onEvent(StringBuilder event) {
                got.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@worker"));
            }
        };
        TopicSubscriber<String> byTopic = new TopicSubscriber<String>() {
            @Override
            public void onEvent(String topic, String data) {
                got.add(topic + ":" + data);
            }
        };
        center.subscribe(StringBuilder.class, byClass);
        // Subscribes a second time on purpose. The single "a@main" entry expected below shows that
        // the duplicate is delivered once.
        center.subscribe(StringBuilder.class, byClass);
        center.subscribe("t", byTopic);

        Thread worker = new Thread(() -> {
            center.publish(new StringBuilder("a"));
            center.publish("t", "b");
        });
        worker.start();
        worker.join();
        // Nothing is delivered before the main looper runs, so publish posts delivery to the main
        // thread rather than calling subscribers directly.
        assertEquals(0, got.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a@main", "t:b"), got);

        // Topic "other" has no subscriber. After the unsubscribes, "c" and "d" must not arrive
        // either, so the count stays at 2.
        center.publish("other", "x");
        center.unsubscribe(StringBuilder.class, byClass);
        center.unsubscribe("t", byTopic);
        center.publish(new StringBuilder("c"));
        center.publish("t", "d");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, got.size());
    }
}
