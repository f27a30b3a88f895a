/*
 * Runs content-provider writes in a background service. Callers build an intent with
 * ExecutorBuilder, which checks that the action's required extras are present. The service then
 * dispatches on the action to either a batch of ContentProviderOperations or a bulk insert of
 * ContentValues. Each handler runs the write through the ContentResolver. Only when every row or
 * operation took effect does it notify the URIs in EXTRA_NOTIFICATION_URIS and pass the intent to
 * IntentBuilder.sendPostPendingIntents. Outcomes go to a ResultReceiver and to a PendingIntent,
 * where supplied, carrying the task id, the count or results, and any throwable.
 */
package app.sp.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import d.sp.DebugConfig;
import d.sp.ProviderUris;

import app.intent.IntentBuilder;
import app.intent.ServiceLauncher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CPOExecutor extends WakeLockIntentService {

	/**
	 * All action and extra keys below are prefixed with the fully qualified class name.
	 */
	private static final String TAG2 = CPOExecutor.class.getName();

	/**
	 * The two actions onHandleIntent dispatches on; an intent with any other action is ignored.
	 */
	public static final String ACTION_EXECUTE_OPERATIONS = TAG2 + ".EXECUTE_OPERATIONS";
	public static final String ACTION_BULK_INSERT = TAG2 + ".BULK_INSERT";

	/** This will be returned in the {@link #EXTRA_PENDING_INTENT_RESULT} broadcast sent back **/
	public static final String EXTRA_TASK_ID = TAG2 + ".TASK_ID";

	public static final String EXTRA_AUTHORITY = TAG2 + ".AUTHORITY";
	public static final String EXTRA_OPERATIONS = TAG2 + ".OPERATIONS";

	public static final String EXTRA_URI = TAG2 + ".URI";
	public static final String EXTRA_CONTENT_VALUES = TAG2 + ".CONTENT_VALUES";

	/**
	 * Receiver told the outcome with result code 0 when nothing was thrown during the write, 1
	 * otherwise.
	 */
	public static final String EXTRA_RESULT_RECEIVER = TAG2 + ".RESULT_RECEIVER";

	/** For sending broadcasts **/
	public static final String EXTRA_PENDING_INTENT_RESULT = TAG2 + ".PENDING_INTENT_RESULT";
	public static final String EXTRA_NOTIFICATION_URIS = TAG2 + ".NOTIFICATION_URIS";

	public static final String EXTRA_CONTENT_PROVIDER_RESULTS = TAG2 + ".CONTENT_PROVIDER_RESULTS";

	public static final String EXTRA_BULK_INSERT_COUNT = TAG2 + ".BULK_INSERT_COUNT";

	/**
	 * Holds the caught throwable as a Serializable; it is null when the write completed without
	 * throwing.
	 */
	public static final String EXTRA_THROWABLE = TAG2 + ".THROWABLE";

	// Super constructor needed to name worker thread
	public CPOExecutor(String name) {
		super(name);
	}

	// Default constructor is required - name the worker thread
	public CPOExecutor() {
		super(TAG2);
	}

	/**
	 * Handler for {@link #ACTION_BULK_INSERT}
	 */
	protected void handleBulkInsert(Intent intent) {
		// Every Throwable from the write is caught and forwarded to the receivers, so this handler
		// reports failures instead of propagating them.
		final String taskId = intent.getStringExtra(EXTRA_TASK_ID);
		final Uri uri = intent.getParcelableExtra(EXTRA_URI);
		final ArrayList<ContentValues> contentValuesArrayList = intent.getParcelableArrayListExtra(EXTRA_CONTENT_VALUES);
		Throwable throwable = null;
		boolean successfulInsert = false;
		int insertCount = 0;
		try {
			final ContentResolver contentResolver = getContentResolver();
			insertCount = contentResolver.bulkInsert(
					uri,
					contentValuesArrayList.toArray(new ContentValues[contentValuesArrayList.size()]));
			// Success means the provider inserted exactly as many rows as were sent. With 5
			// values, a count of 5 passes. A count of 3 leaves successfulInsert false, so no URIs
			// are notified and no post intents fire, yet the result code is still 0 with count 3.
			successfulInsert = (insertCount == contentValuesArrayList.size());
			if ( successfulInsert ) {
				notifyChangedUris(intent);
			}
		} catch ( Throwable t ) {
			Log.e("D::SP::0.3.0+d", t.getMessage(), t);
			throwable = t;
		}
		// Reporting comes after the try block so receivers hear of failures too; a throwing insert
		// reports count 0 plus the throwable.
		ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
		if ( resultReceiver != null ) {
			Bundle resultData = new Bundle();
			resultData.putString(EXTRA_TASK_ID, taskId);
			resultData.putInt(EXTRA_BULK_INSERT_COUNT, insertCount);
			resultData.putSerializable(EXTRA_THROWABLE, throwable);
			resultReceiver.send((throwable == null)?0:1, resultData);
		}
		PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);
		if ( pendingIntent != null ) {
			// Fill-in intent whose extras are merged into the PendingIntent's own intent when it
			// is sent.
			Intent extras = new Intent()
					.putExtra(EXTRA_TASK_ID, taskId)
					// non-standard broadcast extras
					.putExtra(EXTRA_BULK_INSERT_COUNT, insertCount)
					.putExtra(EXTRA_THROWABLE, throwable);
			try {
				// A send failure, such as a cancelled PendingIntent, is only logged, so the post
				// intents below still go out.
				pendingIntent.send(this, (throwable == null)?0:1, extras);
			} catch (Throwable t) {
				Log.e("D::SP::0.3.0+d", t.getMessage(), t);
			}
		}
		// Post intents run last, after both receivers, and only on full success.
		if ( successfulInsert ) {
			IntentBuilder.sendPostPendingIntents(intent);
		}
	}

	/**
	 * Handler for {@link #ACTION_EXECUTE_OPERATIONS}
	 */
	protected void handleApplyBatch(Intent intent) {
		final String taskId = intent.getStringExtra(EXTRA_TASK_ID);
		final String authority = intent.getStringExtra(EXTRA_AUTHORITY);
		// Operations are applied as one applyBatch call against the given authority.
		final ArrayList<ContentProviderOperation> operationArrayList = intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);
		Throwable throwable = null;
		boolean allOperationsSuccessful = false;
		ContentProviderResult[] contentProviderResults = null;
		try {
			final ContentResolver contentResolver = getContentResolver();
			contentProviderResults = contentResolver.applyBatch(authority, operationArrayList);
			allOperationsSuccessful = true;
			// A result counts as failed when it neither reports affected rows nor returns a URI.
			// An insert result with a URI passes and an update with count 2 passes, but a delete
			// with count 0 fails and stops the scan.
			for ( ContentProviderResult contentProviderResult : contentProviderResults ) {
				if ( (contentProviderResult.count == null || contentProviderResult.count == 0)
						&& contentProviderResult.uri == null ) {
					allOperationsSuccessful = false;
					break;
				}
			}
			if ( allOperationsSuccessful ) {
				notifyChangedUris(intent);
			}
		} catch (Throwable t) {
			Log.e("D::SP::0.3.0+d", t.getMessage(), t);
			throwable = t;
		}
		ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
		if ( resultReceiver != null ) {
			Bundle resultData = new Bundle();
			resultData.putString(EXTRA_TASK_ID, taskId);
			// The results array is null here when applyBatch threw.
			resultData.putParcelableArray(EXTRA_CONTENT_PROVIDER_RESULTS, contentProviderResults);
			resultData.putSerializable(EXTRA_THROWABLE, throwable);
			resultReceiver.send((throwable == null)?0:1, resultData);
		}
		PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);
		if ( pendingIntent != null ) {
			Intent extras = new Intent()
					.putExtra(EXTRA_TASK_ID, taskId)
					// non-standard broadcast extras
					.putExtra(EXTRA_CONTENT_PROVIDER_RESULTS, contentProviderResults)
					.putExtra(EXTRA_THROWABLE, throwable);
			try {
				pendingIntent.send(this, (throwable == null)?0:1, extras);
			} catch (Throwable t) {
				Log.e("D::SP::0.3.0+d", t.getMessage(), t);
			}
		}
		if ( allOperationsSuccessful ) {
			IntentBuilder.sendPostPendingIntents(intent);
		}
	}

	protected void notifyChangedUris(Intent intent) {
		// A missing URI list means nothing is notified. Each URI gets notifyChange with no
		// observer to skip. The sync flag is what ProviderUris.getBooleanQueryParameter yields for
		// that URI and parameter name, with false as the fallback.
		ArrayList<Uri> uriArrayList = intent.getParcelableArrayListExtra(CPOExecutor.EXTRA_NOTIFICATION_URIS);
		if ( uriArrayList == null ) return;
		for ( Uri neededNotification : uriArrayList ) {
			getContentResolver()
					.notifyChange(neededNotification,
							(ContentObserver)null,
							ProviderUris.getBooleanQueryParameter(neededNotification, "4210a3a5-141f0147-11609534-6f7cc523.SYNC_TO_NETWORK", false));
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( DebugConfig.DEBUG ) Log.d("D::SP::0.3.0+d", TAG2 + "#onHandleIntent() >> " + intent);
		// IntentService hands intents over one at a time on its worker thread; a null intent is
		// dropped.
		if ( intent == null ) return;
		if (ACTION_EXECUTE_OPERATIONS.equals(intent.getAction())) {
			handleApplyBatch(intent);
		} else if (ACTION_BULK_INSERT.equals(intent.getAction())) {
			handleBulkInsert(intent);
		}
	}

	public static class ExecutorBuilder extends ServiceLauncher {

		// key == intent action, value == list of required extra keys
		private static final Map<String, String[]> REQUIRED_EXTRAS_BY_ACTION;
		static {
			// Only these two actions can be built, and the map cannot be changed after this static
			// block.
			Map<String, String[]> m = new HashMap<>();
			m.put(ACTION_EXECUTE_OPERATIONS, new String[]{EXTRA_TASK_ID, EXTRA_AUTHORITY, EXTRA_OPERATIONS});
			m.put(ACTION_BULK_INSERT, new String[]{EXTRA_TASK_ID, EXTRA_URI, EXTRA_CONTENT_VALUES});
			REQUIRED_EXTRAS_BY_ACTION = Collections.unmodifiableMap(m);
		}

		/**
		 * Always starts as an apply-batch intent; build() still fails until operations are added,
		 * since EXTRA_OPERATIONS is required.
		 */
		public static ExecutorBuilder create(Context context, String taskId, String authority) {
			return (ExecutorBuilder) new ExecutorBuilder(context)
					.setTaskId(taskId)
					.setAuthority(authority)
					.setAction(ACTION_EXECUTE_OPERATIONS);
		}

		private ExecutorBuilder(Context context) {
			super(context, CPOExecutor.class);
			setAutoBuildUriForPendingIntent(true);
		}

		/**
		 * The generic return lets subclass builders chain without casting; T is taken unchecked
		 * from the call site.
		 */
		public <T extends ExecutorBuilder> T setTaskId(String taskId) {
			getIntent().putExtra(EXTRA_TASK_ID, taskId);
			return (T)this;
		}

		@Override
		public Intent build() throws IllegalArgumentException {
			// A missing or unknown action yields null here and the "Missing action" error.
			// Otherwise each listed key must be present, so a bulk-insert intent without EXTRA_URI
			// fails on that key before super.build() runs.
			String[] requiredExtras = REQUIRED_EXTRAS_BY_ACTION.get(getIntent().getAction());
			if ( requiredExtras == null ) throw new IllegalArgumentException("Missing action");
			for ( String extra : requiredExtras ) {
				if ( !getIntent().hasExtra(extra) ) {
					throw new IllegalArgumentException("Missing required extra: " + extra);
				}
			}
			return super.build();
		}

		public <T extends ExecutorBuilder> T setAuthority(String authority) {
			getIntent().putExtra(EXTRA_AUTHORITY, authority);
			return (T)this;
		}

		public <T extends ExecutorBuilder> T addOperations(ContentProviderOperation...operations) {
			// Null or empty varargs leave the intent unchanged.
			if ( operations == null || operations.length == 0 ) return (T)this;
			List<ContentProviderOperation> operationList = new ArrayList<>();
			Collections.addAll(operationList, operations);
			addOperationList(operationList);
			return (T)this;
		}

		public <T extends ExecutorBuilder> T addOperationList(Collection<ContentProviderOperation> operationCollection) {
			if ( operationCollection == null || operationCollection.isEmpty() ) return (T)this;
			// Operations accumulate: the stored list is read back, extended in call order and
			// stored again, so repeated calls append rather than replace.
			ArrayList<ContentProviderOperation> operationArrayList = getIntent().getParcelableArrayListExtra(
					EXTRA_OPERATIONS);
			if ( operationArrayList == null ) {
				operationArrayList = new ArrayList<>();
			}
			operationArrayList.addAll(operationCollection);
			getIntent().putParcelableArrayListExtra(EXTRA_OPERATIONS, operationArrayList);
			return (T)this;
		}
	}

}
