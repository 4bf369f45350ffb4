/*
 * Full-screen activity, shown over the lock screen, that starts and binds MainService. Once
 * connected it calls startCounting and shows the file name saved under "selFileName" in shared
 * preferences. Its one button calls stopCounting, stops the service and closes the activity. On
 * first launch it asks for the record-audio permission, and a denial closes it. The options menu
 * replaces the screen with a WebView page.
 */
package jp.eldeza.apli.instantrecsoundbackground;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
	private LinearLayout layout = null;
	private Button button = null;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected.
	 */
	private MainService mainService = null;
	/**
	 * Registered for MainService.ACTION in onCreate and unregistered in onDestroy; its onReceive
	 * does nothing.
	 */
	private final AlertMainReceiver receiver = new AlertMainReceiver();
	private SharedPreferences preferences = null ;
	private TextView fileName= null;


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 1000 is the request code passed to requestPermissions in onCreate; any other code
		// finishes the activity.
		if (requestCode != 1000){
			finish();
		} else {
			// The first result must be granted; a second is checked only if present, and only one
			// permission is requested here.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& (grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED)){

			} else {
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Turns the screen on, keeps it on and shows the activity over the keyguard, so it appears
		// even on a locked device.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 								// スクリーンをONに
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		);

        setTheme(android.R.style.Theme_Holo);
        //マイクの使用許可をもらってない場合は許可をもらう
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

			// 許可を求めるダイアログ表示
			requestPermissions(new String[]{
					Manifest.permission.RECORD_AUDIO,
			}, 1000);

			finish();
		}

		Paint p = new Paint();
		p.setStyle(Style.STROKE);
		p.setColor(Color.GREEN);

		// MODE_PRIVATE preferences read in onServiceConnected for the saved file name.
		preferences = getApplicationContext().getSharedPreferences("instantrecsoundbackground", MODE_PRIVATE);
		
		layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.rgb(0, 0, 0));
		layout.setOrientation(LinearLayout.VERTICAL);


		// br adds blank text lines as vertical spacing; the eight calls below push the button down
		// the screen.
		br(layout);

        fileName = new TextView(this);
        fileName.setText("");
        fileName.setTextColor(Color.WHITE);

        fileName.setSingleLine();
		layout.addView(fileName);

		br(layout);
		br(layout);
		br(layout);
		br(layout);
		br(layout);
		br(layout);
		br(layout);
		br(layout);
		button = new Button(this);
		button.setText("■");
		button.setTextColor(Color.GREEN);
		button.setTextSize(40);
		button.setWidth(180);
		button.setHeight(100);
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// If the service is not yet connected, mainService is null; the exception is
				// caught and logged, and the service is still stopped.
				try{
					//録音を停止
					mainService.stopCounting();
				}catch(Exception e){

					e.printStackTrace();
				}
				//サービスを停止
				stopService(new Intent(MainActivity.this, MainService.class));

				finish();


			}});
		layout.addView(button);


		setContentView(layout);
		Intent intent = new Intent(MainActivity.this, MainService.class);
		// Started as well as bound, so the service keeps running after unbinding until stopService
		// is called.
		startService(intent);
	
	    IntentFilter filter = new IntentFilter(MainService.ACTION);
	    registerReceiver(receiver, filter);
	    
	    bindService(intent, serviceConnection, BIND_AUTO_CREATE);

		unbindService(serviceConnection);
	    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}
	
    private ServiceConnection serviceConnection = new ServiceConnection() {
    	@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be MainService.AlertMainBinder, or this cast throws.
			mainService = ((MainService.AlertMainBinder)binder).getService();
			// Runs on every connection, so each bind starts counting.
			mainService.startCounting();


            String selFileName = preferences.getString("selFileName",null);
            // With no saved name the value is null, which TextView shows as empty text.
            fileName.setText(selFileName);

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mainService = null;	
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only unbinds and unregisters; a started service keeps running after the activity is
		// destroyed.
		unbindService(serviceConnection);
		unregisterReceiver(receiver);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	//Activityに登録したreceiver
	private class AlertMainReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * メニューボタン作成
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids 1 and 2 are the ones matched in onOptionsItemSelected.
		menu.add(0, 1, 0,"プライバシーポリシー");
		menu.add(0, 2, 0,"ExampleDev Home Page");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				// WebViewのレイアウトを設定
				setContentView(R.layout.activity_main);

				WebView webView = findViewById(R.id.webview);
				// プライバシーポリシーのページを表示
				webView.loadUrl("https://apps.example/android_appli/ex/privacy_policy.html");
				break;

			case 2:
				// WebViewのレイアウトを設定
				setContentView(R.layout.activity_main);

				WebView webView2 = findViewById(R.id.webview);

				// JavaScriptを有効化
				webView2.getSettings().setJavaScriptEnabled(true);
				// ホームページを表示
				webView2.loadUrl("https://apps.example/home/");
				break;
		}
		return true;
	}

	public void br(ViewGroup layout) {
		// One empty single-line TextView adds one line of height to the layout.
		TextView text = new TextView(this);
		text.setText("");
		text.setSingleLine();
		layout.addView(text);
	}
}
