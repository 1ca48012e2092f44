// Stand-in for ARCore (com.google.ar.core): something the stand-in camera tracks.
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
