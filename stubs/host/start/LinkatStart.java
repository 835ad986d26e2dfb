// The start here: Robolectric is this app's host. It starts the links service stand-in on loopback
// with stubs/links.json, signs in as its first user, opens MainActivity, then prints what each tab
// shows and saves a PNG of it under target/. Run: mvn -q test -Dtest=LinkatStart
package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtenia.linkat.MainActivity;
import com.valtenia.linkat.R;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import service.LinksService;
import signin.SignIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkatStart {

    @Test
    public void start() throws Exception {
        LinksService service = new LinksService(new String(Files.readAllBytes(Paths.get("stubs/links.json")), "UTF-8")).start(0);
        service.connect();
        SignIn.signIn(RuntimeEnvironment.getApplication(), service.users.values().iterator().next());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] tabs = {R.id.main_tabmylinks, R.id.main_tabgeneral, R.id.main_tabfavorites};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            for (int wait = 0; wait < 20; wait++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            View screen = activity.getWindow().getDecorView();
            StringBuilder shown = new StringBuilder();
            print(screen, shown);
            String png = "target/linkat-tab" + i + ".png";
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("== Main screen, tab " + ((TextView) activity.findViewById(tabs[i])).getText()
                    + " (saved as " + png + ")\n" + shown.toString().replaceAll("\n+", "\n"));
        }
        service.stop();
    }

    /** The texts and images that show, each bar on a line and each row of a list on a line. */
    private static void print(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            for (int i = 0; i < ((ListView) view).getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                print(((ListView) view).getChildAt(i), row);
                shown.append(row.length() > 0 ? "  row:" + row.toString().replace("\n", "") + "\n" : "");
            }
        } else if (view instanceof ViewGroup) {
            boolean leaves = false;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), shown);
                leaves |= !(((ViewGroup) view).getChildAt(i) instanceof ViewGroup);
            }
            shown.append(leaves ? "\n" : "");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            shown.append(" [").append(text.getText().length() > 0 ? text.getText() : text.getHint()).append("]");
        } else if (view instanceof ImageView) {
            shown.append(" (").append(view.getContentDescription()).append(")");
        }
    }
}
