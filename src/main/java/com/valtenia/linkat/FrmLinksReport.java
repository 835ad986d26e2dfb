/*
 * A dialog for sending a text report about one link. onCreate wires a description field and a send
 * button, which starts a ReportTask when the trimmed text is not empty. ReportTask shows a
 * progress dialog, sends the link id, sender id, report text and language as a SOAP request
 * through SoapParser, and reads "success" and "message" from the JSON reply. On success it shows
 * any message and closes the dialog. On a failure with a message it retries once while the network
 * is connected, guarded by the dialog's reconnect field, and otherwise shows the message.
 */
package com.valtenia.linkat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import javaclasses.GlobalVar;
import javaclasses.SoapParser;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class FrmLinksReport extends Dialog {

    private static final String MY_PREFS_NAME = "LinksSystem";

    private static String NAMESPACE = "http://api.links.example/";
    private static String URL = "https://api.links.example/FrmLinks.asmx?WSDL";
    private static String SOAP_ACTION_REPORTS = "http://api.links.example/Links_Reports";
    private static String METHOD_LINKS_REPORTS = "Links_Reports";

    private SoapParser soapParser = new SoapParser();
    /**
     * Set to true on the first retry and never set back, so each dialog instance retries at most
     * once.
     */
    private Boolean   reconnect = false;

    private TextView  lbltitle, lbldescription;
    private Button    btnsend;
    private EditText  txtdescription;

    /**
     * Fixed for the dialog's lifetime and passed to every ReportTask it starts.
     */
    private long linkid, userid;

    private Activity mActivity;
    SoapObject request;

    //Constructor.
    public FrmLinksReport(Activity activity, Long linkid, long userid){
        super(activity);
        this.mActivity = activity;
        this.linkid  = linkid;
        this.userid  = userid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView for the title bar to be removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmlinksreport);
        Typeface fonthb = Typeface.createFromAsset(getContext().getAssets(), "helveticab.ttf");

        lbltitle  = findViewById(R.id.frmlinksreport_lbltitle);
        lbldescription  = findViewById(R.id.frmlinksreport_lbldescription);

        btnsend    = findViewById(R.id.frmlinksreport_btnsend);
        txtdescription  = findViewById(R.id.frmlinksreport_txtdescription);

        lbltitle.setTypeface(fonthb);
        btnsend.setTypeface(fonthb);
        lbldescription.setTypeface(fonthb);
        txtdescription.setTypeface(fonthb);

        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only whitespace counts as empty because the text is trimmed; the trimmed text is
                // what gets sent.
                if (TextUtils.isEmpty(txtdescription.getText().toString().trim())){
                    txtdescription.setError(getContext().getResources().getString(R.string.requiredfield));
                }else{
                    new ReportTask(linkid, txtdescription.getText().toString().trim(), userid).execute();
                }
            }
        });
    }

    // --------------------------------------------------------------------------------------------
    // Sends a report about a link through the web service.
    // --------------------------------------------------------------------------------------------
    private class ReportTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog mprogressDialog;
        private JSONObject jsonObjectResult = null;
        private String reportdescription, messagestr;
        /**
         * The sender's id, sent to the service as "fromid".
         */
        private long useridfrom, linkid;

        public ReportTask(Long linkid, String reportdescription, Long userid){
            this.reportdescription = reportdescription;
            this.useridfrom = userid;
            this.linkid  = linkid;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // The two false arguments make the progress dialog determinate and not cancelable, so
            // the user waits for the reply.
            mprogressDialog = ProgressDialog.show(getContext(), getContext().getResources().getString(R.string.sendreportattn),
                    getContext().getResources().getString(R.string.nowsendreport), false, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            request = new SoapObject(NAMESPACE, METHOD_LINKS_REPORTS);
            request.addProperty("linkid", linkid);
            request.addProperty("fromid", useridfrom);
            request.addProperty("report",reportdescription);
            // The application object must be a GlobalVar; its language goes with the report.
            GlobalVar globalVar = (GlobalVar) getContext().getApplicationContext();
            request.addProperty("lang",globalVar.getLang());;

            jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_REPORTS);

            // A null reply becomes the connection-error text, which allows onPostExecute to retry.
            if (jsonObjectResult == null){
                messagestr = getContext().getResources().getString(R.string.connectionerror);
                return false;
            }else{
                try {
                    // A missing "message" gives ""; a missing or non-numeric "success" throws and
                    // yields false while keeping the message.
                    messagestr = jsonObjectResult.optString("message");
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
            mprogressDialog.dismiss();

            // On success the dialog just closes; unlike LinkTask, no refresh flag is set.
            if (aBoolean){
                if (!messagestr.isEmpty()) {
                    Toast.makeText(mActivity.getApplicationContext(), messagestr, Toast.LENGTH_LONG).show();
                }
                dismiss();
            }else{
                // A failure with an empty message shows nothing and leaves the dialog open.
                if (!messagestr.isEmpty()) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean isConntected = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
                    if (isConntected && !reconnect) {
                        reconnect = true;
                        // The retry rereads the description field and uses the dialog's userid
                        // together with this task's linkid.
                        new ReportTask(linkid, txtdescription.getText().toString().trim(), userid).execute();
                    }else{
                        Toast.makeText(mActivity.getApplicationContext(), messagestr, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
