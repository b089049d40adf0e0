/*
 * Runs the purchase screen for card recognitions, with a personal price page and a corporate price
 * page. On Google builds it drives IabHelper through setup, inventory query, purchase and consume;
 * on Amazon builds it drives PurchasingService. Each confirmed purchase is booked through Billing
 * and then reported to the server. Server requests go through one OCRServerManager at a time:
 * startSocketRequest sends "key=value" lines, and replies come back as broadcasts to
 * handleSocketResponse. That handler parses the reply, updates the corporate fields and CrmData's
 * billing type, then redraws through Update. The static thisPersonalPage flag and the billing type
 * ("0" or "1") decide which branch most methods take.
 */
package com.fenvidex.businesscardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.billing.amazon.AmazonIapManager;
import com.fenvidex.businesscardreader.billing.amazon.AmazonPurchasingListener;
import com.fenvidex.businesscardreader.billing.utils.IabHelper;
import com.fenvidex.businesscardreader.billing.utils.IabResult;
import com.fenvidex.businesscardreader.billing.utils.Inventory;
import com.fenvidex.businesscardreader.billing.utils.Purchase;
import com.fenvidex.businesscardreader.billing.utils.Security;
import com.fenvidex.businesscardreader.billing.utils.SkuDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle: onCreate sets up billing and the page, onStart and onStop register and unregister the
 * socket reply receiver, onResume refreshes Amazon data, and onDestroy disposes the helper.
 */
public class BillingActivity extends ZeroActivity{
	private static final String LOG_TAG = "BillingActivity";

	/**
	 * Stays null on Amazon builds, when the public key resource is empty, and after onDestroy.
	 * Every billing callback checks it first, so a late callback after destruction returns without
	 * touching the UI.
	 */
	IabHelper mHelper;
	static final int RC_REQUEST = 10001; // arbitrary value for returned value

	/**
	 * Static, so the page last chosen survives into the next instance of this activity until
	 * updatePage sets it again. Update and several branches read it to tell the personal page from
	 * the corporate one.
	 */
	static boolean thisPersonalPage = true;

	OCRServerManager oCRServerManager;
	private static int activeRecognId;
	private CountDownTimer cdTimer;

	/**
	 * True from a successful OCRServerManager.startSocketRequest until a reply or a final failure.
	 * While it is set, startSocketRequest sends nothing new, and onUpdate shows the progress bar.
	 */
	boolean isSocketRequestRunning = false;
	/**
	 * Time in milliseconds when the current request, or its latest retry, started;
	 * socketConnectResult logs the elapsed time from it.
	 */
	private static long timeAvbRecogn;
    private BroadcastReceiver _socketResponseReceiver;
    String activeIpRecogn;
    ProgressBar waitProgressBar;

    /**
     * Code and parameter text of the latest request, kept so retries and the reply handlers know
     * which request is active. startSocketRequest sets both before its busy check.
     */
    String codeSocketRequest = "";
    String paramSocketRequest = "";


    //corp var
    int corporativeUserUsed = -1;
    /**
     * Starts at -1. A "122" reply that carries used_all fills it, and clearCorpVariable resets it
     * to 0; Update prints any negative value as 0.
     */
    int corporativeAllUsed = -1;
	String corporativeKeyExpire = "";
	int corporativeTotal = -1;
	boolean corporativeKeyOwner = false;

    // keep track of the public key of the app in order to verify purchases
    String base64EncodedPublicKey = ""; // Base64-encoded public key
	/**
	 * The three Amazon readiness flags are set only through the public setters below; onBuyClick
	 * starts an Amazon purchase only when all three are true.
	 */
	private boolean isAmazonUpdatesResponse = false;
	private boolean isAmazonProductData = false;
	private boolean isAmazonGetUser = false;

	/**
	 * Created in onCreate and passed to Billing.sync by doSync and doSyncChangeUser; it hides the
	 * wait screen and redraws only when the sync succeeded.
	 */
	Billing.GetResultSyncListener getResSync;

	public void setIsAmazonUpdatesResponse(boolean isAmazonUpdatesResponse) {
		this.isAmazonUpdatesResponse = isAmazonUpdatesResponse;
	}

	public void setIsAmazonProductData(boolean isAmazonProductData) {
		this.isAmazonProductData = isAmazonProductData;
	}

	public void setIsAmazonGetUser(boolean isAmazonGetUser) {
		this.isAmazonGetUser = isAmazonGetUser;
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after queryInventoryAsync in the setup callback. If an owned SKU from the current
		// page's list is found, it is consumed again and the UI is left to
		// mConsumeFinishedListener; otherwise the screen is redrawn at once.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(LOG_TAG, "QueryInventoryFinishedListener; Query inventory finished.", 3);

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null){
				Log.e(LOG_TAG, "QueryInventoryFinishedListener; Billing - QueryInventoryFinished; mHelper: " +
						mHelper);
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(LOG_TAG,
						"QueryInventoryFinishedListener; Billing - QueryInventoryFinished; result.isFailure()");
				return;
			}

			Log.d(LOG_TAG, "QueryInventoryFinishedListener; Query inventory was successful.", 3);

			/**
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */
			int skuCount = 5;

	        // The corporate page checks the first 4 entries of skusCorp and the personal page the
	        // first 5 of skusBiz. This assumes the arrays are at least that long.
	        String[] skuStrings = Billing.skusBiz;


	        if(Crm.isBillingCorpPricePage(BillingActivity.this)){
	        	skuCount = 4;
	        	skuStrings = Billing.skusCorp;
	        }
			Log.d(LOG_TAG,
						"QueryInventoryFinishedListener; QueryInventoryFinishedListener; Billing.skuCount: "+skuCount, 2);


	        for(int i = 0; i < skuCount; i++){

				Purchase purchase = inventory.getPurchase(skuStrings[i]);


		        // Only the first owned SKU is consumed. The early return skips the Update and
		        // setWaitScreen(false) below, because the consume callback does both.
		        if (purchase != null && verifyDeveloperPayload(purchase)) {
		        	// try reconsume!
	        		mHelper.consumeAsync(inventory.getPurchase(skuStrings[i]), mConsumeFinishedListener);

	        		return;
		        }
	        }


			// Reached when no owned purchase from the list needs consuming.
			Update();

