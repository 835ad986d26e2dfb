// Stand-in for the sign-in, which is not in this code: it leaves the app holding what a signed-in
// session holds, for a user of the links service's data (id, username, last reply and its read flag).
package signin;

import android.content.Context;

import org.json.JSONObject;

import javaclasses.GlobalVar;

public class SignIn {

    public static void signIn(Context context, JSONObject user) {
        GlobalVar globalVar = (GlobalVar) context.getApplicationContext();
        globalVar.setUserloginid(user.optLong("id"));
        globalVar.setLastmessage(user.optString("lastmessage"));
        globalVar.setReadlastmessage(user.optBoolean("readlastmessage"));
        context.getSharedPreferences("LinkatSystem", Context.MODE_PRIVATE).edit()
                .putString("username", user.optString("username")).commit();
    }
}
