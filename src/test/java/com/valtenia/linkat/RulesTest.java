/*
 * Checks the rules the jobs depend on: form validation that stops bad input before any service
 * call, how a refused answer is retried and reported, and that forms still close when a successful
 * answer has no message. Each test counts the recorded service calls to show what did or did not
 * reach the service.
 */
package com.valtenia.linkat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import service.LinksService;

/** The checks and error paths the jobs rest on. */
public class RulesTest extends AppHarness {

    /**
     * String.valueOf turns a missing error into "null", so the assertion fails instead of
     * throwing. The error is then cleared so a later check cannot pass on an error left over from
     * before.
     */
    private void assertRefused(EditText field, int message) {
        assertEquals(activity.getString(message), String.valueOf(field.getError()));
        field.setError(null);
    }

    @Test
    public void linkFormRefusesAnEmptyCaptionOrUrlAndAnInvalidUrl() {
        FrmLinks form = newLinkForm();
        // A caption of only a space is refused as empty, so the check trims the text first.
        EditText caption = field(form, R.id.frmusers_txtfullname, " ");
        EditText url = field(form, R.id.frmusers_txtmobileno, "maps.example.com");
        click(form.findViewById(R.id.frmusers_btnsave));
        assertRefused(caption, R.string.requiredfield);
        caption.setText("Maps");
        url.setText("");
        click(form.findViewById(R.id.frmusers_btnsave));
        assertRefused(url, R.string.requiredfield);
        // The URL is refused as invalid only once the required-field check has passed, since the
        // field is no longer empty.
        url.setText("not a url");
        click(form.findViewById(R.id.frmusers_btnsave));
        assertRefused(url, R.string.invalidurl);
        // None of the three refused saves reached the service, and the form stays open for
        // correction.
        assertEquals(0, calls("Links_Add"));
        assertTrue(form.isShowing());
    }

    @Test
    public void updateOrDeleteWithoutAChosenLinkIsRefused() {
        FrmLinks form = newLinkForm();
        EditText caption = field(form, R.id.frmusers_txtfullname, "Maps");
        field(form, R.id.frmusers_txtmobileno, "maps.example.com");
        // The form was opened with the add image, so no link is chosen and both Update and Delete
        // stop before any call.
        click(form.findViewById(R.id.frmusers_btnupdate));
        assertRefused(caption, R.string.selectlinkfirst);
        click(form.findViewById(R.id.frmusers_btndelete));
        assertRefused(caption, R.string.selectlinkfirst);
        assertEquals(0, calls("Links_Update") + calls("Links_Delete2"));
    }

    @Test
    public void emptyReportAndEmptyMessageAreRefused() {
        open();
        FrmLinksReport report = report("");
        assertRefused((EditText) report.findViewById(R.id.frmlinksreport_txtdescription), R.string.requiredfield);
        click(activity.findViewById(R.id.main_btncontactus));
        FrmContactUs contact = shown(FrmContactUs.class);
        click(contact.findViewById(R.id.frmcontactus_btnsend));
        assertRefused((EditText) contact.findViewById(R.id.frmcontactus_txtmessage), R.string.requiredfield);
        assertEquals(0, calls("Links_Reports") + calls("Users_Message"));
    }

    @Test
    public void aRefusedAnswerShowsItsMessageAfterOneRetry() {
        open();
        menu(R.id.lstmylinks, R.id.mylinks_linkcaption, "Cooking recipes", R.id.mylinks_update);
        FrmLinks form = shown(FrmLinks.class);
        // The link is removed on the service after the form was filled, so the update gets success
        // 0 with "Unknown link".
        service.links.remove(link(2));
        click(form.findViewById(R.id.frmusers_btnupdate));
        // Two calls show the app retries a refused answer once before giving up.
        assertEquals(2, calls("Links_Update"));
        assertEquals("Unknown link", ShadowToast.getTextOfLatestToast());
        // On failure the form stays open and only the toast reports the message.
        assertTrue(form.isShowing());
    }

    @Test
    public void anAnswerWithoutAMessageStillEndsEachForm() throws Exception {
        // This service copy strips "message" from every answer, so each form must close on success
        // alone.
        serve(new LinksService(data()) {
            @Override
            protected JSONObject call(String method, Map<String, String> p) throws JSONException {
                JSONObject answer = super.call(method, p);
                answer.remove("message");
                return answer;
            }
        });
        FrmLinks form = newLinkForm();
        field(form, R.id.frmusers_txtfullname, "Maps");
        field(form, R.id.frmusers_txtmobileno, "maps.example.com");
        click(form.findViewById(R.id.frmusers_btnsave));
        assertFalse(form.isShowing());
        FrmLinksReport report = report("The page is gone");
        assertFalse(report.isShowing());
        click(activity.findViewById(R.id.main_btncontactus));
        FrmContactUs contact = shown(FrmContactUs.class);
        field(contact, R.id.frmcontactus_txtmessage, "Please add a dark theme");
        click(contact.findViewById(R.id.frmcontactus_btnsend));
        assertFalse(contact.isShowing());
        // Exactly one call per form shows none of them retried an answer that succeeded.
        assertEquals(3, calls("Links_Add") + calls("Links_Reports") + calls("Users_Message"));
    }

    @Test
    public void aRefusedListAnswerShowsItsMessage() {
        open();
        tab(R.id.main_tabgeneral);
        // "Football scores" is already a favorite in the data, so the service refuses without
        // sending lists; the toast must still come from that answer.
        menu(R.id.lstlinks, R.id.generallinks_linkcaption, "Football scores", R.id.generallinks_addtofavorites);
        assertEquals("This link is already in your favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.favorites.size());
    }
}
