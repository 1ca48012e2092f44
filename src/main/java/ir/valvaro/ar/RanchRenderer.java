/*
 * Runs the ARCore frame loop on the GL thread: it updates the session, draws the camera image, and
 * walks the player through a two-tap floor calibration before drawing the shared game world on
 * that floor. Other threads call tap, reset, stance, stop and mountAction. Taps are queued and
 * drained only inside onDrawFrame, and reset is only flagged there, so the anchor is handled on
 * the GL thread. stage moves 0 → 1 → 2. root, which is the anchor pose times offset, carries room
 * coordinates into ARCore world space. Each frame publishes hint, fps, tracked and angle through
 * volatile fields.
 */
package ir.valvaro.ar;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.LightEstimate;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class RanchRenderer implements GLSurfaceView.Renderer {
    private final RanchActivity activity;
    /**
     * Anchor pose times offset; it maps room coordinates (origin at the first tap, axes from both
     * taps) into ARCore world space. scaledRoot is the same matrix scaled by the world scale.
     */
    private final float[] root = new float[16];
    private final float[] scaledRoot = new float[16];
    /**
     * Identity until the second tap, then inverse(anchor) × calibration frame, so root keeps
     * reproducing that frame as the anchor pose drifts.
     */
    private final float[] offset = new float[16];
    private final float[] anchorMatrix = new float[16];
    private final float[] view = new float[16];
    private final float[] projection = new float[16];
    private final float[] combined = new float[16];
    /**
     * Shared scratch matrix: anchor inverse in place(), the MVP product before it is copied into
     * combined, and the inverse of combined in choose().
     */
    private final float[] inverse = new float[16];
    /**
     * Touch points from other threads; tap() drops new ones while four are already pending.
     */
    private final ConcurrentLinkedQueue<float[]> taps = new ConcurrentLinkedQueue<>();
    private RanchGl gl;
    private RanchScene scene;
    private Anchor anchor;
    /**
     * 0 means no anchor, 1 means the first point is anchored, 2 means the orientation is fixed and
     * the game is drawn.
     */
    volatile int stage;
    volatile boolean tracked;
    private int width = 1;
    private int height = 1;
    private long previous = System.nanoTime();
    volatile float fps;
    private int frames;
    private float measure;
    /**
     * lastSerial and received record when a new snapshot serial was first seen, giving scene.draw
     * the seconds since that snapshot arrived.
     */
    private long lastSerial = -1;
    private long received;
    /**
     * Camera position in scaled room coordinates, refreshed each calibrated frame; choose and
     * visible read it.
     */
    private float[] localCamera = {0f, 1f, 0f};
    private volatile boolean reset;
    private String fatal = "";
    volatile int selected = -1;
    volatile String hint = "دوربین را آرام به کف صاف و خالی بگیر";
    volatile float zoom = 1f;
    volatile float angle;
    /**
     * Seconds left to keep a command confirmation as the hint before the phase hint replaces it.
     */
    private float resetClock;

    RanchRenderer(RanchActivity activity) {
        this.activity = activity;
        Matrix.setIdentityM(offset, 0);
    }

    /**
     * Only sets a flag; the anchor is detached on the next frame on the GL thread.
     */
    void reset() {
        reset = true;
        RanchSession.ready(false, 0f);
    }

    void tap(float x, float y) { if (taps.size() < 4) taps.offer(new float[]{x, y}); }

    @Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Graphics setup failures are reported and stop frame rendering instead of crashing.
        try {
            gl = new RanchGl(); gl.create();
            scene = new RanchScene(gl); scene.create(activity);
            fatal = "";
        } catch (Exception e) {
            fatal = "گرافیک این گوشی اجرا نشد: " + e.getMessage();
            activity.report(fatal);
        }
    }
    @Override public void onSurfaceChanged(GL10 unused, int width, int height) {
        this.width = width; this.height = height; GLES20.glViewport(0, 0, width, height);
    }
    @Override public void onDrawFrame(GL10 unused) {
        long now = System.nanoTime();
        // delta is capped at 0.1 s, so a 0.5 s stall advances animation by only 0.1 s.
        float delta = Math.min(0.1f, (now - previous) / 1_000_000_000f); previous = now;
        // fps is averaged over 31 frames, for example 31 frames in 0.5 s gives 62.
        measure += delta; frames++; if (frames > 30) { fps = frames / measure; measure = 0f; frames = 0; }
        // The clear runs before the early return so a missing session still shows a cleared
        // screen.
        GLES20.glClearColor(0.05f, 0.07f, 0.06f, 1); GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // fatal is non-empty when surface setup failed, so gl and scene are never touched.
        Session session = activity.ar; if (session == null || !fatal.isEmpty()) return;
        try {
            // Display geometry and the camera texture must be set before update() produces the
            // frame.
            session.setDisplayGeometry(activity.rotation, width, height);
            session.setCameraTextureName(gl.texture());
            Frame frame = session.update();
            gl.camera(frame, zoom);
            Camera camera = frame.getCamera(); tracked = camera.getTrackingState() == TrackingState.TRACKING;
            camera.getViewMatrix(view, 0); camera.getProjectionMatrix(projection, 0, 0.008f, 30f);
            RanchOptics.projection(projection, zoom);
            float intensity = 1f;
            // Light intensity defaults to 1 and is clamped to [0.75, 1.3] when the estimate is
            // valid.
            if (frame.getLightEstimate().getState() == LightEstimate.State.VALID)
                intensity = RanchMath.clamp(frame.getLightEstimate().getPixelIntensity(), 0.75f, 1.3f);
            gl.begin(view, projection, (float) (now / 1_000_000_000.0), intensity);
            // Pending taps are cleared so a touch made before the reset cannot create the new
            // anchor.
            if (reset) { if (anchor != null) anchor.detach(); anchor = null; stage = 0; selected = -1; reset = false; taps.clear(); }
            if (anchor != null) {
                // Once anchored, the renderer counts as tracking only if both the camera and the
                // anchor are tracking.
                tracked = tracked && anchor.getTrackingState() == TrackingState.TRACKING;
                anchor.getPose().toMatrix(anchorMatrix, 0); Matrix.multiplyMM(root, 0, anchorMatrix, 0, offset, 0);
            }
            RanchSession.tracking(tracked && stage == 2);
            // While tracking is lost, queued taps are discarded rather than kept for later.
            if (!tracked) {
                hint = "ردیابی متوقف است؛ کفِ روشن و دارای طرح را آرام اسکن کن";
                taps.clear(); return;
            }
            List<float[]> deferred = new ArrayList<>();
            float[] point;
            // Before calibration, taps place points at once. Afterwards they wait until the scene
            // is drawn, because picking needs the combined matrix built below.
            while ((point = taps.poll()) != null) {
                if (stage < 2) place(frame, point);
                else deferred.add(point);
            }
            if (stage == 0) {
                hint = "۱ / ۲ • نقطهٔ مشترکِ اعلام‌شده توسط مستر را روی کف لمس کن";
                // Previews where the floor is hit under the screen centre.
                HitResult previewHit = floor(frame, width * .5f, height * .5f);
                if (previewHit != null) {
                    float[] marker = new float[16];
                    previewHit.getHitPose().toMatrix(marker, 0);
                    scene.marker(marker, 0);
                }
                return;
            }
            // anchor is non-null here because stage is at least 1.
            anchor.getPose().toMatrix(anchorMatrix, 0);
            if (stage == 1) {
                hint = "۲ / ۲ • نقطهٔ دومِ مشترک را در جهت اعلام‌شده لمس کن";
                scene.marker(anchorMatrix, 0); return;
            }
            Matrix.multiplyMM(root, 0, anchorMatrix, 0, offset, 0);
            float[] cameraPosition = camera.getPose().getTranslation();
            RanchSnapshot state = RanchSession.state();
            // Falls back to scale 2 when no snapshot exists yet.
            float worldScale = state == null ? 2f : state.config.scale;
            localCamera = RanchOptics.local(root, cameraPosition, worldScale);
            System.arraycopy(root, 0, scaledRoot, 0, 16); Matrix.scaleM(scaledRoot, 0, worldScale, worldScale, worldScale);
            // Camera heading around the room origin, for example a camera at x=1, z=1 gives π/4.
            angle = (float) Math.atan2(localCamera[0], localCamera[2]);
            state = RanchSession.state();
            if (state == null || state.world == null) return;
            if (state.serial != lastSerial) { lastSerial = state.serial; received = now; }
            RanchWorld world = state.world;
            float elapsed = (now - received) / 1_000_000_000f;
            scene.draw(world, scaledRoot, localCamera, selected, elapsed, delta);
            // combined becomes projection × view × scaledRoot, mapping room coordinates straight
            // to clip space for screenDistance and choose.
            Matrix.multiplyMM(combined, 0, projection, 0, view, 0);
            Matrix.multiplyMM(inverse, 0, combined, 0, scaledRoot, 0);
            System.arraycopy(inverse, 0, combined, 0, 16);
            for (float[] pending : deferred) choose(pending[0], pending[1]);
            float[] fx = camera.getPose().getXAxis(); // camera's right axis, expressed in the room frame below
            // Dot products of the camera's x axis with root's first three columns give its
            // components along the room axes, which the audio uses as the listener's right.
            float[] right = {fx[0] * root[0] + fx[1] * root[1] + fx[2] * root[2],
                    fx[0] * root[4] + fx[1] * root[5] + fx[2] * root[6], fx[0] * root[8] + fx[1] * root[9] + fx[2] * root[10]};
            activity.audio.update(world, localCamera, right);
            // Message priority: a stale link, then the setup, countdown and game-over phases; null
            // leaves the per-player hint below.
            String phase = !RanchSession.fresh() ? "ارتباط تازه نیست؛ فرمان‌ها متوقف‌اند و اتصال دوباره در جریان است"
                    : state.phase == RanchSnapshot.SETUP ? "مبدأ و جهت را با بقیه مقایسه کن؛ سپس «آماده‌ام»"
                    : state.phase == RanchSnapshot.COUNTDOWN ? "شروع تا " + (int) Math.ceil(state.countdown)
                    : state.phase == RanchSnapshot.OVER ? (world.winner == -2 ? "مسابقه مساوی شد" : world.teams[world.winner].name + " همهٔ مزرعه‌ها را گرفت")
                    : null;
            if (phase == null) {
                int me = RanchSession.me(); RanchWorld.Team mine = me < 0 ? null : world.teams[me];
                if (mine == null || mine.eliminated) phase = RanchSession.master() ? "تماشاچی • مستر تا پایان میزبان می‌ماند" : "تماشاچی • می‌توانی بمانی یا از اتاق خارج شوی";
                else if (world.time < mine.banUntil) phase = "حیوان کشته شد • توقف فرمان: " + (int) Math.ceil(mine.banUntil - world.time) + " ثانیه";
                else if (resetClock > 0f) { resetClock -= delta; return; }
                else phase = selected < 0 ? "کابوی خودت ← حریف یا زمین • دو انگشت: زوم"
                        : "حریف: حمله • زمین: حرکت • کلاغ: شلیک مستقیم";
            }
            hint = phase;
        } catch (CameraNotAvailableException e) {
            tracked = false; RanchSession.tracking(false);
            hint = "دوربین در دسترس نیست؛ از لابی دوباره دوربین را باز کن";
        } catch (Exception e) {
            tracked = false; RanchSession.tracking(false);
            hint = "اجرای AR متوقف شد: " + e.getClass().getSimpleName();
        }
    }

    /**
     * Maps the touch back through the zoom, then returns the first hit in ARCore's order that lies
     * inside an upward-facing horizontal plane's polygon, or null.
     */
    private HitResult floor(Frame frame, float pixelX, float pixelY) {
        for (HitResult hit : frame.hitTest(RanchOptics.unzoom(pixelX, width, zoom),
                RanchOptics.unzoom(pixelY, height, zoom))) {
            Trackable trackable = hit.getTrackable();
            if (trackable instanceof Plane plane && plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING
                    && plane.isPoseInPolygon(hit.getHitPose())) return hit;
        }
        return null;
    }

    private void place(Frame frame, float[] point) {
        HitResult hit = floor(frame, point[0], point[1]);
        if (hit == null) { activity.report("هنوز سطح صاف پیدا نشده؛ گوشی را آرام روی بخش طرح‌دار کف حرکت بده"); return; }
        // The first tap anchors the origin and resets offset.
        if (stage == 0) { anchor = hit.createAnchor(); Matrix.setIdentityM(offset, 0); stage = 1; return; }
        try {
            // RanchMath.frame builds the room frame from the two floor points; its
            // IllegalArgumentException message is shown to the player.
            float[] frameMatrix = RanchMath.frame(anchor.getPose().getTranslation(), hit.getHitPose().getTranslation());
            anchor.getPose().toMatrix(anchorMatrix, 0); Matrix.invertM(inverse, 0, anchorMatrix, 0);
            // offset = inverse(anchor) × frame, so anchor × offset equals the frame now and
            // follows the anchor later.
            Matrix.multiplyMM(offset, 0, inverse, 0, frameMatrix, 0); Matrix.multiplyMM(root, 0, anchorMatrix, 0, offset, 0);
            stage = 2; RanchSession.tracking(true);
        } catch (IllegalArgumentException e) {
            activity.report(e.getMessage());
        }
    }

    /**
     * Projects a room point through combined and converts NDC to pixels with y flipped; for
     * example NDC (0,0) on a 1080×2400 view is pixel (540,1200). Points behind the camera (w ≤ 0)
     * are infinitely far.
     */
    private float screenDistance(float x, float y, float z, float pixelX, float pixelY) {
        float[] world = {x, y, z, 1};
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, combined, 0, world, 0);
        if (clip[3] <= 0f) return Float.POSITIVE_INFINITY;
        return (float) Math.hypot((clip[0] / clip[3] + 1f) * width * .5f - pixelX,
                (1f - clip[1] / clip[3]) * height * .5f - pixelY);
    }

    /**
     * Hidden when any prop's ray hit is closer than the point, with 0.006 units of slack so a
     * point on a prop's surface still counts as visible.
     */
    private boolean visible(RanchWorld world, float x, float y, float z) {
        float[] ray = RanchMath.direction(x - localCamera[0], y - localCamera[1], z - localCamera[2]);
        float distance = (float) Math.sqrt(Math.pow(x - localCamera[0], 2) + Math.pow(y - localCamera[1], 2) + Math.pow(z - localCamera[2], 2));
        for (RanchWorld.Prop prop : world.props)
            if (prop.ray(localCamera, ray) < distance - .006f) return false;
        return true;
    }

    /**
     * Picks within 22 dp. Crows in state 0 are checked first, then live units, using the nearer of
     * head and body. Because both share best, a closer unit overrides a crow.
     */
    private void choose(float pixelX, float pixelY) {
        RanchSnapshot state = RanchSession.state();
        int me = RanchSession.me();
        if (state == null || state.world == null || state.phase != RanchSnapshot.PLAY || !RanchSession.fresh() || !tracked
                || !state.world.canOrder(me)) return;
        RanchWorld world = state.world;
        float best = Ui.dp(activity, 22f);
        RanchWorld.Crow targetCrow = null;
        for (RanchWorld.Crow crow : world.crows) {
            if (crow.state != 0) continue;
            float d = screenDistance(crow.x, crow.y, crow.z, pixelX, pixelY);
            if (d < best && visible(world, crow.x, crow.y, crow.z)) { best = d; targetCrow = crow; }
        }
        RanchWorld.Unit targetUnit = null;
        for (RanchWorld.Unit unit : world.units) {
            if (!unit.alive()) continue;
            float d = Math.min(screenDistance(unit.x, unit.headY(), unit.z, pixelX, pixelY),
                    screenDistance(unit.x, unit.bodyY(), unit.z, pixelX, pixelY));
            if (d < best && (visible(world, unit.x, unit.headY(), unit.z) || visible(world, unit.x, unit.bodyY(), unit.z))) {
                best = d; targetCrow = null; targetUnit = unit;
            }
        }
        if (targetCrow != null) {
            RanchSession.send(RanchCommand.crow(localCamera.clone(), RanchMath.direction(
                    targetCrow.x - localCamera[0], targetCrow.y - localCamera[1], targetCrow.z - localCamera[2])));
            return;
        }
        if (targetUnit != null) {
            // Tapping your own unit selects it; tapping an enemy with a unit selected sends order
            // type 1 aimed at that enemy.
            if (targetUnit.team == me) { selected = targetUnit.id; activity.vibrate(); }
            else if (selected >= 0) {
                RanchSession.send(RanchCommand.order(1, selected, targetUnit.id, 0, 0));
                hint = "فرمان حمله فرستاده شد"; resetClock = 1.2f;
            } else activity.report("اول یکی از کابوی‌های خودت را انتخاب کن");
            return;
        }
        if (selected < 0) return;
        // Ground tap: unproject the far-plane point (NDC z=1) into room space and cast a ray from
        // the camera.
        if (!Matrix.invertM(inverse, 0, combined, 0)) return;
        float[] clip = {pixelX * 2f / width - 1f, 1f - 2f * pixelY / height, 1f, 1f};
        float[] far = new float[4];
        Matrix.multiplyMV(far, 0, inverse, 0, clip, 0);
        for (int value = 0; value < 3; value++) far[value] /= far[3];
        float[] ray = RanchMath.direction(far[0] - localCamera[0], far[1] - localCamera[1], far[2] - localCamera[2]);
        // Only downward rays hit the floor y=0; for example camera height 1 and ray y -0.5 give
        // distance 2.
        if (ray[1] >= -.001f) return; float distance = -localCamera[1] / ray[1];
        float worldX = localCamera[0] + ray[0] * distance, worldZ = localCamera[2] + ray[2] * distance;
        // Targets more than 0.25 beyond the world radius are ignored.
        if (distance < 0 || RanchMath.dist(worldX, worldZ, 0, 0) > world.radius + .25f) return;
        RanchSession.send(RanchCommand.order(0, selected, -1, worldX, worldZ));
        hint = "فرمان حرکت فرستاده شد"; resetClock = 1.2f;
    }

    void stance(int value) {
        // Order type 2 carries the stance value in the target field.
        if (selected >= 0 && tracked) RanchSession.send(RanchCommand.order(2, selected, value, 0, 0));
        else activity.report("اول کابوی خودت را انتخاب کن");
    }
    void stop() { if (selected >= 0) RanchSession.send(RanchCommand.order(3, selected, -1, 0, 0)); }
    void mountAction() {
        RanchSnapshot state = RanchSession.state();
        if (state == null || state.world == null) return;
        RanchWorld.Unit unit = state.world.unit(selected);
        // Sends type 5 when the unit has a mount (mount ≥ 0), otherwise type 6.
        if (unit != null) RanchSession.send(RanchCommand.order(unit.mount >= 0 ? 5 : 6, selected, -1, 0, 0));
    }

    /**
     * Detaches and drops the anchor if one exists.
     */
    void release() { if (anchor != null) { anchor.detach(); anchor = null; } }
}
