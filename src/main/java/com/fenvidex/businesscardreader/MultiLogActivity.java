/*
 * Lists the saved connections, each shown as the CRM name and the connection name, and lets the
 * user pick, rename, delete or add one. Each refresh re-reads the rows from the database and
 * refills the ids list row for row, so a list position maps straight to a log _id. A tap passes
 * that _id to Crm.savePrefsByKey under cur_conn_id. Adding, renaming and deleting go through
 * DBManager. The list is rebuilt on creation, after a delete, and whenever the refresh broadcast
 * arrives.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The multi-CRM connections (DBManager's log table joined to crm): a tap chooses the current one
 * (pref cur_conn_id), a long tap renames or deletes it, the button adds one.
 */
public class MultiLogActivity extends Activity {
    private static final String LOG_TAG = "MultiLogActivity";
    /**
     * The log _id of each visible row, in adapter order. refresh clears and refills it together
     * with the names, so ids.get(position) is valid only while the adapter comes from the same
     * refresh.
     */
    private final List<Integer> ids = new ArrayList<Integer>();
    private ListView listView;

    /**
     * Rebuilds the list when the aa.refresh.list.broadcast action arrives. The add and rename
     * dialogs do not call refresh themselves, so their changes show only after this broadcast or a
     * later delete.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_log);
        listView = (ListView) findViewById(R.id.connList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A tap only records the choice. The check mark moves because of CHOICE_MODE_SINGLE, not
        // because of a refresh.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Crm.savePrefsByKey(this, "cur_conn_id", ids.get(position));
            // PreferencesActivity starts this screen with the extra "Prefs" set to true. Started
            // that way, the screen closes as soon as a connection is picked.
            if (getIntent().getBooleanExtra("Prefs", false))
                finish();
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            showConnectionDialog(ids.get(position), (String) parent.getItemAtPosition(position));
            return true;
        });
        findViewById(R.id.addConnBtn).setOnClickListener(v -> {
            List<String> names = new ArrayList<String>();
            // names is filled in the same order as the returned _ids. This lets the dialog's
            // "which" index both lists. For example, which = 2 adds a connection for
            // crmIds.get(2), titled names.get(2).
            List<Integer> crmIds = query("select _id, name from crm order by name", names);
            new AlertDialog.Builder(this).setTitle(R.string.multi_add).setItems(names.toArray(new String[0]),
                    (dialog, which) -> addConnection(crmIds.get(which), names.get(which))).show();
        });
        // Registered here and unregistered in onDestroy, so refreshes reach the list only while
        // the activity exists.
        registerReceiver(refreshReceiver, new IntentFilter("aa.refresh.list.broadcast"));
        refresh();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /** The _id column of the rows of sql; their second column goes to names. */
    private static List<Integer> query(String sql, List<String> names) {
        List<Integer> res = new ArrayList<Integer>();
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        // try-with-resources closes the cursor. The finally block then releases the database that
        // was opened just above, even when the query throws.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                res.add(cursor.getInt(0));
                names.add(cursor.getString(1));
            }
        } finally {
            DBManager.getInstance().closeDatabase();
        }
        return res;
    }

    private void refresh() {
        List<String> names = new ArrayList<String>();
        ids.clear();
        // Only log rows whose crm_id matches a crm row are listed. ifnull turns a missing nameConn
        // into an empty string, so a connection without a name shows as "CRM name - ".
        ids.addAll(query("select l._id, c.name || ' - ' || ifnull(l.nameConn, '') from log l, crm c"
                + " where l.crm_id = c._id order by c.name, l.nameConn", names));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        // Checks the row whose _id equals the stored cur_conn_id. When no row matches, indexOf
        // gives -1 and nothing is checked.
        int cur = ids.indexOf(Crm.getIntPrefsByKey(this, "cur_conn_id"));
        if (cur >= 0)
            listView.setItemChecked(cur, true);
    }

    /** A new connection of the chosen CRM type: its name, URL, user name, password and key. */
    private void addConnection(int crmId, String crmName) {
        View form = getLayoutInflater().inflate(R.layout.crm_preferences, null);
        // The shared CRM settings form is reused here. The connection name field is shown, and the
        // form's own save button is hidden because the dialog's OK button saves instead.
        form.findViewById(R.id.crmConnName).setVisibility(View.VISIBLE);
        form.findViewById(R.id.crmSaveBtn).setVisibility(View.GONE);
        new AlertDialog.Builder(this).setTitle(crmName).setView(form).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String name = ((EditText) form.findViewById(R.id.crmConnName)).getText().toString().trim();
                    String[] f = CrmPreferencesActivity.readFields(form);
                    long id = DBManager.changeTableLog(0, crmId, name, "", f[0], f[1], f[2], f[3], "", 0,
                            f[2].isEmpty() ? 0 : 1, "", "", true);
                    Log.d(LOG_TAG, "addConnection; id = " + id);
                }).show();
    }

    private void showConnectionDialog(int id, String title) {
        new AlertDialog.Builder(this).setTitle(title).setItems(new String[]{getString(R.string.multi_rename),
                getString(R.string.multi_delete)}, (dialog, which) -> {
            // Item 1 is Delete and item 0 is Rename, matching the order of the array above.
            if (which == 1) {
                DBManager.deleteFtomTableLog(id);
                refresh();
                return;
            }
            EditText name = new EditText(this);
            new AlertDialog.Builder(this).setTitle(R.string.multi_conn_name).setView(name)
                    .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok,
                            (d, w) -> DBManager.changeNameConnTableLog(id, name.getText().toString().trim())).show();
        }).show();
    }
}
