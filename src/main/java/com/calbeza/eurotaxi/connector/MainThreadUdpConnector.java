/*
 * Specializes the UDP connector as one app-wide instance whose listener callbacks, booking-failure
 * handling and toasts are posted to the UI thread, while confirmation sends are moved to
 * background tasks. The receive-side handlers first check that they are off the main thread and
 * then defer to the base logic, so parsing and deduplication stay on the receive thread and only
 * delivery crosses to the UI. getInstance builds the object lazily and fills the base class's
 * collaborators in init before handing it out. Later calls return that same object and ignore the
 * context they pass.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.BookingNotifierFactory;
import com.calbeza.eurotaxi.CachedOrderRepository;
import com.calbeza.eurotaxi.ForcedSettingsProvider;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainThreadUdpConnector extends UdpConnector {

	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static MainThreadUdpConnector instance;
	private Context appContext;

	public static MainThreadUdpConnector getInstance(Context context) {
		if (instance == null) {
			// The active view-change notifier is swapped for null while the connector is built,
			// and the previous one is restored right after init.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			// The application context is kept rather than the caller's, so the long-lived
			// singleton does not hold on to a short-lived context such as an activity.
			instance = new MainThreadUdpConnector(context.getApplicationContext());
			instance.init();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance;
	}

	private MainThreadUdpConnector(Context context) {
		this.appContext = context;
	}

	/**
	 * Fills the fields inherited from the base connector. They must be set before the receive loop
	 * or bookOrder runs, because the base code dereferences settings, activityTracker,
	 * retryPolicy, bookingNotifier and orderManager without null checks.
	 */
	private void init() {
		Resources res = appContext.getResources();

		settings = new AppSettings(appContext);

		unfinishedBookingMessage = res.getString(R.string.you_have_unfinished_booking);

		successMessage = res.getString(R.string.successful_booking);
		removeOrderMessage = res.getString(R.string.remove_order_message);

		connectionManager = AppConnectionManager.getInstance(appContext);

		activityTracker = AppConnectionChecker.getInstance(appContext);

		retryPolicy = ForcedSettingsProvider.getInstance(appContext);
		bookingNotifier = BookingNotifierFactory.getInstance(appContext);
		orderManager = CachedOrderRepository.getInstance(appContext);

		// The base class's own context field gets the same application context.
		context = appContext;

	}

	/**
	 * Each notify override posts the base method to the UI thread with no delay and returns at
	 * once. Listeners therefore run on the main thread while the receive loop goes on reading; the
	 * arguments are captured by the Runnable.
	 */
	@Override
	protected void notifyOrderUpdate(final String json) {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				MainThreadUdpConnector.super.notifyOrderUpdate(json);
			}
		}, 0L);
	}

	@Override
	protected void notifyKeepAlive(final String json) {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				MainThreadUdpConnector.super.notifyKeepAlive(json);
			}
		}, 0L);
	}


	@Override
	protected void notifyOrderRemoval(final String json) {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				MainThreadUdpConnector.super.notifyOrderRemoval(json);
			}
		}, 0L);
	}


	@Override
	protected void notifyNewOrder(final String json) {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				MainThreadUdpConnector.super.notifyNewOrder(json);
			}
		}, 0L);
	}


	/**
	 * The base method sets the volatile booking result and shows a notification on the UI thread.
	 * bookOrder polls that result from its own thread after each sleep, so it may see it one retry
	 * interval later.
	 */
	@Override
	protected void handleBookingFailure(final long orderId) {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				MainThreadUdpConnector.super.handleBookingFailure(orderId);
			}
		}, 0L);
	}


	@Override
	protected void notifyBookingSuccess(final JSONObject object, final long orderId) {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				MainThreadUdpConnector.super.notifyBookingSuccess(object, orderId);
			}
		}, 0L);
	}


	@Override
	protected void notifyActionUnavailable(final String errorMessage) {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				MainThreadUdpConnector.super.notifyActionUnavailable(errorMessage);
			}
		}, 0L);
	}
	
	@Override
	protected void notifyUnactiveDriver(final JSONObject object) {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				MainThreadUdpConnector.super.notifyUnactiveDriver(object);
			}
		}, 0L);
	}

	@Override
	protected void notifyEmptyImei(final JSONObject object) {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				MainThreadUdpConnector.super.notifyEmptyImei(object);
			}
		}, 0L);
	}

	/**
	 * Posted to the UI thread because bookOrder, which calls this, blocks and so runs on a
	 * caller's background thread.
	 */
	@Override
	void showToast(final String message) {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				MainThreadUdpConnector.super.showToast(message);
			}
		}, 0L);
	}

	/**
	 * Each send override runs the base send as a background task, so the socket write never
	 * happens on the UI thread. Any throwable is passed to the default uncaught-exception handler
	 * so it is not lost inside the executor.
	 */
	@Override
	void sendNewOrderConfirmation(final long id) {
	    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
	    	@Override
	    	public void execute() {
	            try {
	            	MainThreadUdpConnector.super.sendNewOrderConfirmation(id);
	            }
	            catch (final Throwable e) {
	            	Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
	            }
	        }
	    	
	    });
	}

	@Override
	void sendRemoveOrderConfirmation(final long id) {
	    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
	    	@Override
	    	public void execute() {
	            try {
	            	MainThreadUdpConnector.super.sendRemoveOrderConfirmation(id);
	            }
	            catch (final Throwable e) {
	            	Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
	            }
	        }
	    	
	    });
	}

	@Override
	void sendBookingResultConfirmation(final long id, final long orderId) {
	    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
	    	@Override
	    	public void execute() {
	            try {
	            	MainThreadUdpConnector.super.sendBookingResultConfirmation(id, orderId);
	            }
	            catch (final Throwable e) {
	            	Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
	            }
	        }
	    	
	    });
	}

	@Override
	void sendUpdateOrderConfirmation(final long id) {
	    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
	    	@Override
	    	public void execute() {
	            try {
	            	MainThreadUdpConnector.super.sendUpdateOrderConfirmation(id);
	            }
	            catch (final Throwable e) {
	            	Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
	            }
	        }
	    	
	    });
	}

	/**
	 * checkBgThread throws when called on the main thread. This and the handler overrides below
	 * tie message processing to the receive thread before delegating.
	 */
	@Override
	void processMessage(String json) {
		BackgroundExecutor.checkBgThread();
		super.processMessage(json);
	}

	@Override
	protected void handleOrderUpdate(String json, JSONObject object) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleOrderUpdate(json, object);
	}

	@Override
	protected void handleOrderRemoval(String json, JSONObject object) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleOrderRemoval(json, object);
	}

	@Override
	protected void handleNewOrder(String json, JSONObject object) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleNewOrder(json, object);
	}

	@Override
	protected void handleBookingFailed(String json, JSONObject object) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleBookingFailed(json, object);
	}

	@Override
	protected void handleBookingSuccess(JSONObject object) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleBookingSuccess(object);
	}

	@Override
	protected void handleActionUnavailable(JSONObject object) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleActionUnavailable(object);
	}

	
}
