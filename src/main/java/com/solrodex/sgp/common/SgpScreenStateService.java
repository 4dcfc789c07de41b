/*
 * Started service that registers a receiver for screen-on and user-present broadcasts in each
 * onStart. Screen-on brings the mypage activity to the front. User-present unregisters the
 * receiver, stops this service, clears the "pref" shared preferences, cancels all notifications
 * and opens the webview activity. Each of those steps has its own try block, so one failure does
 * not skip the rest.
 */
package com.solrodex.sgp.common;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

public class SgpScreenStateService extends Service {
	private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				final String action = intent.getAction();
	            if(action.equals(Intent.ACTION_SCREEN_ON)) {
	            	Intent intentSgp = new Intent(context,SgpMypageActivity.class);
	            	// NEW_TASK lets an activity start from a receiver's context; CLEAR_TOP closes
	            	// activities above an existing instance in its task.
	            	intentSgp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            context.startActivity(intentSgp);
	            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
	            	try {
	            		// The receiver is unregistered here and again in onDestroy. The second
	            		// call throws, and the catch there absorbs it.
	            		unregisterReceiver(screenStateReceiver);
	            	} catch (Exception e) {
	            		
	            	}
	            	try {
	            		Intent intentStopSgp = new Intent(context , SgpScreenStateService.class);
	            		stopService(intentStopSgp);
	            	} catch (Exception e) {
	            		
	            	}
	            	
	            	try {
	    	            // apply writes the cleared preferences asynchronously.
	    	            getSharedPreferences("pref", Context.MODE_PRIVATE).edit().clear().apply();
	            	} catch (Exception e) {
	            		
	            	}
	            	
	            	try {
	            		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	            		notificationManager.cancelAll();
	            	} catch (Exception e) {
	            		
	            	}
	            	
	            	Intent intentSgp = new Intent(context,SgpWebviewActivity.class);
	            	intentSgp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            context.startActivity(intentSgp);
	            }
			} catch (Exception e) {
				
			}
		}
	};

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent,startId);
		try {
	        IntentFilter intentFilter = new IntentFilter();
	        
	        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
	        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

	        
	        // A failure to register is swallowed, leaving the service running without listening.
	        registerReceiver(screenStateReceiver, intentFilter);
		} catch (Exception e) {
			
		}
	}
	@Override
	public void onDestroy() {
		try {
    		unregisterReceiver(screenStateReceiver);
    	} catch (Exception e) {
    		
    	}
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only used by starting it.
		return null;
	}
}
