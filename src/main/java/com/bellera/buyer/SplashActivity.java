/*
 * Shows the splash layout, starts the WebSocketService on each resume and, after a three-second
 * delay or a tap on the root layout, routes onward. A client that already has a uid goes to
 * MainActivity; otherwise the first entry goes to DemoActivity and later ones to LoginActivity.
 * While the activity is alive, a local broadcast receiver stores the client version from
 * GetVersion responses. The same splashRunnable is posted, removed on pause and destroy, and
 * reposted on tap, so one pending navigation at most stays queued.
 */
package com.bellera.buyer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.VersionModelResponseModel;
import com.bellera.websocket.service.WebSocketService;

public class SplashActivity extends Activity implements View.OnClickListener {
	private Handler	mUiHandler	= new Handler();
	
	/**
	 * Delay in milliseconds before splashRunnable runs, so 3000 gives three seconds on screen.
	 */
	private static final int SPLASH_DELAY = 3000;
	
	private static final String TAG	= SplashActivity.class.getSimpleName();
	
	private Client mClient;
	
	private Intent main;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// Built once here and reused by splashRunnable for the signed-in route.
		main = new Intent(
				getBaseContext(),
				MainActivity.class
		);
		
		mClient = MyApp.getInstance().getClient();
		
		// Registered in onCreate and unregistered in onDestroy, so version responses are only
		// handled while this activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverGetVersion, intentFilterGetVersion);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		startService(new Intent(this, WebSocketService.class));
		
		// Leave the splash screen after a delay
		mUiHandler.postDelayed(splashRunnable, SPLASH_DELAY);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		// Remove the pending splash runnable from the message queue
		mUiHandler.removeCallbacks(splashRunnable);
	}
	
	public void onClick(View v){
		switch (v.getId()){
			case R.id.root_layout:
				// Removing first keeps a tap from leaving a second, delayed copy of the runnable
				// queued, which would start the next screen twice.
				mUiHandler.removeCallbacks(splashRunnable);
				mUiHandler.post(splashRunnable);
				break;
		}
	}
	
	Runnable splashRunnable = new Runnable(){
		public void run(){
			try
			{
					// A stored client uid means the user is already known, so the login and demo
					// screens are skipped.
					if (mClient.isExistClientUid()){
						startActivity(main);
						finish();	
					}
					else{
						if(mClient.getFirstEnter()) {
							startActivity(
									new Intent(
											getBaseContext(), 
											DemoActivity.class
									)
							);
						} else {
							startActivity(
									new Intent(
											getBaseContext(), 
											LoginActivity.class
									)
							);
						}
						finish();
					}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
	};
	
	@Override
	protected void onDestroy() {
		
		mUiHandler.removeCallbacks(splashRunnable);
		
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverGetVersion);
		
		unbindDrawables(findViewById(R.id.root_layout));		
	}
	
	private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView children are left alone because AdapterView rejects removeAllViews with an
        // UnsupportedOperationException; other groups are walked depth first and then emptied.
        if (view instanceof ViewGroup&&!(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
	
    private final IntentFilter intentFilterGetVersion = new IntentFilter(Values.GET_VERSION_BROADCAST_ACTION);
	
    protected final BroadcastReceiver receiverGetVersion = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
			try{
				String message = intent.getStringExtra(Values.EXTRA);
				
				BaseResponse.GetVersionResponse response = GsonHelper.fromJson(message, BaseResponse.GetVersionResponse.class);
								
				// Only GetVersion responses are used; a null parse result or another method id is
				// ignored, and an Ok status with a null Context also leaves the version unchanged.
				if (response != null && response.MethodId == Methods.GetVersion.getId()){
					VersionModelResponseModel v = response.Context; 
															
					if (response.Status == ResponseStatusEnum.Ok.getId() && v != null) {
						mClient.setCurrentVersion(v.VersionClient);
					}
				}
			}
			catch (Exception e){
				e.printStackTrace();
				Logger.e(TAG, "BroadcastReceiver onReceive", e);
			}
		}
	};
}
