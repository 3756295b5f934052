// The start: plays the phone's part under Robolectric, and no more. It starts the stand-ins in
// stubs/, launches the app's launcher activity, prints the texts on its screen and saves a
// screenshot of it as target/screen.png.
package com.melnerio.cybersilentvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.blinkt.openvpn.OpenVPNApp;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.WebServers;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Runs this class's single test through JUnit so that Robolectric's runner sets up the app,
     * prints the stack trace of each failure and exits with 1 on any failure, 0 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void phone() throws Exception {
        // WebServers is started and the OpenVPN app installed before the activity is built, so
        // that anything the launched screen asks for during setup already finds them in place.
        Application application = RuntimeEnvironment.getApplication();
        WebServers.start();
        OpenVPNApp.install(application);

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The class name comes from the launch intent that the manifest yields, so the same code
        // opens whichever activity the app declares as its launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling the main looper runs the tasks that setup left posted, so the screen is printed
        // and drawn as it stands once they have run.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen " + launcher.getSimpleName() + ":");
        print(screen);
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode on the
        // class renders real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Walks the view tree depth first and prints the shown TextViews in layout order, which
     * includes buttons and text fields since they extend TextView; an empty one prints its hint in
     * brackets instead, so a field shows what it asks for.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            boolean empty = textView.getText().length() == 0;
            System.out.println("  " + (empty ? "[" + textView.getHint() + "]" : textView.getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
