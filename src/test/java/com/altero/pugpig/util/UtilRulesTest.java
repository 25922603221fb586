package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the program's utilities rest on: observers and delayed calls reached by name, and a
 * dictionary kept in a file.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    static class Observer {
        final ArrayList<Object> calls = new ArrayList<>();

        private void withNotification(Notification notification) {
            calls.add(notification);
        }

        void withoutArgument() {
            calls.add("none");
        }

        void overloaded() {
            calls.add("no argument");
        }

        void overloaded(boolean flag) {
            calls.add(flag);
        }

        void withString(String value) {
            calls.add(value);
        }
    }

    @Test
    public void observersAreReachedByNameWithOrWithoutTheNotification() {
        Observer observer = new Observer();
        NotificationCenter.addObserver(observer, "withNotification", "Changed", null);
        NotificationCenter.addObserver(observer, "withoutArgument", "Changed", null);
        NotificationCenter.addObserver(observer, "overloaded", "Changed", null);
        NotificationCenter.addObserver(observer, "withoutArgument", "Other", null);
        NotificationCenter.postNotification("Changed", this, null);
        assertEquals(3, observer.calls.size());
        assertSame(this, ((Notification) observer.calls.get(0)).object());
        assertEquals(Arrays.asList("none", "no argument"), observer.calls.subList(1, 3));

        NotificationCenter.removeObserver(observer);
        NotificationCenter.postNotification("Changed", this, null);
        assertEquals(3, observer.calls.size());
    }

    @Test
    public void aCancelledDelayedCallDoesNotRun() {
        Observer observer = new Observer();
        Dispatch.performSelectorAfterDelay(observer, "withString", "first", 1.0);
        Dispatch.performSelectorAfterDelay(observer, "withString", "second", 1.0);
        Dispatch.cancelPreviousPerformRequestsWithSelector(observer, "withString", "first");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(observer.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("second"), observer.calls);
    }

    @Test
    public void aDictionaryIsWrittenAndReadBack() throws Exception {
        Dictionary nested = new Dictionary();
        nested.setObject(true, "flag");
        Dictionary dictionary = new Dictionary();
        dictionary.setInteger(129, "d1");
        dictionary.setObject("text", "name");
        dictionary.setObject(new ArrayList<>(Arrays.asList("a", "b")), "list");
        dictionary.setObject(nested, "nested");
        File file = File.createTempFile("dictionary", ".json");
        assertTrue(dictionary.writeToFile(file.getPath()));

        Dictionary read = Dictionary.withContentsOfFile(file.getPath());
        assertEquals(Integer.valueOf(129), read.integerForKey("d1"));
        assertEquals(Integer.valueOf(0), read.integerForKey("missing"));
        assertEquals("text", read.stringForKey("name"));
        assertEquals(Arrays.asList("a", "b"), read.objectForKey("list"));
        assertTrue(((Dictionary) read.objectForKey("nested")).boolForKey("flag"));
        assertNull(Dictionary.withContentsOfFile(file.getPath() + ".missing"));
    }

    @Test
    public void deepLinksNameDocuments() {
        assertEquals("d2", PPDeepLinkUtils.documentUuid(PPDeepLinkUtils.deepLinkReceivedUri("pugpig://document/d2")));
        assertEquals("https://example.com/offer", PPDeepLinkUtils.deepLinkClickedUri("https://example.com/offer").toString());
        assertNull(PPDeepLinkUtils.deepLinkReceivedUri("https://example.com/offer"));
        assertNull(PPDeepLinkUtils.deepLinkReceivedUri("pugpig://document/"));
        assertNull(PPDeepLinkUtils.deepLinkClickedUri("no scheme"));
        assertNull(PPDeepLinkUtils.deepLinkClickedUri(null));
    }
}