			setWaitScreen(false);
			Log.d(LOG_TAG, "QueryInventoryFinishedListener; Initial inventory query finished; enabling main UI.");
		}
	};





	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Runs after launchPurchaseFlow, which onBuyClick starts with RC_REQUEST. A failure or a
		// payload mismatch simply clears the wait screen; a good purchase moves on to consumption.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase){
			Log.d(LOG_TAG, "OnIabPurchaseFinishedListener; Purchase finished: " + result + ", purchase: " + purchase, 3);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null){
				Log.d(LOG_TAG, "OnIabPurchaseFinishedListener; Billing - onIabPurchaseFinished; mHelper: " +
						mHelper, 2);
				return;
			}

			if (result.isFailure()) {
				setWaitScreen(false);
				Log.d(LOG_TAG,
						"OnIabPurchaseFinishedListener; Billing - QueryInventoryFinished; result.isFailure()", 2);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				Log.d(LOG_TAG,
						"OnIabPurchaseFinishedListener; Billing - QueryInventoryFinished; !verifyDeveloperPayload(purchase)", 2);
				setWaitScreen(false);
				return;
			}

			Log.d(LOG_TAG, "OnIabPurchaseFinishedListener; Purchase successful.");


			int skuCount = 5;

	        String[] skuStrings = Billing.skusBiz;

	        if(Crm.isBillingCorpPricePage(BillingActivity.this)){
	        	skuCount = 4;
	        	skuStrings = Billing.skusCorp;
	        }

			boolean canContinue = false;

			// The SKU is matched case-insensitively against the current page's list. For example,
			// a corporate-page SKU bought while the personal page is saved as current does not
			// match, so the purchase is not consumed.
			for(int i = 0; i < skuCount; i++){
				if(purchase.getSku().equalsIgnoreCase(skuStrings[i])){
					canContinue = true;
					break;
				}
			}

			if (canContinue) {

				Log.d(LOG_TAG,
						"OnIabPurchaseFinishedListener; Purchase is recognishen.");

				// Consumption continues in mConsumeFinishedListener, which books the purchase and
				// reports it.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else{
				Log.e(
						LOG_TAG,
								"OnIabPurchaseFinishedListener; Error. Wrong SKU.");
				Update();
				setWaitScreen(false);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// The core of a Google purchase. It verifies the signature, rechecks the SKU details,
		// books the purchase in Billing, sends analytics, and then either asks for or uses a
		// corporate key, or syncs the personal count. A failed consume does nothing here.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result, 3);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null){
				Log.e(LOG_TAG, "OnConsumeFinishedListener; mHelper == null");
				return;
			}

			if (result.isSuccess()) {
				Log.d(LOG_TAG,
						"OnConsumeFinishedListener; Billing - onConsumeFinished; isSuccess! purchase.getSku() - " +
								purchase.getSku(), 2);

				try{

					//QUERY INVENTORY AND REMEMBER THE rozp COUNT

						List<String> additionalSkuList = new ArrayList<String>();
					   	additionalSkuList.add(purchase.getSku());
					   	Inventory inventory;
					   	// Checks the signed order JSON against the app's public key. The
					   	// RuntimeException below sends the flow to the catch, which shows the fake
					   	// purchase message and stops before anything is booked.
					   	boolean validPurchase = verifyPurchase(base64EncodedPublicKey, purchase.getOriginalJson(), purchase.getSignature());
					   	Log.d(LOG_TAG,
								"OnConsumeFinishedListener; TEST VALID PURCHASE - "+validPurchase, 2);

					   	if(!validPurchase){
					   		throw new RuntimeException("E: purchase signature is not valid");
					   	}

					   	// This is the blocking form of queryInventory, asked only for this one SKU
					   	// so that its SkuDetails can be checked.
					   	inventory = mHelper.queryInventory(true, additionalSkuList);

						Billing.skuDetails = inventory.getSkuDetails(purchase.getSku());

						// Billing.skuDetails is shared: googleanalitycPurchase,
						// getPricePurchaseFromNameProduct and the calls to putPurchaseToSocket
						// below all read it. analizSku throws when the description does not match,
						// which leads to the same catch.
						analizSku(Billing.skuDetails);

				} catch(Exception e){
					Log.e(LOG_TAG,
							"OnConsumeFinishedListener; inventory  error " + e.getMessage());
					// Any failure in the try block ends the flow here with a refreshed screen and
					// no booking.
					Log.sendLogsToAmazon(BillingActivity.this, "p_exc");
					Toast.makeText(BillingActivity.this, R.string.fake_purchase_msg, Toast.LENGTH_SHORT).show();
					Update();
					setWaitScreen(false);
					return;
				}

				// The purchase is reported only when Billing accepts it; when Bought returns
				// false, the else branch below just logs.
				if (Billing.getBillingPtr().Bought(purchase.getSku())) {

					Utils.sendStatistic(mTracker, "Buy", "Google", null, 1L);

					googleanalitycPurchase(purchase);
					Update();

					setWaitScreen(true);

					int purchResult = 0;

	            	if(Crm.isBillingCorpPricePage(BillingActivity.this)){//corp

	            		// Turns the SKU into its count through the parallel arrays skusCorp and
	            		// skusCorpValues at the same index. If no SKU matches, purchResult stays
	            		// 0.
	            		for(int i = 0; i < 4; i++){
	    					if(purchase.getSku().equalsIgnoreCase(Billing.skusCorp[i])){
	    						purchResult = Billing.skusCorpValues[i];
	    						break;
	    					}
	    				}

	            		// A user who already holds a corporate key reports the purchase against
	            		// that key. Otherwise getCorpKey asks the server for a new key with the
	            		// purchased total.
	            		if(Crm.isCorporateUser(BillingActivity.this)){
	            			putPurchaseToSocket(purchResult, purchase.getOrderId(), Billing.skuDetails.getSku(),
									Crm.getCorporateKey(BillingActivity.this));
	            		}
	            		else{
	            			getCorpKey(GoogleHelper.getEmailAccount().toLowerCase(), purchResult, purchase.getOrderId(), Billing.skuDetails.getSku());
	            		}
	            		Billing.getBillingPtr().anazonTransferPurchaseFile();
	            	} else{
						// On the personal page the reported total is Billing's buy count. Billing
						// type "0" syncs through Billing, while any other type transfers the
						// purchase file; both then send a "pup" request.
						int buyCount = Billing.getBuyCount();

						if("0".equalsIgnoreCase(CrmData.getBillingType())){
							doSync();
						} else{
							Billing.getBillingPtr().anazonTransferPurchaseFile();
						}

	            		putPurchaseToSocket(buyCount, purchase.getOrderId(), Billing.skuDetails.getSku(), "");
	            	}

                } else {
					// Reached when Billing.Bought returned false for the consumed SKU.
					Log.e(LOG_TAG, "OnConsumeFinishedListener; Error while consuming: " + result);
				}
				// Runs on every path that gets past the verification block, so the wait screen is
				// cleared here even after the setWaitScreen(true) above.
				Update();
				setWaitScreen(false);
				Log.d(LOG_TAG, "OnConsumeFinishedListener; End consumption flow.");
			}
		}
	};


	 /**
	  * Handles the account chooser that onChangeAccClick opens. Positive adds an account, neutral
	  * switches to the selected one, and negative only logs. The global flag is cleared first so
	  * that a later chooser can open.
	  */
	 DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
				Log.d(LOG_TAG, "click dlg select acc " + which);

				GlobalVariables.bGoogleAccSelectShow = false;

		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	Log.d(LOG_TAG, "click add ");
		        	GoogleHelper.startAddGoogleAccActivity(BillingActivity.this);
		            break;

		        case DialogInterface.BUTTON_NEUTRAL:
					Log.d(LOG_TAG, "click select");

					// Uses the account saved by the dialog; if none is saved, the click does
					// nothing.
					String sel_Acc = GoogleHelper.loadSelectedItemGoogleAccDlg(BillingActivity.this);
					Log.d(LOG_TAG, "sel acc = " + sel_Acc);
					if (TextUtils.isEmpty(sel_Acc)){
						Log.e(LOG_TAG, "click select acc unkn");
						return;
					}

					// Makes sure a GoogleHelper instance exists before its email is read. If none
					// can be created, the activity closes.
					if(googleHelper == null){
						if(GoogleHelper.getInstance() == null){
							new GoogleHelper(BillingActivity.this);

							googleHelper = GoogleHelper.getInstance();

							if(googleHelper == null){
								Log.e(LOG_TAG, "click select googleHelper = null");
								finish();
								return;
							}
						} else{
							googleHelper = GoogleHelper.getInstance();
						}

						// A corporate user is synced through Billing with no result listener when
						// the helper had to be fetched here.
						if(Crm.isCorporateUser(BillingActivity.this)){
							Billing.getBillingPtr().sync(BillingActivity.this, null); }
					}

					try{
		        		// Work is done only when the selected account differs from the current
		        		// one, compared case-insensitively; picking the same account again changes
		        		// nothing.
		        		if(!GoogleHelper.getEmailAccount().equalsIgnoreCase(sel_Acc)){
		        			GoogleHelper.getInstance().setEmailAccount(sel_Acc);
		        			if(GoogleHelper.getInstance().isNewUser){
		        				GoogleHelper.getInstance().isNewUser = false;
		        			}

		        			 Utils.sendStatistic(mTracker, "Account Change", "Success Change", null, 1L);

		        			 if(Crm.isCorporateUser(BillingActivity.this)){
			 		        	clearCorpVariable();
						     }

		        			 // Resets the Billing counts and the corporate used count before the
		        			 // server is asked about the new account.
		        			 Billing.countsToMinusOne();
		        			 corporativeUserUsed = -1;

		        			 // An "anu" request with "universal_key" as its key. Its reply may
		        			 // call doSyncChangeUser when the returned billing type is "0".
		        			 startSocketRequest("anu", "universal_key");

		        			 //------------change User---------------------------
		        			 if(Crm.isCorporateUser(BillingActivity.this)){
		        				 Update();
		        				 setWaitScreen(false);
		        			 }

							 showGoogleAcc();
		        		}

					}catch(Exception e){
						Log.e(LOG_TAG, "click select acc unkn" +e.getMessage());
					}
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	Log.d(LOG_TAG, "click cancel ");
		            break;
		        }


		    }

		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing);

		Typeface font = Typeface.createFromAsset( getAssets(), "fontawesome-webfont.ttf" );

		TextView textView = (TextView)findViewById(R.id.personalLayoutIcon);
		textView.setTypeface(font);
		textView = (TextView)findViewById(R.id.corpLayoutIcon);
		textView.setTypeface(font);

		Button btn = (Button)findViewById(R.id.btnKeySeek);
		btn.setTypeface(font);

		// Public key used both by IabHelper and by verifyPurchase in the consume flow.
		base64EncodedPublicKey = getResources().getString(R.string.MIIBI_KEY);

		Log.d(LOG_TAG, "onCreate " + Crm.getTypeOfCrm(this).toLowerCase(), 3);

		// Billing.sync reports through this listener. On failure only the wait screen is cleared,
		// and the counts are left as they are.
		getResSync = new Billing.GetResultSyncListener() {
			@Override
			public void isSyncSucc(boolean succ) {
				Log.d(LOG_TAG, "isSyncSucc " + succ, 3);

				setWaitScreen(false);

				if(!succ){
					return;
				}

				Update();
			}

			@Override
			public void needResync() {
				Log.d(LOG_TAG, "needResync ", 5);
			}
		};


		// With an empty key, onCreate stops here: billing setup, the progress bar lookup, the
		// account row and the first page draw all stay undone.
		if(TextUtils.isEmpty(base64EncodedPublicKey)){
			Log.e(LOG_TAG, "onCreate: base64EncodedPublicKey is Empty!!!");
			return;
		}


		// The debug-only button calls getCorpKey with a fixed count of 140 and a random order
		// suffix, which exercises the "gck" request without a purchase.
		if(Utils.isDebugMode(this)){
			btn = (Button)findViewById(R.id.btn_test_recgn);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(LOG_TAG, "onClick btn_test_recgn");
					getCorpKey("test.user@mail.example", 140, "23 test order_"+Utils.randomLiteralStr(5), "descr 231 test purchas");
				}
			});
		}

        waitProgressBar = (ProgressBar) findViewById(R.id.waitProgressBar);

		// Amazon builds register a purchasing listener. Google builds start IabHelper, whose setup
		// callback triggers the first inventory query.
		if(GlobalVariables.isAmazonApk){

			setupAmazonIAPOnCreate();

		}else{

			mHelper = new IabHelper(this, base64EncodedPublicKey);
			mHelper.enableDebugLogging(false);

			Log.d(LOG_TAG, "Starting setup.");
			// The setup callback can arrive after onDestroy, hence the null check before the
			// query.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(LOG_TAG, "Setup finished.");

					if (!result.isSuccess()) {
						Log.e(LOG_TAG, "complain(Problem setting up in-app billing: " + result + ")");
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null){
						Log.e(LOG_TAG, "onIabSetupFinished; mHelper == null");
						return;
					}

					Log.d(LOG_TAG, "onIabSetupFinished; Setup successful. Querying inventory.", 3);
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		}

		showGoogleAcc();

		if(Crm.isCorporateUser(BillingActivity.this)){
			final EditText keyTxt = (EditText)findViewById(R.id.key);
			keyTxt.setText(Crm.getCorporateKey(BillingActivity.this));
		}

		// Opens the corporate page for users who already have a corporate key and the personal
		// page otherwise; updatePage also sends the first server query.
		updatePage(!Crm.isCorporateUser(BillingActivity.this));

		// call Billing activate
		if(Billing.getBuyCorpCount() > 0){

			// A recorded corporate buy count above 0 means a corporate purchase exists. The
			// preference below, keyed by the lowercased email, tells whether that purchase has
			// been turned into a key yet (0 means it has not).
			GoogleHelper googleHelper = GoogleHelper.getInstance();

			int recognizeCorpBuyDone = Crm.getIntPrefsByKey(BillingActivity.this, "recognizeCorpBuyDone"+GoogleHelper.getEmailAccount().toLowerCase());

			// The "gck" and "sck" reply handlers write 1 to the same preference once a key
			// arrives, which stops this branch from asking again.
			if(recognizeCorpBuyDone == 0){
				Log.d(LOG_TAG, "onCreate; find corp pay!!!", 1);

				if(Crm.isCorporateUser(BillingActivity.this)){ //comp already corp
					Log.d(LOG_TAG, "onCreate; find corp pay dont close", 1);
					recognizeCorpBuyDone = 1;
					Crm.savePrefsByKey(BillingActivity.this, "recognizeCorpBuyDone"+GoogleHelper.getEmailAccount().toLowerCase(), recognizeCorpBuyDone);
				} else{
					// No order id and no description are known here, so both are sent empty, with
					// the stored corporate buy count as the total.
					getCorpKey(GoogleHelper.getEmailAccount().toLowerCase(), Billing.getBuyCorpCount(), "", "");
				}
			}
		}

        Update();

	}

	/**
	 * Both page-tab click handlers just switch pages; updatePage redraws the page and queries the
	 * server.
	 */
	public void corpPageClick(View view){
		updatePage(false);
	}

	public void personalPageClick(View view){
		updatePage(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "onStart", 9);

		// Server replies arrive as broadcasts with this action. Because the receiver exists only
		// between onStart and onStop, replies that come while the activity is stopped are missed.
		_socketResponseReceiver = new BroadcastReceiver(){
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	handleSocketResponse(intent);
		    }
		};

		registerReceiver(_socketResponseReceiver , new IntentFilter("com.fenvidex.businesscardreader.socket_req_result"));
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d(LOG_TAG, "onStop", 9);

		// onStop unregisters the receiver onStart created.
		if(_socketResponseReceiver != null){
			unregisterReceiver(_socketResponseReceiver);
		}
	}

	/**
	 * Sets thisPersonalPage, styles the two tabs so that the active one is bold with a shadow, and
	 * shows the matching layout. It then sends a "122" request when there is a key to ask about,
	 * or just redraws.
	 */
	private void updatePage(boolean updPers){
		thisPersonalPage = updPers;

		// This local variable shadows the field of the same name. Only startSocketRequest writes
		// the field.
		String codeSocketRequest = "";

		if(thisPersonalPage){

			findViewById(R.id.personalLayout).setBackgroundColor(getResources().getColor(R.color.pressedEndColor));
			findViewById(R.id.corpLayout).setBackgroundColor(getResources().getColor(R.color.bgColorDisabled));

			((TextView)findViewById(R.id.personalLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorEnabled));
			((TextView)findViewById(R.id.personalLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorEnabled));

			((TextView)findViewById(R.id.personalLayoutTitle)).setShadowLayer(0.6F, 1.0F, 1.0F, getResources().getColor(R.color.btnShadowColor));
			((TextView)findViewById(R.id.personalLayoutIcon)).setShadowLayer(0.6F, 1.0F, 1.0F, getResources().getColor(R.color.btnShadowColor));
			((TextView)findViewById(R.id.personalLayoutTitle)).setTypeface(null, Typeface.BOLD);

			((TextView)findViewById(R.id.corpLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorDisabled));
			((TextView)findViewById(R.id.corpLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorDisabled));

			((TextView)findViewById(R.id.corpLayoutTitle)).setShadowLayer(0.6F, 0.0F, 0.0F, Color.parseColor("#FFFFFFFF"));
			((TextView)findViewById(R.id.corpLayoutIcon)).setShadowLayer(0.6F, 0.0F, 0.0F, Color.parseColor("#FFFFFFFF"));
			((TextView)findViewById(R.id.corpLayoutTitle)).setTypeface(null, Typeface.NORMAL);

			findViewById(R.id.llPersonal).setVisibility(View.VISIBLE);
			findViewById(R.id.llCorp).setVisibility(View.GONE);

			// The coupon box appears only for billing type "1", and then the personal page queries
			// with "universal_key". For type "0" no server query is sent from here.
			if("1".equalsIgnoreCase(CrmData.getBillingType())){
				findViewById(R.id.llCoupon).setVisibility(View.VISIBLE);
				codeSocketRequest = "universal_key";
			} else{
				findViewById(R.id.llCoupon).setVisibility(View.GONE);
			}

		} else{

			findViewById(R.id.corpLayout).setBackgroundColor(getResources().getColor(R.color.pressedEndColor));
			findViewById(R.id.personalLayout).setBackgroundColor(getResources().getColor(R.color.bgColorDisabled));

			((TextView)findViewById(R.id.personalLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorDisabled));
			((TextView)findViewById(R.id.personalLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorDisabled));

			((TextView)findViewById(R.id.personalLayoutTitle)).setShadowLayer(0.6F, 0.0F, 0.0F, Color.parseColor("#FFFFFFFF"));
			((TextView)findViewById(R.id.personalLayoutIcon)).setShadowLayer(0.6F, 0.0F, 0.0F, Color.parseColor("#FFFFFFFF"));
			((TextView)findViewById(R.id.personalLayoutTitle)).setTypeface(null, Typeface.NORMAL);

			((TextView)findViewById(R.id.corpLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorEnabled));
			((TextView)findViewById(R.id.corpLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorEnabled));

			((TextView)findViewById(R.id.corpLayoutTitle)).setShadowLayer(0.6F, 1.0F, 1.0F, getResources().getColor(R.color.btnShadowColor));
			((TextView)findViewById(R.id.corpLayoutIcon)).setShadowLayer(0.6F, 1.0F, 1.0F, getResources().getColor(R.color.btnShadowColor));
			((TextView)findViewById(R.id.corpLayoutTitle)).setTypeface(null, Typeface.BOLD);

			// Puts the stored percent into the bulk pricing text. For example, with 15 stored, "
			// 10% " becomes " 15% ". Stored values of 0 and 10 leave the text as it is.
			int corpPricePercent = Crm.getIntPrefsByKey(this, "pypproprc");
			String corpPricePercentText = getString(R.string.bulk_pricing);

			if(corpPricePercent != 0 && corpPricePercent != 10){
				corpPricePercentText = corpPricePercentText.replaceAll(" 10% ", String.format(" %d", corpPricePercent)+"% ");
			}

			TextView tv = (TextView)findViewById(R.id.needMorePlans);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				tv.setText(Html.fromHtml(corpPricePercentText, Html.FROM_HTML_MODE_LEGACY));
			} else {
				tv.setText(Html.fromHtml(corpPricePercentText));
			}

			findViewById(R.id.llPersonal).setVisibility(View.GONE);
			findViewById(R.id.llCorp).setVisibility(View.VISIBLE);

			if(Crm.isCorporateUser(BillingActivity.this)){
				codeSocketRequest = Crm.getCorporateKey(BillingActivity.this);
			}
		}

		// Persists whether the corporate page is open.
		Crm.savePrefsByKey(BillingActivity.this, "page_corp_price", !thisPersonalPage);

		// With no key to send, for example a non-corporate user on the corporate page, the page is
		// only redrawn.
		if(Utils.isSocketRequestAccess(this) && !TextUtils.isEmpty(codeSocketRequest)){
			startSocketRequest("122", codeSocketRequest);
		} else{
			Update();
		}


	}

	public void onContactEmailClick(View view){
		Utils.sendStatistic(mTracker, "Send Mail", "Suggest", null, 1L);

		Log.sendSuggestionsByEmail(this, getString(R.string.about_contact_email),
				getString(R.string.about_suggestion_email_subj), getString(R.string.about_suggestion_email_body));
	}

	public void onMagneticOneCorpLicUrlClick(View view){
		Utils.sendStatistic(mTracker, "Click Corp Price", "License", null, 1L);

		Utils.runUrl(this, "https://www.vendor.example/corporate-license");
	}


		// We're being destroyed. It's important to dispose of the helper here!
		@Override
		protected void onDestroy() {
			// Cancels the wait timer so that its ticks stop calling Update on a destroyed
			// activity.
			super.onDestroy();

			try{
			if(cdTimer != null)
				cdTimer.cancel();
			}catch(Exception e){}

			Log.d(LOG_TAG, "Destroying helper.", 3);

			// mHelper is set to null even when dispose throws, so the null checks in every
			// listener stop any callback that arrives late.
			try{
		        if (mHelper != null) {
		        	mHelper.dispose();
		        	mHelper = null;
		        }
			}catch(Exception e){
	        	mHelper = null;
			}
	}

	/** Checks the developer payload of a purchase; the result is only logged. */
	boolean verifyDeveloperPayload(Purchase p) {
		// The expected value is the random ten-digit string that onBuyClick stores under
		// "dev_payld" just before it launches the purchase flow.
		String payload = p.getDeveloperPayload();

		if(Crm.getPrefsByKey(this,"dev_payld").equalsIgnoreCase(payload)){

			Log.d(LOG_TAG, "vDevPay good", 3);

			return true;
		} else{
			Log.e(LOG_TAG, "vDevPay fail");
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data, 2);

		// On Amazon builds mHelper is null, so results go nowhere.
		if (mHelper == null){
			Log.d(LOG_TAG, "onActivityResult; mHelper == null", 2);
			return;
		}

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			Log.d(LOG_TAG,
					"onActivityResult; !mHelper.handleActivityResult(requestCode, resultCode, data)", 2);
			super.onActivityResult(requestCode, resultCode, data);

		}
		else {
			Log.d(LOG_TAG, "onActivityResult; handled by IABUtil.", 2);
		}
	}


	/**
	 * Returns false for any empty input, and for any exception while building the key or checking
	 * the signature, so callers need only test the boolean.
	 */
	private boolean verifyPurchase(String base64PublicKey, String signedData,
			String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
				TextUtils.isEmpty(signature)) {
			Log.e(LOG_TAG, "verifyPurchase Purchase verification failed: missing data.");

			return false;
		}

		try{
			return Security.verify(Security.generatePublicKey(base64PublicKey), signedData, signature);
		}catch(Exception e){
			Log.e(LOG_TAG, "verifyPurchase; E: "+e.getMessage());
			return false;
		}
	}

	 	/**
	 	 * Sends a Google Analytics ecommerce purchase hit built from Billing.skuDetails. Any
	 	 * exception is logged and swallowed, so analytics never blocks the booking flow.
	 	 */
	 	private void googleanalitycPurchase(Purchase purchase){


			try{

		 	double priceValue = getPricePurchaseFromNameProduct();

		 	Product product =
	                new Product()
	                        .setId(Billing.skuDetails.getSku())
	                        .setName(Billing.skuDetails.getTitle())
	                        .setCategory(Crm.getTypeCrmFromSet(BillingActivity.this).toLowerCase())
	                        .setBrand("BCR")
	                        .setVariant(Billing.skuDetails.getPriceCurrencyCode())
	                        .setQuantity(1);

		 	// getPricePurchaseFromNameProduct returns 0.0 when it cannot work out a price, and the
		 	// price is then left off the product.
		 	if(priceValue > 0.001){
		 		product.setPrice(priceValue);
		 	}

		 	// Adding transaction details.
	        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
	                .setTransactionId(purchase.getOrderId())
	                .setTransactionAffiliation("Google Store");

			HitBuilders.ScreenViewBuilder builder =
	                new HitBuilders.ScreenViewBuilder()
	                        .addProduct(product)
	                        .setProductAction(productAction);

	        mTracker.send(builder.build());
		}catch(Exception e){
			Log.e(LOG_TAG, "googleanalitycPurchase E: "+e.getMessage());
		}
	}

	/**
	 * Estimates the price from the card count that leads the SKU name. The count is looked up in
	 * countContacts, and priceIn10Cent at the same index is divided by a currency factor. For
	 * example, a count of 100 maps to 15 and gives 15.0, or 7.5 for the currencies listed below.
	 * Any step that fails returns 0.0.
	 */
	private double getPricePurchaseFromNameProduct(){

		final int[] countContacts = new int[]{5, 100, 200, 500, 1000, 2500, 5000, 8000};
		final int[] priceIn10Cent = new int[]{0, 15, 29, 60, 100, 200, 300, 400}; // 0 - 5 bcd

		double defPriceVal = 0.0;

		String pattern = "^(\\d+)(\\D.*)";

		// Utils.hidePartStr is called with group 2 of the pattern, everything after the leading
		// digits, and its result is parsed as the count.
		String result = Utils.hidePartStr(Billing.skuDetails.getSku(), pattern , 2, "");

		if(TextUtils.isEmpty(result)){
			return defPriceVal;
		}

		// A result that cannot be parsed gives -1 and returns 0.0.
		int bizCardCount = Utils.strToInt(result, -1);

		if(bizCardCount < 0){
			return defPriceVal;
		}

		boolean isFoundBizContCount = false;
		int priceIn10CentItem = 0;

		// Only the first seven counts are searched.
		for(int i = 0; i < 7; i++){
			if(countContacts[i] == bizCardCount){
				isFoundBizContCount = true;
				priceIn10CentItem = priceIn10Cent[i];
				break;
			}
		}

		if(!isFoundBizContCount){
			return defPriceVal;
		}

		String strValutaCod = Billing.skuDetails.getPriceCurrencyCode();

		if(TextUtils.isEmpty(strValutaCod)){
			return defPriceVal;
		}

		double koeffKursCentToDollar = 1.0;

		// For these currency codes the factor is 2.0, which halves the table value.
		if(strValutaCod.equalsIgnoreCase("VND")
				|| strValutaCod.equalsIgnoreCase("INR")
				|| strValutaCod.equalsIgnoreCase("IDR")
				|| strValutaCod.equalsIgnoreCase("PKR")
				|| strValutaCod.equalsIgnoreCase("PHP")
				|| strValutaCod.equalsIgnoreCase("THB") ){
			koeffKursCentToDollar = 2.0;
		}

		// priceIn10CentItem is an int, but dividing it by a double keeps the fraction.
		double calcCountByPrice = priceIn10CentItem / koeffKursCentToDollar;

		return calcCountByPrice;
}

	/**
	 * Checks the SKU fetched after consumption. A null SKU, an empty description, or a description
	 * with neither known phrase throws RuntimeException, which the consume listener treats as a
	 * fake purchase.
	 */
	private void analizSku(SkuDetails sku){

		if(sku == null){
			throw new RuntimeException("E: aSku sku == null");
		}

		String str = sku.getDescription();

		if(TextUtils.isEmpty(str)){
			throw new RuntimeException("E: aSku d is emp");
		}

		boolean isValidChar = false;

		if(str.indexOf("recognitions of business cards. Doesn") != -1){
			isValidChar = true;
		} else if(str.indexOf("business cards per year.") != -1){
			isValidChar = true;
		}

		if(!isValidChar){
			throw new RuntimeException("E: aSku is wrong");
		}
	}

	public void onKeySeekClick(View view){
		Log.d(LOG_TAG, "onKeySeekClick;");

		// Sends "sck" with "email=<lowercased account>"; the reply handler stores the returned key
		// and total.
		if(Utils.isSocketRequestAccess(this)){
			String email = GoogleHelper.getEmailAccount().toLowerCase();

			if(!TextUtils.isEmpty(email)){
				String param = String.format("email=%s", email);
				startSocketRequest("sck", param);
				Log.d(LOG_TAG, "onKeySeekClick; email - "+email, 5);
			}
		}

	}

	public void onCouponActivateClick(View view){

		Crm.isCorporateUser(BillingActivity.this);

		Log.d(LOG_TAG, "onCouponActivateClick;");

		// The trimmed coupon must not be empty, and the device must be online, before the "usc"
		// request is sent.
		String coupon = ((EditText)findViewById(R.id.edCoupon)).getText().toString().trim();

		if(TextUtils.isEmpty(coupon)){
			Toast.makeText(this, getString(R.string.coupon)+" "+
			getString(R.string.is_enmpty), Toast.LENGTH_LONG).show();
			return;
		}

		if(!Utils.isOnline(BillingActivity.this)){
			Utils.ShowInforamtionAlterDialog(BillingActivity.this, R.string.warning, R.string.no_internet);
			return;
		}

		// Newline-separated key=value lines: email, coupon, CRM type, and the fixed note and os
		// values.
		String param = String.format("email=%s\n"+
				"cupon=%s\n"+
				"crm=%s\n"+
				"note=old bcr\n"+
				"os=1", GoogleHelper.getEmailAccount().toLowerCase(),
				coupon,
				Crm.getTypeCrmFromSet(BillingActivity.this));

		String code = "usc";

		startSocketRequest(code, param);

		if(Utils.isDebugMode(this)){
			Log.d(LOG_TAG, "activateCoupons; params - "+param, 5);
		}
	}

	public void onKeyChangeClick(View view){


		// The same button deactivates a corporate key or activates a typed one, depending on
		// whether a key is already stored. Update shows its label as deactivate or activate to
		// match.
		boolean isCorporativeMode = Crm.isCorporateUser(BillingActivity.this);

		Log.d(LOG_TAG, "onKeyChangeClick; Deactivate - " +
				isCorporativeMode);

		// Deactivation is local: the corporate fields are cleared, the stored key is emptied, and
		// no server request is sent.
		if(isCorporativeMode){
			clearCorpVariable();

			final EditText keyTxt = (EditText)findViewById(R.id.key);
			 keyTxt.setText("");

			 Update();

			Crm.saveCorporateKey(BillingActivity.this, "");
			Update();

			setWaitScreen(false);

		} else{

			final String key = ((EditText)findViewById(R.id.key)).getText().toString().trim();

			if(TextUtils.isEmpty(key)){
				Toast.makeText(this, getString(R.string.corporate_key)+" "+
						getString(R.string.is_enmpty), Toast.LENGTH_SHORT).show();
				return;
			}

			// Removes every allowed character, so anything left is invalid and shown to the user.
			// For example, "AB1c-" leaves "c-", and lowercase letters are rejected.
			String invalidChars = key.replaceAll("[A-Z0-9]", "");

			if(!TextUtils.isEmpty(invalidChars)){
				Toast.makeText(this, getString(R.string.invalid_chars_in_key)+": "+
						invalidChars, Toast.LENGTH_LONG).show();
				return;
			}

			if(!Utils.isOnline(BillingActivity.this)){
				Utils.ShowInforamtionAlterDialog(BillingActivity.this, R.string.warning, R.string.no_internet);
				return;
			}

			if(Utils.isSocketRequestAccess(this)){
				// The key is checked with a "122" request. The reply handler saves it only when
				// the returned key value is at least 10.
				startSocketRequest("122", key);
			}
		}
	}

	public void getCorpKey(String email, int count, String transactionId, String descrName) {
		// An existing corporate user skips key creation and reports the count against the stored
		// key.
		if(Crm.isCorporateUser(BillingActivity.this)){
			putPurchaseToSocket(count, transactionId, descrName, Crm.getCorporateKey(BillingActivity.this));
			return;
		}

		Log.d(LOG_TAG, String.format("getCorpKey; email - %s", email));
		String amazonPoolId = "";

		// If the identity id cannot be read, the pool stays empty and the request is still sent.
		try {
			amazonPoolId = AmazonUtil.getIdentityId(BillingActivity.this);
		}catch(Exception e){

		}

		String typeCrm = Crm.getTypeOfCrm(BillingActivity.this);

		// Builds "email", "total", "pool", "crm", "descr" and "order" lines, and sends them as a
		// "gck" request when socket access is allowed.
		String param = String.format("email=%s\n"+
						"total=%d\n", email, count)+
				String.format("pool=%s\n"+
						"crm=%s\n"+
						"descr=%s\n"+
						"order=%s\n", amazonPoolId,
						typeCrm,
						descrName,
						transactionId);

		if(Utils.isSocketRequestAccess(this)){
			startSocketRequest("gck", param);
		}

	}

	public void putPurchaseToSocket(int count, String transactionId, String descrName, String key) {

		Log.d(LOG_TAG, String.format("putPurchaseToSocket; count - " + count));

		// Builds the "pup" parameter from the lowercased account, identity id, count, CRM type,
		// description, order id and current billing type. An empty key is sent as "universal_key".
		String param = String.format("email=%s\n" +
						"pool=%s\n" +
						"total=%d\n" +
						"crm=%s\n" +
						"descr=%s\n" +
						"order=%s\n" +
						"billing=%s", GoogleHelper.getEmailAccount().toLowerCase(),
				AmazonUtil.getIdentityId(BillingActivity.this),
				count,
				Crm.getTypeCrmFromSet(BillingActivity.this),
				descrName,
				transactionId, CrmData.getBillingType()) +
				"\n" +
				"key=" + (TextUtils.isEmpty(key) ? "universal_key" : key) + "\n";

		if (Utils.isSocketRequestAccess(BillingActivity.this)) {
			startSocketRequest("pup", param);
		}
	}

	public void onKeyShareClick(View view){
		Log.d(LOG_TAG, "onKeyShareClick ", 3);

		String topic = getString(R.string.corporate_key_share_subj);

		String bodyMsg = getString(R.string.corporate_key_share_body) + "  "+
				Crm.getCorporateKey(this) +
				 getString(R.string.explain_about_corp_key_use);

		Log.sendSuggestionsByEmail(this, "", topic, bodyMsg);

	}

	public void onBuyClick(View view){


		 // Resolves the SKU from the checked radio button on the current page before doing
		 // anything else.
		 String sku = getSelectedSku();

			Log.d(LOG_TAG, "onBuyClick sku = "+sku, 3);

			Utils.sendStatistic(mTracker, "Buy", "Buy Click", null, 1L);

		try{
			// Derives a nominal from the SKU through Utils.hidePartStr (group 2 after the leading
			// digits and one non-digit), with every "b" changed to "p". If the result is empty,
			// the whole SKU is logged instead, and errors here do not stop the purchase.
			String pttr = "^(\\d+\\D)(.*)";

			String result = Utils.hidePartStr(sku, pttr, 2, "");

			result = result.replaceAll("b", "p");

			Log.d(LOG_TAG, "onBuyClick nominal = "+result, 3);

			//save info about num of purchase
			sendInfoAboutPurch(TextUtils.isEmpty(result)?sku:result);


		} catch(Exception e){
			Log.e(LOG_TAG, "onBuyClick conv E: "+e.getMessage());
		}

		 // With no mail token the purchase does not start, although the click has already been
		 // logged locally and counted.
		 if(TextUtils.isEmpty(GoogleHelper.getInstance().getTokenMail())){
			Log.e(LOG_TAG, "onBuyClick: tokenMail is Empty!!");
			Toast.makeText(this, R.string.google_helper_error, Toast.LENGTH_SHORT).show();

			 return;
		 }

		if(GlobalVariables.isAmazonApk) {
			// Amazon purchases need user data, product data and purchase updates to have arrived
			// first; otherwise an unavailable toast is shown.
			if (isAmazonProductData && isAmazonGetUser && isAmazonUpdatesResponse) {

				final RequestId requestId = PurchasingService.purchase(sku);
				setWaitScreen(true);
				Log.d(LOG_TAG, "RequestId  = " + requestId);
			} else {
				Log.e(LOG_TAG, String.format("Amazon purchase dont lunch. ProdData - %s, GetUser - %s, UpdResp - %s", isAmazonProductData, isAmazonGetUser, isAmazonUpdatesResponse), 3);
				Toast.makeText(this, R.string.toast_amazon_purchase_unavialable, Toast.LENGTH_SHORT).show();
			}
		}else{
			// A new random payload is saved before each Google purchase so that
			// verifyDeveloperPayload can compare it with the one that comes back.
			String sendBilling = Utils.randomDigitStr(10);

			Crm.savePrefsByKey(this, "dev_payld", sendBilling);

			mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
					mPurchaseFinishedListener, sendBilling);
		}
	}

	/**
	 * Appends "<yyMMdd>_<nominal>" to the list stored under "prccl34", using "#" between entries
	 * and "UNKN" for an empty nominal. It then writes a device info file and hands it to
	 * GoogleHelper.doTransfer.
	 */
	private void sendInfoAboutPurch(String kontakte){

		String sharedKey = "prccl34";

		// get purch for this is month
		String buyList = Crm.getPrefsByKey(BillingActivity.this, sharedKey);

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
		Calendar cal = Calendar.getInstance();

		final String curDateFule = dateFormat.format(cal.getTimeInMillis());
		// Takes characters 2 and 3 of the yyMMdd string, which are the two month digits, and uses
		// them in the remote folder name.
		String curYearMonth = curDateFule.substring(2, 4);

		String newItemDateNominal = String.format("%s%s%s_%s", buyList, !TextUtils.isEmpty(buyList)?"#":"",
				curDateFule, (TextUtils.isEmpty(kontakte)?"UNKN":kontakte));

		Crm.savePrefsByKey(BillingActivity.this, sharedKey, newItemDateNominal);

		String typeOfCrm = Crm.getTypeCrmFromSet(this);
		final  String emailFromSystem = GoogleHelper.getEmailAccount();

		final String curMinDay = new SimpleDateFormat("dd_HH_mm").format(Calendar.getInstance().getTimeInMillis());

		// The file name joins the current millisecond time, day_hour_minute, the fixed "v" tag,
		// the CRM type and the account email, so each click gets its own name.
		String newFileName = String.format("%d_%s_v%s_%s_%s.txt",
				Calendar.getInstance().getTimeInMillis(),
				curMinDay,
				"158",
				typeOfCrm,
				emailFromSystem);

		Log.e(LOG_TAG, "infoAboutPurch file "+newFileName);

		// When Log.storageOnSdCardDeviceInfo gives no path, nothing is uploaded.
		String fullPath = Log.storageOnSdCardDeviceInfo(this, newFileName);

		if(TextUtils.isEmpty(fullPath)){
			Log.e(LOG_TAG, "infoAboutPurch err create file! ");
			return;
		}

		String remoteFile = String.format("%s%s/ %s", Constants.BUCKET_SUB_DIR_BUY_CLICK, curYearMonth, fullPath);

		try{

		GoogleHelper.getInstance().doTransfer(remoteFile, new Log.UploadAmazonListener(), null);

		Log.d(LOG_TAG, "infoAboutPurch beg succ!", 1);

		}catch(Exception e){
			Log.e(LOG_TAG, "infoAboutPurch E: "+e.getMessage());
		}
	}

	public void onChangeAccClick(View view){
		Log.d(LOG_TAG, "onChangeAccClick", 3);

		Utils.sendStatistic(mTracker, "Account Change", "Click Change", null, 1L);

		// The chooser's buttons are handled by onClickListener above.
		GoogleHelper.dlgSelectGoogleAcc(BillingActivity.this, onClickListener);
	}

	public void onCancelClick(View view){
		finish();
	}

	/**
	 * Hides or shows the progress bar and disables the buy button while it is shown, so that no
	 * second purchase starts during one.
	 */
	public void setWaitScreen(boolean set){
		Log.d(LOG_TAG, "setWaitScreen " + set, 3);

		waitProgressBar.setVisibility(set ? View.VISIBLE : View.GONE);

		findViewById(R.id.BuyBtn).setEnabled(!set);
	}

	/**
	 * Sets the corporate fields to 0, not -1, which makes Update hide the used-count title and the
	 * share button.
	 */
	private void clearCorpVariable(){
		corporativeTotal = 0;
		corporativeKeyOwner = false;
		corporativeAllUsed = 0;
		corporativeUserUsed = 0;
		corporativeKeyExpire = "";
	}

	/**
	 * Redraws the counters for the active page. The corporate page shows the key usage fields. The
	 * personal page shows the remaining count, or starts a wait timer when Billing's counts are
	 * still negative.
	 */
	public void Update() {

        String btnTxt = getString(R.string.activate);

        Crm.getCorporateKey(this);

        // shown in usedCount; -1 on the personal page
        int userUsedCount;

        // On the corporate page the seek button is hidden once a key is active, and the key button
        // reads "deactivate".
        if(!thisPersonalPage){ // company user

	    	if(Crm.isCorporateUser(BillingActivity.this)) { //activat corp key
	    		btnTxt = getString(R.string.deactivate);
	    		((Button)findViewById(R.id.btnKeySeek)).setVisibility(View.GONE);
	    	}
	    	else{
	    		((Button)findViewById(R.id.btnKeySeek)).setVisibility(View.VISIBLE);
	    	}

	    	// corporativeUserUsed comes from the "122" reply; it is -1 before any reply and 0
	    	// after clearCorpVariable.
	    	userUsedCount = corporativeUserUsed;

	    	if(userUsedCount > 0){
				findViewById(R.id.corpUsedTitle).setVisibility(View.VISIBLE);

			} else{
				findViewById(R.id.corpUsedTitle).setVisibility(View.GONE);
			}

			// The total, shared usage and expiry rows appear when the key has a positive total or
			// the user owns the key.
			if(corporativeTotal > 0 || corporativeKeyOwner){

				findViewById(R.id.corpUsedAllTitle).setVisibility(View.VISIBLE);
				findViewById(R.id.btnKeyShare).setVisibility(View.VISIBLE);

				((TextView)findViewById(R.id.usedAllCount)).setText(""+(corporativeAllUsed >= 0?corporativeAllUsed:0));
				((TextView)findViewById(R.id.totalCorpCount)).setText(""+corporativeTotal);
				((TextView)findViewById(R.id.expireCorpKey)).setText(corporativeKeyExpire);

			} else{
				findViewById(R.id.corpUsedAllTitle).setVisibility(View.GONE);
				findViewById(R.id.btnKeyShare).setVisibility(View.GONE);
			}

        } else{//personal User

        	findViewById(R.id.corpUsedTitle).setVisibility(View.GONE);

	        // Negative counts mean Billing does not know them yet, so a 60 second, one second per
	        // tick timer polls until they arrive.
	        if(Billing.getBillingPtr().getTotalCount() < 0 || Billing.getBillingPtr().getUsedCount() < 0){

	        	cdTimer = new CountDownTimer(60*1000, 1000) {

	            	public void onTick(long millisUntilFinished) {

	            		// Stops once a total is known and either no server request is running or
	            		// the billing type is "0". It then clears the wait screen and calls Update
	            		// again, which now draws the numbers. onFinish is empty, so after 60
	            		// seconds polling just stops.
	            		if (Billing.getBillingPtr().getTotalCount() >= 0
								&& (!isSocketRequestRunning || "0".equalsIgnoreCase(CrmData.getBillingType()))) {

							Log.i(LOG_TAG, "CountDownTimer onTick cancel", 1);

							this.cancel();

							setWaitScreen(false);

							Update();
						} else {
							setWaitScreen(true);
							Log.i(LOG_TAG,
								String.format("CountDownTimer onTick bil %d reqRuning:  %s  bType - %s ",
									Billing.getBillingPtr().getTotalCount(), isSocketRequestRunning, CrmData.getBillingType()), 1);
						}
		            }

		            public void onFinish() {

		            }
		         };

		         cdTimer.start();

				// Starts a sync so the counts can arrive while the timer polls.
				if(googleHelper != null)
					doSync();

	        	return;
	        }

	        // Remaining recognitions, clamped at zero. For example, a total of 100 with 130 used
	        // shows 0.
	        int amUsCount = (int)(Billing.getBillingPtr().getTotalCount() - Billing.getBillingPtr().getUsedCount());

	        if(amUsCount < 0){
	        	amUsCount = 0;
	        }

			String halyaStr = "";

			// A positive Utils.getHalyavaCount is shown after the remaining count, as in "20 + 5".
			if(Utils.getHalyavaCount(BillingActivity.this) > 0){
				halyaStr = " + "+Utils.getHalyavaCount(BillingActivity.this);
			}
				
			((TextView)findViewById(R.id.totalCount)).setText(String.format("%d%s", amUsCount, halyaStr));

			userUsedCount = -1;
        }

        ((Button)findViewById(R.id.btnKeyChange)).setText(btnTxt);
        ((TextView)findViewById(R.id.usedCount)).setText(""+userUsedCount);

    	// A corporate user on the personal page sees "0" instead of -1.
    	if(Crm.isCorporateUser(BillingActivity.this) && userUsedCount < 0){
    		((TextView)findViewById(R.id.usedCount)).setText("0");
    	}
	}


	public int getSelectedSkuIndex(){
		RadioGroup radioGroup;
		if(Crm.isBillingCorpPricePage(BillingActivity.this)){
			radioGroup = (RadioGroup)findViewById(R.id.corpCardsGroup);
		}
		else{
			radioGroup = (RadioGroup)findViewById(R.id.bizcardsGroup);
		}

        // Returns the position of the checked button among the group's children. getSelectedSku
        // uses it as an index into the SKU array, so the buttons must be in the same order as
        // skusBiz or skusCorp.
        return radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
	}

	/**
	 * The page is chosen by Crm.isBillingCorpPricePage, the same check getSelectedSkuIndex makes,
	 * so the array and the radio group always come from the same page.
	 */
	public String getSelectedSku(){
		String skuStrings[];
		skuStrings = Billing.skusBiz;
		Log.d(LOG_TAG, "getSelectedSku isBillingCorpPricePage = "
				+Crm.isBillingCorpPricePage(BillingActivity.this), 3);

		if(Crm.isBillingCorpPricePage(BillingActivity.this)){
			skuStrings= Billing.skusCorp;
		}

		return skuStrings[getSelectedSkuIndex()];
	}

	//!-------------------- socket

	public void tryLaunchNextSocketRequest() {
		// Called when a reply reports code 0. It asks the OCRServerManager for the next server;
		// when there is none left, it ends the request, and a failed "gck" shows a temporary
		// failure toast. Any exception, including a null manager, also ends the request.
		Log.d(LOG_TAG, "tryLaunchNextAvbRozp", 3);

	    try{

	    	// get next ip adress!!!
			if (!oCRServerManager.nextSocketRequest()) {
	    		endSocketReq();
	    		if("gck".equalsIgnoreCase(codeSocketRequest)){
					Toast.makeText(BillingActivity.this, getString(R.string.toast_get_key_temporary_fail), Toast.LENGTH_LONG).show();
				}
	    	} else{
            	// Restarts the timing for the retry.
            	timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
            }	    

	    } catch(Exception e){
		    Log.e(LOG_TAG, "tryLaunchNextAvbRozp E1: "+e.getMessage());
		    endSocketReq();
	    }
	}

    /**
     * Drops the manager, so later replies skip the id check, clears the running flag and updates
     * the progress bar.
     */
    private void endSocketReq(){
    	oCRServerManager = null;

    	isSocketRequestRunning = false;
		onUpdate();
    }


    /**
     * Handles the broadcast reply: req_id, req_resp (newline-separated key=value text), req_code
     * (the request code) and req_code_result. RESULT_OK replies are parsed by command, code 0
     * moves on to the next server, and any other code ends the request and reports the error text.
     */
    private void handleSocketResponse(Intent intent){
    	int id = intent.getIntExtra("req_id", -1);
		final String result = intent.getStringExtra("req_resp");
		final String command = intent.getStringExtra("req_code");
		final int code = intent.getIntExtra("req_code_result", 0);
    	
        // check change server recognition
    	
  	    if(oCRServerManager != null){
  		    // A reply whose id is not the manager's active id belongs to an older attempt and is
  		    // ignored. If the check itself throws, the reply is handled anyway.
  		    try{
  		    	final long maxTimeRecogn = oCRServerManager.getRecognIdTime().getMaxDif();		    	
  		    	int actId = oCRServerManager.getActiveRecognId();  

  			    if(id != actId){
  			    	Log.d(LOG_TAG,
  			    			String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored", actId, id), 5);
  			    	return;
  			    }
  		    } catch(Exception e){
  			    Log.e(LOG_TAG, "handleSocketResponse E1: "+e.getMessage());
	  	    }
  	    }
        
  	    Log.d(LOG_TAG,
  	    		String.format("handleSocketResponse code - %s result - %s", command, code == RESULT_OK), 5);	    	
  	    
        // This switch uses the code carried by the broadcast, not codeSocketRequest, so each reply
        // is parsed by the request that produced it.
        if(code == RESULT_OK){
  	    	
            switch(command){
            	case "gck":{

            		Log.d(LOG_TAG, "GET_CORP_KEY result - "+result, 3);

            		String resStr = result;

        			// Each line is split on "=", and only the text between the first and second
        			// "=" is read as the value.
        			String[] strArr = resStr.split("\n");

        			if(strArr.length > 0){
        				int kol = 0;

        				String corpKey= "";

        				for(kol=0; kol < strArr.length; kol++){
        					String[] keyVal = strArr[kol].split("=");

        					switch(keyVal[0]){
        					case "key":{
        						corpKey = keyVal[1];
        						break;
        					}

        					case "total":{try{corporativeTotal = Integer.parseInt(keyVal[1]);}catch(Exception e){}
        						break;
        					}

        						default:{
        							Log.d(LOG_TAG,
        									String.format("S_GET_CORP_KEY unknown key - %s", strArr[kol]));
        						}
        					}
        				}


			        	// The returned key is shown, saved as the corporate key, and marked as
			        	// received for this account, which stops onCreate from asking for it
			        	// again; the sync then loads its numbers.
			        	final EditText editText = (EditText)findViewById(R.id.key);
						editText.setText(corpKey);

						Crm.saveCorporateKey(this, corpKey);

			        	//clear
			        	corporativeUserUsed = 0;

			        	GoogleHelper.getInstance();
			        	// Marks the corporate purchase as turned into a key for this account,
			        	// which stops onCreate from calling getCorpKey again.
			        	Crm.savePrefsByKey(BillingActivity.this, "recognizeCorpBuyDone"+GoogleHelper.getEmailAccount().toLowerCase(), 1);

						// Loads the new key's numbers, through Billing for type "0" or a "122"
						// request otherwise.
						doSync();

        			}

            		break;
            	}

            	// Handled exactly like the "gck" reply above.
            	case "sck":{

            		Log.d(LOG_TAG, "SEEK_CORP_KEY result - "+result, 3);

            		String resStr = result;

        			String[] strArr = resStr.split("\n");

        			if(strArr.length > 0){
        				int kol = 0;

        				String corpKey= "";

        				for(kol=0; kol < strArr.length; kol++){
        					String[] keyVal = strArr[kol].split("=");

        					switch(keyVal[0]){
        					case "key":{
        						corpKey = keyVal[1];
        						break;
        					}

        					case "total":{try{corporativeTotal = Integer.parseInt(keyVal[1]);}catch(Exception e){}
        						break;
        					}

        						default:{
        							Log.d(LOG_TAG,
        									String.format("SEEK_CORP_KEY unknown key - %s", strArr[kol]));
        						}
        					}
        				}

			        	final EditText editText = (EditText)findViewById(R.id.key);
						editText.setText(corpKey);

						Crm.saveCorporateKey(this, corpKey);

			        	//clear
			        	corporativeUserUsed = 0;

			        	GoogleHelper.getInstance();
			        	Crm.savePrefsByKey(BillingActivity.this, "recognizeCorpBuyDone"+GoogleHelper.getEmailAccount().toLowerCase(), 1);

        				doSync();
        			}

            		break;
            	}

            	case "anu":{

            		Log.d(LOG_TAG, "ADD_NEW_USER result - "+result, 3);

            		String resStr = result;

        			String[] strArr = resStr.split("\n");

        			if(strArr.length > 0){
        				int kol = 0;

        				String billingStr = "";

        				for(kol=0; kol < strArr.length; kol++){
        					String[] keyVal = strArr[kol].split("=");

        					switch(keyVal[0]){
        					case "billing":{
        						billingStr = keyVal[1];
        						break;
        					}

        						default:{
        							Log.d(LOG_TAG,
        									String.format("ADD_NEW_USER unknown key - %s", strArr[kol]));
        						}
        					}
        				}

        				// Only a returned billing type of "0" triggers a Billing sync after the
        				// account change.
        				if("0".equalsIgnoreCase(billingStr)){
        					doSyncChangeUser();
        				}

        			}

            		break;
            	}

            		case "pup":{

            			Log.d(LOG_TAG, "key PUT_PURCHASE ", 3);
						// For billing type "1" the running flag is cleared early so that doSync
						// can start its "122" request, which startSocketRequest would otherwise
						// refuse.
						if("1".equalsIgnoreCase(CrmData.getBillingType())){
							isSocketRequestRunning = false;
							doSync();
						}

            			 break;
            			}

            		case "usc":{

            			Log.d(LOG_TAG, "GET_USE_CUPON result - "+result, 3);

            			String resStr = result;

            			String[] strArr = resStr.split("\n");

            			if(strArr.length > 0){
            				int kol = 0;

            				// Defaults to "1". A "billing" line changes it, with every value other
            				// than "1" stored as "0", and it is also written to CrmData.
            				String billingStr = "1";

            				int usCount = 0;
            				int totalC = 0;

            				for(kol=0; kol < strArr.length; kol++){
            					String[] keyVal = strArr[kol].split("=");

            					switch(keyVal[0]){

            					case "cupon":{
        							try{
        								Utils.strToInt(keyVal[1], -1);
        							}catch(Exception e){
        							}
            						break;
            					}

            					case "used":{
            						try{
                						usCount = Integer.parseInt(keyVal[1]);
                					}catch(Exception e){
                					}
            						break;
            					}

            					case "total":{
        							try{
        								totalC = Utils.strToInt(keyVal[1], -1);
        							}catch(Exception e){
        							}
            						break;
            					}

            					// Normalises the server value: anything but "1" becomes "0".
            					// CrmData is written only when the value changes.
            					case "billing":{
        							billingStr = keyVal[1];

        							if(!"1".equalsIgnoreCase(billingStr)){
        								billingStr = "0";
        							}

        							// global remember billing version
        							Utils.strToInt(billingStr, 0);

        							if(!CrmData.getBillingType().equals(billingStr)){
        								CrmData.setBillingType(billingStr);
        							}

            						break;
            					}

            						default:{
            							Log.d(LOG_TAG,
            									String.format("use coupon unknown key - %s", strArr[kol]));
            						}
            					}
            				}

            				// Type "1" with non-negative counts applies the coupon's used and
            				// total counts directly. For example, used=3 and total=50 leave 47
            				// shown after Update. Type "0" rejects the coupon with a message
            				// instead.
            				if(!(usCount < 0 || totalC < 0) && "1".equalsIgnoreCase(billingStr)){

            					Billing.getBillingPtr().setTotalCount(totalC);
            					Billing.getBillingPtr().setUsedCount(usCount);

                            	Toast.makeText(BillingActivity.this, getString(R.string.cupon_accepted), Toast.LENGTH_LONG).show();

            				}else if("0".equalsIgnoreCase(billingStr)){
            					// Stores type "0" again and redraws, so that the screen follows
            					// the older billing type.
            					Log.d(LOG_TAG, String.format("use coupon old billing!"));

            					CrmData.setBillingType(billingStr);

            					Toast.makeText(BillingActivity.this, getString(R.string.server_error_activate_coupon), Toast.LENGTH_LONG).show();
            					Update();
            				}
            			}

                		break;
                	}

            	// Reads the key status and usage numbers. Usage and total default to -1 and 0 when
            	// their lines are missing, and owner, used_all, expire and billing change the
            	// fields as they are read.
            	case "122":{

            		Log.d(LOG_TAG, "GET_USER_DATA result - "+result, 3);

            		String resStr = result;

        			String[] strArr = resStr.split("\n");
        			if(strArr.length > 0){

        				int kol = 0;


        				// -1 stays when no "used" line arrives; Update then hides the used title.
        				int usCount = -1;
        				int totalC = 0;

        				int keyValue = -1;

        				for(kol=0; kol < strArr.length; kol++){
        					String[] keyVal = strArr[kol].split("=");

        					switch(keyVal[0]){
        					case "key":{
        						try{
        							keyValue = Integer.parseInt(keyVal[1]);
        						}catch(Exception e){
    							}

        						break;
        					}

        					case "used":{
        						try{
            						usCount = Integer.parseInt(keyVal[1]);
            					}catch(Exception e){
            					}
        						break;
        					}

        					case "total":{
        						try{
        							totalC = Integer.parseInt(keyVal[1]);
        						}catch(Exception e){
    							}
        						break;
        					}

        					case "owner":{

        							corporativeKeyOwner = keyVal[1].equalsIgnoreCase("true");

        						break;
        					}

        					case "used_all":{
        							try{
        								corporativeAllUsed = Integer.parseInt(keyVal[1]);
        							}catch(Exception e){
        							}
        						break;
        					}

        					case "expire":{
        							try{
        								corporativeKeyExpire = keyVal[1];
        							}catch(Exception e){
        							}
        						break;
        					}

        					case "find":{
        						break;
        					}

        					case "billing":{
        							String billingStr = keyVal[1];

        							if(!"1".equalsIgnoreCase(billingStr)){
        								billingStr = "0";
        							}

        							// global remember billing version

        							if(!CrmData.getBillingType().equalsIgnoreCase(billingStr)){
        								CrmData.setBillingType(billingStr);
        							}

            						break;
            					}

        						default:{
        							Log.d(LOG_TAG, String.format("getUserData unknown key - %s", strArr[kol]));
        						}
        					}
        				}

        				// A key value of 10 or more counts as valid. If no key is stored yet, the
        				// text typed in the key field is saved and a toast confirms it. The usage
        				// numbers are stored only for a valid key.
        				if(keyValue >= 10){ //valid key green
        					if(!Crm.isCorporateUser(BillingActivity.this)){
        						Log.d(LOG_TAG, String.format("getUserData saving key ..."));

        						Crm.saveCorporateKey(BillingActivity.this, ((EditText)findViewById(R.id.key)).getText().toString());

        						Toast.makeText(BillingActivity.this, getString(R.string.corp_key_accepted), Toast.LENGTH_SHORT).show();
        				}

        				// Only a valid key updates the used and total counts.
        				corporativeUserUsed = usCount;
                    	corporativeTotal = totalC;
        			}
           		}

                break;
                }

            	default:
            		Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", command), 5);
	        }

    		// Every successful reply, whatever its command, frees the request slot and redraws.
    		isSocketRequestRunning = false;
    		Update();
			onUpdate();

        } else{
        	//handle EC_ERROR

        	if(code == 0){
        		// Code 0 means this server failed, so the request moves on to the next one without
        		// redrawing.
        		tryLaunchNextSocketRequest();
	    		  return;
        	}


        	Log.d(LOG_TAG, String.format(
        			"getSocketConnectResult STOP -  Id - (%d); our client error - (%s) - dont continue!", id, result), 1);

        	isSocketRequestRunning = false;
			onUpdate();

			if(TextUtils.isEmpty(result)){
    			return;
    		}

        	String errCode = result;

			// Results shorter than 4 characters are treated as error codes: "013" triggers a sync,
			// "025" shows the coupon error, and other codes are only logged. Longer results are
			// shown to the user as they are.
			if (errCode.length() < 4) {

				switch (errCode) {
					case "013":{
						doSync();
						break;
					}

					case "025":
						Toast.makeText(this, R.string.server_error_activate_coupon, Toast.LENGTH_LONG).show();
						break;
					default:
						Log.d(LOG_TAG,
								String.format("getSocketConnectResult unhundl error code - (%s)", errCode), 1);
				}

			} else {
				Toast.makeText(BillingActivity.this, errCode, Toast.LENGTH_SHORT).show();
			}
            return;
		}
    }

	/**
	 * The progress bar follows isSocketRequestRunning here, unlike setWaitScreen, which sets it
	 * directly; the soft keyboard is hidden on each call.
	 */
	protected void onUpdate(){
    	
    	try{
    		waitProgressBar.setVisibility(isSocketRequestRunning ? View.VISIBLE : View.GONE);
      	} catch(Exception e){
			Log.e(LOG_TAG, "onUpdate E1: "+e.getMessage());
		}
    	
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume ");
		super.onResume();

        // Amazon data is requested again on each resume, and the readiness flags that onBuyClick
        // checks are set through the setters.
        if(GlobalVariables.isAmazonApk) {
            amazonPrepareData();
        }
	}

    /**
     * Takes id, code and result directly instead of an intent. It chooses the parsing branch by
     * codeSocketRequest, the latest request code, and handles only "gck", "pup" and "122"; other
     * codes redraw without parsing.
     */
    private void socketConnectResult(int id, int code, String result, JSONObject jParam){

		Log.d(LOG_TAG, String.format("getSocketConnectResult id - %d  code - %d - %s",
				id, code, code == RESULT_OK?"OK":"FAIL"), 1);

        //check change server recognition


    	long maxTimeRecogn = 0;
  	    // maxTimeRecogn is read only for the timing log below; it stays 0 when there is no
  	    // manager.
  	    if(oCRServerManager != null){
  		    try{
  		    	maxTimeRecogn = oCRServerManager.getRecognIdTime().getMaxDif();

  		    	int actId = oCRServerManager.getActiveRecognId();

  			    if(id != actId){
  			    	Log.d(LOG_TAG,
  			    			String.format("socketConnectResult -  actId (%d) != (%d) id - ignored", actId, id), 5);
  			    	return;
  			    }
  		    } catch(Exception e){
  			    Log.e(LOG_TAG, "socketConnectResult E1: " + e.getMessage());
	  	    }
  	    }

		// Elapsed time since timeAvbRecogn, shown in debug info alongside the manager's maximum
		// delay.
		String logStopAvBRozp = String.format("Time rozp avb - %d; max delay - %d",
				Calendar.getInstance().getTimeInMillis()-timeAvbRecogn, maxTimeRecogn);

		Log.d(LOG_TAG, "stopAvbRozp - " +
				logStopAvBRozp, 3);

		Utils.showDebugInfo(this, logStopAvBRozp);
        
        if(code == RESULT_OK){

	  	    if(TextUtils.isEmpty(result)){
	  	    	Toast.makeText(BillingActivity.this, "EMPTY RESULT", Toast.LENGTH_SHORT).show();

	  	    } else{

		  	  // Parsed exactly as in handleSocketResponse, except that an empty result shows a
		  	  // toast instead and only Update is skipped.
		  	  switch(codeSocketRequest){
			  	  case "gck":{

			  		  Log.d(LOG_TAG, "key S_GET_CORP_KEY - "+logStopAvBRozp, 3);

			    		String resStr = result;

			    		if(!TextUtils.isEmpty(resStr)){

			    			String[] strArr = resStr.split("\n");

			    			if(strArr.length > 0){
			    				int kol = 0;

			    				String corpKey= "";

			    				for(kol=0; kol < strArr.length; kol++){
			    					String[] keyVal = strArr[kol].split("=");

			    					switch(keyVal[0]){
			    					case "key":{
			    						corpKey = keyVal[1];
			    						break;
			    					}

			    					case "total":{try{corporativeTotal = Integer.parseInt(keyVal[1]);}catch(Exception e){}
			    						break;
			    					}

			    						default:{
			    							Log.d(LOG_TAG,
			    									String.format("S_GET_CORP_KEY unknown key - %s", strArr[kol]));
			    						}
			    					}
			    				}

					        	final EditText editText = (EditText)findViewById(R.id.key);
								editText.setText(corpKey);

					        	Crm.saveCorporateKey(BillingActivity.this, corpKey);

								//clear
					        	corporativeUserUsed = 0;
					        	GoogleHelper.getInstance();
					        	Crm.savePrefsByKey(BillingActivity.this, "recognizeCorpBuyDone"+GoogleHelper.getEmailAccount().toLowerCase(), 1);

								doSync();
			    			}
			    		}

			    		break;
			  	  }

			  	  case "pup":{

			  		  Log.d(LOG_TAG, "key S_PUT_PURCHASE - "+logStopAvBRozp, 3);

                        break;
                        }

			  	  case "122":{

		       		  Log.d(LOG_TAG, "S_GET_USER_DATA result - "+result, 3);

		           		String resStr = result;

		       			String[] strArr = resStr.split("\n");
		       			if(strArr.length > 0){

		       				int kol = 0;


		       				int usCount = -1;
		       				int totalC = 0;

		       				int keyValue = -1;

		       				for(kol=0; kol < strArr.length; kol++){
		       					String[] keyVal = strArr[kol].split("=");

		       					switch(keyVal[0]){
		       					case "key":{
		       						try{
		       							keyValue = Integer.parseInt(keyVal[1]);
		       						}catch(Exception e){
		   							}

		       						break;
		       					}

		       					case "used":{
		       						try{
		           						usCount = Integer.parseInt(keyVal[1]);
		           					}catch(Exception e){
		           					}
		       						break;
		       					}

		       					case "total":{
		       						try{
		       							totalC = Integer.parseInt(keyVal[1]);
		       						}catch(Exception e){
		   							}
		       						break;
		       					}

		       					case "owner":{

		       							corporativeKeyOwner = keyVal[1].equalsIgnoreCase("true");

		       						break;
		       					}

		       					case "used_all":{
		       							try{
		       								corporativeAllUsed = Integer.parseInt(keyVal[1]);
		       							}catch(Exception e){
		       							}
		       						break;
		       					}

		       					case "expire":{
		       							try{
		       								corporativeKeyExpire = keyVal[1];
		       							}catch(Exception e){
		       							}
		       						break;
		       					}

		       					case "find":{
		       						break;
		       					}

		       					case "billing":{
     							String billingStr = keyVal[1];

     							if(!"1".equalsIgnoreCase(billingStr)){
     								billingStr = "0";
     							}

     							// global remember billing version

     							if(!CrmData.getBillingType().equalsIgnoreCase(billingStr)){
     								CrmData.setBillingType(billingStr);
     							}

         						break;
         					}

		       						default:{
		       							Log.d(LOG_TAG, String.format("scr getUserData unknown key - %s", strArr[kol]));
		       						}
		       					}
		       				}

		       				if(keyValue >= 10){ //valid key green
		       					if(!Crm.isCorporateUser(BillingActivity.this)){
		       						Log.d(LOG_TAG, String.format("getUserData saving key ..."));

		       						Crm.saveCorporateKey(BillingActivity.this, ((EditText)findViewById(R.id.key)).getText().toString());

		       						Toast.makeText(BillingActivity.this, getString(R.string.corp_key_accepted), Toast.LENGTH_SHORT).show();
		       				}

		       				corporativeUserUsed = usCount;
		                   	corporativeTotal = totalC;
		       			}
		          		}

	  			  	break;
			  	  }

		  	    default:
		  	    	break;
	  	    	} // end switch

				// Runs only for a non-empty result; the flag reset below runs either way.
				Update();
	  	    }
	  	    
	        isSocketRequestRunning = false;
			onUpdate();
		} else {
            // As in handleSocketResponse, code 0 retries the next server and other codes stop.
            // Here any non-empty error text is shown as a toast with no code lookup.
            if (code == 0) { // avb returned false
                tryLaunchNextSocketRequest();
                return;
            }

            Log.d(LOG_TAG, String.format(
                    "getSocketConnectResult STOP -  Id - (%d); our client error - (%s) - dont continue!",
                    id, result), 1);

            isSocketRequestRunning = false;
			onUpdate();

            if (TextUtils.isEmpty(result)) {

                return;
            }

            Toast.makeText(BillingActivity.this, result, Toast.LENGTH_SHORT).show();

        }
    }
	
    /**
     * Sends one request through a new OCRServerManager. An empty account email stops it with a
     * toast. The code and param are stored first, so a call made while another request runs
     * replaces them and sends nothing.
     */
    private void startSocketRequest(String code, String param){

		Log.d(LOG_TAG, "startSocketRequest " + code, 3);

        String tokMail = GoogleHelper.getEmailAccount();

        if(TextUtils.isEmpty(tokMail)){
            Toast.makeText(BillingActivity.this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return;
        }

        codeSocketRequest = code;
        paramSocketRequest = param;

        // Because the fields were already overwritten, the running request's reply is later
        // matched by handleSocketResponse through its own req_code, not through these fields.
        if(isSocketRequestRunning){
			return;
        }

  	    HashMap<String, String> variableMap = new HashMap<String, String>();

        variableMap.put("code", codeSocketRequest);

        // The map goes to OCRServerManager as the request's code, timeout and param entries; codes
        // not listed in the switch are sent with no param.
        variableMap.put("timeout", "3");

        switch(codeSocketRequest){
            case "gck":
            case "pup":
            case "sck":
            case "usc":{
                variableMap.put("param", paramSocketRequest);
                break;
            }

            // For "anu" the stored param is sent as the key line, along with the email, the owner
            // name ("unkn" when empty) and fixed descr and new_user lines.
            case "anu":{
                Log.d(LOG_TAG, "startSocketRequest email " + tokMail, 3);

                String ownerName = Utils.getOwnerName(this);

                variableMap.put("param", String.format("email=%s\n"+
                                "key=%s\n"+
                                "name=%s\n"+
                                "descr=Android BillingActivity change User\n"+
                                "new_user=0", tokMail, paramSocketRequest,
                        TextUtils.isEmpty(ownerName) ? "unkn" : ownerName));
                break;
            }

            // For "122" the stored param is sent as the key, together with the email, CRM type and
            // current billing type.
            case "122":{
                variableMap.put("param", String.format("email=%s\n"+
                                "key=%s\n"+
                                "type_crm=%s\n"+
                                "billing=%s\n", tokMail, paramSocketRequest,
                        Crm.getTypeCrmFromSet(BillingActivity.this), CrmData.getBillingType()));
                break;
            }

            default:
                break;
        }

  		oCRServerManager = new OCRServerManager(this, variableMap, null, null);
  	 	    	
	    // If the manager cannot start, the flag stays false and the screen is not changed, so a
	    // later call can try again.
	    if(!oCRServerManager.startSocketRequest()){
	    	return;
	    }

        timeAvbRecogn = Calendar.getInstance().getTimeInMillis();

        // Set only after a successful start; replies clear it through handleSocketResponse or
        // endSocketReq.
        isSocketRequestRunning = true;

		Log.d(LOG_TAG, "startSocketRequest " + isSocketRequestRunning, 3);
	        
	    onUpdate();

    }

    /**
     * Wires the Amazon callback into an AmazonIapManager, wraps that in an
     * AmazonPurchasingListener and registers it. The mode is logged as sandbox when
     * LicensingService reports "SANDBOX".
     */
    private void setupAmazonIAPOnCreate(){
        Log.d(LOG_TAG, "setupAmazonIAPOnCreate", 3);

        final AmazonIapManager.AmazonIapManagerCallbackListener amazonIapManagerCallbackListener = new AmazonIapManager.AmazonIapManagerCallbackListener() {
            @Override
            public void callback(AmazonIapManager.PurchaseResult result, String resultJson) {

                Log.d(LOG_TAG, "amazon purchase callback: " + result + "  result = " + resultJson, 3);
					setWaitScreen(false);

					String message = "";
					boolean showLongToast = false;

                // Every result first clears the wait screen. Failure results show a long toast
                // with the result name. LEFT_EVENT shows nothing, and any other result shows a
                // toast with an empty message.
                switch (result){
                    case ALREADY_PURCHASED:
                        message = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "ALREADY PURCHASED");
							showLongToast = true;
                        break;
                    case INVALID_SKU:
                        message = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "INVALID SKU");
							showLongToast = true;
                        break;
                    case FAILED:
                        message = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "FAILED");
							showLongToast = true;
                        break;
                    case NOT_SUPPORTED:
                        message = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "NOT SUPPORTED");
							showLongToast = true;
                        break;
                    // A success needs a SKU in the result JSON. If it is missing, the exception
                    // message is shown, and nothing is booked.
                    case SUCCESSFUL:{

                        String sku;

                        try {
                            // An empty string means the JSON could not be parsed or had no "sku".
                            sku = getSkuFromAmazonPurchaseResult(resultJson);

                            if (TextUtils.isEmpty(sku)) {
                                throw new Exception(getString(R.string.toast_amazon_sku_empty));
                            }
                        } catch (Exception e){
                            Log.e(LOG_TAG, "amazon purchase callback: " + e.getMessage());
                            message = e.getMessage();
							showLongToast = true;
                            break;
                        }

                        // errors after the sku is known are only logged
                        try {
                            // Booked like a Google purchase, but with only a redraw and a sync
                            // afterwards, no server purchase report.
                            if (Billing.getBillingPtr().Bought(sku)) {

                                Utils.sendStatistic(mTracker, "Buy", "Amazon", null, 1L);

                                Update();
                                doSync();

                            }
                        } catch (Exception e){
                            Log.e(LOG_TAG, "amazon purchase callback: " + e.getMessage());
                            message = e.getMessage();
                        }

                        break;
                    }
                    case LEFT_EVENT:
						
                        break;
                    default:
							showLongToast = true;
                        break;
                }

					// Only messages with showLongToast set are shown.
					if(showLongToast) {
						Toast.makeText(BillingActivity.this, message, Toast.LENGTH_LONG).show();
					}

            }
        };

        AmazonIapManager amazonIapManager = new AmazonIapManager(this, amazonIapManagerCallbackListener);

        AmazonPurchasingListener amazonPurchasingListener = new AmazonPurchasingListener(amazonIapManager);

        // Registered with the application context.
        PurchasingService.registerListener(this.getApplicationContext(), amazonPurchasingListener);

        Log.d(LOG_TAG, "IS_SANDBOX_MODE:" + "SANDBOX".equals(LicensingService.getAppstoreSDKMode()), 3);
    }

    /**
     * Returns the "sku" value of the JSON, or an empty string for missing, empty or unparsable
     * input, so callers need only an emptiness check.
     */
    private String getSkuFromAmazonPurchaseResult(String resultJson){
        String strRet = "";

        try {
            JSONObject jsonObject = new JSONObject(resultJson);
            String sku = jsonObject.optString("sku");

            if (!TextUtils.isEmpty(sku)) {
                strRet = sku;
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "getSkuFromAmazonPurchaseResult sku Error" + e.getMessage());
        }

        return strRet;
    }

    /**
     * Used after an account change. It only syncs for billing type "0"; for other types the "anu"
     * reply has already updated the server side.
     */
    private void doSyncChangeUser(){

		String bType = CrmData.getBillingType();
		Log.d(LOG_TAG, "doSyncChangeUser billing: " + bType, 3);

		if ("0".equalsIgnoreCase(bType)) {

			// On a started sync, it records the time under "tm_last_rcgn_click", shows the wait
			// screen and sets the count to "?" until getResSync reports back.
			if (Billing.getBillingPtr().sync(this, getResSync)) {
				Crm.savePrefsByKey(BillingActivity.this, "tm_last_rcgn_click",
						Calendar.getInstance().getTimeInMillis());

				setWaitScreen(true);

				((TextView) findViewById(R.id.totalCount)).setText("?");
			}
		}
    }
    


	private void doSync(){

		String bType = CrmData.getBillingType();
		Log.d(LOG_TAG, "doSync billing: " + bType, 3);

		// Type "0" syncs through Billing with getResSync; any other type asks the server with a
		// "122" request for "universal_key".
		if("0".equalsIgnoreCase(bType)){
			if(Billing.getBillingPtr().sync(this, getResSync)){
				Crm.savePrefsByKey(this, "tm_last_rcgn_click",
						Calendar.getInstance().getTimeInMillis());

				setWaitScreen(true);

				((TextView)findViewById(R.id.totalCount)).setText("?");
			}
		} else{
			// Skipped when socket access is not allowed, and refused by startSocketRequest while
			// another request is running.
			if(Utils.isSocketRequestAccess(this)){
				startSocketRequest("122", "universal_key");
			}
		}
	}

    private void amazonPrepareData(){

			Log.d(LOG_TAG, "amazonGetUser: call getUserData", 3);
			// Asks Amazon for user data, for purchase updates from the last stored position
			// (false), and for product data for the current page's SKUs. The replies go to the
			// registered AmazonPurchasingListener.
			PurchasingService.getUserData();
			PurchasingService.getPurchaseUpdates(false);
			Log.d(LOG_TAG, "amazonGetUser: getPurchaseUpdates", 3);

			String[] skuStrings = Billing.skusBiz;

			if(Crm.isBillingCorpPricePage(BillingActivity.this)){
				skuStrings= Billing.skusCorp;
			}

			// A set of every SKU on the current page, passed as the product data request.
			Set<String> productSkus = new HashSet<String>(skuStrings.length);

			for(int i = 0; i < skuStrings.length; i++){
				productSkus.add(skuStrings[i]);
			}

        	PurchasingService.getProductData(productSkus);
    	}

	/**
	 * The account row is shown only once GoogleHelper reports an initial email, and it shows the
	 * instance's current account.
	 */
	private void showGoogleAcc(){
		if(GoogleHelper.isEmailInitial()){
			findViewById(R.id.ll_google_acc).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.google_acc)).setText(GoogleHelper.getInstance().getEmailAccount());
		} else{
			findViewById(R.id.ll_google_acc).setVisibility(View.GONE);
		}
	}
}
