/*
 * A dialog for adding, editing or deleting one link: the constructor stores the link's starting
 * values, and onCreate wires the form and chooses which buttons are shown. Each button checks the
 * fields, then starts a LinkTask with the operation string "save", "update" or "delete". LinkTask
 * shows a progress dialog, builds the matching SOAP request in the background, sends it through
 * SoapParser and reads "success" and "message" from the JSON reply. On success it sets the
 * application's refresh flag and closes this dialog. On a failure that carries a message, it
 * retries once while the network is connected, guarded by the reconnect field that all tasks of
 * this dialog share.
 */
package com.valtenia.linkat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import javaclasses.GlobalVar;
import javaclasses.SoapParser;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class FrmLinks extends Dialog {

    private static final String MY_PREFS_NAME = "LinksSystem";

    private static String NAMESPACE = "http://api.links.example/";
    private static String URL = "https://api.links.example/FrmLinks.asmx?WSDL";
    /**
     * Each SOAP action is the namespace followed by its method name, so an action and its method
     * must change together.
     */
    private static String SOAP_ACTION_ADD = "http://api.links.example/Links_Add";
    private static String METHOD_LINKS_ADD = "Links_Add";
    private static String SOAP_ACTION_DELETE = "http://api.links.example/Links_Delete2";
    private static String METHOD_LINKS_DELETE = "Links_Delete2";
    private static String SOAP_ACTION_UPDATE = "http://api.links.example/Links_Update";
    private static String METHOD_LINKS_UPDATE = "Links_Update";

    private SoapParser soapParser = new SoapParser();
    /**
     * Set to true when the first automatic retry starts and never set back, so one dialog instance
     * retries at most once across all its operations.
     */
    private Boolean   reconnect = false;

    private String    furl;
    private TextView  lbltitle, lbllinkcaption, lbllinkurl;
    private Button    btnadd, btnupdate, btndelete, btnnew;
    private EditText  txtlinkcaption, txtlinkurl, txtlinkmem;
    private CheckBox  chklinktype;

    /**
     * Starting values from the constructor; they fill the form only in edit mode, and linkid and
     * userid are reused by every task this dialog starts.
     */
    private Boolean newlink;
    private String linkcaption, linkurl, linkmem;
    private long linkid, userid;
    private Boolean linktype;

    private Activity mActivity;
    /**
     * Replaced by each LinkTask in its background thread just before sending.
     */
    SoapObject request;

    //Constructor.
    public FrmLinks(Activity activity, String linkcaption, String linkurl, Long linkid, long userid, Boolean linktype, Boolean newlink, String linkmem){
        // A null linkid throws a NullPointerException when it is unboxed into the long field;
        // update and delete treat a linkid of 0 as no link selected.
        super(activity);
        this.mActivity = activity;
        this.linkcaption = linkcaption;
        this.linkurl = linkurl;
        this.linkid  = linkid;
        this.userid  = userid;
        this.linktype= linktype;
        this.newlink = newlink;
        this.linkmem = linkmem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmlinks);
        // The bold font is loaded from assets once and applied to every label, button and field
        // below.
        Typeface fonthb = Typeface.createFromAsset(getContext().getAssets(), "helveticab.ttf");

        lbltitle  = findViewById(R.id.frmusers_lbltitle);
        lbllinkcaption  = findViewById(R.id.frmuser_lblfullname);
        lbllinkurl  = findViewById(R.id.frmuser_lblmobileno);

        btnadd    = findViewById(R.id.frmusers_btnsave);
        btnupdate = findViewById(R.id.frmusers_btnupdate);
        btndelete = findViewById(R.id.frmusers_btndelete);
        btnnew    = findViewById(R.id.frmusers_btnnew);
        txtlinkcaption  = findViewById(R.id.frmusers_txtfullname);
        txtlinkurl  = findViewById(R.id.frmusers_txtmobileno);
        txtlinkmem   = findViewById(R.id.frmusers_txtmem);
        chklinktype     = findViewById(R.id.frmusers_chkblock);

        lbltitle.setTypeface(fonthb);
        btnadd.setTypeface(fonthb);
        btnupdate.setTypeface(fonthb);
        btndelete.setTypeface(fonthb);
        btnnew.setTypeface(fonthb);
        txtlinkcaption.setTypeface(fonthb);
        txtlinkurl.setTypeface(fonthb);
        chklinktype.setTypeface(fonthb);
        lbllinkcaption.setTypeface(fonthb);
        lbllinkurl.setTypeface(fonthb);
        txtlinkmem.setTypeface(fonthb);

        btnadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (caption, then URL), so only the first missing field gets an
                // error mark per click.
                if (TextUtils.isEmpty(txtlinkcaption.getText().toString().trim())){
                    txtlinkcaption.setError(getContext().getResources().getString(R.string.requiredfield));
                }else if(TextUtils.isEmpty(txtlinkurl.getText().toString().trim())){
                    txtlinkurl.setError(getContext().getResources().getString(R.string.requiredfield));
                }else{
                    if (txtlinkurl.getText().toString().trim().startsWith("http")) {
                        furl = txtlinkurl.getText().toString().trim();
                    }else{
                        furl = "http://" + txtlinkurl.getText().toString().trim();
                    }

                    if (!Patterns.WEB_URL.matcher(furl).matches()){
                        txtlinkurl.setError(getContext().getResources().getString(R.string.invalidurl));
                    }else{
                        // The save request built in doInBackground does not include linkid, so a
                        // new link's id comes only from the service.
                        new LinkTask(linkid, txtlinkcaption.getText().toString().trim(), txtlinkurl.getText().toString().trim(), userid, chklinktype.isChecked(), txtlinkmem.getText().toString().trim(), "save").execute();
                    }
                }
            }
        });

        btnupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update needs an existing link, so a dialog built with linkid 0 stops here before
                // any field checks.
                if (linkid == 0){
                    txtlinkcaption.setError(getContext().getResources().getString(R.string.selectlinkfirst));
                }else if (TextUtils.isEmpty(txtlinkcaption.getText().toString().trim())){
                    txtlinkcaption.setError(getContext().getResources().getString(R.string.requiredfield));
                }else if(TextUtils.isEmpty(txtlinkurl.getText().toString().trim())){
                    txtlinkurl.setError(getContext().getResources().getString(R.string.requiredfield));
                }else{
                    if (txtlinkurl.getText().toString().trim().startsWith("http")) {
                        furl = txtlinkurl.getText().toString().trim();
                    }else{
                        furl = "http://" + txtlinkurl.getText().toString().trim();
                    }

                    if (!Patterns.WEB_URL.matcher(furl).matches()){
                        txtlinkurl.setError(getContext().getResources().getString(R.string.invalidurl));
                    }else{
                        new LinkTask(linkid, txtlinkcaption.getText().toString().trim(), txtlinkurl.getText().toString().trim(), userid, chklinktype.isChecked(), txtlinkmem.getText().toString().trim(), "update").execute();
                    }
                }
            }
        });

        btndelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These emptiness checks use the untrimmed text, unlike save and update, so fields
                // holding only spaces pass here.
                if ((!TextUtils.isEmpty(txtlinkcaption.getText()))  &&  (!TextUtils.isEmpty(txtlinkurl.getText()))  && linkid != 0){
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                    builder1.setTitle(R.string.app_delete_attention);
                    builder1.setMessage(R.string.app_delete_showask);
                    // Not cancelable, so the user must choose Yes or Cancel rather than closing it
                    // with back.
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Every field is passed, but the delete request sends only linkid and
                            // the language.
                            new LinkTask(linkid, txtlinkcaption.getText().toString().trim(), txtlinkurl.getText().toString().trim(), userid, chklinktype.isChecked(), txtlinkmem.getText().toString().trim(), "delete").execute();
                        }
                    });
                    builder1.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder1.create();
                    dialog.show();
                }else{
                    txtlinkcaption.setError(getContext().getResources().getString(R.string.selectlinkfirst));
                }
            }
        });

        btnnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the form only; linkid is left unchanged.
                txtlinkcaption.setText("");
                txtlinkurl.setText("");
                txtlinkmem.setText("");
                chklinktype.setChecked(false);
                txtlinkcaption.requestFocus();
            }
        });

        // newlink is unboxed here. New mode shows Add and New; edit mode shows Update and Delete
        // and fills the form. INVISIBLE keeps each hidden button's layout space.
        if (newlink){
            btnadd.setVisibility(View.VISIBLE);
            btnnew.setVisibility(View.VISIBLE);
            btndelete.setVisibility(View.INVISIBLE);
            btnupdate.setVisibility(View.INVISIBLE);

        }else{
            btnadd.setVisibility(View.INVISIBLE);
            btnnew.setVisibility(View.INVISIBLE);
            btndelete.setVisibility(View.VISIBLE);
            btnupdate.setVisibility(View.VISIBLE);

            txtlinkcaption.setText(linkcaption);
            txtlinkurl.setText(linkurl);
            txtlinkmem.setText(linkmem);
            // linktype is unboxed, so a null value throws here in edit mode.
            if (linktype){
                chklinktype.setChecked(true);
            }else{
                chklinktype.setChecked(false);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Saves, updates or deletes a link through the web service.
    // --------------------------------------------------------------------------------------------
    private class LinkTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The task's own copies of the field values taken when it was created; they shadow the
         * dialog's linkid, userid and other fields of the same names.
         */
        private ProgressDialog mprogressDialog;
        private JSONObject jsonObjectResult = null;
        private String linkcaption, optype, linkurl, linkmem, error;
        private long userid, linkid;
        private Boolean linktype;
        /**
         * The service receives the link type as 1 for checked and 0 for unchecked.
         */
        private int linktypevalue;

        public LinkTask(Long linkid, String linkcaption, String linkurl, Long userid, Boolean linktype, String linkmem, String optype){
            this.linkcaption = linkcaption;
            this.linkurl = linkurl;
            this.userid = userid;
            this.linktype = linktype;
            this.optype = optype;
            this.linkmem = linkmem;
            this.linkid = linkid;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            if (optype == "save") {
                // Title and message depend on the operation; the last two false arguments make the
                // progress dialog determinate and not cancelable by the user.
                mprogressDialog = ProgressDialog.show(getContext(), getContext().getResources().getString(R.string.savingattn),
                        getContext().getResources().getString(R.string.nowsaving), false, false);
            }else if (optype == "update"){
                mprogressDialog = ProgressDialog.show(getContext(), getContext().getResources().getString(R.string.updateattn),
                        getContext().getResources().getString(R.string.nowupdate), false, false);
            }else if (optype == "delete"){
                mprogressDialog = ProgressDialog.show(getContext(), getContext().getResources().getString(R.string.deleteattn),
                        getContext().getResources().getString(R.string.nowdelete), false, false);
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread, so it reads only the values captured in the constructor and
            // does not read the form.
            if (linktype){
                linktypevalue = 1;
            }else{
                linktypevalue = 0;
            }

            if (optype == "save") {
                request = new SoapObject(NAMESPACE, METHOD_LINKS_ADD);
                request.addProperty("linkcaption", linkcaption);
                request.addProperty("linkurl",linkurl);
                request.addProperty("userid",userid);
                request.addProperty("linktype",linktypevalue);
                request.addProperty("mem",linkmem);
                // The application object must be a GlobalVar; its language is added to every
                // request.
                GlobalVar globalVar = (GlobalVar) getContext().getApplicationContext();
                request.addProperty("lang",globalVar.getLang());;

                jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_ADD);
            }else if (optype == "update"){
                request = new SoapObject(NAMESPACE, METHOD_LINKS_UPDATE);
                request.addProperty("linkcaption", linkcaption);
                request.addProperty("linkurl",linkurl);
                request.addProperty("userid",userid);
                request.addProperty("linktype",linktypevalue);
                request.addProperty("mem",linkmem);
                // Update is the only request that sends both the link fields and linkid.
                request.addProperty("linkid",linkid);
                GlobalVar globalVar = (GlobalVar) getContext().getApplicationContext();
                request.addProperty("lang",globalVar.getLang());

                jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_UPDATE);
            }else if (optype == "delete"){
                request = new SoapObject(NAMESPACE, METHOD_LINKS_DELETE);
                request.addProperty("linkid",linkid);
                GlobalVar globalVar = (GlobalVar) getContext().getApplicationContext();
                request.addProperty("lang",globalVar.getLang());

                jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_DELETE);
            }

            // A null reply is reported as a connection error, which, being non-empty, makes
            // onPostExecute eligible to retry.
            if (jsonObjectResult == null){
                error = getContext().getResources().getString(R.string.connectionerror);
                return false;
            }else{
                try {
                    // optString gives "" when "message" is absent; getInt throws when "success" is
                    // missing or not numeric, and that also yields false while keeping any message
                    // already read.
                    error = jsonObjectResult.optString("message");
                    if (jsonObjectResult.getInt("success") == 1) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The progress dialog is closed first, whatever the outcome.
            mprogressDialog.dismiss();

            if (aBoolean){
                // On success, a toast appears only when the server sent a message.
                if (!error.isEmpty()) {
                    Toast.makeText(mActivity.getApplicationContext(), error, Toast.LENGTH_LONG).show();
                }
                GlobalVar globalVar = (GlobalVar) mActivity.getApplicationContext();
                // The refresh flag is set on the application object before this dialog closes.
                globalVar.setRefreshtab(true);
                dismiss();
            }else{
                // A failure with an empty message shows nothing and leaves the form open for
                // another try.
                if (!error.isEmpty()) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo returns null when no network is active, and that counts
                    // as not connected.
                    boolean isConntected = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
                    // Retries only when the device is connected and no retry has happened yet in
                    // this dialog; otherwise the message is shown.
                    if (isConntected && !reconnect) {
                        reconnect = true;
                        if (optype == "save") {
                            // The retry rereads the current form fields but keeps this task's
                            // linkid and userid and the same operation.
                            new LinkTask(linkid, txtlinkcaption.getText().toString().trim(), txtlinkurl.getText().toString().trim(), userid, chklinktype.isChecked(), txtlinkmem.getText().toString().trim(), "save").execute();
                        }else if(optype == "update"){
                            new LinkTask(linkid, txtlinkcaption.getText().toString().trim(), txtlinkurl.getText().toString().trim(), userid, chklinktype.isChecked(), txtlinkmem.getText().toString().trim(), "update").execute();
                        }else if(optype == "delete"){
                            new LinkTask(linkid, txtlinkcaption.getText().toString().trim(), txtlinkurl.getText().toString().trim(), userid, chklinktype.isChecked(), txtlinkmem.getText().toString().trim(), "delete").execute();
                        }
                    }else{
                        Toast.makeText(mActivity.getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
