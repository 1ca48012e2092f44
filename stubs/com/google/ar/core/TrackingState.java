// Stand-in for ARCore (com.google.ar.core), which no reachable registry serves: tracking states of the stand-in camera.
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
