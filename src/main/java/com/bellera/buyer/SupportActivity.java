/*
 * Runs a support chat screen that sends the user's messages and polls for new ones through the
 * app's WebSocket layer, showing replies in a ListView. The first request asks for history; later
 * ones come from the send button or from a timer that ticks while the activity is resumed. Replies
 * arrive as local broadcasts, which receive parses and appends to the adapter. The static
 * isDoNotDestroyService flag, shared by every instance, decides in onDestroy whether
 * WebSocketService is stopped; navigation to MainActivity or MainMenuActivity sets it true so the
 * service survives.
 */
package com.bellera.buyer;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bellera.adapters.MessagesAdapter;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.utils.SimpleTimer;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.MessageRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.MessageResponseModel;
import com.bellera.websocket.service.WebSocketService;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class SupportActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = SupportActivity.class.getSimpleName();
	
	/**
	 * Text of the last sent message, used to drop an immediate duplicate send; it starts empty, so
	 * any first non-blank text goes through.
	 */
	private String lastMessage;
	
	/**
	 * Interval passed to mUpdateTimer: 10 * 1000 = 10000 ms, that is ten seconds.
	 */
	private static final long UPDATE_INTERVAL_MS = 10 * 1000L;
	
	/**
	 * Static, so a value set by one instance is seen by the next; onDestroy reads it to decide on
	 * stopping the service and then resets it to false.
	 */
	public static boolean isDoNotDestroyService = true;
	
	protected ListView mLsMessages;
	
	protected EditText mEditMessage;
	
	private LinearLayout mLinear;
	
	private MessagesAdapter mMessagesAdapter;
	
	private Client mClient;
	
	private MyApp mMyApp;
	
	/**
	 * True only until the first request is built, which is the one that asks for history.
	 */
	private boolean firstUpdate = true;
	
	protected NotificationManager notifyMng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
		
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.action_bar_main);	
		
		mMyApp = MyApp.getInstance();			
		mClient = mMyApp.getClient();
		
		Intent intent = getIntent();
		
		// An extra from the caller overrides the static flag; without the extra the previous value
		// is kept.
		if (intent != null && intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION)){
			isDoNotDestroyService = intent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);
		}
		
		lastMessage = "";
		
		notifyMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		mEditMessage 	= (EditText) findViewById(R.id.editMessage);
		mLsMessages 	= (ListView) findViewById(R.id.lsMessages);
		mMessagesAdapter = new MessagesAdapter(this);
		mLsMessages.setAdapter(mMessagesAdapter);	
		
		mLinear = (LinearLayout) findViewById(R.id.root_layout);		
		applyTypeface(getParentView(mLinear), getTypeface(this));
		
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(receiver, intentFilterGetList);
		// A null text builds a request with no message, used here and by the timer to fetch
		// messages; being the first call, it also sets IsHistory.
		updateMessages(null);
	}

	
	public void onClick(View view){
		switch (view.getId()){
			case R.id.btnSend:
				String tmpMessage = mEditMessage.getText().toString();
				
				// Skip blank text and repeats of the last sent message
				if(StringUtils.isNotBlank(tmpMessage) && !tmpMessage.equals(lastMessage))
				{
					updateMessages(tmpMessage);				
					// Recorded only after a send is built, so tapping again with the same text
					// does nothing, while a different text in between allows it again.
					lastMessage = tmpMessage;
				}
				
				break;
				
			case R.id.btnBack:
				isDoNotDestroyService = true;

				Intent intent = new Intent(
						getBaseContext(),
						MainActivity.class
				);
				
				startActivity(intent);				
				// The poll timer is cancelled before finish so no tick sends a request while the
				// activity is closing.
				mUpdateTimer.cancel();
				finish();
				break;
			case R.id.absBtnMainMenu:	
				isDoNotDestroyService = true;
				
				Intent intentMenu = new Intent(this, MainMenuActivity.class);
				
				startActivity(intentMenu);				
				mUpdateTimer.cancel();
				finish();
				break;
			case R.id.btnShareFb:
				shareFbPost(getString(R.string.quarter_back_link_live));
				break;
			default: break;
		}
	}
	
	@Override
	protected void onResume()  {
		super.onResume();
		mUpdateTimer.start();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		mUpdateTimer.cancel();
	}
	
	private void updateMessages(String message){
		MessageRequestModel requestModel = new MessageRequestModel();

		requestModel.Uid = mClient.getClientUid();
		
		if (firstUpdate){
			requestModel.IsHistory = true;
			firstUpdate = false;
		}
		
		requestModel.Text = message;
		
		String json = GsonHelper.toJson(new BaseRequest.MessageRequest(requestModel));
										
		if(json != null){
			send(json);	
		} else {
			Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
		}
		
		// Only a user-typed send clears the input box; timer polls leave it as it is.
		if (message != null){
			mEditMessage.setText("");
		}		
	}
	
	private void addMessages(Collection<MessageResponseModel> list){
		if(list != null){
			for(MessageResponseModel item:list){
				mMessagesAdapter.add(item);
				mMessagesAdapter.notifyDataSetChanged();
			}
		}
	}

	
	private final SimpleTimer mUpdateTimer = new SimpleTimer(UPDATE_INTERVAL_MS){
  		public void onTick(){
  			updateMessages(null);
  		}
    };
			
	private final IntentFilter intentFilterGetList = new IntentFilter(Values.GET_MESSAGES_BROADCAST_ACTION);
	
	@Override
	protected void receive(String message){
		BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);
		
		// The generic parse only reads MethodId, so other method ids on this broadcast are
		// skipped; the message is then parsed again as the typed response.
		if (baseResponse.MethodId == Methods.GetMessages.getId()){
			
			BaseResponse.GetMessageResponse messagesResponse = GsonHelper.fromJson(message, BaseResponse.GetMessageResponse.class);
			
			// A null typed parse shows a connection dialog worded by isOnline: the services error
			// when online, the network error when offline.
			if (messagesResponse == null){
				if (isOnline()){
					showInfoDialog(R.string.msg_services_connection_error);
				}
				else{
					showInfoDialog(R.string.msg_connection_error);
				}
			}
			else if(messagesResponse.Status == ResponseStatusEnum.Ok.getId() && messagesResponse.Context != null){
				// An empty list from a poll adds nothing.
				if (messagesResponse.Context.size() > 0){
					addMessages(messagesResponse.Context);
				}
			}
			else{
				String msg = getString(R.string.error_response, messagesResponse.Message);
				
				showInfoDialog(StringUtils.defaultString(msg));
			}
		}
	}
	
	protected final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try { 				
				String message = intent.getStringExtra(Values.EXTRA);
				
				// --- JSON to Object conversion ---
				receive(message);
				
			} catch(Exception e) {
				Logger.e(TAG, "BroadcastReceiver onReceive", e);
			}
		}
	};
	
	public void onDestroy(){		
		// The service is stopped only when no navigation marked it as still needed; the flag is
		// then reset so the next instance starts from false unless told otherwise.
		if (!isDoNotDestroyService){
			stopService(new Intent(this, WebSocketService.class));
		}
		
		isDoNotDestroyService = false;
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		
		mUpdateTimer.cancel();
		
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = true;
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	    {
	    	// Older platforms route the back key here; onBackPressed then sets the flag back to
	    	// true before finishing.
	    	isDoNotDestroyService = false;
	        onBackPressed();
	        result = super.onKeyDown(keyCode, event);
	    }
	    else if (keyCode == KeyEvent.KEYCODE_MENU)
	    {
	    	isDoNotDestroyService = true;
	    	
			Intent intent = new Intent(this, MainMenuActivity.class);
			
			startActivity(intent);
			finish();
	    } else {
	    	result = super.onKeyDown(keyCode, event);
	    }
	    
	    return result;
	}

	@Override
	    public void onBackPressed() {
		isDoNotDestroyService = true;

		Intent intent = new Intent(
				getBaseContext(),
				MainActivity.class
		);

		startActivity(intent);
		finish();
	    }
}
