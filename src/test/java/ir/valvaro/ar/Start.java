/*
 * Finds the activity that the package's launch intent names and builds it through Robolectric's
 * full lifecycle. `launch` is shared with the match tests as their way into the lobby. The `start`
 * test prints the visible text views of that first screen as an indented tree.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its launcher would, through the manifest, and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() { print(launch().getWindow().getDecorView(), ""); }

    @SuppressWarnings("unchecked")
    static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class named by the intent is loaded by name and cast unchecked to an activity type.
        try { return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get(); }
        catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    private static void print(View view, String indent) {
        // Checks only the view's own visibility flag. Returning early also skips every child of a
        // hidden group.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons print as "Button", and other text views print their simple class name.
        if (view instanceof TextView text) System.out.println(indent + (view instanceof android.widget.Button ? "Button" : view.getClass().getSimpleName()) + ": " + text.getText());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
    }
}
