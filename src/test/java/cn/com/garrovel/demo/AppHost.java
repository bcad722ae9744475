/*
 * Runs the app under Robolectric as a text-only launcher. It resolves the manifest's MAIN/LAUNCHER
 * activity for this package, builds it through create, start, resume and visible, and then walks
 * its decor view tree to print the visible text and toolbar titles.
 */
package cn.com.garrovel.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the app under Robolectric, its host here: launches the manifest's launcher activity as
 * Android does and prints what its screen holds. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Restricting the intent to this package keeps resolution to the app's own launcher
        // activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        // resolveActivity returns null when the manifest declares no launcher activity, and the
        // message names that case.
        assertNotNull("no launcher activity in the manifest", launcher);
        // The explicit class name lets the built activity receive the same intent Android would
        // have delivered.
        launch.setClassName(context, launcher.activityInfo.name);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view holds the real laid-out content before
        // it is printed.
        Activity activity = Robolectric.buildActivity(type, launch).setup().visible().get();
        System.out.println("=== " + launcher.activityInfo.name + " ===");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Prints depth-first and skips every view that is not VISIBLE, together with its whole
     * subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A toolbar prints only its title, and its children are not walked, so the title text
        // views inside it are not printed again.
        if (view instanceof Toolbar) {
            System.out.println("[toolbar] " + ((Toolbar) view).getTitle());
            return;
        }
        // Buttons and EditTexts are TextViews too, so their text prints as well.
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
