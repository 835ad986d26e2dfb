package com.valtenia.linkat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import models.lstviewlinks;

import service.LinksService;
import signin.SignIn;

/** Drives the app from MainActivity against the links service stand-in, signed in as amal (user 1). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected LinksService service;
    protected MainActivity activity;

    @Before
    public void startService() throws Exception {
        // The app's tasks run their background work at once, so each step ends with its answer shown.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Must follow serve, since the signed-in user is read from the running service's users.
        serve(new LinksService(data()));
        SignIn.signIn(RuntimeEnvironment.getApplication(), service.users.get(1L));
    }

    protected String data() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/links.json")), "UTF-8");
    }

    /** Starts this service on loopback, in place of the one that runs, and sends the app to it. */
    protected void serve(LinksService next) throws Exception {
        // Stops the previous service before replacing it, so two never run at once.
        if (service != null) {
            service.stop();
        }
        // Keeps the instance returned by start, not the one passed in.
        service = next.start(0);
        service.connect();
    }

    @After
    public void stopService() {
        service.stop();
    }

    protected void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the activity's first loads finish before a test looks at the screen.
        settle();
    }

    /** Opens the app and the form for a new link through the add image. */
    protected FrmLinks newLinkForm() {
        open();
        click(activity.findViewById(R.id.imglinks));
        return shown(FrmLinks.class);
    }

    /** Reports "Weather today" from the General tab's menu with this text, and gives the report form. */
    protected FrmLinksReport report(String text) {
        tab(R.id.main_tabgeneral);
        menu(R.id.lstlinks, R.id.generallinks_linkcaption, "Weather today", R.id.generallinks_attention);
        FrmLinksReport report = shown(FrmLinksReport.class);
        field(report, R.id.frmlinksreport_txtdescription, text);
        click(report.findViewById(R.id.frmlinksreport_btnsend));
        return report;
    }

    protected void settle() {
        // Runs main-looper tasks due within one second; anything posted later stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected void click(View view) {
        view.performClick();
        settle();
    }

    protected void tab(int id) {
        click(activity.findViewById(id));
    }

    protected ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The captions of the list's rows, but the hidden row of an empty list. */
    protected List<String> captions(int listId) {
        List<String> captions = new ArrayList<String>();
        ListAdapter adapter = list(listId).getAdapter();
        // A list with no adapter yet gives an empty result instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            String caption = ((lstviewlinks) adapter.getItem(i)).getLinkcaption();
            // A null caption would throw here, which the model forbids.
            if (!caption.isEmpty()) {
                captions.add(caption);
            }
        }
        return captions;
    }

    /** The row on the screen that shows this caption. */
    protected View row(int listId, int captionId, String caption) {
        ListView list = list(listId);
        // Only rows currently laid out are children, so a row scrolled off screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(captionId)).getText().toString().equals(caption)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(caption + " is not on the screen");
    }

    /** Long-presses the row with this caption and picks the menu item. */
    protected void menu(int listId, int captionId, String caption, int item) {
        ListView list = list(listId);
        View row = row(listId, captionId, caption);
        int position = list.getPositionForView(row);
        // Calls the listener directly, passing the position as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        // The popup just opened by this long-press, which shows only if the listener opens one.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(item, 0);
        settle();
    }

    protected void confirm() {
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The last dialog of this kind that was shown. */
    protected <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches newest first, so an older dialog of the same kind never wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i))) {
                return type.cast(dialogs.get(i));
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " was shown");
    }

    /** How many times the service was called with this method. */
    protected int calls(String method) {
        int count = 0;
        for (String call : service.calls) {
            // The trailing space keeps a method from matching a longer one, e.g. "add" not
            // counting "addfavorite x".
            count += call.startsWith(method + " ") ? 1 : 0;
        }
        return count;
    }

    protected EditText field(Dialog dialog, int id, String text) {
        EditText field = (EditText) dialog.findViewById(id);
        field.setText(text);
        return field;
    }

    protected JSONObject link(long id) {
        for (JSONObject link : service.links) {
            // optLong gives 0 for a link without an id, so link(0) can match such a link.
            if (link.optLong("id") == id) {
                return link;
            }
        }
        // Null when no link has this id, for example after it is deleted.
        return null;
    }
}
