package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.ui.DocumentGridPicker;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.ScrollView;
import com.altero.pugpig.util.Dictionary;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Base of the tests that start the program: the publisher's stand-in server runs on the port the
 * settings name before the program starts. Each test class runs in its own JVM (see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProgramTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(18080);
    }

    /**
     * Runs the main looper, its clock ahead with real time, until the condition holds, as
     * background downloads finish.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) System.out.println(item.tag + ": " + item.msg);
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The settings the program read at its start, to change before a screen reads them.
     */
    public static Dictionary settings() {
        try {
            Field field = PPConfig.class.getDeclaredField("settings");
            field.setAccessible(true);
            return (Dictionary) field.get(PPConfig.sharedConfig());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The picker's view of the document.
     */
    public static View viewOf(DocumentGridPicker picker, Object document) {
        ScrollView items = findView(picker, ScrollView.class);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (picker.documentForView(items.getChildAt(i)) == document) return items.getChildAt(i);
        }
        return null;
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }
}
