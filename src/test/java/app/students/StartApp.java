package app.students;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yscs.alresala.R;
import com.yscs.school.ACTIVITIES.AC_MAIN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start here, not a test: signs in as the user given by -Duser (as the sign-in sets
 * REF_USER_ID), launches AC_MAIN as Android's launcher does, lets the screen load from the
 * school server, and prints what the screen then shows. Run by the README's start command;
 * the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("REF_USER_ID", System.getProperty("user", "101")).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, AC_MAIN.class);
        AC_MAIN activity = Robolectric.buildActivity(AC_MAIN.class, launch).setup().get();
        View progress = activity.findViewById(R.id.PB);
        long end = System.currentTimeMillis() + 15000;
        for (int settle = 0; settle < 20 && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            if (progress.getVisibility() != View.VISIBLE)
                settle++;
        }
        System.out.println("---- the screen shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
