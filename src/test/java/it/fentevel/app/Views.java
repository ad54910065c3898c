/*
 * Walk a view tree to find views by type or exact text, gather all its text, tap labelled views
 * and poll conditions while running the main looper, so tests work from what is shown instead of
 * view IDs.
 */
package it.fentevel.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** The view helpers that the tests share: they read and tap a window's views as a user does. */
final class Views {
    private Views() {}

    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, the view before its children and children in index order, so first returns
        // the outermost match.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    static <T extends View> T first(View view, Class<T> type) {
        List<T> found = all(view, type);
        // Null when no view of that type exists.
        return found.isEmpty() ? null : found.get(0);
    }

    static TextView labelled(View view, String label) {
        // Matches the whole text exactly and returns the first match in tree order, or null.
        for (TextView text : all(view, TextView.class)) if (text.getText().toString().equals(label)) return text;
        return null;
    }

    /** Every text on screen, a line each. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Includes every TextView subclass, such as buttons and edit fields, whether visible or
        // not.
        for (TextView text : all(view, TextView.class)) out.append(text.getText()).append('\n');
        return out.toString();
    }

    /** Runs the main looper until condition holds, for at most 15 seconds. */
    static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end;) {
            // Idling before each check runs work posted to the main thread; the 40 ms sleep lets
            // background threads progress.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("Condition not met in time");
    }

    static void tap(View root, String label) {
        TextView view = labelled(root, label);
        assertNotNull("No view labelled " + label, view);
        view.performClick();
        // Runs whatever the click posted before the caller reads the screen.
        ShadowLooper.idleMainLooper();
    }
}
