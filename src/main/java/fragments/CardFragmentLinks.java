/*
 * Shows one of three link lists, chosen by the position argument: the user's own links (0),
 * general links (1) or favorites (2). Taps open a link in a browser, and long presses open popup
 * menus for editing, deleting, reporting, listing a user's links or managing favorites. Every load
 * or change runs through the inner GetLinksTaskSearch, which builds a SOAP request according to
 * the gettype field, caches the JSON reply in the application-wide GlobalVar, parses the array for
 * this tab and installs a fresh adapter. Menu actions set gettype and clear the cached reply
 * before starting the task; while a reply is cached, the task reuses it and sends nothing. gettype
 * is shared between the UI listeners and the task and is reset to empty once the task finishes.
 */
package fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.valtenia.linkat.FrmLinks;
import com.valtenia.linkat.FrmLinksReport;
import com.valtenia.linkat.MainActivity;
import com.valtenia.linkat.R;

import java.util.ArrayList;

import adapters.Adapter_FavoritesLinks;
import adapters.Adapter_GeneralLinks;
import adapters.Adapter_MyLinks;

import javaclasses.GlobalVar;
import javaclasses.SoapParser;

import models.lstviewlinks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * One instance per tab. The tab index is fixed at creation through newInstance and read back from
 * the arguments in onCreate.
 */
public class CardFragmentLinks extends Fragment {

    /**
     * Bundle key under which newInstance stores the tab index and onCreate reads it back.
     */
    private static final String ARG_POSITION = "position";
    private static final String MY_PREFS_NAME = "LinksSystem";
    private final static String NAMESPACE = "http://api.linkservice.example/";
    private final static String URL = "https://api.linkservice.example/FrmLinks.asmx?WSDL";
    private final static String SOAP_ACTION_ADDFAVORITE = "http://api.linkservice.example/Links_Favorite";
    private static final String METHOD_LINKS_ADDFAVORITE = "Links_Favorite";
    private final static String SOAP_ACTION_SEARCHLINKS = "http://api.linkservice.example/Links_Search";
    private static final String METHOD_LINKS_SEARCHLINKS = "Links_Search";
    private final static String SOAP_ACTION_DELETE = "http://api.linkservice.example/Links_Delete";
    private static final String METHOD_LINKS_DELETE = "Links_Delete";
    /**
     * Reply being parsed. It is written on the task's background thread and comes either fresh
     * from the service or from the GlobalVar cache.
     */
    private JSONObject jsonObjectResult = null;
    /**
     * All three list widgets are looked up on every onCreateView, but each instance fills only the
     * one matching position.
     */
    ListView lstgenerallinks;
    ListView lstmylinks;
    ListView lstfavoriteslinks;
    /**
     * Reused across calls; doInBackground assigns a new SoapObject before every request.
     */
    private SoapObject request;
    private SoapParser soapParser = new SoapParser();
    /**
     * Parsed rows for each tab. Each list stays null when the service returns an empty array for
     * it, and a given task fills only the one matching position.
     */
    private ArrayList<lstviewlinks> lstmylinksarr = null;
    private ArrayList<lstviewlinks> lstgenerallinksarr = null;
    private ArrayList<lstviewlinks> lstfavoritelinksarr = null;
    /**
     * Adapters are kept in fields so onActivityCreated can reattach them; each successful run
     * replaces the one for this tab.
     */
    private Adapter_GeneralLinks listViewAdaptergenerallinks;
    private Adapter_MyLinks listViewAdaptermylinks;
    private Adapter_FavoritesLinks listViewAdapterfavoritelinks;
    private SharedPreferences prefs;
    /**
     * Action for the next task run: delete, removemylink, favorite, remove or links. Null or empty
     * means a plain listing or search. Menu handlers set it before execute, and onPostExecute
     * clears it.
     */
    private String gettype = null;
    /**
     * Search text copied from GlobalVar on refresh; null requests the unfiltered listing.
     */
    private String searchstr = null;
    /**
     * First visible row seen at the previous scroll callback, used to tell scrolling forward from
     * scrolling back.
     */
    private int mLastFirstVisibleItem;
    /**
     * Tab index: 0 own links, 1 general links, 2 favorites. Any other value makes onCreateView
     * return no view.
     */
    private int position;
    /**
     * Passes the tab index through the arguments Bundle, which the framework restores when it
     * re-creates the fragment.
     */
    public static CardFragmentLinks newInstance(int position) {
        CardFragmentLinks f = new CardFragmentLinks();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GlobalVar is the application object, so its state is shared by every tab and outlives
        // this fragment.
        final GlobalVar globalVar = ((GlobalVar)getActivity().getApplicationContext());
        position = getArguments().getInt(ARG_POSITION);
        // Starts the first load at once with only the logged-in user id. Link, favorite and
        // search-user ids of 0, with gettype still unset, select the plain listing branch. If
        // another tab has already cached a reply in GlobalVar, that reply is parsed instead of
        // calling the service.
        GetLinksTaskSearch glt = new GetLinksTaskSearch(globalVar.getUserloginid(),0,0,0L);
        glt.execute();
    }


