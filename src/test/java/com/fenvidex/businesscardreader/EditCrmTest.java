package com.fenvidex.businesscardreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.CrmServer;

/** The edit screen, sending a card to the CRM, the CRM settings and the multi-CRM list. */
@RunWith(RobolectricTestRunner.class)
public class EditCrmTest {
    static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><document><businessCard>"
            + "<field type=\"Name\"><value>Jane Doe</value></field><field type=\"Company\"><value>Initech</value></field>"
            + "<field type=\"Job\"><value>Manager</value></field><field type=\"Phone\"><value>+1 555 0100</value></field>"
            + "<field type=\"Phone\"><value>+1 555 0199</value></field><field type=\"Mobile\"><value>+1 555 0101</value></field>"
            + "<field type=\"Email\"><value>jane@initech.com</value></field><field type=\"Text\"><value>a</value></field>"
            + "<field type=\"Text\"><value>b</value></field></businessCard></document>";
    final Application app = RuntimeEnvironment.getApplication();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    CrmServer crm;
    File store;

    @After
    public void tearDown() {
        if (crm != null) crm.stop();
        FirebaseApp.clearInstancesForTest();
    }

    EditBaseCrmActivity edit(String result, String type) {
        Intent intent = new Intent(app, EditBaseCrmActivity.class).putExtra("result", result)
                .putExtra("result_type", type).putExtra("from_test_mode", false);
        return Robolectric.buildActivity(EditBaseCrmActivity.class, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    void startCrm(String psw) throws Exception {
        store = tmp.newFolder();
        crm = CrmServer.start(0, store, "anna", "secret");
        Crm.saveCrmAccountInfo(app, "http://localhost:" + crm.getPort() + "/contacts", "anna", psw, "", "", true);
    }

    /** Clicks save and waits for the toast of the outcome (or of a refusal). */
    static String save(Activity a) throws Exception {
        ShadowToast.reset();
        a.findViewById(R.id.saveBtn).performClick();
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    String stored(int id) throws Exception {
        File f = new File(store, id + ".txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
    }

    static List<String> started(Activity a) {
        List<String> res = new ArrayList<String>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            res.add(i.getComponent().getShortClassName() + (i.getBooleanExtra("Prefs", false) ? "+Prefs" : ""));
        return res;
    }

    @Test
    public void showsFieldsOfEachResultType() {
        Activity a = edit("John Smith\nAcme Ltd\nTel: +7 (495) 123-45-67\nMob. 8 916 555 44 33\nFax 495 1112233\n"
                + "E-mail: john@acme.com\nwww.acme.com", "TEXT");
        assertEquals("John Smith|+7 (495) 123-45-67|8 916 555 44 33|495 1112233|john@acme.com|www.acme.com|Acme Ltd",
                text(a, R.id.Name) + "|" + text(a, R.id.Work) + "|" + text(a, R.id.Mobile) + "|" + text(a, R.id.Fax)
                        + "|" + text(a, R.id.Email) + "|" + text(a, R.id.Web) + "|" + text(a, R.id.Note));
        a = edit(XML, "XML");
        assertEquals("Jane Doe|Initech|Manager|+1 555 0100|+1 555 0101|jane@initech.com|a\nb",
                text(a, R.id.Name) + "|" + text(a, R.id.Company) + "|" + text(a, R.id.Job) + "|" + text(a, R.id.Work)
                        + "|" + text(a, R.id.Mobile) + "|" + text(a, R.id.Email) + "|" + text(a, R.id.Note));
        a = edit("BEGIN:VCARD\nVERSION:2.1\nN:Roe;Richard;;;\nORG:Globex;Sales\nTITLE:CEO\nTEL;WORK;VOICE:+1 555 0200\n"
                + "TEL;TYPE=CELL:+1 555 0201\nTEL;WORK;FAX:+1 555 0202\nEMAIL;INTERNET:rr@globex.com\nURL:http://globex.com\n"
                + "ADR;WORK:;;1 Main St;Springfield;;12345;USA\nNOTE:Met at fair\nEND:VCARD", "VCARD");
        assertEquals("Richard Roe|Globex Sales|CEO|+1 555 0200|+1 555 0201|+1 555 0202|rr@globex.com|http://globex.com"
                        + "|1 Main St, Springfield, 12345, USA|Met at fair",
                text(a, R.id.Name) + "|" + text(a, R.id.Company) + "|" + text(a, R.id.Job) + "|" + text(a, R.id.Work)
                        + "|" + text(a, R.id.Mobile) + "|" + text(a, R.id.Fax) + "|" + text(a, R.id.Email)
                        + "|" + text(a, R.id.Web) + "|" + text(a, R.id.Address) + "|" + text(a, R.id.Note));
        assertEquals("Ann Lee", text(edit("BEGIN:VCARD\nN:Lee;Ann\nFN:Ann Lee\nEND:VCARD", "VCARD"), R.id.Name));
        a.findViewById(R.id.scanAgainBtn).performClick(); // back to the main screen, which repeats the last capture
        assertTrue(a.isFinishing() && GlobalVariables.needScanAgain);
        GlobalVariables.needScanAgain = false;
    }

    @Test
    public void saveChecksCardOnlineAndCrmSetup() throws Exception {
        EditBaseCrmActivity a = edit("", "TEXT");
        assertEquals(app.getString(R.string.edit_empty_card), save(a));
        type(a, R.id.Company, "Acme");
        assertEquals(app.getString(R.string.crm_not_configured), save(a));
        assertEquals("[.CrmPreferencesActivity]", started(a).toString());
        Crm.savePrefsByKey(app, "typecrm", "multicrm");
        save(a);
        assertEquals("[.MultiLogActivity+Prefs]", started(a).toString());
        // salesforce: a key and the new authorization; capsule: always
        Crm.savePrefsByKey(app, "typecrm", "salesforcecrm");
        Crm.savePrefsByKey(app, "crm_key", "k1");
        assertFalse(a.isValidData());
        Crm.savePrefsByKey(app, "sf_new_auth", true);
        assertTrue(a.isValidData());
        Crm.savePrefsByKey(app, "typecrm", "capsulecrm");
        assertTrue(a.isValidData());
        // another provider passes without settings; offline nothing passes
        Crm.savePrefsByKey(app, "typecrm", "fibrecrm");
        Crm.savePrefsByKey(app, "crm_provider", "other");
        assertTrue(a.isValidData());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(a.isValidData());
        assertEquals(app.getString(R.string.no_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sendsEditedCardToCrm() throws Exception {
        startCrm("secret");
        Activity a = edit(XML, "XML");
        type(a, R.id.Name, "Jane Q. Doe");
        assertEquals(app.getString(R.string.edit_sent), save(a));
        assertTrue(stored(1), stored(1).contains("name=Jane Q. Doe\ncompany=Initech\njob=Manager\nphone=+1 555 0100\n"));
        Crm.savePrefsByKey(app, "crm_psw", "wrong");
        assertEquals(app.getString(R.string.edit_send_failed), save(a));
        assertNull(stored(2));
    }

    @Test
    public void savesCardInContacts() throws Exception {
        startCrm("secret");
        Crm.savePrefsByKey(app, app.getString(R.string.prefs_contact_save_to_contacts_key), true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        Activity a = edit(XML, "XML");
        assertEquals(app.getString(R.string.edit_sent) + "\n" + app.getString(R.string.edit_contact_saved), save(a));
        String ops = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
        assertTrue(ops, ops.contains("Jane Doe") && ops.contains("Initech") && ops.contains("+1 555 0101"));
    }

    @Test
    public void megaplanNamesInvalidNumber() throws Exception {
        startCrm("secret");
        Crm.savePrefsByKey(app, "typecrm", "megaplancrm");
        Activity a = edit(XML, "XML");
        type(a, R.id.Fax, "495-CALL-NOW");
        assertEquals(app.getString(R.string.megaplan_phone_invalid, "495-CALL-NOW"), save(a));
        assertNull(stored(1));
        type(a, R.id.Fax, "");
        assertEquals(app.getString(R.string.edit_sent), save(a));
    }

    @Test
    public void corectMegaplanPhone() {
        assertEquals("+74951234567", CardData.corectMegaplanPhone("+7 (495) 123-45-67"));
        assertEquals("89165554433", CardData.corectMegaplanPhone("8.916.555.44.33"));
        assertNull(CardData.corectMegaplanPhone("12-34-5"));
        assertNull(CardData.corectMegaplanPhone("+1234567890123456"));
        assertNull(CardData.corectMegaplanPhone("555 0100 ext 1"));
    }

    @Test
    public void crmSettingsAndBitrixRefresh() {
        for (String edition : new String[]{"[.CrmPreferencesActivity]", "[.MultiLogActivity+Prefs]"}) { // the settings screen's entry
            PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            settings.getPreferenceScreen().onItemClick(null, null, 3, 0);
            assertEquals(edition, started(settings).toString());
            Crm.savePrefsByKey(app, "typecrm", "multicrm");
        }
        Crm.savePrefsByKey(app, "typecrm", "fibrecrm");
        Activity s = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
        type(s, R.id.crmUrl, "http://localhost:9/crm");
        type(s, R.id.crmUser, "anna");
        type(s, R.id.crmPsw, "secret");
        type(s, R.id.crmKey, "k1");
        s.findViewById(R.id.crmSaveBtn).performClick();
        assertTrue(s.isFinishing());
        s = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
        assertEquals("http://localhost:9/crm|anna|secret|k1", text(s, R.id.crmUrl) + "|" + text(s, R.id.crmUser)
                + "|" + text(s, R.id.crmPsw) + "|" + text(s, R.id.crmKey));
        type(s, R.id.crmPsw, "new");
        s.findViewById(R.id.crmSaveBtn).performClick();
        assertEquals("new", Crm.getCrmPassword(app));

        Crm.savePrefsByKey(app, "typecrm", "bitrix24");
        Activity main = Robolectric.buildActivity(MainBaseActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (app.getString(R.string.dlg_bitrix_refresh_connect).equals(shadowOf((AlertDialog) d).getMessage().toString()))
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(started(main).contains(".CrmPreferencesActivity"));
        s = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
        assertEquals("http://|||", text(s, R.id.crmUrl) + "|" + text(s, R.id.crmUser)
                + "|" + text(s, R.id.crmPsw) + "|" + text(s, R.id.crmKey));
    }

    @Test
    public void multiCrmConnections() {
        Crm.savePrefsByKey(app, "typecrm", "multicrm");
        DBManager.getInstance().openDatabase().execSQL("delete from log"); // DBManager's database outlives a test
        DBManager.getInstance().closeDatabase();
        Activity a = Robolectric.buildActivity(MultiLogActivity.class, new Intent(app, MultiLogActivity.class)
                .putExtra("Prefs", true)).setup().get();
        ListView list = a.findViewById(R.id.connList);
        a.findViewById(R.id.addConnBtn).performClick();
        ShadowAlertDialog types = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        types.clickOnItem(java.util.Arrays.asList(types.getItems()).indexOf("Zoho CRM"));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.crmConnName)).setText("Office");
        ((EditText) form.findViewById(R.id.crmUrl)).setText("http://localhost:9/z");
        ((EditText) form.findViewById(R.id.crmPsw)).setText("pw");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Zoho CRM - Office", list.getItemAtPosition(0));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Home");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Zoho CRM - Home", list.getItemAtPosition(0));

        shadowOf(list).performItemClick(0);
        assertTrue(a.isFinishing());
        assertEquals("zohocrm|http://localhost:9/z|pw", Crm.getTypeOfCrm(app) + "|" + Crm.getCrmUrl(app) + "|" + Crm.getCrmPassword(app));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(0, list.getCount());
    }

    @Test
    public void dbManagerQueriesOnRealSchema() {
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        db.beginTransaction(); // rolled back: DBManager's database outlives a test
        try {
            db.execSQL("delete from log");
            assertNull(DBManager.getLoggedArray(false));
            assertNull(DBManager.getLoggedIdArray(false));
            assertNull(DBManager.getLoggedTypeCRMAndIdArray(false));
            int a = (int) DBManager.changeTableLog(0, 13, "Sales", "", "http://m", "u", "p", "", "", 1, 1, "", "", true);
            int b = (int) DBManager.changeTableLog(0, 1, "Office", "", "http://", "", "", "", "", 0, 0, "", "", true);
            assertArrayEquals(new String[]{"Bitrix24 Office lead - false", "Megaplan CRM Sales lead - true"},
                    DBManager.getLoggedArray(false));
            assertArrayEquals(new String[]{"Megaplan CRM Sales lead - true"}, DBManager.getLoggedArray(true));
            assertArrayEquals(new int[]{a, b}, DBManager.getLoggedIdArray(false));
            assertArrayEquals(new int[]{a}, DBManager.getLoggedIdArray(true));
            assertArrayEquals(new String[]{"megaplancrm#" + a}, DBManager.getLoggedTypeCRMAndIdArray(true));
            assertArrayEquals(new String[]{"megaplancrm", "http://m"},
                    DBManager.getSingleRow(null, "select c.tp, l.url from log l, crm c where l.crm_id = c._id order by l._id", 2));
            assertNull(DBManager.getSingleRow(db, "select * from log where _id < 0", 1));
            assertNull(DBManager.getSingleRow(null, "select 1", 2));
            String act = "select count(*) from crm where tp like 'act%crm'";
            DBManager.getInstance().correctActCrm(app);
            assertEquals("3", DBManager.getSingleRow(db, act, 1)[0]);
            Crm.savePrefsByKey(app, "actcrmtype", "actcrm");
            DBManager.getInstance().correctActCrm(app);
            assertArrayEquals(new String[]{"1", "actcrm"}, DBManager.getSingleRow(db, act.replace("count(*)", "count(*), tp"), 2));
        } finally {
            db.endTransaction();
            DBManager.getInstance().closeDatabase();
        }
    }
}
