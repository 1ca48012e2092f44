/*
 * Covers the camera screen of a hosted match, driven through Robolectric as a player would drive
 * it. Setup creates a room in the lobby, opens the camera screen and calls the renderer's surface
 * callbacks by hand at 1080×1920. Taps are sent to the GL surface, and each is followed by a
 * hand-drawn frame. Background host threads are polled through `await` on `host.current`. `pixel`
 * projects room points through the renderer's last `combined` matrix, so taps can land on units or
 * on open ground.
 */
package ir.valvaro.ar;

import static ir.valvaro.ar.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MatchTest {
    private RanchHost host;
    private RanchActivity activity;
    private RanchRenderer renderer;

    /** The lobby makes a room with a small field and opens the camera screen; the GL thread starts. */
    @Before public void open() throws Exception {
        RanchLobbyActivity lobby = (RanchLobbyActivity) Start.launch();
        click(lobby, "ساخت اتاق");
        // The lobby's room creation leaves the running host in the static `RanchSession.host`,
        // which every test reads snapshots from.
        host = RanchSession.host;
        field(lobby, 0).setText("2");
        field(lobby, 1).setText("0");
        field(lobby, 2).setText("0");
        click(lobby, "اندازه با پیش‌نمایش");
        // The seek bar is found in the latest dialog's window, because it sits outside the lobby's
        // own view tree.
        all(dialog().getWindow().getDecorView(), android.widget.SeekBar.class).get(0).setProgress(0);
        confirm();
        click(lobby, "بستن ورود");
        click(lobby, "باز کردن دوربین");
        // The camera permission is granted before the activity is built, so the activity goes
        // through setup with the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera screen is built from the intent the lobby last started, so it gets the room
        // the lobby just opened.
        activity = Robolectric.buildActivity(RanchActivity.class, shadowOf(lobby).getNextStartedActivity()).setup().get();
        renderer = (RanchRenderer) hidden(activity, "renderer");
        // These callbacks run on the test thread with null GL objects. The 1080×1920 size must
        // match the 540 and 960 half-sizes that `pixel` uses.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.onDrawFrame(null);
    }

    @After public void close() {
        // Stops the session that setup opened through the lobby, along with the activity.
        activity.finish();
        RanchSession.stop(RuntimeEnvironment.getApplication());
    }

    private void tap(float x, float y) {
        // Targets the first shown GL surface in the decor view, so the touch goes through the same
        // dispatch path a real finger uses.
        GLSurfaceView surface = all(activity.getWindow().getDecorView(), GLSurfaceView.class).get(0);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A frame is drawn by hand, as the GL thread would draw it, so work the renderer does per
        // frame has run before callers assert on it.
        renderer.onDrawFrame(null);
    }

    private void pin() {
        // Two taps far apart on screen: the centre, then 460 px higher. `pinField` shows that a
        // second tap only 20 px away leaves the stage at 1.
        tap(540, 960);
        tap(540, 500);
        assertEquals(2, renderer.stage);
    }

    private void play() {
        pin();
        // Lets 200 ms of main-looper work run. `screenOpens` relies on the same wait before it
        // finds the ready button shown.
        idle(200);
        click(activity, "آماده‌ام");
        confirm();
        // Both phases are awaited in order, because the host thread moves from countdown to play
        // on its own time.
        await(() -> host.current.phase == RanchSnapshot.COUNTDOWN);
        await(() -> host.current.phase == RanchSnapshot.PLAY);
        // Draws once more so the renderer sees the play phase.
        renderer.onDrawFrame(null);
    }

    /** Pixel of a room point in the last frame drawn. */
    private float[] pixel(float x, float y, float z) throws ReflectiveOperationException {
        float[] clip = new float[4];
        // Maps the point through the renderer's combined matrix to clip space. The divide by w and
        // the viewport mapping follow on the next line.
        Matrix.multiplyMV(clip, 0, (float[]) hidden(renderer, "combined"), 0, new float[]{x, y, z, 1}, 0);
        // Maps normalised device coordinates to pixels with y flipped downward. For example, NDC
        // (0, 0) gives (540, 960), the centre of the screen.
        return new float[]{(clip[0] / clip[3] + 1) * 540, (1 - clip[1] / clip[3]) * 960};
    }

    @Test public void screenOpens() {
        assertNotNull(activity.ar);
        idle(200);
        assertTrue(text(activity).contains("۱ / ۲ • نقطهٔ مشترک"));
        assertTrue(button(activity, "آماده‌ام").isShown());
    }

    @Test public void pinField() {
        tap(540, 960);
        assertEquals(1, renderer.stage);
        tap(540, 940);
        assertEquals(1, renderer.stage);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("دو نقطه روی یک کف"));
        tap(540, 500);
        assertEquals(2, renderer.stage);
        // Tracking is set by the host thread, so it is awaited rather than asserted straight away.
        await(() -> host.current.slots[0].tracked);
    }

    @Test public void readyStartsPlay() {
        play();
        assertTrue(host.current.slots[0].ready);
    }

    @Test public void commandCowboy() throws Exception {
        play();
        RanchWorld world = host.current.world;
        RanchWorld.Unit mine = null;
        // The loop keeps overwriting `mine`, so it ends on the last team-0 unit in list order.
        for (RanchWorld.Unit unit : world.units) if (unit.team == 0) mine = unit;
        float[] at = pixel(mine.x, mine.bodyY(), mine.z);
        tap(at[0], at[1]);
        assertEquals(mine.id, renderer.selected);
        float[] goal = null;
        search:
        for (float x = -.4f; x <= .4f; x += .02f) for (float z = -.4f; z <= .4f; z += .02f) {
            if (!RanchTerrain.contains(world.outline, x, z, -.03f) || world.staticInside(x, z, .03f)) continue;
            float[] p = pixel(x, 0, z);
            for (RanchWorld.Unit unit : world.units) { float[] u = pixel(unit.x, unit.bodyY(), unit.z); if (Math.hypot(u[0] - p[0], u[1] - p[1]) < 60) continue search; }
            for (RanchWorld.Crow crow : world.crows) { float[] c = pixel(crow.x, crow.y, crow.z); if (Math.hypot(c[0] - p[0], c[1] - p[1]) < 60) continue search; }
            goal = new float[]{x, z, p[0], p[1]};
            break;
        }
        tap(goal[2], goal[3]);
        float[] target = goal;
        int id = mine.id;
        // The order travels to the host, so the test waits until that unit is in MOVE with a goal
        // within 0.01 of the chosen ground point.
        await(() -> { RanchWorld.Unit unit = host.current.world.unit(id); return unit.mode == RanchWorld.MOVE && Math.abs(unit.goalX - target[0]) < .01f && Math.abs(unit.goalZ - target[1]) < .01f; });
    }

    @Test public void drawsMatch() {
        play();
        Matches.play(host, 6);
        // The host loop keeps stepping too, so match time is awaited past 6 s before the hint is
        // checked.
        await(() -> host.current.world.time > 6);
        renderer.onDrawFrame(null);
        assertEquals("کابوی خودت ← حریف یا زمین • دو انگشت: زوم", renderer.hint);
    }

    @Test public void hudAndZoom() {
        idle(200);
        assertTrue(text(activity).contains("تیم 1 • یک خط روی کلاه  |  نیرو 2  مزرعه 1  امتیاز 0"));
        // Sixteen presses reach the 4× cap from the starting zoom. One press of minus then shows a
        // 0.25 step. Sixteen more would go to 0 without the floor, but zoom stops at 1.
        for (int i = 0; i < 16; i++) click(activity, "+");
        assertEquals(4f, renderer.zoom, 0);
        click(activity, "−");
        assertEquals(3.75f, renderer.zoom, 0);
        for (int i = 0; i < 16; i++) click(activity, "−");
        assertEquals(1f, renderer.zoom, 0);
    }

    @Test public void sound() {
        click(activity, "صدا روشن");
        assertTrue(activity.audio.muted);
        click(activity, "صدا خاموش");
        assertFalse(activity.audio.muted);
        float[] head = {0, 1, 0}, right = {1, 0, 0};
        // A source at +x along the `right` vector gives `near[1] > near[0]`, so index 1 is the
        // channel on the right-hand side. The far and blocked cases must each come out quieter
        // than `near`.
        float[] near = SpatialSound.gain(new float[]{.5f, 1, 0}, head, right, false);
        float[] far = SpatialSound.gain(new float[]{3, 1, 0}, head, right, false);
        float[] left = SpatialSound.gain(new float[]{-.5f, 1, 0}, head, right, false);
        float[] blocked = SpatialSound.gain(new float[]{.5f, 1, 0}, head, right, true);
        assertTrue(near[1] > near[0] && left[0] > left[1]);
        assertTrue(far[1] < near[1] && blocked[1] < near[1]);
        for (float value : near) assertTrue(value >= 0 && value <= 1);
    }
}
