/*
 * Checks that the launcher intent names GYActivity, and that starting it sets up the Cocos2d-x GL
 * view and the helpers the activity initialises. launch is the shared starting point of the other
 * tests.
 */
package com.pelvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.pelvero.utils.LanguageHelper;
import com.pelvero.utils.ResourceUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Starts the activity that Android's launcher intent names, as Android does.
     */
    static GYActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Reading the launch intent from the package manager checks the manifest entry, not just
        // the class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(GYActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the initFromJava calls in onCreate have run
        // before a test uses CameraManager or the others.
        return Robolectric.buildActivity(GYActivity.class, intent).setup().get();
    }

    @Test
    public void launcherStartsGYActivityShowingTheGLView() {
        GYActivity activity = launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(Cocos2dxActivity.getGLView(), content.getChildAt(0));
        int id = ResourceUtils.getStringId(activity, "gy_camera");
        // A value of 0 would mean the name has no string resource.
        assertNotEquals(0, id);
        // LanguageHelper reads through the context set in onCreate, so both lookups must agree.
        assertEquals(activity.getString(id), LanguageHelper.getString(id));
    }
}
