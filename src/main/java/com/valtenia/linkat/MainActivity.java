/*
 * Runs the app's main screen. Each of the three tab buttons rebuilds the content area with a new
 * CardFragmentLinks for its index and marks only itself selected. The search box puts its text
 * into the application's GlobalVar, clears the stored answer there, and asks the registered
 * listener to reload. The add image calls the last created fragment, and Contact us opens a dialog
 * with the user's last message. The fragment and position fields are set only by showTab, which
 * onCreate calls once all listeners are in place.
 */
package com.valtenia.linkat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fragments.CardFragmentLinks;

import javaclasses.GlobalVar;

/**
 * The start: the action bar with the search and Contact us, the tab strip, the chosen tab's list
 * and the add image.
 */
public class MainActivity extends FragmentActivity {

    /** Set by the shown tab's fragment; a search asks it to load its list again. */
    public interface FragmentRefreshListener {
        void onRefresh();
    }

    /**
     * Stays null until a fragment registers itself; until then a search only updates GlobalVar.
     */
    private FragmentRefreshListener fragmentRefreshListener;
    /**
     * The add image calls showdialog on this, so it must hold a fragment before the first click;
     * showTab(0) at the end of onCreate ensures that.
     */
    private CardFragmentLinks fragment;
    private Button[] tabs;
    /**
     * The shown tab's index, kept so newInstanceref can rebuild the same tab.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final GlobalVar globalVar = (GlobalVar) getApplicationContext();

        tabs = new Button[]{findViewById(R.id.main_tabmylinks), findViewById(R.id.main_tabgeneral),
                findViewById(R.id.main_tabfavorites)};
        for (int i = 0; i < tabs.length; i++) {
            // A final copy of the index is needed because the anonymous listener cannot capture
            // the changing loop variable i.
            final int tab = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }

        ((TextView) findViewById(R.id.main_txtsearch)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String searchby = v.getText().toString().trim();
                // Text is trimmed first, so "  score " is stored as "score", and blank or
                // space-only text is stored as null rather than as an empty filter.
                globalVar.setSearchby(searchby.isEmpty() ? null : searchby);
                // The stored answer is cleared before the refresh so the reloaded list is not
                // built from the answer fetched before the search.
                globalVar.setJsonObjectResultvar(null);
                if (fragmentRefreshListener != null) {
                    fragmentRefreshListener.onRefresh();
                }
                // Returning true for every action id marks the event as handled, so the editor
                // runs no default action of its own.
                return true;
            }
        });

        findViewById(R.id.imglinks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showdialog("", "", 0L, globalVar.getUserloginid(), false, true, "");
            }
        });

        findViewById(R.id.main_btncontactus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FrmContactUs(MainActivity.this, globalVar.getUserloginid(), globalVar.getLastmessage(),
                        globalVar.getReadlastmessage()).show();
            }
        });

        // This runs after the tab array and its listeners are set, because showTab walks the
        // array.
        showTab(0);
    }

    private void showTab(int position) {
        this.position = position;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
        // Each call builds a new fragment rather than reusing one, so a tab shown again loads its
        // list anew.
        fragment = CardFragmentLinks.newInstance(position);
        // The replace drops the previous fragment, and commit only schedules the change; tests see
        // it only after the main looper runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    public void setFragmentRefreshListener(FragmentRefreshListener fragmentRefreshListener) {
        this.fragmentRefreshListener = fragmentRefreshListener;
    }

    /** Drops the cached answer and shows the current tab anew, loaded from the service. */
    public void newInstanceref() {
        ((GlobalVar) getApplicationContext()).setJsonObjectResultvar(null);
        showTab(position);
    }
}
