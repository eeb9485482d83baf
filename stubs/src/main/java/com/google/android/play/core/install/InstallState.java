// Stand-in for Play Core's InstallState (library not served here): the state of an update download.
package com.google.android.play.core.install;

public abstract class InstallState {
    /** A value from InstallStatus. */
    public abstract int installStatus();
}
