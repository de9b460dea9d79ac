/*
 * Scans for nearby Wi-Fi networks without encryption, lists them with their signal levels, and
 * beeps at a rate set by the strongest one. It can also join the strongest such network
 * automatically. A 10 ms timer starts a scan every 2 seconds. Each scan result broadcast is
 * handled by WifiScanReceiver, which updates a three-scan level history, the beep interval maxlev
 * and the on-screen text. When the connect box is checked, connectStrongest then picks a network
 * from that history. Checkbox states are saved to a private file when the activity is destroyed
 * and restored on the next start.
 */
package kz.lanvelor.wi_fidetector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class MainActivity.
 */

public class MainActivity extends Activity {
	
	private AdView adView;
	LinearLayout lbanner;

	/**
	 * Kept non-null from onCreate on; the timer task and the receiver both call it.
	 */
	WifiManager wifim;
	WifiManager.WifiLock lock;
	WifiScanReceiver wifiReciever;
					   
	/**  
	 * Timers.
	 */
	Timer timer;
	/**
	 * Count 10 ms ticks; scanTicks reaching 200 starts a scan, and beepTicks reaching maxlev plays
	 * one beep.
	 */
	int scanTicks=0;
	int beepTicks=0;
	
	/**  
	 * Sound.
	 */
	int maxlev;
	/**
	 * maxlev holds ticks between beeps; it is 0 until the first scan, so nothing sounds before
	 * then.
	 */
	int soundId;
	SoundPool mSoundPool;

	/**  
	 * Config.
	 */
	int chek1=1;
	int chek2=1;
	
	/** The info text view. */
	TextView infoTextView;
	
	/** The Count text view. */
	TextView countTextView;
	
	/** The alert Check Box. */
	CheckBox alertCheckBox;
	
	/** The Connect Check Box. */
	CheckBox connectCheckBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		lbanner = findViewById(R.id.mbanner);
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        lbanner.addView(adView);              
				
		infoTextView = findViewById(R.id.textView1);	
		countTextView = findViewById(R.id.textView2);	
		alertCheckBox = findViewById(R.id.checkBox1);
		connectCheckBox = findViewById(R.id.checkBox2);
		// Must follow the findViewById calls, because readFile sets the checkboxes and may call
		// writeFile, which reads them.
		readFile();
				
		wifim = (WifiManager) getSystemService(Context.WIFI_SERVICE);		
		if (!wifim.isWifiEnabled()){
			wifim.setWifiEnabled(true);
		}
		lock = wifim.createWifiLock(WifiManager.WIFI_MODE_FULL, "LockTag");
		lock.acquire();
																
		mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundId = mSoundPool.load(this, R.raw.s1, 1);
				
