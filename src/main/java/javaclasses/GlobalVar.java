/*
 * Holds app-wide state in the Application object so every screen of the process can read and
 * change the same values through plain getters and setters. The defaults are: language "en", tabs
 * shown, no tab refresh pending, login id 0, no search term, no last message and not yet read, and
 * no stored JSON result. The values live only in memory for the life of the process, so they reset
 * to these defaults whenever the process is recreated.
 */
package javaclasses;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

import org.json.JSONObject;

/**
 * TargetApi only tells lint to accept KitKat-level calls in this class. It does not stop the class
 * from running on older devices.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class GlobalVar extends Application {
	
    private String lang="en";
    private Boolean tabshow=true;
    private Boolean refreshtab=false;
    /**
     * Stays 0 until setUserloginid stores another id.
     */
    private Long userloginid=0L;
	private String searchby=null;
    private String  lastmessage=null;
	private Boolean  readlastmessage=false;
	private JSONObject jsonObjectResultvar=null;
    
	public String getSearchby() {
		return searchby;
	}
	public void setSearchby(String searchby) {
		this.searchby = searchby;
	}
	public JSONObject getJsonObjectResultvar() {
		return jsonObjectResultvar;
	}
	public void setJsonObjectResultvar(JSONObject jsonObjectResultvar) {
		this.jsonObjectResultvar = jsonObjectResultvar;
	}
	public Long getUserloginid() {
		return userloginid;
	}
	public void setUserloginid(Long userloginid) {
		this.userloginid = userloginid;
	}
	public String getLastmessage() {
		return lastmessage;
	}
	public void setLastmessage(String lastmessage) {
		this.lastmessage = lastmessage;
	}
	public Boolean getReadlastmessage() {
		return readlastmessage;
	}
	public void setReadlastmessage(Boolean readlastmessage) {
		this.readlastmessage = readlastmessage;
	}
	public Boolean getRefreshtab() {
		return refreshtab;
	}
	public void setRefreshtab(Boolean refreshtab) {
		this.refreshtab = refreshtab;
	}
	public Boolean getTabshow() {
		return tabshow;
	}
	public void setTabshow(Boolean tabshow) {
		this.tabshow = tabshow;
	}
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}   


}
