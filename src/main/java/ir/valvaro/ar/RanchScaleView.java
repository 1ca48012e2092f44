/*
 * A self-contained GLES2 preview that shows one cowboy model on a small ground patch, rendering
 * itself on the GLSurfaceView render thread. onSurfaceCreated builds the GL helper, loads asset
 * model 1 into a mesh, builds the ground patch, and sets up a one-off unit whose style and height
 * drive the pose and scale. Each onDrawFrame clears the frame, places a fixed camera, draws the
 * ground, then draws the cowboy posed by RanchPose, lifted by the pose's vertical offset, swaying
 * about the vertical axis and scaled by size.
 */
package ir.valvaro.ar;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class RanchScaleView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Volatile so a value written from another thread is visible to the render thread that reads
     * it every frame.
     */
    volatile float size = 2.0f;
    private final RanchPose pose = new RanchPose();
    private final RanchWorld.Unit unit = new RanchWorld.Unit();
    private final float[] view = new float[16];
    private final float[] projection = new float[16];
    private final float[] matrix   = new float[16];
    /**
     * Width and height start at 1 so the aspect ratio never divides by zero before
     * onSurfaceChanged runs.
     */
    private CowboyModel model; private RanchGl gl; private RanchGl.Mesh mesh; private RanchGl.Mesh ground; private int width=1, height=1;
    /**
     * GLSurfaceView requires the client version and config chooser to be set before setRenderer.
     */
    RanchScaleView(Context c, float scale) { super(c); size=scale; setEGLContextClientVersion(2); setEGLConfigChooser(new AntiAliasConfig());
        setPreserveEGLContextOnPause(true); setRenderer(this);
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig cfg) {
        try {
            gl = new RanchGl();
            gl.create();
            try (InputStream in = getContext().getAssets().open("cowboys/1.cwb")) { model = new CowboyModel(in); }
            mesh = new RanchGl.Mesh(RanchModel.pack(model.vertices), true);
            ground = new RanchGl.Mesh(RanchGround.mesh(new float[]{-.16f,-.11f,.16f,-.11f,.16f,.11f,-.16f,.11f}, true, 17L), false);
            unit.style = 1; unit.height = .045f; unit.dead = -1;
        } catch (Exception e) { gl = null; }
    }

    public void onSurfaceChanged(GL10 unused, int w, int h) { width = w; height = h; GLES20.glViewport(0, 0, w, h); }

    public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(.9f, .91f, .85f, 1); GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (gl == null || mesh == null) return;
        // Wraps the clock every 100 s so the float keeps sub-millisecond precision;
        // 123456789000000 ns becomes 56789000000 ns, which is 56.789 s.
        float time = (System.nanoTime() % 100000000000L) / 1e9f;
        Matrix.setLookAtM(view, 0, .1f, .12f, .35f, 0, .07f, 0, 0, 1, 0);
        Matrix.perspectiveM(projection, 0, 42, width / (float) height, .005f, 3);
        gl.begin(view, projection, time, 1);
        Matrix.setIdentityM(matrix, 0); gl.draw(ground, matrix, null, -1, 1, false);
        float scale = model.scale * unit.height / CowboyModel.height(1) * size;
        float y = pose.cowboy(model, unit, time);
        Matrix.setIdentityM(matrix, 0); Matrix.translateM(matrix, 0, 0, y * scale, 0);
        // Sways ±18 degrees, with one full swing every 4π seconds (about 12.6 s).
        Matrix.rotateM(matrix, 0, (float)Math.sin(time * .5f) * 18, 0, 1, 0);
        Matrix.scaleM(matrix, 0, scale, scale, scale); gl.draw(mesh, matrix, pose.packed, 0, 1, false);
    }
}
