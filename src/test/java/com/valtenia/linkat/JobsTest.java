/*
 * Drives each user job from the main screen through taps, long-press menus and dialogs. Each test
 * then checks both the service's in-memory data (links, favorites, reports, messages and the
 * recorded call lines) and what the lists and toasts show. Every test starts from a fresh service
 * loaded from the same data file, signed in as user 1, so ids and captions such as link 2 "Cooking
 * recipes" or link 5 "Weather today" are fixed across tests.
 */
package com.valtenia.linkat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import javaclasses.GlobalVar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, driven from MainActivity against the links service stand-in. */
public class JobsTest extends AppHarness {

    @Test
    public void addImageAddsALinkAndNewClearsTheForm() throws Exception {
        FrmLinks form = newLinkForm();
        EditText caption = field(form, R.id.frmusers_txtfullname, "Draft");
        field(form, R.id.frmusers_txtmobileno, "draft.example.com");
        ((CheckBox) form.findViewById(R.id.frmusers_chkblock)).setChecked(true);
        click(form.findViewById(R.id.frmusers_btnnew));
        assertEquals("", caption.getText().toString());
        assertFalse(((CheckBox) form.findViewById(R.id.frmusers_chkblock)).isChecked());

        field(form, R.id.frmusers_txtfullname, "Maps");
        field(form, R.id.frmusers_txtmobileno, "maps.example.com");
        field(form, R.id.frmusers_txtmem, "travel");
        // Save goes through only after New, so this also shows that the cleared form accepts fresh
        // input.
        click(form.findViewById(R.id.frmusers_btnsave));
        assertFalse(form.isShowing());
        // The service appends new links, so the added one is the last element.
        JSONObject added = service.links.get(service.links.size() - 1);
        assertEquals("maps.example.com", added.getString("linkurl"));
        // The owner is the signed-in user 1.
        assertEquals(1, added.getLong("userid"));
        // An unticked box sends a link type other than "1", which the service stores as false,
        // meaning a general (public) link.
        assertFalse(added.getBoolean("linktype"));
        assertEquals("travel", added.getString("mem"));
        assertEquals("Link saved", ShadowToast.getTextOfLatestToast());
        // New ids start above every id in the data, and My Links is sorted newest id first, so the
        // new link heads the list.
        assertEquals(Arrays.asList("Maps", "My bank", "Cooking recipes"), captions(R.id.lstmylinks));
    }

    @Test
    public void updateFromTheMyLinksMenu() throws Exception {
        open();
        menu(R.id.lstmylinks, R.id.mylinks_linkcaption, "Cooking recipes", R.id.mylinks_update);
        FrmLinks form = shown(FrmLinks.class);
        // Opening Update from the menu fills the form from the chosen row, including the note
        // field.
        assertEquals("recipes.example.org", ((EditText) form.findViewById(R.id.frmusers_txtmobileno)).getText().toString());
        assertEquals("weekend", ((EditText) form.findViewById(R.id.frmusers_txtmem)).getText().toString());
        field(form, R.id.frmusers_txtfullname, "Cooking at home");
        click(form.findViewById(R.id.frmusers_btnupdate));
        assertEquals("Cooking at home", link(2).getString("linkcaption"));
        assertEquals(Arrays.asList("My bank", "Cooking at home"), captions(R.id.lstmylinks));
    }

    @Test
    public void deleteFromTheLinkForm() {
        open();
        menu(R.id.lstmylinks, R.id.mylinks_linkcaption, "Cooking recipes", R.id.mylinks_update);
        // Delete in the form asks for confirmation first; confirm() taps the positive button of
        // the latest alert.
        click(shown(FrmLinks.class).findViewById(R.id.frmusers_btndelete));
        confirm();
        assertNull(link(2));
        // The form's delete uses Links_Delete2, once, while the menu's delete in the next test
        // uses Links_Delete.
        assertEquals(1, calls("Links_Delete2"));
        assertEquals(Arrays.asList("My bank"), captions(R.id.lstmylinks));
    }

    @Test
    public void deleteFromTheMyLinksMenu() {
        open();
        menu(R.id.lstmylinks, R.id.mylinks_linkcaption, "Cooking recipes", R.id.mylinks_delete);
        confirm();
        assertNull(link(2));
        // The exact recorded line also pins down the parameter order and showinmylinks=yes, which
        // makes the service remove the link outright.
        assertTrue(service.calls.contains("Links_Delete {userid=1, linkid=2, showinmylinks=yes, lang=en}"));
        assertEquals(Arrays.asList("My bank"), captions(R.id.lstmylinks));
    }

    @Test
    public void removeFromMyLinksKeepsTheLinkInGeneral() throws Exception {
        open();
        menu(R.id.lstmylinks, R.id.mylinks_linkcaption, "Cooking recipes", R.id.mylinks_removemylink);
        confirm();
        // Removing from My Links only hides the link there: the service keeps it and sets
        // showinmylinks to false.
        assertFalse(link(2).getBoolean("showinmylinks"));
        assertEquals(Arrays.asList("My bank"), captions(R.id.lstmylinks));
        tab(R.id.main_tabgeneral);
        assertTrue(captions(R.id.lstlinks).contains("Cooking recipes"));
    }

