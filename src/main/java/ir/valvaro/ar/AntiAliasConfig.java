package ir.valvaro.ar;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

final class AntiAliasConfig implements GLSurfaceView.EGLConfigChooser {
    @Override public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Tries 4, 2, then 0 samples, each with depth 24 before 16. The first of these six
        // requests that matches is returned.
        for (int samples : new int[]{4,2,0}) for (int depth : new int[]{24,16}) {
            int[] attrs={12324,8,12323,8,12322,8,12321,8,12325,depth,12326,0,12352,4,12338,samples==0?0:1,12337,samples,12344};
            int[] count=new int[1];EGLConfig[] configs=new EGLConfig[1];
            if(egl.eglChooseConfig(display,attrs,configs,1,count)&&count[0]>0)return configs[0];
        }
        throw new IllegalArgumentException("No compatible OpenGL ES 2 configuration");
    }
}
