/*
 * Static helpers that build Android views in code: vertical and horizontal LinearLayouts, styled
 * TextViews and Buttons, rounded backgrounds and fixed-height spacers, sharing one dp-to-pixel
 * conversion. window sets the whole activity to right-to-left layout.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the views of every screen in code.
 */
final class Ui {
    static LinearLayout column(Context c) { LinearLayout layout = new LinearLayout(c); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    static LinearLayout row(Context c) { LinearLayout layout = new LinearLayout(c); layout.setOrientation(LinearLayout.HORIZONTAL); return layout; }

    static TextView text(Context c, String value, float sp, int color, boolean bold) {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * light gives light text for a dark background. A disabled button fades and greys its text.
     */
    static Button button(Context c, String label, boolean light) {
        Button button = new Button(c) {
            // Overriding setEnabled ties transparency to state, so every enable or disable also
            // sets alpha, to 0.4 when disabled, with no separate call.
            @Override public void setEnabled(boolean enabled) { super.setEnabled(enabled); setAlpha(enabled ? 1f : .4f); }
        };
        button.setText(label);
        button.setAllCaps(false);
        // Order matters in a ColorStateList: the first entry matches disabled buttons and gives
        // grey, and the empty set catches every other state.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xFF9AA59E, light ? 0xFFFFFFFF : 0xFF253E34}));
        return button;
    }

    static int dp(Context c, float value) {
        // Scales by the screen density and rounds, so 8 dp at density 2 gives 16 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, c.getResources().getDisplayMetrics()));
    }

    static GradientDrawable round(int argb, float radiusDp, Context c) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(argb);
        shape.setCornerRadius(dp(c, radiusDp));
        return shape;
    }

    static void gap(LinearLayout parent, int dp) {
        // Adds a view 1 px wide and dp tall, which in a vertical column works as vertical spacing.
        parent.addView(new View(parent.getContext()), new LinearLayout.LayoutParams(1, dp(parent.getContext(), dp)));
    }

    /** The Persian screens read right to left. */
    static void window(Activity activity) {
        // Set on the decor view so every child view inherits the right-to-left direction unless it
        // sets its own.
        activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    private Ui() {}
}
