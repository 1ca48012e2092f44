/*
 * Runs the AR match screen. It builds a full-screen GL surface drawn by RanchRenderer, with HUD
 * text above it and two scrolling button rows below, and sends touches, pinch zoom and button
 * presses to the renderer or to RanchSession. An ARCore session opens on resume once camera
 * permission and the ARCore install are in place, pauses together with the surface, and closes on
 * destroy. While the activity is resumed, a repeating 200 ms pulse redraws the HUD from the latest
 * RanchSession snapshot, hides controls that do not fit the current phase, and leaves when the
 * match returns to the lobby.
 */
package ir.valvaro.ar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Session;

import java.util.Locale;

public final class RanchActivity extends Activity {

    /**
     * Created on the UI thread, so the pulse and its HUD updates run on the main looper.
     */
    private final Handler handler = new Handler();
    RanchAudio audio;
    private GLSurfaceView surface;
    private RanchRenderer renderer;
    private TextView status;
    private TextView score;
    private Button ready;
    private LinearLayout commands;
    private Button mountButton;
    private Button zoomButton;
    /**
     * Volatile so that a thread other than the UI thread sees the session assigned in open().
     */
    volatile Session ar;
    /**
     * Once set, later open() calls pass false to requestInstall, so the user is prompted to
     * install at most once.
     */
    private boolean installRequested;
    /**
     * Stops open() from being re-entered while a session is being created or resumed.
     */
    private boolean opening;
    /**
     * Marks the current touch gesture as a pinch or multi-finger gesture, so its finger-up does
     * not count as a tap.
     */
    private boolean pinched;
    private boolean resumed;
    /**
     * Display rotation, refreshed on every HUD pulse; volatile so readers outside the UI thread
     * see the latest value.
     */
    volatile int rotation;

