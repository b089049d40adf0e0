/*
 * Keeps process-wide, lazily created AWS clients that share one Cognito credentials provider, and
 * tracks the expiry of the Google token given to that provider. getCredProvider creates the
 * provider on first use. The S3 client, sync manager and transfer utility are built from it
 * directly or through the S3 client, so they use the same identity. addToken swaps in a newer
 * login, refreshes credentials, records the expiry and sets a flag that isTokenChanged reads once.
 * Other helpers delete an S3 object, format byte counts, copy a content URI to a private file and
 * fill a transfer-progress map.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AmazonUtil {
	private static final String LOG_TAG = "AmazonUtil";
	/**
	 * Set only by a successful addToken and cleared by isTokenChanged or by the next addToken
	 * call.
	 */
	private static boolean isTokenChanged = false;
	/**
	 * Expiry of the accepted token in epoch milliseconds; 0 means no token yet, so the first
	 * future expiry passes the check in addToken.
	 */
	private static long expirationTime = 0;

	/**
	 * Read-and-clear: returns true once after a successful addToken, then false until another
	 * token is accepted.
	 */
	public static boolean isTokenChanged() {
		boolean res = isTokenChanged;
		isTokenChanged = false;
		return res;
	}


	/**
	 * The clients are built with the application context, so these statics do not hold on to an
	 * activity.
	 */
	static private CognitoCachingCredentialsProvider sCredProvider;
	static private AmazonS3Client sS3Client;
	static private TransferUtility sTransferUtility;
	static private CognitoSyncManager sSyncManag;
	/**
	 * Login map key under which the Google ID token is passed to Cognito.
	 */
	private static final String PROVIDER = "accounts.google.com";

	private static CognitoCachingCredentialsProvider getCredProvider(
			Context context) {
		if (sCredProvider == null) {
			Log.d(LOG_TAG, "POOL_ID - "
					+ Utils.hidePartStr(GlobalVariables.encryptPoolId,
							"(^.*:\\w{3})(.*)(\\w{3}$)", 2, "-XX-XX-XX-"), 1);
			sCredProvider = new CognitoCachingCredentialsProvider(
					context.getApplicationContext(),
					GlobalVariables.encryptPoolId,
					Constants.AMAZON_REGION);
			Log.i(LOG_TAG, "getCredProvider", 1);
		}
		return sCredProvider;
	}

	public static AmazonS3Client getS3Client(Context context) {
		if (sS3Client == null) {
			sS3Client = new AmazonS3Client(
					getCredProvider(context.getApplicationContext()));
		}
		return sS3Client;
	}

	public static CognitoSyncManager getSyncManag(Context context) {
		if (sSyncManag == null) {
			sSyncManag = new CognitoSyncManager(context.getApplicationContext(),
					Constants.AMAZON_REGION,
					getCredProvider(context.getApplicationContext()));
		}
		return sSyncManag;
	}


	/**
	 * When no provider exists, creating one counts as success without calling refresh; an
	 * exception from refresh is logged and gives false.
	 */
	public static boolean refreshCognitoCachingCredentialsProvider(
			Context context) {
		try {
			if (sCredProvider == null) {
				Log.d(LOG_TAG,
						"refreshCognitoCachingCredentialsProvider sCredProvider == null");
				getCredProvider(context);
				return true;
			}
			sCredProvider.refresh();
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "refreshCognitoCachingCredentialsProvider E "
					+ e.getMessage());
		}
		return false;
	}

	public static TransferUtility getTransferUtility(Context context) {
		if (sTransferUtility == null) {
			sTransferUtility = new TransferUtility(getS3Client(context
					.getApplicationContext()), context.getApplicationContext());
		}
		return sTransferUtility;
	}

	/**
	 * Returns "" when there is neither a provider nor a context, or when the lookup throws.
	 */
	public static String getIdentityId(Context context) {
		try {
			if (sCredProvider == null) {
				if (context != null) {
					getCredProvider(context);
				} else {
					Log.e(LOG_TAG, "getIdentityId sCredProvider dont initial");
					return "";
				}
			}
			return sCredProvider.getIdentityId();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getIdentityId E:" + e.getMessage());
		}
		return "";
	}

	public static boolean addToken(Context context, String token,
			long expirInMilisec) {
		// Cleared first, so a rejected token leaves isTokenChanged() false.
		isTokenChanged = false;
		if (sCredProvider == null) {
			if (context != null) {
				getCredProvider(context);
			} else {
				Log.e(LOG_TAG, "addToken sCredProvider dont initial");
				return false;
			}
		}

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yy.MM.dd HH:mm:ss.SSS", Locale.US);
		String msg = String.format(
				"curr time: %s  token expir: %s  new token: %s",
				formatter.format(calendar.getTime()),
				formatter.format(expirationTime),
				formatter.format(expirInMilisec));
		// Accepts only an expiry strictly later than the stored one and not already past. A stored
		// 1000 and a new 1000 is rejected, and a new 2000 at current time 3000 is rejected too.
		if (expirInMilisec > expirationTime
				&& expirInMilisec >= calendar.getTimeInMillis()) {
			Log.i(LOG_TAG, "addToken all condition good \n" + msg);
			Map<String, String> logins = sCredProvider.getLogins();
			if (logins == null)
				logins = new HashMap<String, String>();
			// Cached credentials are cleared before the new login is installed, so the refresh
			// gets credentials for this token rather than reusing old ones.
			sCredProvider.clear();
			logins.clear();
			logins.put(PROVIDER, token);
			sCredProvider.withLogins(logins);
			sCredProvider.refresh();
			expirationTime = expirInMilisec;
			String identityId = sCredProvider.getIdentityId();
			Log.i(LOG_TAG, "addToken IdentityId " + sCredProvider.getIdentityId());
			// Stores eight characters, indices 10 to 17, of an identity id longer than 20
			// characters under "part_idpool".
			if (!TextUtils.isEmpty(identityId) && identityId.length() > 20)
				Crm.savePrefsByKey(context, "part_idpool", identityId.substring(10, 18));
			isTokenChanged = true;
			return true;
		} else {
			Log.i(LOG_TAG, "addToken time incorect \n" + msg);
		}
		return false;
	}

	/**
	 * True only while the stored expiry is in the future, so it is false before any token has been
	 * accepted.
	 */
	public static boolean expirationToken() {

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy.MM.dd HH:mm:ss", Locale.US);
		String msg = String.format("curr time: %s  token expir: %s",
				formatter.format(calendar.getTime()),
				formatter.format(expirationTime));
		Log.d(LOG_TAG, "expirationToken \n" + msg, 1);
		return expirationTime > calendar.getTimeInMillis();
	}



	/**
	 * Builds the S3 client itself if needed; every failure is logged and not thrown, so callers
	 * cannot tell whether the delete succeeded.
	 */
	public static void deleteFile(Context context, String filePath) {
		Log.d(LOG_TAG,
				String.format("deleteFile - %s   %s",
						GlobalVariables.bucketName, filePath), 1);
		if (sS3Client == null) {
			sS3Client = new AmazonS3Client(
					getCredProvider(context.getApplicationContext()));
		}
		try {
			sS3Client.deleteObject(new DeleteObjectRequest(
					GlobalVariables.bucketName, filePath));
		} catch (AmazonServiceException ase) {
			String err = "";
			err += "\nError Message:    " + ase.getMessage();
			err += "\nHTTP Status Code: " + ase.getStatusCode();
			err += "\nAWS Error Code:   " + ase.getErrorCode();
			err += "\nError Type:       " + ase.getErrorType();
			err += "\nError Message:    " + ase.getMessage();
			err += "\nError Message:    " + ase.getMessage();
			Log.e(LOG_TAG, "AmazonDeleteFile - error \n"
					+ "Caught an AmazonServiceException." + err);
		} catch (AmazonClientException ace) {
			String err = "";
			err += "\nError Message:    " + ace.getMessage();
			Log.e(LOG_TAG, "AmazonDeleteFile - error \n"
					+ "Caught an  AmazonClientException." + err);
		} catch (Exception e) {
			Log.e(LOG_TAG, "AmazonDeleteFile - error " + e.getMessage());
		}

	}

	/**
	 * Divides by 1024 once per unit and stops at the first value below 512. 2048 bytes gives "2.00
	 * KB", 1048576 bytes gives "1.00 MB" because 1024 KB is not below 512, and 512 TB or more
	 * gives "". The format follows the default locale, so the decimal mark may be a comma.
	 */
	public static String getBytesString(long bytes) {
		int unit = 1024;
		String[] ar = {"KB","MB","GB","TB"};
		double dRes = bytes;
		for (int i = 0; i < ar.length; i++) {
			dRes = dRes/unit;
			if (dRes < 512) return String.format("%.2f %s",dRes,ar[i]);
		}
		return "";
	}

	/**
	 * Writes to a new file with a random UUID name in the app-private "SampleImagesDir", closes
	 * both streams via try-with-resources, and leaves the file for the caller to delete.
	 */
	public static File copyContentUriToFile(Context context, Uri uri) throws IOException {
		try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
			File file = new File(context.getDir("SampleImagesDir", Context.MODE_PRIVATE), UUID.randomUUID().toString());
			file.createNewFile();
			try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
				Utils.copyStream(inputStream, fileOutputStream);
			}

			return file;
		}
	}

	public static void fillMap(Map<String, Object> map, TransferObserver observer, boolean isChecked) {
		// For example, 512 of 2048 bytes gives 25; with both counts 0 the division is NaN, which
		// the int cast turns into 0.
		int percentage = (int) (observer.getBytesTransferred() * 100.0 / observer.getBytesTotal());
		map.put("id", observer.getId());
		map.put("checked", isChecked);
		map.put("fileName", observer.getAbsoluteFilePath());
		map.put("progress", percentage);
		map.put("bytes", getBytesString(observer.getBytesTransferred()) + "/" + getBytesString(observer.getBytesTotal()));
		map.put("state", observer.getState());
		map.put("percentage", percentage + "%");
	}


}
