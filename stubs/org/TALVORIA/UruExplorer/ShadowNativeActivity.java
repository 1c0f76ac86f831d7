/*
 * Stand-in for the game's C++ engine, which NativeActivity loads and which is a host program, not
 * part of this project. NativeActivity.onCreate would load the engine's native library (and under
 * Robolectric fails casting the class loader first); this shadow loads nothing and runs Activity's
 * own onCreate, so that PlasmaActivity.onCreate runs whole. NativeActivity's other lifecycle
 * methods call native methods that Robolectric turns into no-ops.
 */
package org.TALVORIA.UruExplorer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct void onCreate(Bundle savedInstanceState);
    }
}
