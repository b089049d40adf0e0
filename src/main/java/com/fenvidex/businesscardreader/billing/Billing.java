/*
 * Keeps one shared Billing object holding the credit counts. A count of -1 means unknown until
 * sync, a purchase or the setters fill it. sync reads the counts from a Cognito dataset and
 * assigns them on the main thread before notifying the listener. Bought raises the total after a
 * store purchase and, for billing type "0", writes it back to the same dataset. The static
 * buyCount and buyCorpCount keep the latest purchase. purchaseFile links Bought to
 * anazonTransferPurchaseFile, which uploads the record Bought wrote.
 */
package com.fenvidex.businesscardreader.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.fenvidex.businesscardreader.AmazonUtil;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.GlobalVariables;
import com.fenvidex.businesscardreader.GoogleHelper;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;
import com.fenvidex.businesscardreader.billing.utils.SkuDetails;

import java.util.List;

/**
 * The user's recognition credits: used and total, -1 while unknown. Billing type "0" keeps them
 * in the account's Cognito dataset (sync); type "1" on the vendor's server, whose "122" reply
 * sets them through setTotalCount/setUsedCount.
 */
public class Billing {
    private static final String LOG_TAG = "Billing";
    private static final String DATASET = "billing";
    private static final String BUCKET_SUB_DIR_PURCHASES = "purchases/";

    public interface GetResultSyncListener {
        void isSyncSucc(boolean result);

        void needResync();
    }

    /**
     * Bought accepts a sku only if it appears here or in skusCorp, compared ignoring case.
     */
    public static String[] skusBiz = {"5bizcards", "100bizcards", "200bizcards", "500bizcards", "1000bizcards"};
    public static String[] skusCorp = {"1000bcorp", "2500bcorp", "5000bcorp", "8000bcorp"};
    /**
     * Credit amounts for skusCorp, matched by index, so both arrays must keep the same length and
     * order.
     */
    public static int[] skusCorpValues = {1000, 2500, 5000, 8000};
    public static SkuDetails skuDetails;

    /**
     * Created on the first getBillingPtr call.
     */
    private static Billing billing;
    private static int buyCount = 0;
    private static int buyCorpCount = 0;
    /**
     * -1 means not yet known. isCanRecognize refuses while either count is -1.
     */
    private long totalCount = -1;
    private long usedCount = -1;
    /**
     * Path of the purchase record Bought wrote last. While it is empty the upload does nothing.
     */
    private String purchaseFile = "";

    public static Billing getBillingPtr() {
        if (billing == null)
            billing = new Billing();
        return billing;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public long getUsedCount() {
        return usedCount;
    }

    public void setTotalCount(int total) {
        totalCount = total;
    }

    public void setUsedCount(int used) {
        usedCount = used;
    }

    /** Credits remain; otherwise the user is told. */
    public boolean isCanRecognize(Context context) {
        // Example: total 100 and used 99 leave 1 credit and pass. Used 100 leaves 0, so the toast
        // is shown.
        if (totalCount >= 0 && usedCount >= 0 && totalCount - usedCount > 0)
            return true;
        Toast.makeText(context, R.string.no_credits, Toast.LENGTH_LONG).show();
        return false;
    }

    /** Billing type "0": reads the counts from the Cognito dataset; the listener gets the outcome. */
    public boolean sync(Context context, final GetResultSyncListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        try {
            final Dataset dataset = AmazonUtil.getSyncManag(context).openOrCreateDataset(DATASET);
            // The return value only tells whether the sync could be started. Its outcome reaches
            // the listener later, on the main thread.
            dataset.synchronize(new Dataset.SyncCallback() {
                @Override
                public void onSuccess(Dataset set, List<Record> updated) {
                    // Values are read here but assigned only in the main-thread post. Records that
                    // strToInt cannot read fall back to 0.
                    final boolean resync = "1".equals(set.get("billing"));
                    final long total = Utils.strToInt(set.get("total"), 0);
                    final long used = Utils.strToInt(set.get("used"), 0);
                    main.post(() -> {
                        totalCount = total;
                        usedCount = used;
                        GlobalVariables.lastTimeSyncSucc = System.currentTimeMillis();
                        if (listener != null) {
                            // When the dataset's "billing" record is "1", needResync is called
                            // first, then isSyncSucc(true).
                            if (resync)
                                listener.needResync();
                            listener.isSyncSucc(true);
                        }
                    });
                }

                @Override
                public boolean onConflict(Dataset set, List<SyncConflict> conflicts) {
                    // Each conflict is settled in favour of the server's record, so local values
                    // lose.
                    for (SyncConflict conflict : conflicts)
                        set.resolve(java.util.Collections.singletonList(conflict.resolveWithRemoteRecord()));
                    return true;
                }

                @Override
                public boolean onDatasetDeleted(Dataset set, String datasetName) {
                    return true;
                }

                @Override
                public boolean onDatasetsMerged(Dataset set, List<String> datasetNames) {
                    return true;
                }

                @Override
                public void onFailure(DataStorageException dse) {
                    Log.e(LOG_TAG, "sync E: " + dse.getMessage());
                    // The counts stay as they were, possibly -1.
                    main.post(() -> {
                        if (listener != null)
                            listener.isSyncSucc(false);
                    });
                }
            });
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "sync E: " + e.getMessage());
            return false;
        }
    }