    @Test
    public void addToFavoritesFromTheGeneralMenu() throws Exception {
        open();
        tab(R.id.main_tabgeneral);
        menu(R.id.lstlinks, R.id.generallinks_linkcaption, "Weather today", R.id.generallinks_addtofavorites);
        // Index 1 because the data already holds one favorite; the new one is appended after it.
        assertEquals(5, service.favorites.get(1).getLong("linkid"));
        assertEquals("Added to your favorites", ShadowToast.getTextOfLatestToast());
        tab(R.id.main_tabfavorites);
        // The favorites tab lists them in the order they were added.
        assertEquals(Arrays.asList("Football scores", "Weather today"), captions(R.id.lstfavoritelinks));
    }

    @Test
    public void removeAFavoriteFromTheFavoritesMenu() {
        open();
        tab(R.id.main_tabfavorites);
        menu(R.id.lstfavoritelinks, R.id.favoriteslinks_linkcaption, "Football scores", R.id.favorites_remove);
        confirm();
        assertTrue(service.favorites.isEmpty());
        assertEquals(Collections.emptyList(), captions(R.id.lstfavoritelinks));
    }

    @Test
    public void linksOfThisUserBringBackHiddenBars() {
        open();
        tab(R.id.main_tabgeneral);
        GlobalVar globalVar = (GlobalVar) activity.getApplicationContext();
        // The bars are put into their hidden state by hand first, so the menu action has something
        // to undo.
        globalVar.setTabshow(false);
        activity.findViewById(R.id.mylinks_actionbar).setTranslationY(-50);
        menu(R.id.lstlinks, R.id.generallinks_linkcaption, "Weather today", R.id.generallinks_linksofthisuser);
        assertEquals(Arrays.asList("Weather today", "Football scores"), captions(R.id.lstlinks));
        // The search sends the owner of "Weather today" (user 2) as searchuserid, with an empty
        // text filter.
        assertTrue(service.calls.contains("Links_Search {searchuserid=2, userid=1, searchby=, lang=en}"));
        assertTrue(globalVar.getTabshow());
        assertEquals(0, activity.findViewById(R.id.mylinks_actionbar).getTranslationY(), 0);
    }

    @Test
    public void reportALinkFromTheGeneralMenu() throws Exception {
        open();
        FrmLinksReport report = report("The page is gone");
        assertFalse(report.isShowing());
        JSONObject sent = service.reports.get(0);
        // Reports are stored from the raw parameter map, so ids come back as strings.
        assertEquals("5", sent.getString("linkid"));
        assertEquals("1", sent.getString("fromid"));
        assertEquals("The page is gone", sent.getString("report"));
    }

    @Test
    public void searchFiltersTheGeneralList() {
        open();
        tab(R.id.main_tabgeneral);
        EditText search = (EditText) activity.findViewById(R.id.main_txtsearch);
        // "score" matches caption plus URL case-insensitively, leaving only one general link.
        search.setText("score");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(Arrays.asList("Football scores"), captions(R.id.lstlinks));
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // An empty search sends no filter and brings back all four general links.
        assertEquals(4, captions(R.id.lstlinks).size());
    }

    @Test
    public void contactUsMarksTheReplyReadAndSends() throws Exception {
        open();
        click(activity.findViewById(R.id.main_btncontactus));
        FrmContactUs contact = shown(FrmContactUs.class);
        // Just opening Contact us marks the last reply as read on the service, before anything is
        // sent.
        assertTrue(service.users.get(1L).getBoolean("readlastmessage"));
        assertEquals(service.users.get(1L).getString("lastmessage"),
                ((TextView) contact.findViewById(R.id.frmcontactus_lbllastreplaymessage)).getText().toString());
        field(contact, R.id.frmcontactus_txtmessage, "Please add a dark theme");
        click(contact.findViewById(R.id.frmcontactus_btnsend));
        assertFalse(contact.isShowing());
        assertEquals("Please add a dark theme", service.messages.get(0).getString("usermessage"));
        assertEquals("Your message was sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollingTheGeneralListHidesAndShowsTheBars() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Twenty copies of link 5 with ids 100 to 119 make the list long enough to scroll;
            // each copy is parsed from text so it is a separate object.
            service.links.add(new JSONObject(link(5).toString()).put("id", 100 + i).put("linkcaption", "More " + i));
        }
        open();
        tab(R.id.main_tabgeneral);
        ListView list = list(R.id.lstlinks);
        View[] bars = {activity.findViewById(R.id.mylinks_actionbar), activity.findViewById(R.id.pgt)};
        View add = activity.findViewById(R.id.imglinks);
        // Scrolling down slides the add image down and both bars up by the action bar's height.
        list.setSelection(10);
        settle();
        assertTrue(add.getTranslationY() > 0);
        for (View bar : bars) {
            assertEquals(-bars[0].getHeight(), bar.getTranslationY(), 0);
        }
        // Returning to the top puts every view back at zero translation.
        list.setSelection(0);
        settle();
        assertEquals(0, add.getTranslationY(), 0);
        for (View bar : bars) {
            assertEquals(0, bar.getTranslationY(), 0);
        }
    }
}
