// Stand-in for ARCore (com.google.ar.core): the stand-in camera needs no install, so it is always installed.
package com.google.ar.core;

import android.app.Activity;

public final class ArCoreApk {
    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() { return INSTANCE; }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) { return InstallStatus.INSTALLED; }
}
