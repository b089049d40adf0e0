/*
 * Robolectric tests of the about screen. One test checks the version label, the CRM popup with its
 * overlay and store link, and the intent each link row starts. The other calls getCrmData directly
 * and checks the array it returns for each CRM type. Both build the activity through setup, so the
 * layout is inflated and resumed before any view is looked up.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** Clicks the view showing the text of res and returns the activity the click started. */
    private static Intent click(AboutActivity about, int res) {
        ArrayList<View> views = new ArrayList<>();
        // Finds the row by the text it displays rather than by id, using the label's own string
        // resource. If nothing matches, views.get(0) throws and the test fails.
        about.getWindow().getDecorView().findViewsWithText(views, about.getString(res), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        // getNextStartedActivity removes the intent it returns. Each call therefore yields the
        // start caused by this click, as long as earlier starts were already taken.
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void aboutShowsVersionCrmPopupsAndOpensLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.58", ((TextView) about.findViewById(R.id.vetsionTitle)).getText().toString());

        about.findViewById(R.id.crm_bitrix24).performClick();
        // The CRM row opens a PopupWindow. The shadow application records the latest one, so its
        // content view can be searched for the type label and link rows.
        PopupWindow popup = shadowOf(about.getApplication()).getLatestPopupWindow();
        View links = popup.getContentView();
        assertEquals("Bitrix24", ((TextView) links.findViewById(R.id.typeCrm)).getText().toString());
        // The overlay is visible while the popup is open. Clicking it below dismisses the popup
        // and sets the overlay back to GONE.
        assertEquals(View.VISIBLE, about.findViewById(R.id.lock_about).getVisibility());
        links.findViewById(R.id.bcr_for).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString()
                .startsWith("https://play.google.com/store/apps/details?id=com.fenvidex.businesscardreader.bitrixcrm&"));
        about.findViewById(R.id.lock_about).performClick();
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, about.findViewById(R.id.lock_about).getVisibility());

        assertEquals("market://details?id=com.fenvidex.businesscardreader", click(about, R.string.about_rate_it).getDataString());
        assertEquals("https://appvendor.example/faq", click(about, R.string.about_faq).getDataString());
        assertEquals("https://twitter.com/appvendor", click(about, R.string.about_twitter).getDataString());
        assertEquals("http://www.partner-data.example/?utm_source=bitrix&utm_medium=app&utm_campaign=aboutpage",
                click(about, R.string.about_data_partner).getDataString());
        // The contact row wraps its SENDTO intent in the EXTRA_INTENT extra of the intent it
        // starts. The mail action and recipient are read from that inner intent.
        Intent mail = click(about, R.string.about_contact_us).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@cardapp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void getCrmDataMapsTypesToNamesAndLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String store = "https://play.google.com/store/apps/details?id=com.fenvidex.";
        String utm = "&referrer=utm_source%3DBCR%26utm_medium%3Dfibrecrm%26utm_campaign%3Dbcr%2520about";
        // For a known type, the array holds four entries: a display name, two store links that
        // each end with the same referrer suffix, and a product page.
        assertArrayEquals(new String[]{"Sugar CRM", store + "businesscardreader.sugar_crm" + utm,
                store + "phone2crm.sugar" + utm, "https://appvendor.example/products/salesman-companion"},
                about.getCrmData("sugarcrm"));
        String[] sheet = about.getCrmData("googlesheet");
        assertEquals(store + "businesscardreader.gsheets" + utm, sheet[1]);
        assertEquals("https://appvendor.example/products/call-tracker-for-google-sheet", sheet[2]);
        String[] multi = about.getCrmData("multicrm");
        // For multicrm the name and the first link are empty and the store link sits in the third
        // slot. Callers must therefore index by type rather than assume one layout.
        assertEquals("", multi[0] + multi[1]);
        assertEquals(store + "businesscardreader.multicrm" + utm, multi[2]);
        // The lookup is case-sensitive. A key that differs only in letter case from a known one
        // returns null.
        assertNull(about.getCrmData("SugarCRM"));
    }
}
