/*
 * Test helpers that walk an activity's view tree the way a player sees it, counting only views
 * that are shown. They find buttons by the start of their label, fill fields by position and
 * collect all on-screen text. Clicks and dialog confirms run the paused main looper afterwards, so
 * their posted work completes. `hidden` reads private fields by reflection, and `await` polls real
 * time for background threads.
 */
package ir.valvaro.ar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Finds and drives the views of a screen as a player would. */
final class Screens {
    /**
     * Pre-order, depth first, and the root itself counts. Children of a view that is not shown are
     * still visited, but `isShown` keeps them out of the result.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) out.add(type.cast(root));
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.addAll(all(group.getChildAt(i), type));
        return out;
    }

    static Button button(Activity activity, String label) {
        // Matches on a label prefix, and the first button in tree order wins.
        for (Button button : all(activity.getWindow().getDecorView(), Button.class)) if (button.getText().toString().startsWith(label)) return button;
        fail("no button " + label);
        // Never reached, since `fail` throws.
        return null;
    }

    /**
     * Idling for zero time runs the main-looper tasks that are already due.
     */
    static void click(Activity activity, String label) { button(activity, label).performClick(); idle(0); }

    /**
     * The index counts only shown fields, in tree order.
     */
    static EditText field(Activity activity, int index) { return all(activity.getWindow().getDecorView(), EditText.class).get(index); }

    static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        // Buttons are TextViews, so their labels appear in this text too.
        for (TextView view : all(activity.getWindow().getDecorView(), TextView.class)) out.append(view.getText()).append('\n');
        return out.toString();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0); }

    static String message() { return shadowOf(dialog()).getMessage().toString(); }

    /** A private field of the app's own object, read as the tests need to see it. */
    static Object hidden(Object owner, String name) {
        try {
            // Looks only at fields declared on the runtime class itself, not on its superclasses.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /**
     * Advances the paused main looper's clock and runs whatever falls due within that time.
     */
    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Waits up to ten seconds of real time for the host or client threads. */
    static void await(BooleanSupplier condition) {
        // Checks the condition every 20 ms until the ten-second limit.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    private Screens() {}
}
