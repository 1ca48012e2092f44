/*
 * Compiles two GL programs and draws with them: one paints the device camera image from an
 * external texture as a full-screen quad, and the RanchShaders program draws Mesh vertex buffers
 * with team colour, opacity, a light level and optional bone skinning. create must run first, with
 * a current GL context, to link both programs, look up their locations and make the external
 * texture that texture() returns. Each frame, camera draws the background with depth writes off.
 * begin then stores the view-projection and eye position and sets the shared uniforms, and draw is
 * called once per mesh, reusing the viewProjection that begin stored. Mesh copies a float array
 * once into a static GL buffer.
 */
package ir.valvaro.ar;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.ar.core.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The GL programs of the match: RanchShaders for meshes and a small one for the camera image.
 * All calls must happen on the GL thread.
 */
final class RanchGl {
    /**
     * Positions are passed through as clip coordinates, so no scene matrix touches the background
     * quad.
     */
    private static final String CAMERA_VS = "attribute vec2 aPosition;attribute vec2 aUv;varying vec2 vUv;"
            + "void main(){vUv=aUv;gl_Position=vec4(aPosition,0.0,1.0);}";
    /**
     * The extension line must come first, because samplerExternalOES only exists when it is
     * enabled, and that is the texture type create binds.
     */
    private static final String CAMERA_FS = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;uniform samplerExternalOES uImage;varying vec2 vUv;"
            + "void main(){gl_FragColor=texture2D(uImage,vUv);}";
    /**
     * Four clip-space corners in triangle-strip order, (-1,-1), (1,-1), (-1,1), (1,1), making two
     * triangles over the whole screen.
     */
    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};

    /**
     * Set by create; GL gives -1 for a name that is not an active attribute or uniform of the
     * linked program.
     */
    private int program, aPosition, aNormal, aColor, aPattern, aBone;
    private int uModel, uMvp, uBones, uRig, uTime, uCamera, uTeam, uTeamId, uOpacity, uUnlit, uLight, uTint;
    private int cameraProgram, cameraPosition, cameraUv, cameraImage, texture;
    /**
     * These scratch matrices are reused every frame. viewProjection is written by begin and read
     * by every draw, and eye holds the inverse of the view, whose translation entries are the
     * camera position.
     */
    private final float[] viewProjection = new float[16], mvp = new float[16], eye = new float[16];
    /**
     * Direct buffers in native order, because GL reads client-side arrays from native memory. quad
     * holds the zoomed positions, display the 0..1 screen coordinates, and uv the image
     * coordinates ARCore maps them to.
     */
    private final FloatBuffer quad = floats(QUAD.length), display = floats(QUAD.length), uv = floats(QUAD.length);

    /**
     * Maps each QUAD value from -1..1 to 0..1, so (-1,-1) becomes (0,0) and (1,1) stays (1,1): the
     * normalized display coordinates that transformDisplayUvCoords reads.
     */
    RanchGl() { for (int i = 0; i < QUAD.length; i++) display.put(i, (QUAD[i] + 1) * .5f); }

    /**
     * Needs a current GL context. It throws IllegalStateException with the GL log if a shader
     * fails to compile or a program fails to link.
     */
    void create() {
        program = program(RanchShaders.VS, RanchShaders.FS);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition"); aNormal = GLES20.glGetAttribLocation(program, "aNormal");
        aColor = GLES20.glGetAttribLocation(program, "aColor"); aPattern = GLES20.glGetAttribLocation(program, "aPattern");
        aBone = GLES20.glGetAttribLocation(program, "aBone");
        uModel = GLES20.glGetUniformLocation(program, "uModel"); uMvp = GLES20.glGetUniformLocation(program, "uMvp");
        uBones = GLES20.glGetUniformLocation(program, "uBones"); uRig = GLES20.glGetUniformLocation(program, "uRig");
        uTime = GLES20.glGetUniformLocation(program, "uTime"); uCamera = GLES20.glGetUniformLocation(program, "uCamera");
        uTeam = GLES20.glGetUniformLocation(program, "uTeam"); uTeamId = GLES20.glGetUniformLocation(program, "uTeamId");
        uOpacity = GLES20.glGetUniformLocation(program, "uOpacity"); uUnlit = GLES20.glGetUniformLocation(program, "uUnlit");
        uLight = GLES20.glGetUniformLocation(program, "uLight"); uTint = GLES20.glGetUniformLocation(program, "uTint");
        cameraProgram = program(CAMERA_VS, CAMERA_FS);
        cameraPosition = GLES20.glGetAttribLocation(cameraProgram, "aPosition"); cameraUv = GLES20.glGetAttribLocation(cameraProgram, "aUv");
        cameraImage = GLES20.glGetUniformLocation(cameraProgram, "uImage");
        // Clamp wrapping and linear filtering are set explicitly because an external texture has
        // no mipmaps.
        int[] name = new int[1];
        GLES20.glGenTextures(1, name, 0); texture = name[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    int texture() { return texture; }

    /**
     * Draws the camera image behind the scene, zoomed about the screen centre by the same factor
     * as RanchOptics.projection zooms the scene.
     */
    void camera(Frame frame, float zoom) {
        // Scaling by zoom pushes the quad past the screen while uv still spans the whole image.
        // With zoom 1.5, the corner (-1,-1) moves to (-1.5,-1.5), so only the middle two thirds of
        // the image fill the screen.
        for (int i = 0; i < QUAD.length; i++) quad.put(i, QUAD[i] * zoom);
        // Recomputed each call, since the display-to-image mapping changes when the display
        // rotates.
        frame.transformDisplayUvCoords(display, uv);
        // With the depth test and depth writes off, the background neither hides meshes nor is
        // hidden by them. Depth writes come back on at the end, but the test stays off until begin
        // enables it.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST); GLES20.glDepthMask(false);
        GLES20.glUseProgram(cameraProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture); GLES20.glUniform1i(cameraImage, 0);
        GLES20.glEnableVertexAttribArray(cameraPosition); GLES20.glVertexAttribPointer(cameraPosition, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(cameraUv); GLES20.glVertexAttribPointer(cameraUv, 2, GLES20.GL_FLOAT, false, 0, uv);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(cameraPosition); GLES20.glDisableVertexAttribArray(cameraUv);
        GLES20.glDepthMask(true);
    }

    /** Starts a frame: the view-projection, the eye position, the time and the light level. */
    void begin(float[] view, float[] projection, float time, float light) {
        // projection × view, so a world point is moved into view space first and then projected.
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
        // The inverse of the view matrix is the camera's world transform; entries 12 to 14 are its
        // position, sent below as uCamera.
        Matrix.invertM(eye, 0, view, 0);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST); GLES20.glDepthMask(true);
        // Standard alpha blending lets meshes with opacity below 1 mix with what is already drawn.
        // Depth writes stay on, so the draw order affects the result for transparent meshes.
        GLES20.glEnable(GLES20.GL_BLEND); GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // glUniform calls affect only the program in use, so the mesh program must be selected
        // before the uniforms are set.
        GLES20.glUseProgram(program);
        GLES20.glUniform3f(uCamera, eye[12], eye[13], eye[14]);
        GLES20.glUniform1f(uTime, time); GLES20.glUniform1f(uLight, light);
    }

    /**
     * The same draw with tint off.
     */
    void draw(Mesh mesh, float[] model, float[] bones, int team, float opacity, boolean unlit) { draw(mesh, model, bones, team, opacity, unlit, false); }

    /**
     * bones are 22 column-major matrices, or null for an unrigged draw; team is -1 or the id whose
     * colour goes to the team uniforms, and tint paints the whole mesh in it.
     */
    void draw(Mesh mesh, float[] model, float[] bones, int team, float opacity, boolean unlit, boolean tint) {
        // Selected again on every call, so draw still works after camera has switched to the
        // camera program.
        GLES20.glUseProgram(program);
        // mvp = viewProjection (from begin) × model; uModel also gets model alone.
        Matrix.multiplyMM(mvp, 0, viewProjection, 0, model, 0);
        GLES20.glUniformMatrix4fv(uModel, 1, false, model, 0); GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        GLES20.glUniform1f(uRig, bones == null ? 0 : 1);
        // Uploads CowboyModel.NODES matrices, so bones must hold at least 16 floats for each of
        // them.
        if (bones != null) GLES20.glUniformMatrix4fv(uBones, CowboyModel.NODES, false, bones, 0);
        // Team -1 gives white; any other team uses RanchConfig.COLORS[team] split into 0..1
        // channels, so 0xFF8000 becomes (1, 0.502, 0).
        float[] color = Geometry.rgba(team < 0 ? 0xFFFFFF : RanchConfig.COLORS[team], 1);
        GLES20.glUniform3f(uTeam, color[0], color[1], color[2]);
        GLES20.glUniform1f(uTeamId, team); GLES20.glUniform1f(uOpacity, opacity);
        // Tint is sent only when there is a team, so a tinted draw with team -1 is drawn untinted.
        GLES20.glUniform1f(uUnlit, unlit ? 1 : 0); GLES20.glUniform1f(uTint, tint && team >= 0 ? 1 : 0);
        // Stride in bytes: 11 floats × 4 = 44, or 48 when rigged. The offsets below are in floats
        // and attribute turns them into bytes.
        int stride = (mesh.rigged ? 12 : 11) * 4;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.id);
        attribute(aPosition, 3, stride, 0); attribute(aNormal, 3, stride, 3); attribute(aColor, 4, stride, 6); attribute(aPattern, 1, stride, 10);
        // An unrigged mesh has no bone column, so the array is disabled and a constant 0 is
        // supplied; the shader then reads bone 0 and not data left over from an earlier rigged
        // mesh.
        if (mesh.rigged) attribute(aBone, 1, stride, 11);
        else { GLES20.glDisableVertexAttribArray(aBone); GLES20.glVertexAttrib1f(aBone, 0); }
        // Draws count vertices as separate triangles, three vertices each.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mesh.count);
        // Unbinding matters: while a buffer is bound, GL reads an attribute pointer as an offset
        // into it, which would break the client-memory arrays camera uses.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * offset × 4 converts floats to bytes; this int form of glVertexAttribPointer means an offset
     * into the currently bound buffer.
     */
    private static void attribute(int location, int size, int stride, int offset) {
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, stride, offset * 4);
    }

    /**
     * A failed link throws with the program log, so a broken shader shows up in create and not as
     * a blank draw later.
     */
    private static int program(String vertex, String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) throw new IllegalStateException(GLES20.glGetProgramInfoLog(program));
        return program;
    }

    /**
     * A failed compile throws with the shader log before linking is tried.
     */
    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) throw new IllegalStateException(GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    /**
     * Holds count floats at 4 bytes each, in the platform's byte order as GL expects.
     */
    private static FloatBuffer floats(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * A vertex buffer of 11 floats a vertex (position, normal, RGBA, pattern), or 12 when rigged
     * (plus the bone index). id is the GL buffer name.
     */
    static final class Mesh {
        /**
         * count is the number of vertices: the array length divided by 11 or 12, with any
         * remainder dropped.
         */
        final int id, count;
        final boolean rigged;

        /**
         * Needs a current GL context. The data is copied into a direct buffer and uploaded once as
         * GL_STATIC_DRAW.
         */
        Mesh(float[] data, boolean rigged) {
            this.rigged = rigged;
            count = data.length / (rigged ? 12 : 11);
            int[] name = new int[1];
            GLES20.glGenBuffers(1, name, 0); id = name[0];
            // position(0) rewinds the buffer after put, because GL reads from the current
            // position.
            FloatBuffer buffer = floats(data.length); buffer.put(data).position(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * 4, buffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }
}
