/*
 * Robolectric shadow of android.hardware.Camera, enabled by MainActivityTest's @Config. It keeps
 * ShadowCamera's storage but routes every read and write through copy(). An edited Parameters
 * object therefore reaches the camera only when passed back to setParameters.
 */
package com.raltanor.flashlight.torch;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The host's camera as a phone gives it: parameters are copied in and out, never shared. */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

    private static Camera.Parameters copy(Camera.Parameters params) {
        // Parameters has no public constructor, so one is built reflectively with a null Camera
        // argument.
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ClassParameter.from(Camera.class, null));
        copy.unflatten(params.flatten());
        return copy;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        return copy(super.getParameters());
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters params) {
        super.setParameters(copy(params));
    }
}
