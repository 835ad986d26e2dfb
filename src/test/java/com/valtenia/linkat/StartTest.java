/*
 * Covers what the app shows on start and on each tab: the bars and tabs, the rows loaded from the
 * service with their dates, owners and types, the pinned fixed link, opening a row's URL, and
 * adapters reusing the hidden blank row. It also checks that a service that cannot be reached ends
 * in the connection-error toast, even when the screen is rebuilt while the first load is still
 * pending.
 */
package com.valtenia.linkat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import models.lstviewlinks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import adapters.Adapter_FavoritesLinks;
import adapters.Adapter_GeneralLinks;
import adapters.Adapter_MyLinks;

public class StartTest extends AppHarness {

    /**
     * Reads the text of one field inside a list row.
     */
    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsBarsTabsAddImageAndMyLinksFromTheService() {
        open();
        for (int id : new int[]{R.id.mylinks_actionbar, R.id.pgt, R.id.imglinks}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The first tab is selected on start, as set by showTab(0).
        assertTrue(activity.findViewById(R.id.main_tabmylinks).isSelected());
        assertEquals(Arrays.asList("My bank", "Cooking recipes"), captions(R.id.lstmylinks));
        View bank = row(R.id.lstmylinks, R.id.mylinks_linkcaption, "My bank");
        assertEquals("2026-11-25", text(bank, R.id.mylinks_dateofinsert));
        assertEquals("amal", text(bank, R.id.mylinks_username));
        // A link type of true shows as Private Link and false as General Link.
        assertEquals("Private Link", text(bank, R.id.mylinks_linktype));
        assertEquals("General Link", text(row(R.id.lstmylinks, R.id.mylinks_linkcaption, "Cooking recipes"), R.id.mylinks_linktype));
        // The very first request is the list search made when the screen opens.
        assertTrue(service.calls.get(0).startsWith("Links_Search"));
    }

    @Test
    public void generalTabPinsTheFixedLinkFirst() {
        open();
        tab(R.id.main_tabgeneral);
        assertTrue(activity.findViewById(R.id.main_tabgeneral).isSelected());
        // A fixed link comes first, then the rest by newest id; the user's own public link also
        // shows here.
        assertEquals(Arrays.asList("Linkat news", "Weather today", "Football scores", "Cooking recipes"),
                captions(R.id.lstlinks));
        View fixed = row(R.id.lstlinks, R.id.generallinks_linkcaption, "Linkat news");
        View plain = row(R.id.lstlinks, R.id.generallinks_linkcaption, "Weather today");
        // The pin is INVISIBLE rather than GONE on plain rows, so it keeps its place in the row
        // layout.
        assertEquals(View.VISIBLE, fixed.findViewById(R.id.generallinks_imgpin).getVisibility());
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.generallinks_imgpin).getVisibility());
        // A fixed link's caption is also drawn in the blue text color.
        assertEquals(activity.getResources().getColor(R.color.textblue),
                ((TextView) fixed.findViewById(R.id.generallinks_linkcaption)).getCurrentTextColor());
        assertEquals("bashir", text(plain, R.id.generallinks_username));
    }

    @Test
    public void favoritesTabShowsTheUsersFavorites() {
        open();
        tab(R.id.main_tabfavorites);
        assertEquals(Arrays.asList("Football scores"), captions(R.id.lstfavoritelinks));
        assertEquals("bashir", text(row(R.id.lstfavoritelinks, R.id.favoriteslinks_linkcaption, "Football scores"),
                R.id.favoriteslinks_username));
    }

    @Test
    public void tappingARowOpensItsUrlAddingHttpWhenMissing() {
        open();
        ListView list = list(R.id.lstmylinks);
        View row = row(R.id.lstmylinks, R.id.mylinks_linkcaption, "Cooking recipes");
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://recipes.example.org", intent.getDataString());
        row = row(R.id.lstmylinks, R.id.mylinks_linkcaption, "My bank");
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertEquals("https://bank.example.com", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aHiddenBlankRowShowsAgainWhenReusedForALink() {
        open();
        ArrayList<lstviewlinks> rows = new ArrayList<lstviewlinks>();
        // A placeholder gives the list one slot, so the loop can swap the row in place; the same
        // list backs all three adapters.
        rows.add(null);
        for (ArrayAdapter<?> adapter : new ArrayAdapter<?>[]{new Adapter_MyLinks(activity, rows),
                new Adapter_GeneralLinks(activity, rows), new Adapter_FavoritesLinks(activity, rows)}) {
            // An empty caption is how the service sends an empty list, and each adapter must hide
            // that row.
            rows.set(0, new lstviewlinks("", "", 0, "", "", 0, false, false, "", 0L, 0));
            View row = adapter.getView(0, null, null);
            assertEquals(View.INVISIBLE, row.getVisibility());
            rows.set(0, new lstviewlinks("Maps", "maps.example.com", 9, "amal", "2026-12-12", 1, false, false, "", 0L, 0));
            // Passing the hidden row back as the reused view checks that the adapter sets it
            // visible again for a real link.
            assertEquals(View.VISIBLE, adapter.getView(0, row, null).getVisibility());
        }
    }

    @Test
    public void turningTheScreenWhileTheListLoadsStillShowsTheConnectionError() {
        // With the service stopped, every request fails to connect.
        service.stop();
        List<Runnable> loading = new ArrayList<Runnable>();
        // Tasks are queued instead of run at once, so the first load is still pending when
        // recreate replaces the activity.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        settle();
        // The index loop also runs tasks queued while earlier ones run, where a for-each would
        // throw on the list changing.
        for (int i = 0; i < loading.size(); i++) {
            loading.get(i).run();
        }
        settle();
        // The error still reaches the new activity as a toast, and the list stays on screen.
        assertEquals(activity.getString(R.string.connectionerror), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.lstmylinks).isShown());
    }

    @Test
    public void unreachableServiceGivesTheConnectionError() {
        service.stop();
        open();
        // Opening normally against a stopped service gives the same connection-error toast.
        assertEquals(activity.getString(R.string.connectionerror), ShadowToast.getTextOfLatestToast());
    }
}
