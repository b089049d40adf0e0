/*
 * Runs the about screen, which shows the app version and opens product, email, rating, social and
 * FAQ links from layout click handlers. onCreate hides the lock_about overlay and builds
 * proVerLink from the CRM type stored in settings. onLinkCrmClick reads a CRM key from the tapped
 * view's tag and asks getCrmData for a display name and three links. It then shows the overlay and
 * a popup whose rows each open one link. mPopupWindow and lock_about are shared by these handlers.
 * The overlay is visible only while a popup built by onLinkCrmClick is open, and the overlay's
 * click and the popup's close row both hide it again.
 */
package com.fenvidex.businesscardreader;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Inherits activity behaviour from ZeroActivity; the public on*Click methods take a View so layout
 * onClick attributes can call them.
 */
public class AboutActivity extends ZeroActivity {

	private static final String LOG_TAG = "AboutActivity";
	/**
	 * Full-screen overlay that is visible only while the CRM links popup is open; three places
	 * hide it: onCreate, its own click and the popup's close row.
	 */
	LinearLayout lock_about;
	private PopupWindow mPopupWindow;
	/**
	 * Set in onCreate and read when a popup is built, so the popup's first row always uses the CRM
	 * type that was in settings when the screen was created.
	 */
	String proVerLink = "";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		lock_about = (LinearLayout) findViewById(R.id.lock_about);
		// Starts hidden so the overlay appears only after onLinkCrmClick opens a popup.
		lock_about.setVisibility(View.GONE);

