// Stand-in for ARCore (com.google.ar.core.exceptions): the camera can't give a frame.
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
    public CameraNotAvailableException(String message) { super(message); }
}
