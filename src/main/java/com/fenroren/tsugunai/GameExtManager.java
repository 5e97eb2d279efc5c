/*
 * A singleton headless Fragment that owns the analytics, channel and ad extension fragments for
 * the bound Activity and forwards lifecycle events to them. bindActivity must come first: it
 * records the activity and drops the old instance, so the next getInstance builds a fresh manager,
 * adds it under the tag "GWGameExtManager", then binds and initializes the three extensions in
 * that order. It also shows simple alert dialogs on the UI thread and offers a static GET helper
 * that runs on its own thread.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.Fragment;
import android.util.Log;
import android.view.View;

import com.moogle.gameworks_adsdk.utils.FrameworkUtils;
import com.moogle.gwjniutils.gwcoreutils.ui.MaterialDialog;
import com.fenroren.tsugunai.extensions.AdExtensionFragment;
import com.fenroren.tsugunai.extensions.AnalyticsExtensionFragment;
import com.fenroren.tsugunai.extensions.ChannelExtensionFragment;
import com.fenroren.tsugunai.extensions.INetworkFetchCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class GameExtManager extends Fragment{
	private static Activity currentActivity;
	private static GameExtManager instance;

	private AnalyticsExtensionFragment analyticsExtensionFragment;
	private ChannelExtensionFragment channelExtensionFragment;
	private AdExtensionFragment adExtensionFragment;


	/**
	 * A new activity, e.g. one recreated after a configuration change, gets new extensions.
	 */
	public static void bindActivity(Activity activity){
		currentActivity = activity;
		// Clearing the instance makes the next getInstance bind new extensions to this activity.
		instance = null;
	}

	/**
	 * Without a bound activity it still returns an instance, but one with no extensions. The
	 * lifecycle forwarding methods therefore need a bound activity.
	 */
	public static GameExtManager getInstance() {
		if (instance == null) {
			instance = new GameExtManager();
			if (currentActivity == null){
				Log.e("GameExtManager", "GameExtManager currentActivity is null, did you bind GameExtManager to cocos2dx activity ?");
			}else{
				// commit() is asynchronous, so the fragment is attached later; the extensions are
				// bound right away regardless.
				currentActivity.getFragmentManager().beginTransaction().add(instance, "GWGameExtManager").commit();
				//  AnalyticsExtensionMnager  SETTING
				instance.analyticsExtensionFragment = new AnalyticsExtensionFragment();
				instance.analyticsExtensionFragment.bind(instance, currentActivity);
				instance.analyticsExtensionFragment.initialize();
				//  ChanelExetnsionManager  SETTING
				instance.channelExtensionFragment = new ChannelExtensionFragment();
				instance.channelExtensionFragment.bind(instance, currentActivity);
				instance.channelExtensionFragment.initialize();
				//  ADExtentionManager SETTING
				instance.adExtensionFragment = new AdExtensionFragment();
				instance.adExtensionFragment.bind(instance, currentActivity);
				instance.adExtensionFragment.initialize();
			}
		}
		return instance;
	}
	
	public void initialize() {
		Log.d("GameExtManager", "init GameExtManager Instance");
	}

	// dialog show
	public void showAlertDialog(final String title, final String description) {
		// Runs on the UI thread, so it can be called from any thread, but it needs a bound
		// activity.
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final MaterialDialog dialog = new MaterialDialog(currentActivity)
				.setTitle(title)
				.setMessage(description);
				dialog.setNegativeButton("OK", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}
	
	
	public AdExtensionFragment getAdExtensionFragment() {
		return adExtensionFragment;
	}

	public AnalyticsExtensionFragment getAnalyticsExtensionFragment() {
		return analyticsExtensionFragment;
	}

	public ChannelExtensionFragment getChannelExtensionFragment() {
		return channelExtensionFragment;
	}
	
	

	/**
	 * Forwards in the order ad, analytics, channel; the stop and pause methods use the same order.
	 */
	public void onActivityStart(){
		getAdExtensionFragment().onStart();
		getAnalyticsExtensionFragment().onStart();
		getChannelExtensionFragment().onStart();
	}
	
	public void onActivityStop(){
		getAdExtensionFragment().onStop();
		getAnalyticsExtensionFragment().onStop();
		getChannelExtensionFragment().onStop();
	}
	
	public void onActivityPause(){
		getAdExtensionFragment().onPause();
		getAnalyticsExtensionFragment().onPause();
		getChannelExtensionFragment().onPause();
	}
	
	public void onActivityResume(){
	
	}
	
	public void onActivityDestory(){
	}
	
	/**
	 * Each call starts a new thread, and the callback runs on that background thread, not the UI
	 * thread.
	 */
	public static void getUrlRequest(final String url, final INetworkFetchCallback fetchCallback) {
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
							urlConnection.setRequestMethod("GET");
							// Only the connect timeout is set; reading the response uses the
							// connection's default read timeout.
							urlConnection.setConnectTimeout(5000);
							
							int status = urlConnection.getResponseCode();

							// Only status 200 counts as success. Any other status, such as 404,
							// calls OnFail with result "404" and code "network_err".
							if (status == 200) {
								final String str = FrameworkUtils.StreamToString(urlConnection.getInputStream());

								fetchCallback.OnSuccess( new HashMap<String, String>() {
									{
										put("result", str);
										put("code", "success");
									}
								});
							} else {
								final String resp = String.format("%d", status);
								fetchCallback.OnFail( new HashMap<String, String>() {
									{
										put("result", resp);
										put("code", "network_err");
									}
								});
							}

						}
						catch (Exception e) {
							e.printStackTrace();
							// Any exception, including a malformed URL or a timeout, is reported
							// with result "unknown".
							fetchCallback.OnFail( new HashMap<String, String>() {
								{
									put("result", "unknown");
									put("code", "network_err");
								}
							});

						}
					}
				}).start();
	}	
}