		// Either failure is only logged, and the title keeps whatever text the layout gave it.
		try {
			TextView vetsionTitle = (TextView) findViewById(R.id.vetsionTitle);
			PackageInfo pInfo;
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Formats about_version with the installed versionName, adding "(d)" when the
			// test_mode boolean resource is true; for example, "2.1" becomes "2.1(d)".
			vetsionTitle.setText(String.format(
					getResources().getString(R.string.about_version),
					pInfo.versionName
							+ (getResources().getBoolean(R.bool.test_mode) ? "(d)"
									: "")));
		} catch (Resources.NotFoundException e) {
			Log.e(LOG_TAG, "onCreate NotFoundException E" + e.getMessage());
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "onCreate NameNotFoundException E" + e.getMessage());
		}

		String typeCrm = Crm.getTypeCrmFromSet(this);
		String[] crmData = getCrmData(typeCrm);
		if (crmData != null) {
			String typeCrmName = crmData[0];
			String finalUrl = crmData[1];
			String finalUrl_ct = crmData[2];
			String finalUrl_sc = crmData[3];
		}
		// The referrer parameter is percent-encoded so its inner "=" and "&" stay inside one query
		// value; with typeCrm "zohocrm" it carries utm_medium%3Dzohocrm.
		proVerLink = "https://play.google.com/store/apps/details?id=com.fenvidex.businesscardreader.multicrm&referrer=utm_source%3DBCR%26utm_medium%3D"
				+ typeCrm + "%26utm_campaign%3Dbcr%2520about";

		// Tapping the overlay acts like tapping outside the popup: it dismisses the popup and
		// hides the overlay.
		lock_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Any exception from dismiss, such as no popup having been created yet, is logged
				// and does not stop the overlay from being hidden.
				try {
					mPopupWindow.dismiss();
				} catch (Exception e) {
					Log.e(LOG_TAG, "setOnClickListener E" + e.getMessage());
				}
				lock_about.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Opens a fixed product page through Utils.runUrl.
	 */
	public void onBcrProClick(View v) {
		Utils.runUrl(this,
				"https://appvendor.example/products/business-card-reader-crm-pro");
	}

	/**
	 * Sender address, subject and body all come from string resources, so they can be localised
	 * without code changes.
	 */
	public void onContactEmailClick(View v) {
		Log.sendSuggestionsByEmail(this,
				getString(R.string.about_contact_email),
				getString(R.string.about_suggestion_email_subj),
				getString(R.string.about_suggestion_email_body));
	}

	/**
	 * The tapped view must carry a tag whose text is a getCrmData key such as "zohocrm"; its id is
	 * reused below to find the popup anchor.
	 */
	public void onLinkCrmClick(View v) {
		int vId = v.getId();
		String typeCrm = v.getTag().toString();
		String[] crmData = getCrmData(typeCrm);
		// An unknown key shows nothing, and the overlay stays hidden.
		if (crmData == null)
			return;

		String typeCrmName = crmData[0];
		String finalUrl = crmData[1];
		String finalUrl_ct = crmData[2];
		String finalUrl_sc = crmData[3];

		// The overlay is shown before the popup so that taps outside the popup reach the overlay's
		// dismiss listener.
		lock_about.setVisibility(View.VISIBLE);
		LayoutInflater inflater = getLayoutInflater();
		View vLinksDialog = inflater.inflate(R.layout.popup_about_layout, null);
		TextView showLinks = (TextView) findViewById(vId);

		// A new PopupWindow is created on each tap and replaces the field, so later dismiss calls
		// act on the newest popup only.
		mPopupWindow = new PopupWindow(vLinksDialog, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);

		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.showAtLocation(vLinksDialog, Gravity.CENTER, 0, 0);
		mPopupWindow.showAsDropDown(showLinks);
		// for devices running Lollipop or newer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setElevation exists only from API 21, so older devices get the popup without a
			// shadow.
			mPopupWindow.setElevation(5.0f);
		}

		// set typeface
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fontawesome-webfont.ttf");
		// The close view's text is drawn with the icon font loaded just above, so it renders as a
		// glyph rather than letters.
		TextView close1 = (TextView) vLinksDialog.findViewById(R.id.ib_close);
		close1.setTypeface(font);

		TextView tvCrmName = (TextView) vLinksDialog.findViewById(R.id.typeCrm);
		tvCrmName.setText(typeCrmName);

		TextView tvBcr = (TextView) vLinksDialog.findViewById(R.id.bcr);
		TextView tvBcrFor = (TextView) vLinksDialog.findViewById(R.id.bcr_for);

		// The "for <CRM>" row is hidden when the tapped CRM is the one in settings, ignoring case;
		// for example, settings "zohocrm" and tag "ZohoCRM" give GONE.
		tvBcrFor.setVisibility(((Crm.getTypeCrmFromSet(this)
				.equalsIgnoreCase(typeCrm)) ? View.GONE : View.VISIBLE));

		TextView tv_ct = (TextView) vLinksDialog.findViewById(R.id.call_tracker);
		TextView tv_sc = (TextView) vLinksDialog
				.findViewById(R.id.salescompany);

		tvBcr.setText(getString(R.string.bcrPro));
		tvBcrFor.setText(getString(R.string.bcrname));

		tv_ct.setText(getString(R.string.call_tracker));
		tv_sc.setText(getString(R.string.salescompanion));

		// Copies the field into a final local for the anonymous listener, so the listener opens
		// the link as it was when the popup was built.
		final String f_proVerLink = proVerLink;
		tvBcr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.runUrl(AboutActivity.this, f_proVerLink);
			}
		});
		tvBcrFor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This and the next two listeners capture the links that getCrmData returned for
				// this tap, so each popup opens its own CRM's pages.
				Utils.runUrl(AboutActivity.this, finalUrl);
			}
		});
		tv_ct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.runUrl(AboutActivity.this, finalUrl_ct);
			}
		});
		tv_sc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.runUrl(AboutActivity.this, finalUrl_sc);
			}
		});

		// The close row hides the overlay and dismisses the popup, the same two steps as the
		// overlay's own click.
		close1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lock_about.setVisibility(View.GONE);
				mPopupWindow.dismiss();
			}
		});

	}

	// Returns {display name, card reader link, call tracker link, companion link}
	// for the given CRM type, or null for an unknown type.
	public String[] getCrmData(final String typeCrm) {
		String finalUrl_ct = "";
		String finalUrl_sc = "";
		String finalUrl = "";
		String typeCrmName = "";
		// Every case that reaches the link building sets folder and gVersion, so these defaults
		// never appear in a returned link.
		String folder = "bcr";
		String gVersion = "crm";
		String gCrm = "";
		String finalType = "";
		int itemTypeAccess = 0;

		// utm_medium always carries the CRM type from settings, not the typeCrm argument, so links
		// report the user's configured CRM even when another CRM is tapped.
		finalType = Crm.getTypeCrmFromSet(this);

		// The match is exact and case-sensitive, and any key not listed maps to -1, which the
		// second switch turns into null.
		switch (typeCrm) {
		case "actselcrm":
			itemTypeAccess = 0;
			break;
		case "amocrm":
			itemTypeAccess = 1;
			break;
		case "apptivocrm":
			itemTypeAccess = 2;
			break;
		case "basecrm":
			itemTypeAccess = 3;
			break;
		case "bitrix24":
			itemTypeAccess = 4;
			break;
		case "bpmonline":
			itemTypeAccess = 5;
			break;
		case "capsulecrm":
			itemTypeAccess = 6;
			break;
		case "closeiocrm":
			itemTypeAccess = 7;
			break;
		case "googlesheet":
			itemTypeAccess = 8;
			break;
		case "highrisecrm":
			itemTypeAccess = 9;
			break;
		case "hubspotcrm":
			itemTypeAccess = 10;
			break;
		case "insightlycrm":
			itemTypeAccess = 11;
			break;
		case "megaplancrm":
			itemTypeAccess = 12;
			break;
		case "msdynamicscrm":
			itemTypeAccess = 13;
			break;
		case "onepagecrm":
			itemTypeAccess = 14;
			break;
		case "orocrm":
			itemTypeAccess = 15;
			break;
		case "pipedrivecrm":
			itemTypeAccess = 16;
			break;
		case "pipelinedealscrm":
			itemTypeAccess = 17;
			break;
		case "salesforcecrm":
			itemTypeAccess = 18;
			break;
		case "salesforceiqcrm":
			itemTypeAccess = 19;
			break;
		case "solvecrm":
			itemTypeAccess = 20;
			break;
		case "fibrecrm":
			itemTypeAccess = 21;
			break;
		case "sugarcrm":
			itemTypeAccess = 22;
			break;
		case "suitecrm":
			itemTypeAccess = 23;
			break;
		case "vtigercrm":
			itemTypeAccess = 24;
			break;
		case "zohocrm":
			itemTypeAccess = 25;
			break;
		case "zurmocrm":
			itemTypeAccess = 26;
			break;
		case "nimblecrm":
			itemTypeAccess = 27;
			break;
		case "salesflarecrm":
			itemTypeAccess = 28;
			break;
		case "freshsalescrm":
			itemTypeAccess = 29;
			break;
		case "prosperworkscrm":
			itemTypeAccess = 30;
			break;
		case "workbookscrm":
			itemTypeAccess = 31;
			break;
		case "infusioncrm":
			itemTypeAccess = 32;
			break;
		case "multicrm":
			itemTypeAccess = 33;
			break;
		default:
			itemTypeAccess = -1;
			break;
		}

		// Sets four values per CRM. folder is the call tracker package suffix and the start of the
		// card reader suffix. gCrm is the slug for the web call tracker page, and gVersion
		// finishes the card reader suffix. Case order here does not matter, since each index is
		// matched on its own.
		switch (itemTypeAccess) {
		case 0:
			folder = "actessential";
			typeCrmName = "Act! CRM";
			gCrm = "act-crm";
			gVersion = "crm";
			break;
		case 1:
			folder = "amo";
			typeCrmName = "Amo CRM";
			gCrm = "amo-crm";
			gVersion = "crm";
			break;
		case 2:
			folder = "apptivo";
			typeCrmName = "Apptivo CRM";
			gCrm = "apptivo-crm";
			gVersion = "crm";
			break;
		case 3:
			folder = "base";
			typeCrmName = "Zendesk Sell";
			gCrm = "base-crm";
			gVersion = "crm";
			break;
		case 4:
			folder = "bitrix";
			typeCrmName = "Bitrix24";
			gCrm = "bitrix24";
			gVersion = "crm";
			break;
		case 5:
			folder = "bpm";
			typeCrmName = "Creatio CRM";
			gCrm = "bpmonline";
			gVersion = "onlinecrm";
			break;
		case 6:
			folder = "capsule";
			typeCrmName = "Capsule CRM";
			gCrm = "capsule-crm";
			gVersion = "crm";
			break;
		case 7:
			folder = "closeio";
			typeCrmName = "Close.io CRM";
			gCrm = "closeio-crm";
			gVersion = "crm";
			break;
		case 8:
			// An empty folder sends the call tracker link to the web page and leaves gVersion as
			// the whole card reader suffix, giving "...businesscardreader.gsheets".
			folder = "";
			typeCrmName = "Google Sheet";
			gCrm = "google-sheet";
			gVersion = "gsheets";
			break;
		case 9:
			folder = "highrise";
			typeCrmName = "Highrise CRM";
			gCrm = "highrise-crm";
			gVersion = "crm";
			break;
		case 10:
			folder = "hubspot";
			typeCrmName = "Hubspot CRM";
			gCrm = "hubspot-crm";
			gVersion = "crm";
			break;
		case 32:
			folder = "";
			typeCrmName = "Infusion CRM";
			gCrm = "infusion-crm";
			gVersion = "infusioncrm";
			break;
		case 11:
			folder = "insightly";
			typeCrmName = "Insightly CRM";
			gCrm = "insightly-crm";
			gVersion = "crm";
			break;
		case 13:
			folder = "msdynamics";
			typeCrmName = "Microsoft Dynamics CRM";
			gCrm = "microsoft-dynamics-crm";
			gVersion = "crm";
			break;
		case 12:
			folder = "";
			typeCrmName = "Megaplan CRM";
			gCrm = "megaplan-crm";
			gVersion = "megaplancrm";
			break;
		case 14:
			folder = "onepage";
			typeCrmName = "OnePage CRM";
			gCrm = "onepage-crm";
			gVersion = "crm";
			break;
		case 15:
			folder = "";
			typeCrmName = "Oro CRM";
			gCrm = "oro-crm";
			gVersion = "orocrm";
			break;
		case 16:
			folder = "pipedrive";
			typeCrmName = "Pipedrive CRM";
			gCrm = "pipedrive-crm";
			gVersion = "crm";
			break;
		case 17:
			folder = "pipelinedeals";
			typeCrmName = "PipelineDeals CRM";
			gCrm = "pipelinedeals-crm";
			gVersion = "crm";
			break;
		case 19:
			folder = "";
			typeCrmName = "SalesforceIQ";
			gCrm = "salesforceiq";
			gVersion = "salesforceiqcrm";
			break;
		case 18:
			folder = "salesforce";
			typeCrmName = "Salesforce";
			gCrm = "salesforce";
			gVersion = "crm";
			break;
		case 20:
			folder = "solve";
			typeCrmName = "Solve CRM";
			gCrm = "solve-crm";
			gVersion = "crm";
			break;

		case 21:
			folder = "fibre";
			typeCrmName = "FibreCRM";
			gCrm = "fibre-crm";
			gVersion = "crm";
			break;
		case 22:
			folder = "sugar";
			typeCrmName = "Sugar CRM";
			gCrm = "sugarcrm";
			gVersion = "_crm";
			break;
		case 23:
			folder = "suite";
			typeCrmName = "SuiteCRM";
			gCrm = "suitecrm";
			gVersion = "crm";
			break;
		case 24:
			folder = "vtiger";
			typeCrmName = "Vtiger CRM";
			gCrm = "vtiger-crm";
			gVersion = "crm";
			break;
		case 25:
			folder = "zoho";
			typeCrmName = "Zoho CRM";
			gCrm = "zoho-crm";
			gVersion = "crm";
			break;
		case 26:
			folder = "";
			typeCrmName = "Zurmo CRM";
			gCrm = "zurmo-crm";
			gVersion = "zurmocrm";
			break;
		case 27:
			folder = "nimble";
			typeCrmName = "Nimble CRM";
			gCrm = "nimble-crm";
			gVersion = "crm";
			break;
		case 28:
			folder = "salesflare";
			typeCrmName = "Salesflare CRM";
			gCrm = "salesflare-crm";
			gVersion = "crm";
			break;
		case 29:
			folder = "freshsales";
			typeCrmName = "Freshsales CRM";
			gCrm = "freshsales-crm";
			gVersion = "crm";
			break;
		case 30:
			folder = "prosperworks";
			typeCrmName = "Copper CRM";
			gCrm = "prosperworks-crm";
			gVersion = "crm";
			break;
		case 31:
			folder = "workbooks";
			typeCrmName = "Workbooks CRM";
			gCrm = "workbooks-crm";
			gVersion = "";
			break;

		// multicrm returns early with an empty name and card reader link, and puts the multicrm
		// store page in the call tracker slot.
		case 33:
			return new String[] {
					"",
					"",
					"https://play.google.com/store/apps/details?id=com.fenvidex.businesscardreader.multicrm&referrer=utm_source%3DBCR%26utm_medium%3D"
							+ finalType + "%26utm_campaign%3Dbcr%2520about",
					"https://appvendor.example/products/salesman-companion" };
		default:
			return null;
		}

		// With a folder, the call tracker link is a store page; for example, zohocrm gives package
		// "com.fenvidex.phone2crm.zoho".
		if (!TextUtils.isEmpty(folder)) {
			finalUrl_ct = "https://play.google.com/store/apps/details?id=com.fenvidex.phone2crm."
					+ folder
					+ "&referrer=utm_source%3DBCR%26utm_medium%3D"
					+ finalType
					+ "%26utm_campaign%3Dbcr%2520about";
		} else {
			// Without a folder, the slug is appended to a web page; for example, megaplancrm gives
			// ".../call-tracker-for-megaplan-crm".
			finalUrl_ct = "https://appvendor.example/products/call-tracker-for-"
					+ gCrm;
		}

		// folder and gVersion are joined with no separator, so bpmonline gives "bpmonlinecrm",
		// sugarcrm gives "sugar_crm" and zohocrm gives "zohocrm".
		finalUrl = "https://play.google.com/store/apps/details?id=com.fenvidex.businesscardreader."
				+ folder
				+ gVersion
				+ "&referrer=utm_source%3DBCR%26utm_medium%3D"
				+ finalType
				+ "%26utm_campaign%3Dbcr%2520about";
		// Every CRM, multicrm included, gets the same companion link.
		finalUrl_sc = "https://appvendor.example/products/salesman-companion";
		return new String[] { typeCrmName, finalUrl, finalUrl_ct,
				finalUrl_sc };
	}

	public void onDaaata_ioUrlClick(View v) {
		Utils.runUrl(this,
				"www.partner-data.example/?utm_source=bitrix&utm_medium=app&utm_campaign=aboutpage");
	}

	public void onFenviDexUrlClick(View v) {
		Utils.runUrl(this, "https://appvendor.example");
	}

	public void onRateItClick(View v) {
		Utils.RateApp(this, "");
	}

	public void onTwitterClick(View v) {
		Utils.runUrl(this, "https://twitter.com/appvendor");
	}

	public void onFaceBookClick(View v) {
		Utils.runUrl(this, "https://www.facebook.com/appvendor");
	}

	public void onLinkedInClick(View v) {
		Utils.runUrl(this, "https://www.linkedin.com/company/appvendor");
	}

	public void onGooglePlusClick(View v) {
		Utils.runUrl(this, "https://plus.google.com/u/0/000000000000000000000");
	}

	/**
	 * The FAQ address is read from a string resource, so each locale can point to its own page.
	 */
	public void onFaqClick(View v) {
		Utils.runUrl(this, getString(R.string.about_faq_url));
	}
}