    /**
     * Inflates all three list layouts but returns only the one for this tab, after attaching its
     * click and long-click handlers. The general list also drives the show and hide animation of
     * the bars. Returns null for a position outside 0 to 2.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ((MainActivity)getActivity()).setFragmentRefreshListener(new MainActivity.FragmentRefreshListener() {
            // Called by MainActivity to reload. It copies the current search text and runs a new
            // task. The GlobalVar cache is not cleared here, so whether the service is called
            // depends on the cache having been cleared beforehand.
            @Override
            public void onRefresh() {
                GlobalVar globalVar = ((GlobalVar)getActivity().getApplicationContext());
                if(globalVar.getSearchby()==null) {
                    searchstr = null;
                }else{
                    searchstr = globalVar.getSearchby();
                }

                GetLinksTaskSearch glt = new GetLinksTaskSearch(globalVar.getUserloginid(),0,0,0L);
                glt.execute();
            }
        });
        final View vmylinks;
        // All three layouts are inflated on each call; only the one matching position is returned,
        // and the other two stay unattached.
        View vgenerallinks = inflater.inflate(R.layout.fragment_listviewgenerallinks, container, false);
        final View vfavoritelinks = inflater.inflate(R.layout.fragment_listviewfavoritelinks, container, false);
        vmylinks = inflater.inflate(R.layout.fragment_listviewmylinks, container, false);
        lstgenerallinks = vgenerallinks.findViewById(R.id.lstlinks);
        lstmylinks = vmylinks.findViewById(R.id.lstmylinks);
        lstfavoriteslinks = vfavoritelinks.findViewById(R.id.lstfavoritelinks);

        // Only the general list hides and reveals the floating image, the action bar and pgt; the
        // other lists never register a scroll listener.
        lstgenerallinks.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // These views are looked up in the activity on each callback because they belong
                // to the host layout, not to this fragment's view.
                ImageView imglink = getActivity().findViewById(R.id.imglinks);
                LinearLayout actionbar = getActivity().findViewById(R.id.mylinks_actionbar);

                ViewGroup.MarginLayoutParams paramsimg =
                        (ViewGroup.MarginLayoutParams) imglink.getLayoutParams();
                LinearLayout pgt = getActivity().findViewById(R.id.pgt);

                GlobalVar globalVar = ((GlobalVar)getActivity().getApplicationContext());
                // Scrolling forward while the bars are shown hides them, for example when the
                // first visible row moves from 3 to 5. The image slides down by its height plus
                // its bottom margin, and both bars slide up by the action bar's height. getTabshow
                // then becomes false, so this runs once per change of direction.
                if (mLastFirstVisibleItem < firstVisibleItem && globalVar.getTabshow())
                {
                    imglink.animate().translationY(imglink.getHeight() + paramsimg.bottomMargin).setInterpolator(new AccelerateInterpolator(2)).start();
                    // These two animations have no start() call; a ViewPropertyAnimator starts on
                    // its own at the next frame.
                    actionbar.animate().translationY(-actionbar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
                    // pgt moves by the action bar's height, not its own, so both bars slide by the
                    // same distance.
                    pgt.animate().translationY(-actionbar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
                    globalVar.setTabshow(false);
                }
                // Scrolling back while the bars are hidden, for example from row 5 to 4, returns
                // all three views to offset 0 and records them as shown.
                if (mLastFirstVisibleItem > firstVisibleItem && !globalVar.getTabshow())
                {
                    imglink.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                    actionbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                    pgt.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                    globalVar.setTabshow(true);
                }
                // Saved after both checks so the next callback compares against this one; an
                // unchanged first row leaves everything as is.
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        if(position==0){
            lstmylinks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Here position is the tapped row, which shadows the tab-index field of the
                    // same name.
                    Object obj = parent.getItemAtPosition(position);
                    if(obj instanceof lstviewlinks){
                        try {
                            lstviewlinks plink = (lstviewlinks) obj;
                            // Empty URLs do nothing. Any exception, such as no app being able to
                            // open the URL, is caught and ignored.
                            if (!plink.getLinkurl().isEmpty()) {
                                Uri uriUrl;
                                if(plink.getLinkurl().toString().startsWith("http")) {
                                    uriUrl = Uri.parse(plink.getLinkurl());
                                }else{
                                    uriUrl = Uri.parse("http://"+plink.getLinkurl());
                                }
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                startActivity(launchBrowser);
                            }
                        }catch(Exception e){

                        }
                    }
                }
            });
            // A long press on an own link highlights its caption in the accent colour and offers
            // delete, update and remove-from-my-links.
            lstmylinks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id) {
                    final PopupMenu popup = new PopupMenu(getActivity(), view);
                    String linkurl = null;
                    Long linkid=0L;
                    Long userid=0L;
                    String linkcaption = null;
                    String linkmem = null;
                    Boolean linktype = false;
                    Object obj = parent.getItemAtPosition(position);
                    if(obj instanceof lstviewlinks){
                        lstviewlinks plink = (lstviewlinks) obj;
                        linkid = plink.getId();
                        linkcaption = plink.getLinkcaption();
                        linkurl = plink.getLinkurl();
                        userid = plink.getUserid();
                        linktype = plink.getLinktype();
                        linkmem = plink.getMem();
                    }
                    // Only rows with a caption get a menu. The caption colour set here is restored
                    // when the menu closes.
                    if(!linkcaption.isEmpty()) {
                        final TextView linkcap = view.findViewById(R.id.mylinks_linkcaption);
                        linkcap.setTextColor(getResources().getColor(R.color.colorAccent));
                        popup.getMenuInflater().inflate(R.menu.menu_frm_mylinks, popup.getMenu());
                        // Final copies, so the inner listeners can capture the values read from
                        // the row.
                        final Long flinkid = linkid;
                        final String flinkcaption = linkcaption;
                        final String flinkurl = linkurl;
                        final String flinkmem = linkmem;
                        final Long fuserid = userid;
                        final Boolean flinktype = linktype;
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                int itemid  = item.getItemId();
                                if(itemid ==R.id.mylinks_delete) {
                                        // Deletion waits for confirmation. Because the dialog is
                                        // not cancelable, only its two buttons close it.
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                                        builder1.setTitle(R.string.app_delete_attention);
                                        builder1.setMessage(R.string.app_delete_showask);
                                        builder1.setCancelable(false);
                                        builder1.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // Clearing the search text and the cached reply
                                                // makes the task send the request instead of reusing
                                                // the cached JSON.
                                                final GlobalVar globalVar = ((GlobalVar) getActivity().getApplicationContext());
                                                globalVar.setSearchby(null);
                                                globalVar.setJsonObjectResultvar(null);
                                                // gettype must be set before execute, because
                                                // doInBackground reads it to choose the SOAP call.
                                                gettype="delete";
                                                // Passes the row's owner id as userid, not the
                                                // logged-in user's id.
                                                GetLinksTaskSearch glt = new GetLinksTaskSearch(fuserid,flinkid,0,0L);
                                                glt.execute();
                                            }
                                        });

                                        builder1.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        AlertDialog dialog = builder1.create();
                                        dialog.show();


                                }else if(itemid ==R.id.mylinks_update) {
                                    // Opens the edit dialog prefilled with the row's values;
                                    // newlink false marks an edit of an existing link.
                                    showdialog(flinkcaption, flinkurl, flinkid, fuserid,flinktype,false, flinkmem);
                                }
                                else if(itemid ==R.id.mylinks_removemylink) {

                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                                    builder1.setTitle(R.string.app_removemylink_attention);
                                    builder1.setMessage(R.string.app_removemylink_showask);
                                    builder1.setCancelable(false);
                                    builder1.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            final GlobalVar globalVar = ((GlobalVar) getActivity().getApplicationContext());
                                            globalVar.setSearchby(null);
                                            globalVar.setJsonObjectResultvar(null);
                                            // Uses the same Links_Delete call as delete, but sends
                                            // showinmylinks as no instead of yes.
                                            gettype="removemylink";
                                            GetLinksTaskSearch glt = new GetLinksTaskSearch(fuserid,flinkid,0,0L);
                                            glt.execute();
                                        }
                                    });

                                    builder1.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog dialog = builder1.create();
                                    dialog.show();
                                }
                                // Returning true marks every menu item as handled.
                                return true;
                            };
                        });
                        popup.show();
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu popupMenu) {
                                // Restores the normal caption colour whether an item was picked or
                                // the menu was dismissed.
                                linkcap.setTextColor(getResources().getColor(R.color.textcolor));
                            }
                        });
                    }
                    // Consumes the long press, so no ordinary click follows it.
                    return  true;
                }
            });
            // Only this tab's view is returned.
            return vmylinks;
        }else if(position==1){
            lstgenerallinks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object obj = parent.getItemAtPosition(position);
                    if(obj instanceof lstviewlinks){
                        try {
                            lstviewlinks plink = (lstviewlinks) obj;
                            if (!plink.getLinkurl().isEmpty()) {
                                Uri uriUrl;
                                if(plink.getLinkurl().toString().startsWith("http")) {
                                    uriUrl = Uri.parse(plink.getLinkurl());
                                }else{
                                    uriUrl = Uri.parse("http://"+plink.getLinkurl());
                                }
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                startActivity(launchBrowser);
                            }
                        }catch(Exception e){

                        }
                    }
                }
            });
            // A long press on a general link offers reporting it, listing that user's links and
            // adding it to favorites.
            lstgenerallinks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id) {
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    Long linkid=0L;
                    Long userid=0L;
                    String linkcaption = null;
                    Boolean fixedlink=false;
                    Object obj = parent.getItemAtPosition(position);
                    if(obj instanceof lstviewlinks){
                        lstviewlinks plink = (lstviewlinks) obj;
                        linkid = plink.getId();
                        linkcaption = plink.getLinkcaption();
                        userid = plink.getUserid();
                        fixedlink = plink.getFixedlink();
                    }
                    if(!linkcaption.isEmpty()) {

                        // Caption view inside the long-pressed row, highlighted while the menu is
                        // open.
                        final TextView linkcap = view.findViewById(R.id.generallinks_linkcaption);
                        // Fixed links keep their own caption colour: they are neither highlighted
                        // here nor reset when the menu closes.
                        if(!fixedlink) {
                            linkcap.setTextColor(getResources().getColor(R.color.colorAccent));
                        }
                        popup.getMenuInflater().inflate(R.menu.menu_frm_generallinks, popup.getMenu());
                        final Long flinkid = linkid;
                        final Long fuserid = userid;
                        final Boolean finalFixedlink = fixedlink;
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            public boolean onMenuItemClick(MenuItem item) {
                                int itemid  = item.getItemId();
                                if(itemid ==R.id.generallinks_attention) {
                                    GlobalVar globalVar = ((GlobalVar)getActivity().getApplicationContext());
                                    // Files the report on behalf of the logged-in user, not the
                                    // link's owner.
                                    showdialogreport(flinkid,globalVar.getUserloginid());
                                }else if(itemid ==R.id.generallinks_linksofthisuser) {
                                    GlobalVar globalVar = ((GlobalVar)getActivity().getApplicationContext());
                                    // Brings hidden bars back first, mirroring the reveal branch
                                    // of the scroll listener, so the filtered results appear with
                                    // the bars shown.
                                    if(!globalVar.getTabshow()) {
                                        ImageView imglink = getActivity().findViewById(R.id.imglinks);
                                        LinearLayout actionbar = getActivity().findViewById(R.id.mylinks_actionbar);
                                        LinearLayout pgt = getActivity().findViewById(R.id.pgt);
                                        imglink.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                                        actionbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                                        pgt.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                                        globalVar.setTabshow(true);
                                    }
                                    globalVar.setSearchby(null);
                                    globalVar.setJsonObjectResultvar(null);
                                    gettype="links";
                                    // A links search with searchuserid set to the row owner's id
                                    // narrows the listing to that user's links. The links branch
                                    // of doInBackground does not send flinkid.
                                    GetLinksTaskSearch glt = new GetLinksTaskSearch(globalVar.getUserloginid(),flinkid,0,fuserid);
                                    glt.execute();
                                }
                                else if(itemid ==R.id.generallinks_addtofavorites) {
                                    GlobalVar globalVar = ((GlobalVar)getActivity().getApplicationContext());
                                    globalVar.setSearchby(null);
                                    globalVar.setJsonObjectResultvar(null);
                                    // Adds the favorite with the Links_Favorite call and
                                    // actiontype add; favoriteid is 0 here.
                                    gettype="favorite";
                                    GetLinksTaskSearch glt = new GetLinksTaskSearch(globalVar.getUserloginid(),flinkid,0,0L);
                                    glt.execute();
                                }
                                return true;
                            };
                        });

                        popup.show();
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu popupMenu) {
                                if(!finalFixedlink) {
                                    linkcap.setTextColor(getResources().getColor(R.color.textcolor));
                                }
                            }
                        });
                    }

                    return  true;
                }
            });
            return vgenerallinks;
        }else if(position==2){
            lstfavoriteslinks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object obj = parent.getItemAtPosition(position);
                    if(obj instanceof lstviewlinks){
                        try {
                            lstviewlinks plink = (lstviewlinks) obj;
                            if (!plink.getLinkurl().isEmpty()) {
                                Uri uriUrl;
                                if(plink.getLinkurl().toString().startsWith("http")) {
                                    uriUrl = Uri.parse(plink.getLinkurl());
                                }else{
                                    uriUrl = Uri.parse("http://"+plink.getLinkurl());
                                }
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                startActivity(launchBrowser);
                            }
                        }catch(Exception e){

                        }
                    }
                }
            });
            // On a long press on a favorite, any menu item opens the removal confirmation, since
            // the handler does not check the item id.
            lstfavoriteslinks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id) {
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    Long linkid=0L;
                    Long favoriteid=0L;
                    String linkcaption= null;
                    Object obj = parent.getItemAtPosition(position);
                    if(obj instanceof lstviewlinks){
                        lstviewlinks plink = (lstviewlinks) obj;
                        linkid = plink.getId();
                        linkcaption = plink.getLinkcaption();
                        favoriteid = plink.getFavoriteid();
                    }
                    if(!linkcaption.isEmpty()) {

                        final TextView linkcap = view.findViewById(R.id.favoriteslinks_linkcaption);
                        linkcap.setTextColor(getResources().getColor(R.color.colorAccent));
                        popup.getMenuInflater().inflate(R.menu.menu_frm_favorites, popup.getMenu());
                        final Long flinkid = linkid;
                        final Long ffavoriteid = favoriteid;
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                // Confirmation dialog; only its yes button starts the removal.
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                                builder1.setTitle(R.string.app_remove_attention);
                                builder1.setMessage(R.string.app_remove_showask);
                                builder1.setCancelable(false);
                                builder1.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        final GlobalVar globalVar = ((GlobalVar)getActivity().getApplicationContext());
                                        globalVar.setSearchby(null);
                                        globalVar.setJsonObjectResultvar(null);
                                        gettype="remove";
                                        // Sends the logged-in user's id with the link and favorite
                                        // ids. gettype remove maps to Links_Favorite with
                                        // actiontype del.
                                        GetLinksTaskSearch glt = new GetLinksTaskSearch(globalVar.getUserloginid(),flinkid,ffavoriteid,0L);
                                        glt.execute();
                                    }
                                });

                                builder1.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                                AlertDialog dialog = builder1.create();
                                dialog.show();


                                return true;
                            };
                        });

                        popup.show();
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu popupMenu) {
                                linkcap.setTextColor(getResources().getColor(R.color.textcolor));
                            }
                        });
                    }
                    return  true;
                }
            });
            return vfavoritelinks;
        }
        // Reached only for a position outside 0 to 2.
        return null;
    }

    /**
     * Opens the FrmLinks dialog for adding or editing a link, and always gives it the logged-in
     * user's id. When the dialog closes with GlobalVar's refreshtab flag set, the host activity's
     * newInstanceref runs and the flag is cleared, so this happens once per change.
     */
    public void showdialog(String linkcaption, String linkurl, long linkid, long userid, Boolean linktype, Boolean newlink, String linkmem)
    {
        final GlobalVar globalVar = ((GlobalVar)getActivity().getApplicationContext());
        final FrmLinks frmlinks = new FrmLinks(getActivity(), linkcaption, linkurl, linkid, globalVar.getUserloginid(), linktype, newlink, linkmem);
        frmlinks.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                final GlobalVar globalVar = ((GlobalVar)getActivity().getApplicationContext());
                if(globalVar.getRefreshtab()) {
                    ((MainActivity) getActivity()).newInstanceref();
                    globalVar.setRefreshtab(false);
                }
            }
        });
        frmlinks.show();
        // After show(), the window's attributes are adjusted to full screen width, with height
        // wrapping the content.
        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        Window window = frmlinks.getWindow();
        // Copying first keeps the dialog's other existing attributes; only the width and height
        // are changed.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Opens the report dialog for a link and sizes it the same way showdialog does.
     */
    private void showdialogreport(long linkid,long userid)
    {
        final FrmLinksReport frmlinksreport = new FrmLinksReport(getActivity(), linkid, userid);
        frmlinksreport.show();
        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        Window window = frmlinksreport.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Reattaches this tab's adapter field to its list. Until a task has finished, that field is
     * still null. Exceptions are ignored.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(position==1) {
            try {
                lstgenerallinks.setAdapter(listViewAdaptergenerallinks);
            }catch(Exception e)
            {

            }
        }else if(position==0) {
            try {
                lstmylinks.setAdapter(listViewAdaptermylinks);
            } catch (Exception e) {

            }
        }else if(position==2) {
            try {
                lstfavoriteslinks.setAdapter(listViewAdapterfavoritelinks);
            }catch(Exception e)
            {

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Makes one service call or reuses the cached reply, then parses this tab's list and refreshes
     * the UI. Each run needs a new instance, because an AsyncTask executes only once.
     */
    public class GetLinksTaskSearch extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog pd;
        GlobalVar globalVar ;
        private long userid;
        private long linkid;
        private long favoriteid;
        /**
         * Owner whose links are listed when gettype is links; 0 otherwise.
         */
        private long serachuserid;
        /**
         * Text shown as a toast after the run; empty means no toast.
         */
        private String messagestr = "";

        public GetLinksTaskSearch(long userid, long linkid,long favoriteid,Long serachuserid) {
            this.userid = userid;
            this.linkid = linkid;
            this.favoriteid = favoriteid;
            this.serachuserid = serachuserid;
            // Taken from the activity at construction, on the main thread; the background step
            // reads shared state through this reference.
            globalVar = ((GlobalVar)getActivity().getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable progress dialog blocks input until onPostExecute cancels it.
            pd = new ProgressDialog(getActivity(),R.style.MyTheme);
            pd.setCancelable(false);
            pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null cached reply triggers a service call chosen by gettype; otherwise the cached
            // JSON is reused and no request is sent. Because the cache lives in GlobalVar, a reply
            // fetched for one tab is also parsed by the other tabs, each reading its own array.
            if(globalVar.getJsonObjectResultvar()==null) {
                if (gettype == "delete") {
                    request = new SoapObject(NAMESPACE, METHOD_LINKS_DELETE);
                    request.addProperty("userid", userid);
                    request.addProperty("linkid", linkid);
                    // Links_Delete is sent with showinmylinks yes here, and with no for
                    // removemylink. Every request also carries the language from GlobalVar.
                    request.addProperty("showinmylinks", "yes");
                    request.addProperty("lang", globalVar.getLang());
                    jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_DELETE);
                } else if (gettype == "favorite") {
                    request = new SoapObject(NAMESPACE, METHOD_LINKS_ADDFAVORITE);
                    // Add and remove share Links_Favorite and differ only in actiontype.
                    request.addProperty("id", favoriteid);
                    request.addProperty("userid", userid);
                    request.addProperty("linkid", linkid);
                    request.addProperty("actiontype", "add");
                    request.addProperty("lang", globalVar.getLang());
                    jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_ADDFAVORITE);
                } else if (gettype == "remove") {
                    request = new SoapObject(NAMESPACE, METHOD_LINKS_ADDFAVORITE);
                    request.addProperty("id", favoriteid);
                    request.addProperty("userid", userid);
                    request.addProperty("linkid", linkid);
                    request.addProperty("actiontype", "del");
                    request.addProperty("lang", globalVar.getLang());
                    jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_ADDFAVORITE);
                } else if (gettype == "links") {
                    request = new SoapObject(NAMESPACE, METHOD_LINKS_SEARCHLINKS);
                    request.addProperty("searchuserid", serachuserid);
                    request.addProperty("userid", userid);
                    // searchby is empty here, so searchuserid is the only filter.
                    request.addProperty("searchby", "");
                    request.addProperty("lang", globalVar.getLang());
                    jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_SEARCHLINKS);
                }else if(gettype == "removemylink"){
                    request = new SoapObject(NAMESPACE, METHOD_LINKS_DELETE);
                    request.addProperty("linkid", linkid);
                    request.addProperty("showinmylinks", "no");
                    request.addProperty("userid", userid);
                    request.addProperty("lang", globalVar.getLang());
                    jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_DELETE);
                }
                else{
                    if(searchstr!=null) {
                        request = new SoapObject(NAMESPACE, METHOD_LINKS_SEARCHLINKS);
                        request.addProperty("searchuserid", 0L);
                        request.addProperty("userid", userid);
                        request.addProperty("searchby", searchstr);
                        request.addProperty("lang", globalVar.getLang());
                        jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_SEARCHLINKS);
                    }else{
                        request = new SoapObject(NAMESPACE, METHOD_LINKS_SEARCHLINKS);
                        request.addProperty("searchuserid", 0L);
                        request.addProperty("userid", userid);
                        request.addProperty("searchby", "");
                        request.addProperty("lang", globalVar.getLang());
                        jsonObjectResult = soapParser.makeSoapRequest(URL, request,SOAP_ACTION_SEARCHLINKS);
                    }
                }
                // A null reply is stored too, which leaves the cache empty, so the next run tries
                // the service again.
                globalVar.setJsonObjectResultvar(jsonObjectResult);
            }else{
                jsonObjectResult = globalVar.getJsonObjectResultvar();
            }
            // Null covers a failed call: the connection error text is shown, and no adapter is
            // rebuilt.
            if (jsonObjectResult == null)
            {
                messagestr = globalVar.getResources().getString(R.string.connectionerror);
                return false;
            } else {
                try {
                    // A missing or non-integer success key throws and falls through to the failure
                    // path below, just like any value other than 1.
                    if (jsonObjectResult.getInt("success") == 1) {
                        if(position==1) {
                            try {
                                // Reset first, so an empty array leaves the list null instead of
                                // keeping old rows; the other two tabs do the same.
                                lstgenerallinksarr = null;
                                JSONArray jsonArray = jsonObjectResult.getJSONArray("linksgeneral");
                                if (jsonArray.length() > 0) {
                                    lstgenerallinksarr = new ArrayList<lstviewlinks>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // A row missing any field is skipped on its own, without
                                        // losing the rest.
                                        try {
                                            JSONObject generallinks = jsonArray.getJSONObject(i);
                                            // General rows carry username and fixedlink; the other
                                            // constructor arguments are fixed defaults.
                                            lstviewlinks listViewItem = new lstviewlinks(generallinks.getString("linkcaption").toString().trim(),
                                                    generallinks.getString("linkurl").toString().trim(), generallinks.getLong("id"),
                                                    generallinks.getString("username").toString().trim(),
                                                    generallinks.getString("dateofinsert").toString().trim(),
                                                    generallinks.getLong("userid"),
                                                    false,
                                                    generallinks.getBoolean("fixedlink"),"",0L,0);
                                            lstgenerallinksarr.add(listViewItem);
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }else if(position==0){
                            try {
                                lstmylinksarr = null;
                                JSONArray jsonArraymylinks = jsonObjectResult.getJSONArray("linksprivate");
                                if (jsonArraymylinks.length() > 0) {
                                    lstmylinksarr = new ArrayList<lstviewlinks>();
                                    for (int i = 0; i < jsonArraymylinks.length(); i++) {
                                        try {
                                            JSONObject mylinks = jsonArraymylinks.getJSONObject(i);
                                            // Own-link rows take linktype, mem and favoritescount
                                            // from the reply, with an empty username.
                                            lstviewlinks listViewItemmylinks = new lstviewlinks(mylinks.getString("linkcaption").toString().trim(),
                                                    mylinks.getString("linkurl").toString().trim(),
                                                    mylinks.getLong("id"),
                                                    "",
                                                    mylinks.getString("dateofinsert").toString().trim(),
                                                    mylinks.getLong("userid"), mylinks.getBoolean("linktype"),
                                                    false,
                                                    mylinks.getString("mem").toString().trim(),
                                                    0L,
                                                    mylinks.getInt("favoritescount"));
                                            lstmylinksarr.add(listViewItemmylinks);
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }else if(position==2){
                            try {
                                lstfavoritelinksarr = null;
                                JSONArray jsonArrayfavoritelinks = jsonObjectResult.getJSONArray("linksfavorites");
                                if (jsonArrayfavoritelinks.length() > 0) {
                                    lstfavoritelinksarr = new ArrayList<lstviewlinks>();
                                    for (int i = 0; i < jsonArrayfavoritelinks.length(); i++) {
                                        try {
                                            JSONObject favoritelinks = jsonArrayfavoritelinks.getJSONObject(i);
                                            // The reply's id is passed twice, in the link-id and
                                            // favorite-id positions. The favorites menu later
                                            // sends that value back as both linkid and favoriteid.
                                            lstviewlinks listViewItemfavoritelinks = new lstviewlinks(favoritelinks.getString("linkcaption").toString().trim(),
                                                    favoritelinks.getString("linkurl").toString().trim(), favoritelinks.getLong("id"),
                                                    favoritelinks.getString("username").toString().trim(),
                                                    favoritelinks.getString("dateofinsert").toString().trim(),
                                                    favoritelinks.getLong("userid"),
                                                    false,
                                                    false,
                                                    "",
                                                    favoritelinks.getLong("id"),
                                                    0);
                                            lstfavoritelinksarr.add(listViewItemfavoritelinks);
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                        // The success message is optional: without it, messagestr stays empty and
                        // no toast appears.
                        try {
                            messagestr = jsonObjectResult.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                } catch (Exception e) {

                }
                // Failure path: shows the reply's message if it has one, then reports failure.
                try {
                    messagestr = jsonObjectResult.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }

        /**
         * Runs on the main thread. On success it replaces this tab's adapter with one built from
         * the freshly parsed list. It then shows any message, asks the host to refresh after
         * favorite or delete, and resets gettype and messagestr so the next run starts as a plain
         * listing.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if(aBoolean){
                if(position==1) {
                    try {
                        // A list left null by an empty array is still handed to the new adapter.
                        // Failures while building or attaching the adapter are ignored.
                        listViewAdaptergenerallinks = new Adapter_GeneralLinks(getActivity(), lstgenerallinksarr);
                        lstgenerallinks.setAdapter(listViewAdaptergenerallinks);
                    }catch(Exception e){

                    }
                }else if(position==0) {
                    try {
                        listViewAdaptermylinks = new Adapter_MyLinks(getActivity(), lstmylinksarr);
                        lstmylinks.setAdapter(listViewAdaptermylinks);
                    }catch(Exception e){

                    }
                }else if(position==2) {
                    try {
                        listViewAdapterfavoritelinks = new Adapter_FavoritesLinks(getActivity(), lstfavoritelinksarr);
                        lstfavoriteslinks.setAdapter(listViewAdapterfavoritelinks);
                    }catch(Exception e){

                    }
                }
            }
            if(!messagestr.isEmpty()) {
                // Uses the application context, which stays valid even if the fragment has been
                // detached.
                Toast.makeText(globalVar, messagestr, Toast.LENGTH_LONG).show();
            }
            // Only favorite and delete make the host activity run newInstanceref; remove and
            // removemylink rely on the adapter refresh above. The null check skips this when the
            // fragment is detached.
            if((gettype == "favorite" || gettype == "delete") && getActivity() != null){
                ((MainActivity)getActivity()).newInstanceref();
            }
            // Cleared last, so the next run, with gettype unset, selects the plain listing.
            gettype="";
            messagestr = "";
            // Closes the progress dialog from onPreExecute on every outcome, success or failure.
            pd.cancel();
        }
    }
}
