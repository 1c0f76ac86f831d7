/*
 * Stand-in for the Android launcher, run with: mvn -q test -Dtest=Launch. It starts the activity
 * that the package's launch intent names through create, start and resume, then prints it and the
 * views it placed on its window with their visibility.
 */
package org.TALVORIA.UruExplorer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).create().start().resume().get();
        System.out.println("resumed: " + activity.getClass().getName());
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View v = decor.getChildAt(i);
            String name = "";
            for (Field f : type.getDeclaredFields()) {
                f.setAccessible(true);
                if (f.get(activity) == v) name = " " + f.getName();
            }
            System.out.println("view: " + v.getClass().getSimpleName() + name + " "
                + (v.getVisibility() == View.VISIBLE ? "visible"
                   : v.getVisibility() == View.GONE ? "gone" : "invisible"));
        }
    }
}
