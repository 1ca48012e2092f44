/*
 * Picks an EGL configuration for a GLSurfaceView with 8-bit RGBA, no stencil and OpenGL ES 2
 * rendering. It tries 4, then 2, then 0 multisample samples, and for each sample count a 24-bit
 * and then a 16-bit depth buffer.
 */
package ir.valvaro.ar;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

final class AntiAliasConfig implements GLSurfaceView.EGLConfigChooser {
    @Override public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        for (int samples : new int[]{4,2,0}) for (int depth : new int[]{24,16}) {
            int[] attrs={EGL10.EGL_RED_SIZE,8,EGL10.EGL_GREEN_SIZE,8,EGL10.EGL_BLUE_SIZE,8,EGL10.EGL_ALPHA_SIZE,8,EGL10.EGL_DEPTH_SIZE,depth,EGL10.EGL_STENCIL_SIZE,0,EGL10.EGL_RENDERABLE_TYPE,EGL14.EGL_OPENGL_ES2_BIT,EGL10.EGL_SAMPLE_BUFFERS,samples==0?0:1,EGL10.EGL_SAMPLES,samples,EGL10.EGL_NONE};
            int[] count=new int[1];EGLConfig[] configs=new EGLConfig[1];
            // Only one config is requested and the first match is returned; the chooser throws
            // only after all six combinations fail.
            if(egl.eglChooseConfig(display,attrs,configs,1,count)&&count[0]>0)return configs[0];
        }
        throw new IllegalArgumentException("No compatible OpenGL ES 2 configuration");
    }
}