		wifiReciever = new WifiScanReceiver();
		registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	
		// Ticks every 10 ms: rescans every 200 ticks, beeps faster the stronger the open network
		timer=new Timer();
		TimerTask task = new TimerTask(){
			public void run(){								
				runOnUiThread(new Runnable(){
					public void run(){
		
						scanTicks++;
						beepTicks++;
						if (scanTicks>=200){
							scanTicks=0;
							if (!wifim.isWifiEnabled()){
								wifim.setWifiEnabled(true);
							}
							wifim.startScan();																					
						}
										
						// Values of 100 or more mean no open network was heard, since -100 squared
						// over 100 is 100, so beeping stops.
						if ((maxlev>0)&&(maxlev<100)){	    			
							if (beepTicks>=maxlev){
								beepTicks=0;
								if ((alertCheckBox.isChecked())) chek1=1; else chek1=0;
								if (chek1==1){																	
									mSoundPool.play(soundId, 1, 1, 1, 0, 1);											
								}
							}
						}														
					}
				});
			}
		};					
		timer.schedule(task, 0, 10);		
	}

	/**
	 * Each write(int) stores one character whose code is 0 or 1, alert box first. readFile reads
	 * them back in the same order.
	 */
	void writeFile(){
		BufferedWriter bw;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(
					openFileOutput("Settings", Context.MODE_PRIVATE)));
			if ((alertCheckBox.isChecked())) chek1=1; else chek1=0;
			if ((connectCheckBox.isChecked())) chek2=1; else chek2=0;
			bw.write(chek1);
			bw.write(chek2);
			bw.close();		
			} catch (FileNotFoundException e) {e.printStackTrace();
			} catch (IOException e) {e.printStackTrace();
			}		
	}

	void readFile(){										
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(
					openFileInput("Settings")));				
			// read returns -1 on a short or empty file, which matches neither 0 nor 1 below, so
			// that checkbox keeps its layout state.
			chek1=br.read();
			chek2=br.read();			
			br.close();
			} catch (FileNotFoundException e) {
				// A missing file is created from the current checkbox states, which makes the
				// checks below leave those states unchanged.
				writeFile();
			} catch (IOException e) {									
				writeFile();
			}
		
		if (chek1==1){
		alertCheckBox.setChecked(true);
		}
		if (chek1==0){
		alertCheckBox.setChecked(false);
		}
		if (chek2==1){
		connectCheckBox.setChecked(true);
		}
		if (chek2==0){
		connectCheckBox.setChecked(false);
		}
	}

	@Override
	protected void onDestroy(){
		// Reverses onCreate: lock, settings, receiver, timer and sound pool, with settings saved
		// before teardown.
		lock.release();
		writeFile();
		unregisterReceiver(wifiReciever);
		timer.cancel();
		mSoundPool.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.resume();
	}

	/**
	 * Signal levels of the last three scans per open network.
	 */
	
	final int maxNetworks=50;
	/**
	 * Parallel arrays indexed by slot: slev1 is two scans ago, slev2 the previous scan, slev3 the
	 * current one; a null ssid marks a free slot.
	 */
	String[] ssid=new String[maxNetworks];
	int slev1[]=new int[maxNetworks];
	int slev2[]=new int[maxNetworks];
	int slev3[]=new int[maxNetworks];
	int sumlev[]=new int[maxNetworks];
	
	/**
	 * Called before each scan's addlev calls, so the new reading lands in slev3. A slot is freed
	 * when its network was absent from the two earlier scans and has nothing yet for this one.
	 */
	void shiftLevels(){
		for (int i = 0; i < maxNetworks; i++) {
			if (ssid[i]!=null){
			slev1[i]=slev2[i];
			slev2[i]=slev3[i];
			slev3[i]=0;
			if ((slev1[i]==0)&&(slev2[i]==0)&&(slev3[i]==0)) ssid[i]=null;
			}
		}
	}
	
	/**
	 * Stores lev in slev3 of every slot matching id; an unknown id takes the first free slot. When
	 * all 50 slots are in use, the reading is dropped.
	 */
	void addlev(String id,int lev){
		boolean res=false;
		if (id!=null){

		for (int i = 0; i < maxNetworks; i++) {
		if (id.equals(ssid[i])){res=true;
		slev3[i]=lev;
		}
		}
		
		if (res==false){
		for (int i = 0; i < maxNetworks; i++) {
		if (ssid[i]==null){ssid[i]=id;
		slev3[i]=lev;
		break;}
		}
		}
		
		}
	}
	
	// Connects to the strongest open network seen stable over the last three scans
	void connectStrongest(){
		for (int i = 0; i < maxNetworks; i++) {
			sumlev[i]=0;
			if (ssid[i]!=null){
				// A network counts only if it was seen in all three scans; an average of 5 or less
				// is also skipped. Example: levels 40, 42 and 44 average 42, giving sum 126.
				if ((slev1[i]>0)&&(slev2[i]>0)&&(slev3[i]>0)){				
					
					int midlev=(slev1[i]+slev2[i]+slev3[i])/3;
					if (midlev>5) sumlev[i]=slev1[i]+slev2[i]+slev3[i];
					
				}
			}
		}
				
		int maxsum=0;
		int id=-1;
		for (int i = 0; i < maxNetworks; i++) {
			if (sumlev[i]!=0){
				// Strict comparison keeps the lowest index on ties.
				if (sumlev[i]>maxsum){
					maxsum=sumlev[i];
					id=i;
				}				
			}
		}	
		
		if (id!=-1){
			WifiInfo w = wifim.getConnectionInfo();
			if (ssid[id]!=null){
			// Both the quoted and the bare SSID are compared, because getSSID may return either
			// form.
			if ((!ssid[id].equals(w.getSSID()))&&(!w.getSSID().equals("\""+ssid[id]+"\""))){
			// Skips a network already attempted, so a failed join is not retried every scan until
			// a different network has been tried.
			if ((!triedSsid.equals("\"" + ssid[id] + "\""))&&(!ssid[id].equals(triedSsid))){
				WifiConfiguration conf = new WifiConfiguration();
		        conf.SSID = "\"" + ssid[id] + "\"";
		        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		        wifim.addNetwork(conf);
				
				List<WifiConfiguration> list = wifim.getConfiguredNetworks();
		        for( WifiConfiguration i : list ) {
		            if(i.SSID != null && i.SSID.equals("\"" + ssid[id] + "\"")) {
		                triedSsid=i.SSID;		            	
		                wifim.disconnect();
		                wifim.enableNetwork(i.networkId, true);
		                wifim.reconnect();
		                break;
		            }
		        }					
				}
			}
			}
		}
	}
	
	/**
	 * Starts as the text "null" rather than a null reference, so equals here never meets null.
	 */
	String triedSsid="null";	
	class WifiScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
											
			shiftLevels();						
			
			StringBuilder sb = new StringBuilder();
			List<ScanResult> wifiScanList = wifim.getScanResults();
			countTextView.setText(getBaseContext().getString(R.string.tv2)+" "+wifiScanList.size());
			
			int openCount=0;
			maxlev=-100;
			for(int i = 0; i < wifiScanList.size(); i++){
				String cap=wifiScanList.get(i).capabilities;
				// A network counts as open when its capabilities contain none of these markers, in
				// any letter case.
				boolean res=cap.toLowerCase().contains("wpa");
				if (!res) res=cap.toLowerCase().contains("wep");
				if (!res) res=cap.toLowerCase().contains("ckip");
				if (!res) res=cap.toLowerCase().contains("tkip");
				if (!res) res=cap.toLowerCase().contains("aes-ccmp");				
				if (res==false){
					if(wifiScanList.get(i).level<0){
				openCount++;
					}			
				}				
			}	
			sb.append(getBaseContext().getString(R.string.tv1)+" "+String.valueOf(openCount)+"\n\n");						
			
			for(int i = 0; i < wifiScanList.size(); i++){				
				String cap=wifiScanList.get(i).capabilities;
				boolean res=cap.toLowerCase().contains("wpa");
				if (!res) res=cap.toLowerCase().contains("wep");
				if (!res) res=cap.toLowerCase().contains("ckip");
				if (!res) res=cap.toLowerCase().contains("tkip");
				if (!res) res=cap.toLowerCase().contains("aes-ccmp");				
				if (res==false)
				if(wifiScanList.get(i).SSID!=null)
				if(wifiScanList.get(i).level<0){
					
					// Maps dBm to a positive scale; for example, -60 gives 40. Only negative
					// levels get here, so values are at most 99.
					int signalLevel=wifiScanList.get(i).level+100;
					addlev(wifiScanList.get(i).SSID, signalLevel);
					if (wifiScanList.get(i).level>maxlev) maxlev=wifiScanList.get(i).level;
					
					WifiInfo w = wifim.getConnectionInfo();
					if ((w.getSSID().equals("\""+wifiScanList.get(i).SSID+"\""))||(w.getSSID().equals(wifiScanList.get(i).SSID))) {
					sb.append("SSID: "+wifiScanList.get(i).SSID+" - "+getBaseContext().getString(R.string.con)+"\n");						
					}
					else	sb.append("SSID: "+wifiScanList.get(i).SSID+"\n");

					sb.append("Signal level: "+signalLevel+"\n");					
					sb.append("\n\n");					
				}								
			}
						
			// Beep interval in ticks is the square of the level divided by 100, with a minimum of
			// 1. Examples: -50 gives 25 ticks (250 ms), -90 gives 81, and -5 gives 1.
			maxlev=-maxlev;				
			maxlev=maxlev*maxlev;
			maxlev=maxlev/100;
			if (maxlev<1) maxlev=1; 		
			infoTextView.setText(sb);
			
			if ((connectCheckBox.isChecked())) chek2=1; else chek2=0;
			if (chek2==1) connectStrongest();								
		}
	}
	
//	Обработчик вызова разработчика

	 public void B1Clck(View v) {
		 try {
		 // Opens the developer page in the store app. If no activity handles the market scheme, it
		 // falls back to the web page.
		 startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://developer?id=Sample+Publisher")));
		 } catch (ActivityNotFoundException e) {
		 startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Publisher")));
		 }		  
	 }
}