    /** Records a purchase of sku; false for an unknown sku. */
    public boolean Bought(String sku) {
        Context context = BaseBusinessCardReaderApplication.getAppContext();
        // The count comes from hidePartStr with a digits-then-non-digit pattern. If the result
        // does not parse as a number, strToInt gives -1 and the sku is refused.
        int count = Utils.strToInt(Utils.hidePartStr(sku, "^(\\d+)(\\D.*)", 2, ""), -1);
        boolean corp = indexOf(skusCorp, sku) >= 0;
        if (count <= 0 || (!corp && indexOf(skusBiz, sku) < 0))
            return false;
        // Corporate packs only record their amount in buyCorpCount; the user's own counts are
        // untouched.
        if (corp) {
            buyCorpCount = skusCorpValues[indexOf(skusCorp, sku)];
        } else {
            buyCount = count;
            // Unknown counts start from zero. Example: total -1 plus a 100-credit pack gives 0 +
            // 100 = 100, and used -1 becomes 0.
            totalCount = Math.max(0, totalCount) + count;
            usedCount = Math.max(0, usedCount);
            // Only the total is written to the dataset. A failure is logged and the purchase still
            // counts locally.
            if ("0".equals(CrmData.getBillingType())) {
                try {
                    AmazonUtil.getSyncManag(context).openOrCreateDataset(DATASET).put("total", Long.toString(totalCount));
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Bought dataset E: " + e.getMessage());
                }
            }
        }
        // The file name holds the time in milliseconds, the sku and the account email, so records
        // of different purchases get different names.
        purchaseFile = Log.storageOnSdCardDeviceInfo(context, String.format("%d_purchase_%s_%s.txt",
                System.currentTimeMillis(), sku, GoogleHelper.getEmailAccount()));
        Log.d(LOG_TAG, "Bought " + sku, 3);
        return true;
    }

    /** Uploads the record of the last purchase. */
    public void anazonTransferPurchaseFile() {
        // Nothing is uploaded before a purchase, or while the account helper does not exist.
        if (TextUtils.isEmpty(purchaseFile) || GoogleHelper.getInstance() == null)
            return;
        try {
            GoogleHelper.getInstance().doTransfer(BUCKET_SUB_DIR_PURCHASES + " " + purchaseFile,
                    new Log.UploadAmazonListener(), null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "anazonTransferPurchaseFile E: " + e.getMessage());
        }
    }

    public static int getBuyCount() {
        return buyCount;
    }

    public static int getBuyCorpCount() {
        return buyCorpCount;
    }

    /**
     * Marks both counts unknown again, so isCanRecognize refuses until the next sync, purchase or
     * setter call.
     */
    public static void countsToMinusOne() {
        getBillingPtr().totalCount = -1;
        getBillingPtr().usedCount = -1;
    }

    private static int indexOf(String[] skus, String sku) {
        for (int i = 0; i < skus.length; i++) {
            if (skus[i].equalsIgnoreCase(sku))
                return i;
        }
        return -1;
    }
}
