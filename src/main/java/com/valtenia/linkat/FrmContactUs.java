/*
 * Shows a dialog where a user reads the last reply they received and sends a new message to a SOAP
 * web service. Each network call runs in a MessageTask: "send" posts the typed text with the user
 * id and language, and "read" marks the last reply as read. A progress dialog covers each call,
 * and onPostExecute either closes this dialog, shows the server's message, or retries. Each task
 * writes the request and reads the reconnect flag held by this dialog.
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

/**
 * Keeps the activity, user id and last-reply data passed in, and builds its views only in
 * onCreate.
 */
public class FrmContactUs extends Dialog {
    private static final String MY_PREFS_NAME = "LinksSystem";
    private TextView lbltitle;
    private TextView lbllastreplay;
    private TextView lbllastreplaymessage;
    private TextView lblmessage;
    private Button btnsend;
    private EditText txtmessage;
    private Activity mActivity;
    private long userid;
    private String lastreplaymessage;
    /**
     * When false and a last reply exists, onCreate starts a "read" task to mark that reply as
     * read.
     */
    private  Boolean readlastreplaymessage= false;
    /**
     * Shared by every task this dialog starts and never reset, so a dialog retries at most once in
     * its lifetime.
     */
    private  Boolean reconnect= false;

    //<editor-fold desc="[Region: web service]">
    private static String NAMESPACE = "http://api.company.example/";
    private static String URL = "https://api.company.example/FrmLinks.asmx?WSDL";
    /**
     * Overwritten by each task's doInBackground before its call, so it only holds the latest
     * request.
     */
    SoapObject request;
    private SoapParser soapParser = new SoapParser();
    //send message
    private static String SOAP_ACTION_MESSAGE = "http://api.company.example/Users_Message";
    private static String METHOD_USERS_MESSAGE = "Users_Message";
    //Update message read
    private static String SOAP_ACTION_READ = "http://api.company.example/Users_MessageRead";
    private static String METHOD_USERS_READ = "Users_MessageRead";
    //</editor-fold>
    public FrmContactUs(Activity activity, long from,String lastmessage,Boolean readlastmessage) {
        super(activity);
        this.mActivity = activity;
        userid = from;
        lastreplaymessage = lastmessage;
        readlastreplaymessage = readlastmessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmcontactus);
        Typeface fonthb = Typeface.createFromAsset(getContext().getAssets(), "helveticab.ttf");
        lbltitle = findViewById(R.id.frmcontactus_lbltitle);
        lbllastreplay = findViewById(R.id.frmcontactus_lbllastreplay);
        lbllastreplaymessage = findViewById(R.id.frmcontactus_lbllastreplaymessage);
        lblmessage = findViewById(R.id.frmcontactus_lblmessage);
        btnsend = findViewById(R.id.frmcontactus_btnsend);
        txtmessage = findViewById(R.id.frmcontactus_txtmessage);
        lbltitle.setTypeface(fonthb);
        btnsend.setTypeface(fonthb);
        lblmessage.setTypeface(fonthb);
        txtmessage.setTypeface(fonthb);
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed, so input of only spaces counts as empty and gets the
                // required-field error.
                if (TextUtils.isEmpty(txtmessage.getText().toString().trim())) {
                    txtmessage.setError(getContext().getResources().getString(R.string.requiredfield));
                } else {
                    new MessageTask(txtmessage.getText().toString().trim(),userid,"send").execute();
                }
            }
        });
        // The text passed here is ignored, because the read branch sends only the user id.
        if(readlastreplaymessage==false && !lastreplaymessage.isEmpty()){
            new MessageTask(txtmessage.getText().toString().trim(),userid,"read").execute();
        }
        lbllastreplaymessage.setText(lastreplaymessage);
    }

    /**
     * Performs one SOAP call off the UI thread, and its actiontype picks between the send and read
     * branches.
     */
    private class MessageTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mprogressDialog;
        private JSONObject jsonObjectResult = null;
        private String messagestr;
        private String usermessage;
        private long useridfrom;
        private String actiontype;

        public MessageTask(String desc,Long userid,String functionaction) {
            usermessage = desc;
            useridfrom= userid;
            actiontype = functionaction;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable and indeterminate. It also appears for the read call, which shows the
            // same sending text.
            mprogressDialog = ProgressDialog.show(
                    getContext(),
                    getContext().getResources().getString(R.string.sendmsgattintion),
                    getContext().getResources().getString(R.string.nowsendingmsg), false, false);

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if(actiontype=="send"){
                request = new SoapObject(NAMESPACE, METHOD_USERS_MESSAGE);
                request.addProperty("userid", useridfrom);
                //<editor-fold desc="[Region: Check Lang]">
                request.addProperty("usermessage",usermessage);

                // Requires the application object to be a GlobalVar, or the cast throws.
                GlobalVar globalVar = (GlobalVar) getContext().getApplicationContext();
                request.addProperty("lang", globalVar.getLang());
                //</editor-fold>
                jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_MESSAGE);
                // A null result becomes the connection-error text. That text is not empty, so
                // onPostExecute may retry.
                if (jsonObjectResult == null) {
                    messagestr = getContext().getResources().getString(R.string.connectionerror);
                    return false;
                } else {
                    try {
                        messagestr = jsonObjectResult.optString("message");
                        // Only success equal to 1 gives true. A missing key makes getInt throw,
                        // which returns false, and messagestr keeps whatever optString gave, which
                        // is empty if "message" is absent.
                        if (jsonObjectResult.getInt("success") == 1) {
                            return true;
                        } else{
                            return false;
                        }
                    } catch (Exception e) {
                        return false;
                    }

                }
            }
            else{
                // The reply is not checked. This branch always returns false with an empty
                // message, so onPostExecute only closes the progress dialog.
                request = new SoapObject(NAMESPACE, METHOD_USERS_READ);
                request.addProperty("userid", useridfrom);
                jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_READ);
                messagestr = "";
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mprogressDialog.dismiss();
            if (aBoolean) {
                // On success the server's message is shown when it is not empty, and then this
                // dialog is closed.
                if (!messagestr.isEmpty()) {
                    Toast.makeText(mActivity.getApplicationContext(), messagestr, Toast.LENGTH_LONG).show();
                }
                dismiss();
            } else {
                // A failure with an empty message shows nothing, and this dialog stays open.
                if (!messagestr.isEmpty()) {
                    ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean isConntected = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
                    // Example: a first send returns null while the network is up, so reconnect
                    // becomes true and one retry runs. If that retry fails too, the condition is
                    // false and the error toast appears.
                    if (isConntected == true && reconnect==false) {
                        reconnect=true;
                        if(actiontype=="send"){
                            // The retry reads the text field again, so it sends whatever is typed
                            // at that moment.
                            new MessageTask(txtmessage.getText().toString().trim(),userid,"send").execute();
                        }
                        else{
                            new MessageTask(txtmessage.getText().toString().trim(),userid,"read").execute();
                        }
                    } else {
                        Toast.makeText(mActivity.getApplicationContext(), messagestr, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
