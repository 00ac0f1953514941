package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyratix.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServers;

/**
 * The app's start (README): starts the stand-in servers, runs the launcher activity as Android
 * would, prints what its screen shows and writes a screenshot (target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServers servers = new StandInServers();
        System.out.println("stand-in servers at " + servers.start());
        // setup() drives the activity through create, start, postCreate, resume and visible.
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs what the activity posted to the main looper during setup, such as a redirect to
        // another screen.
        shadowOf(Looper.getMainLooper()).idle();
        Activity shown = activity;
        // peekNextStartedActivity leaves the intent in place; getNextStartedActivity on the next
        // line then takes it.
        if (activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() != null) {
            // The activity is built from the class name in the intent's component only, so the
            // intent's extras do not reach it.
            shown = Robolectric.buildActivity(Class.forName(shadowOf(activity).getNextStartedActivity()
                    .getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
        View root = shown.getWindow().getDecorView();
        // A view has no size until it is measured and laid out, so draw would paint nothing
        // without these two steps; EXACTLY fixes the size at 1080 by 1920 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(root, "  ");
        System.out.println("screenshot: target/start.png");
        servers.stop();
    }

    /**
     * Walks the tree depth first and prints one line per visible TextView (subclasses such as
     * buttons included). A view that is not VISIBLE hides its whole subtree. The indent is passed
     * down unchanged, so every line has the same indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text prints the hint in brackets, for example "[Email]", or "[null]" when
            // there is no hint.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
