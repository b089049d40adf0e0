/*
 * Creates the SQLite database "bcr.db" with two tables. crm holds one row per CRM type, seeded
 * from CRMS. log holds the user's connections, each pointing at a crm row through crm_id. Crm's
 * connection query joins the two.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The multi-CRM tables behind DBManager: the CRM types (row 1 is Bitrix24) and the connections. */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Insertion order sets crm._id: the first pair gets 1, the second 2, and so on. Reordering or
     * inserting entries changes the ids that stored log rows point at. Each pair is the type code
     * kept in tp and the display name, and two codes share the name "Act! CRM".
     */
    static final String[][] CRMS = {
            {"bitrix24", "Bitrix24"}, {"actselcrm", "Act! CRM"}, {"amocrm", "Amo CRM"},
            {"apptivocrm", "Apptivo CRM"}, {"basecrm", "Zendesk Sell"}, {"bpmonline", "Creatio CRM"},
            {"capsulecrm", "Capsule CRM"}, {"closeiocrm", "Close.io CRM"}, {"googlesheet", "Google Sheet"},
            {"highrisecrm", "Highrise CRM"}, {"hubspotcrm", "Hubspot CRM"}, {"insightlycrm", "Insightly CRM"},
            {"megaplancrm", "Megaplan CRM"}, {"msdynamicscrm", "Microsoft Dynamics CRM"},
            {"onepagecrm", "OnePage CRM"}, {"orocrm", "Oro CRM"}, {"pipedrivecrm", "Pipedrive CRM"},
            {"pipelinedealscrm", "PipelineDeals CRM"}, {"salesforcecrm", "Salesforce"},
            {"salesforceiqcrm", "SalesforceIQ"}, {"solvecrm", "Solve CRM"}, {"fibrecrm", "FibreCRM"},
            {"sugarcrm", "Sugar CRM"}, {"suitecrm", "SuiteCRM"}, {"vtigercrm", "Vtiger CRM"},
            {"zohocrm", "Zoho CRM"}, {"zurmocrm", "Zurmo CRM"}, {"nimblecrm", "Nimble CRM"},
            {"salesflarecrm", "Salesflare CRM"}, {"freshsalescrm", "Freshsales CRM"},
            {"prosperworkscrm", "Copper CRM"}, {"workbookscrm", "Workbooks CRM"}, {"infusioncrm", "Infusion CRM"},
            {"actpremcrm", "Act! Premium CRM"}, {"actcrm", "Act! CRM"}};

    public DatabaseHelper(Context context) {
        // Version 1. Raising it makes SQLiteOpenHelper call onUpgrade on existing installs instead
        // of onCreate.
        super(context, "bcr.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table crm (_id integer primary key autoincrement, tp text, name text)");
        // One row per saved connection. logged holds 0 or 1 and is read as the text "1" by
        // CrmData.
        db.execSQL("create table log (_id integer primary key autoincrement, crm_id integer, nameConn text,"
                + " key text, url text, login text, psw text, sec_key text, is_lead integer default 0,"
                + " logged integer default 0, tmp2 text, custom_field text, pred_custom_value text)");
        // The seed runs only when the database is first created. Types added later reach existing
        // installs only through an upgrade step.
        for (String[] crm : CRMS) {
            ContentValues cv = new ContentValues();
            cv.put("tp", crm[0]);
            cv.put("name", crm[1]);
            db.insert("crm", null, cv);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