    /**
     * Reschedules itself every 200 ms; onPause removes it and onResume posts it again, so it runs
     * only while the activity is visible.
     */
    private final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            hud();
            handler.postDelayed(this, 200L);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Without session state nothing is built and renderer stays null, which makes onResume and
        // onDestroy skip their work.
        if (RanchSession.state() == null) { finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        audio = new RanchAudio(this);

        FrameLayout layer = new FrameLayout(this);
        surface = new GLSurfaceView(this);
        surface.setEGLContextClientVersion(2);
        surface.setEGLConfigChooser(new AntiAliasConfig());
        // Keeps the GL context, and so the renderer's GL resources, alive across pause and resume.
        surface.setPreserveEGLContextOnPause(true);
        renderer = new RanchRenderer(this);
        surface.setRenderer(renderer);
        final ScaleGestureDetector zoom = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        pinched = true;
                        // Multiplies the current zoom by the gesture's factor, e.g. 2.0 × 1.1 =
                        // 2.2, then passes the result through RanchOptics.zoom before storing it.
                        renderer.zoom = RanchOptics.zoom(renderer.zoom * detector.getScaleFactor());
                        return true;
                    }
                });
        // ACTION_DOWN clears the pinch flag, and any event with two or more pointers sets it. Only
        // the final ACTION_UP of a plain one-finger touch reaches renderer.tap in view
        // coordinates. Returning true keeps the whole gesture stream coming to this listener.
        surface.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) pinched = false;
            zoom.onTouchEvent(event);
            if (event.getPointerCount() > 1) pinched = true;
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !pinched)
                renderer.tap(event.getX(), event.getY());
            return true;
        });
        layer.addView(surface);

        LinearLayout top = Ui.column(this);
        top.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        top.setBackgroundColor(0xB31B2823);
        status = Ui.text(this, "در حال باز کردن دوربین…", 13, Color.WHITE, true);
        score = Ui.text(this, "", 11, 0xFFC9DDD0, false);
        top.addView(status);
        top.addView(score);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the HUD is full width, sized to its text,
        // and pinned to the top.
        layer.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout bottom = Ui.column(this);
        bottom.setPadding(8, 4, 8, 4);
        LinearLayout session = Ui.row(this);
        // Readiness needs the renderer at stage 2 with tracking. Only after the player confirms in
        // the dialog is the ready flag sent, together with the renderer's current angle; otherwise
        // a toast asks for the two floor points.
        ready = button(session, "آماده‌ام", () -> {
            if (renderer.stage == 2 && renderer.tracked) {
                new AlertDialog.Builder(this)
                        .setMessage("این محدوده صاف و بدون شیء فیزیکی است و هر دو نقطه را دقیقاً مثل مستر "
                                + "انتخاب کرده‌ام.")
                        .setNegativeButton("بررسی دوباره", null)
                        .setPositiveButton("تأیید و آماده‌ام", (d, which) ->
                                RanchSession.ready(true, renderer.angle)).show();
            } else report("دو نقطهٔ مشترک را روی کف مشخص کن");
        });
        // Resetting the floor setup goes through a confirmation dialog before renderer.reset()
        // runs.
        button(session, "تنظیم زمین", () -> new AlertDialog.Builder(this)
                .setMessage("تعیین دو نقطه را دوباره انجام بده؟ زمان مسابقهٔ بقیه متوقف نمی‌شود.")
                .setNegativeButton("نه", null)
                .setPositiveButton("تنظیم", (d, which) -> renderer.reset()).show());
        // Built with a no-op action because button() requires one; the real listener set next
        // needs the button itself to swap its label.
        final Button sound = button(session, "صدا روشن", () -> {});
        sound.setOnClickListener(v -> {
            audio.muted = !audio.muted;
            sound.setText(audio.muted ? "صدا خاموش" : "صدا روشن");
        });
        button(session, "لابی", this::finish);
        // The minus and plus buttons step zoom by 0.25, and each result passes through
        // RanchOptics.zoom.
        button(session, "−", () -> renderer.zoom = RanchOptics.zoom(renderer.zoom - 0.25f));
        zoomButton = button(session, "زوم 1×", this::zoomDialog);
        button(session, "+", () -> renderer.zoom = RanchOptics.zoom(renderer.zoom + 0.25f));
        bottom.addView(strip(session));

        commands = Ui.row(this);
        button(commands, "ایستاده", () -> renderer.stance(RanchWorld.STAND));
        button(commands, "نشسته", () -> renderer.stance(RanchWorld.SIT));
        button(commands, "درازکش", () -> renderer.stance(RanchWorld.PRONE));
        button(commands, "سینه‌خیز", () -> renderer.stance(RanchWorld.CRAWL));
        button(commands, "توقف", renderer::stop);
        mountButton = button(commands, "پیاده‌شدن", renderer::mountAction);
        bottom.addView(strip(commands));
        layer.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(layer);
    }

    /**
     * Wraps a button row so that buttons wider than the screen can be scrolled sideways.
     */
    private HorizontalScrollView strip(LinearLayout row) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        return scroll;
    }

    /**
     * Builds a styled 36 dp high button, adds it to parent and runs action on click. The button is
     * returned so callers can later change its label or visibility.
     */
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = Ui.button(this, label, true);
        button.setTextSize(11);
        button.setMinWidth(Ui.dp(this, 38));
        button.setMinimumWidth(Ui.dp(this, 38));
        button.setPadding(Ui.dp(this, 9), 0, Ui.dp(this, 9), 0);
        button.setBackground(Ui.round(0xDD315540, 9, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, Ui.dp(this, 36));
        lp.setMargins(3, 3, 3, 3);
        parent.addView(button, lp);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Called by the pulse. When no world exists it shows the session status, hides the controls,
     * and finishes if the snapshot is back in LOBBY. Otherwise it fills the score line for this
     * player's team and shows the ready, mount and command buttons only in their phases.
     */
    private void hud() {
        if (renderer == null) return;
        // %.2g keeps two significant digits, e.g. zoom 1.25 shows as 1.3.
        zoomButton.setText(String.format(Locale.US, "زوم %.2g×", renderer.zoom));
        rotation = getWindowManager().getDefaultDisplay().getRotation();
        status.setText(renderer.hint);
        RanchSnapshot snapshot = RanchSession.state();
        if (snapshot == null || snapshot.world == null) {
            score.setText(RanchSession.status());
            commands.setVisibility(View.GONE);
            ready.setVisibility(View.GONE);
            if (snapshot != null && snapshot.phase == RanchSnapshot.LOBBY && !isFinishing()) {
                report("مستر لابی تازه باز کرده است");
                finish();
            }
            return;
        }
        int me = RanchSession.me();
        // A negative player index gives no team. The early return then leaves button visibility as
        // the previous pulse set it.
        RanchWorld.Team team = me >= 0 ? snapshot.world.teams[me] : null;
        if (team == null) return;
        int herd = 0;
        for (RanchWorld.Unit unit : snapshot.world.units)
            if (unit.team == me && unit.alive()) herd++;
        int farms = 0;
        for (RanchWorld.Farm farm : snapshot.world.farms) if (farm.owner == me) farms++;
        RanchWorld.Unit pick = snapshot.world.unit(renderer.selected);
        // The mount button shows only for a living selected unit that is mounted or on a roof, and
        // its label depends on which of the two applies.
        mountButton.setVisibility(pick != null && pick.alive()
                && (pick.mount >= 0 || pick.roof >= 0) ? View.VISIBLE : View.GONE);
        mountButton.setText(pick != null && pick.mount >= 0 ? "پیاده‌شدن" : "پایین‌آمدن");
        // The team number is shown 1-based, and the selected unit's number is id % 100 + 1, e.g.
        // id 205 shows as 6. A disconnect notice is added when the session is not fresh.
        score.setText(new StringBuilder("تیم ").append(me + 1).append(" • ")
                .append(RanchConfig.MARKS[me]).append(" روی کلاه")
                .append("  |  نیرو ").append(herd).append("  مزرعه ").append(farms)
                .append("  امتیاز ").append(team.score)
                .append(pick != null && pick.alive()
                        ? "  |  انتخاب: " + (pick.id % 100 + 1) + " • جان " + pick.hp : "")
                .append(RanchSession.fresh() ? "" : "  |  ارتباط قطع")
                .toString());
        score.setTextColor(0xFFFFFFFF);
        // ORing with 0xFF000000 forces the team colour fully opaque before it is used as the
        // swatch beside the score.
        GradientDrawable mark = Ui.round(RanchConfig.COLORS[me] | 0xFF000000, 3, this);
        mark.setBounds(0, 0, Ui.dp(this, 11), Ui.dp(this, 11));
        score.setCompoundDrawablePadding(Ui.dp(this, 5));
        score.setCompoundDrawables(null, null, mark, null);
        ready.setVisibility(snapshot.phase == RanchSnapshot.SETUP
                || snapshot.phase == RanchSnapshot.COUNTDOWN ? View.VISIBLE : View.GONE);
        boolean done = snapshot.slots[me] != null && snapshot.slots[me].ready;
        ready.setText(done ? "آماده ✓" : "آماده‌ام");
        // Enabled only when this player is not yet ready, the floor is set (stage 2), tracking
        // holds and the session is fresh.
        ready.setEnabled(!done && renderer.stage == 2 && renderer.tracked && RanchSession.fresh());
        // Unit commands appear only during PLAY and only while this player's team is not
        // eliminated.
        commands.setVisibility(snapshot.phase == RanchSnapshot.PLAY && !team.eliminated
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a slider from 0 to 30 that maps to zoom 1.0 to 4.0 in 0.1 steps. The start position is
     * rounded from the current zoom, e.g. 2.25 gives round(12.5) = 13.
     */
    private void zoomDialog() {
        LinearLayout content = Ui.column(this);
        content.setPadding(20, 10, 20, 10);
        TextView text = Ui.text(this, "", 16, 0xFF253E34, true);
        content.addView(text);
        SeekBar bar = new SeekBar(this);
        bar.setMax(30);
        bar.setProgress(Math.round((renderer.zoom - 1f) * 10f));
        content.addView(bar);
        Runnable refresh = () -> text.setText(String.format(Locale.US,
                "زوم دوربین و میدان: %.1f برابر", renderer.zoom));
        refresh.run();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean byUser) {
                // The slider writes zoom directly as 1 + progress/10, without going through
                // RanchOptics.zoom.
                renderer.zoom = 1f + progress / 10f;
                refresh.run();
            }

            @Override
            public void onStartTrackingTouch(SeekBar ignored) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar ignored) {
            }
        });
        new AlertDialog.Builder(this).setTitle("دید نزدیک‌تر").setView(content)
                .setPositiveButton("تمام", null)
                .setNeutralButton("بدون زوم", (d, w) -> renderer.zoom = 1f).show();
    }

    /**
     * Does nothing while another open is running or the activity is not resumed. Without camera
     * permission it asks for it under request code 2 and waits for the result callback. Otherwise
     * it creates and configures the session on first use, then resumes the session and the
     * surface.
     */
    private void open() {
        if (opening || !resumed) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            return;
        }
        opening = true;
        try {
            if (ar == null) {
                // When ARCore reports INSTALL_REQUESTED, open() returns at once; the session is
                // created on a later open() after the install flow returns to the activity.
                if (ArCoreApk.getInstance().requestInstall(
                        this, !installRequested) == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                    installRequested = true;
                    return;
                }
                ar = new Session(this);
                Config config = new Config(ar);
                // The session looks for horizontal planes only, uses autofocus, and estimates
                // ambient light intensity.
                config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
                config.setFocusMode(Config.FocusMode.AUTO);
                config.setLightEstimationMode(Config.LightEstimationMode.AMBIENT_INTENSITY);
                ar.configure(config);
            }
            ar.resume();
            surface.onResume();
        } catch (Exception caught) {
            new AlertDialog.Builder(this)
                    .setMessage("واقعیت افزوده باز نشد. این گوشی باید ARCore و Google Play Services for AR "
                            + "داشته باشد.\n" + caught.getClass().getSimpleName())
                    .setPositiveButton("بازگشت به لابی", (d, w) -> finish()).show();
        } finally {
            // Runs on every exit, including the early install return, so later calls can open
            // again.
            opening = false;
        }
    }

    @Override
    protected void onPause() {
        // Clearing resumed first makes any later open() call a no-op until onResume runs.
        resumed = false;
        handler.removeCallbacks(pulse);
        RanchSession.tracking(false);
        if (surface != null) surface.onPause();
        if (ar != null) ar.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A null renderer means onCreate finished early, so neither the camera nor the pulse
        // starts.
        if (renderer != null) {
            open();
            handler.post(pulse);
        }
    }

    @Override
    protected void onDestroy() {
        if (renderer != null) renderer.release();
        if (ar != null) ar.close();
        if (audio != null) audio.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(code, permissions, result);
        // Only request code 2 is handled. A grant retries open(); a denial or empty result shows a
        // toast and finishes.
        if (code == 2 && result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) open();
        else if (code == 2) {
            report("مجوز دوربین برای قرار دادن زمین لازم است");
            finish();
        }
    }

    /**
     * Posts to the UI thread, so the toast can be requested from any thread.
     */
    void report(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    void vibrate() {
        Vibrator device = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (device != null && device.hasVibrator())
            device.vibrate(VibrationEffect.createOneShot(18, 60));
    }
}
