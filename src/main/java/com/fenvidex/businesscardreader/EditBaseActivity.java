/*
 * Shows a recognised card as editable fields, built from the intent's "result" and "result_type"
 * extras. On Save it copies the fields back into the CardData, refuses an empty card and then, on
 * a worker thread, calls the subclass's sendToCrm. When isSaveInLocalContacts allows it, the card
 * is also written to the phone's contacts, and one toast reports both outcomes. Scan-again and
 * destroy set flags in GlobalVariables for the screen behind it.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The edit screen: shows the recognised card (extras "result" and "result_type"), lets the user
 * change it and saves it: to the CRM (sendToCrm) and, when asked, to the phone's contacts.
 */
public abstract class EditBaseActivity extends Activity {
    private static final String LOG_TAG = "EditBaseActivity";
    /**
     * Paired by index with CardData.FIELDS, so R.id.Work holds Phone and R.id.Note holds Text.
     * Both arrays must keep the same order and length.
     */
    private static final int[] FIELD_IDS = {R.id.Name, R.id.Company, R.id.Job, R.id.Work, R.id.Mobile, R.id.Fax,
            R.id.Email, R.id.Web, R.id.Address, R.id.Note};
    private static final String[] CONTACTS_PERMISSION = {Manifest.permission.WRITE_CONTACTS};

    protected CardData cardData;

    /**
     * Called on the worker thread started by save, so implementations must not touch views
     * directly.
     */
    protected abstract boolean sendToCrm();

    protected boolean isSaveInLocalContacts() {
        return false;
    }

    /** An empty card (no name, company, phone or e-mail) is refused with a message. */
    protected boolean isValidData() {
        if (!cardData.isEmpty())
            return true;
        Toast.makeText(this, R.string.edit_empty_card, Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_card);
        // Missing extras give a null result and an empty card.
        cardData = new CardData(getIntent().getStringExtra("result"), getIntent().getStringExtra("result_type"));
        for (int i = 0; i < FIELD_IDS.length; i++)
            ((EditText) findViewById(FIELD_IDS[i])).setText(cardData.get(CardData.FIELDS[i]));
        if (isSaveInLocalContacts())
            Utils.checkPermission(this, CONTACTS_PERMISSION, 1, true);
        findViewById(R.id.saveBtn).setOnClickListener(v -> save());
        findViewById(R.id.scanAgainBtn).setOnClickListener(v -> {
            // Flags the screen behind that a new scan is wanted before this one closes.
            GlobalVariables.needScanAgain = true;
            finish();
        });
    }

    /** A card that came with the vcard_send intent closes the app behind it when done. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is true only when the screen is really closing, not on a configuration
        // change.
        if (isFinishing() && !MainBaseActivity.bVcardDontDestroyApk)
            GlobalVariables.needDestroyApk = true;
    }

    private void save() {
        // Edited text is copied back before validation, so the check sees what the user typed. set
        // trims each value.
        for (int i = 0; i < FIELD_IDS.length; i++)
            cardData.set(CardData.FIELDS[i], ((EditText) findViewById(FIELD_IDS[i])).getText().toString());
        if (!isValidData())
            return;
        // Read on the UI thread before the worker starts.
        final boolean toContacts = isSaveInLocalContacts();
        // The network send and the contact write run off the UI thread. The result toast is posted
        // back with runOnUiThread.
        new Thread(() -> {
            boolean sent = sendToCrm();
            // The success counter goes up only for a successful CRM send.
            if (sent)
                Crm.increaseNumbByKey(this, "countsuccsaved", 1);
            String msg = getString(sent ? R.string.edit_sent : R.string.edit_send_failed) + (!toContacts ? ""
                    : "\n" + getString(saveInContacts() ? R.string.edit_contact_saved : R.string.edit_contact_failed));
            runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
        }).start();
    }

    /** Writes the card as a new raw contact of the phone's contacts. */
    private boolean saveInContacts() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The raw contact has no account, so it is a local contact. Being the first operation, it
        // is the back reference that every data row below uses.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // A type of 0 means no DATA2 type is set, as for the name and note rows.
        addData(ops, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, 0, CommonDataKinds.StructuredName.DISPLAY_NAME, "Name");
        addData(ops, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.TYPE_WORK,
                CommonDataKinds.Organization.COMPANY, "Company", CommonDataKinds.Organization.TITLE, "Job");
        addData(ops, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.TYPE_WORK, CommonDataKinds.Phone.NUMBER, "Phone");
        addData(ops, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.TYPE_MOBILE, CommonDataKinds.Phone.NUMBER, "Mobile");
        addData(ops, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.TYPE_FAX_WORK, CommonDataKinds.Phone.NUMBER, "Fax");
        addData(ops, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.TYPE_WORK, CommonDataKinds.Email.ADDRESS, "Email");
        addData(ops, CommonDataKinds.Website.CONTENT_ITEM_TYPE, CommonDataKinds.Website.TYPE_WORK, CommonDataKinds.Website.URL, "Web");
        addData(ops, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.TYPE_WORK,
                CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, "Address");
        addData(ops, CommonDataKinds.Note.CONTENT_ITEM_TYPE, 0, CommonDataKinds.Note.NOTE, "Text");
        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveInContacts E: " + e.getMessage());
            return false;
        }
    }

    /** One data row of the new contact: columnsAndFields holds pairs of column and card field; none set, no row. */
    private void addData(ArrayList<ContentProviderOperation> ops, String mimeType, int type, String... columnsAndFields) {
        ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
        boolean empty = true;
        // Walks the varargs two at a time: column name, then card field name. An odd count would
        // index past the end.
        for (int i = 0; i < columnsAndFields.length; i += 2) {
            String value = cardData.get(columnsAndFields[i + 1]);
            op.withValue(columnsAndFields[i], value);
            // The row is kept when any of its fields is non-empty. Example: an empty Company with
            // Job "CEO" still adds an organisation row, with an empty company.
            empty &= value.isEmpty();
        }
        // DATA2 is the type column, such as work or mobile, of these data kinds.
        if (type != 0)
            op.withValue(ContactsContract.Data.DATA2, type);
        if (!empty)
            ops.add(op.build());
    }
}
