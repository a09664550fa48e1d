/*
 * Hosts the Cocos2d-x game activity and acts as the native layer's Natives.Listener, linking it to
 * AdMob ads, in-app billing, Flurry analytics, the game server and Google Play Games. onCreate
 * must run first. It registers this activity with Natives, passes the language code to native
 * code, builds eight hidden banners and two interstitials from ad unit ids supplied by native
 * code, starts billing setup and creates the static handler. Most listener callbacks post numbered
 * messages to that handler, so dialogs, ad visibility and URL launches run on the main thread. A
 * purchase goes through a server save step, the billing flow, two server checks in verifyPurchase
 * and consumption, and each outcome is reported back through Natives.sendParam.
 */
package kr.co.solvafen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.co.solvafen.billing.BillingHelper;
import kr.co.solvafen.billing.BillingResult;
import kr.co.solvafen.billing.OwnedInventory;
import kr.co.solvafen.billing.PurchaseRecord;
import kr.co.solvafen.jni.Natives;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields such as handler, localeCode, the purchase state and the interstitials are shared
 * by every instance, but only an instance whose onCreate gets past the task-root check assigns
 * them. The productIds order defines native product numbers: position i is number i+1, so the ten
 * entries map to 1..10 (6 is fd_gempack_00, 10 is fd_hero_00). Reordering or inserting entries
 * changes what every native index means.
 */
public class flyingdefense extends Cocos2dxActivity implements Natives.Listener {
    /////////// google play IAP 이용시 필요 정보//////////////////////

	final static String productIds[] = {
			//코인
			"fd_coinpack_00",
			"fd_coinpack_01",
			"fd_coinpack_02",
			"fd_coinpack_03",
			"fd_coinpack_04",
			//젬
			"fd_gempack_00",
			"fd_gempack_01",
			"fd_gempack_02",
			"fd_gempack_03",
			//영웅
			"fd_hero_00",

			 };

	/**
	 * Request code passed to launchPurchaseFlow. REQUEST_ACHIEVEMENTS below is the code
	 * googleAchieve uses to start the achievements screen.
	 */
	static final int REQUEST_PURCHASE = 10001;
	static final int REQUEST_ACHIEVEMENTS = 10002;
	
	/**
	 * Set once in onCreate to the default locale's language, or "NONE" when that is empty. The
	 * handler compares it with "kr" and "ko" to choose the Korean exit-dialog strings.
	 */
	public static String localeCode;
	BillingHelper billingHelper;

	/**
	 * Created in onCreate on the main thread. Every listener callback that touches views or
	 * dialogs posts a message here, keyed by msg.what.
	 */
	public static Handler handler; 
	/**
	 * Stays null until registerPhoneReceiver runs. The null check there stops a second
	 * registration.
	 */
	private PhoneStateReceiver phoneStateReceiver = null;

/////////// google admob 이용시 필요 정보//////////////////////
	
	private AdView largeTopLeftBanner;
	private AdView largeTopLeftBanner2;

	public static InterstitialAd interstitialAd;
	public static InterstitialAd interstitialAd2;

	/**
	 * Result code sent with the last purchase report: 0 after a consumed purchase, 3 after a
	 * failed purchase flow. Inside onActivityResult, the parameter of the same name hides this
	 * field.
	 */
	public static int resultCode;
	/**
	 * One-based product number (productIds position + 1) of the current purchase, or 0 when there
	 * is none. launchPurchase sets it from the caller and consumeListener recomputes it from the
	 * consumed SKU.
	 */
	public static int purchasedIndex;

	/**
	 * Product id of the flow that launchPurchase last started. It is null when the requested index
	 * was out of range.
	 */
	public static String currentProductId;
	public static int configValue;

	private AdView topRightBanner;
	private AdView topLeftBanner;
	private AdView topCenterBanner;
	private AdView topLeftBanner2;
	private AdView bottomLeftBanner;
	private AdView bottomCenterBanner;

	/**
	 * A single builder shared by all ten ads; each loadAd call builds its own request from it.
	 */
	AdRequest.Builder adRequestBuilder;

	/**
	 * Set true before an inventory-driven consume and cleared when a consume succeeds or a fresh
	 * purchase is about to be consumed.
	 */
	boolean pendingConsume;

	/**
	 * Volatile because the sign-in completion callback writes it and checkGoogleLogin2 reads it
	 * from whatever thread native code calls on.
	 */
	volatile boolean googleSignedIn;

    void setUiEnabled(boolean enabled) {
    }
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setEnableVirtualButton(false);
		super.onCreate(savedInstanceState);

		// When the activity is launched on top of an existing task, it stops here. No ads, billing
		// helper or handler are created for this instance, and billingHelper stays null; onDestroy
		// and onActivityResult check for that.
		if (!isTaskRoot()) {
			return;
		}

		// On API 28 and later, lets the game view extend into the display cutout area along the
		// short edges.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}

		if (Build.VERSION.SDK_INT > 9) {
			// permitAll is applied to the thread running onCreate, the main thread. The billing
			// listeners later run verifyPurchase's blocking HTTP requests on that same thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Registers for PHONE_STATE broadcasts handled by PhoneStateReceiver. onDestroy undoes
		// this.
		registerPhoneReceiver();
		
		// From this point native code can call this activity's listener methods. The methods that
		// post messages depend on handler, which is created near the end of onCreate.
		Natives.setListener(this);

    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	flyingdefense.localeCode = telephonyManager.getNetworkCountryIso();

		// The network country is discarded; the device language is used instead
		flyingdefense.localeCode = null;

		// Example: with a Korean device locale this yields "ko", which the exit dialog matches.
		// The "NONE" fallback below applies only when the locale's language is empty.
		if(flyingdefense.localeCode==null||flyingdefense.localeCode.isEmpty()){
			flyingdefense.localeCode = Locale.getDefault().getLanguage();
		}
		
		if(flyingdefense.localeCode==null||flyingdefense.localeCode.isEmpty()){
			flyingdefense.localeCode = "NONE";
		}
		
		// Passes the final language code, never null here, to native code.
		Natives.sendParam1(flyingdefense.localeCode);

	    String base64EncodedPublicKey = null;

    	// Native code fills this buffer, and it is decoded as UTF-8 into the billing public key.
    	// If decoding throws, the key stays null and is still passed to BillingHelper.
    	byte[] m_pszStrKey = new byte[392];
    	
    	Natives.getParam(m_pszStrKey);

	    	try {
	    		base64EncodedPublicKey = new String(m_pszStrKey, "utf-8");
	    	} catch(Throwable t) {
	    		t.printStackTrace();
	    	}

	/////////// admob 사용관련 시작 ///////////////////////
    byte[] pszStrKey = new byte[38];
    
	adRequestBuilder = new AdRequest.Builder();
    	
	// Each ad slot repeats the same steps in its own try block. It reads ad unit id n into the
	// shared 38-byte buffer, creates the view, adds it over the game view with its gravity, starts
	// loading and hides it. Ids map as: 0 top-right, 1 top-left, 2 top-center, 3 second top-left,
	// 4 bottom-left, 5 bottom-center, 6 and 7 large top-left, 8 and 9 interstitials. If one slot
	// fails, the error is logged, that field is left null and the other slots still load.
	try {
    	Natives.getParam100(pszStrKey, 0);
    	
    	String Adstring = new String(pszStrKey, "utf-8");
 	   	topRightBanner= new AdView(this);
 		topRightBanner.setAdUnitId(Adstring);
 		topRightBanner.setAdSize(AdSize.BANNER);
        FrameLayout.LayoutParams adViewLayout1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT|Gravity.TOP );        
        addContentView(topRightBanner, adViewLayout1);
        topRightBanner.loadAd(adRequestBuilder.build());
        // Loading starts while the view is hidden, so the ad may already be filled by the time a
        // handler message of 100–107 makes it VISIBLE.
        topRightBanner.setVisibility(View.GONE);

		} catch(Throwable t) {
			t.printStackTrace();
		}

	try{
    	Natives.getParam100(pszStrKey, 1);
    	
    	String Adstring = new String(pszStrKey, "utf-8");
 	   	topLeftBanner= new AdView(this);
 	   topLeftBanner.setAdUnitId(Adstring);
 	   topLeftBanner.setAdSize(AdSize.BANNER);
        FrameLayout.LayoutParams adViewLayout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.LEFT|Gravity.TOP );
                  
        addContentView(topLeftBanner, adViewLayout2);
        
        topLeftBanner.loadAd(adRequestBuilder.build());
        topLeftBanner.setVisibility(View.GONE);

		 } catch(Throwable t) {
			 t.printStackTrace();
		}

	 try{
	    	Natives.getParam100(pszStrKey, 2);
	    	
	    	String Adstring = new String(pszStrKey, "utf-8");
	 	   	topCenterBanner= new AdView(this);
	 	   topCenterBanner.setAdUnitId(Adstring);
	 	   topCenterBanner.setAdSize(AdSize.BANNER);
	        FrameLayout.LayoutParams adViewLayout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_HORIZONTAL|Gravity.TOP );
	                  
	        addContentView(topCenterBanner, adViewLayout2);
	        
	        topCenterBanner.loadAd(adRequestBuilder.build());
	        topCenterBanner.setVisibility(View.GONE);

	          } catch(Throwable t) {
	        	  t.printStackTrace();
			}
	 
	 	try{
	    	Natives.getParam100(pszStrKey, 3);
	    	
	    	String Adstring = new String(pszStrKey, "utf-8");
	 	   	topLeftBanner2= new AdView(this);
	 	   topLeftBanner2.setAdUnitId(Adstring);
	 	   topLeftBanner2.setAdSize(AdSize.BANNER);
	        FrameLayout.LayoutParams adViewLayout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.LEFT|Gravity.TOP );
	                  
	        addContentView(topLeftBanner2, adViewLayout2);
	        
	        topLeftBanner2.loadAd(adRequestBuilder.build());
	        topLeftBanner2.setVisibility(View.GONE);

	          } catch(Throwable t) {
	        	  t.printStackTrace();
			}
	     
	 	try{
	    	Natives.getParam100(pszStrKey, 4);
	    	
	    	String Adstring = new String(pszStrKey, "utf-8");
	 	   	bottomLeftBanner= new AdView(this);
	 	   bottomLeftBanner.setAdUnitId(Adstring);
	 	   bottomLeftBanner.setAdSize(AdSize.BANNER);
	        FrameLayout.LayoutParams adViewLayout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.LEFT|Gravity.BOTTOM );
	                  
	        addContentView(bottomLeftBanner, adViewLayout2);
	        
	        bottomLeftBanner.loadAd(adRequestBuilder.build());
	        bottomLeftBanner.setVisibility(View.GONE);

	          } catch(Throwable t) {
	        	  t.printStackTrace();
			}	

	 	try{
	    	Natives.getParam100(pszStrKey, 5);
	    	
	    	String Adstring = new String(pszStrKey, "utf-8");
	    	
	 	   	bottomCenterBanner= new AdView(this);
	 	   bottomCenterBanner.setAdUnitId(Adstring);
	 	   bottomCenterBanner.setAdSize(AdSize.BANNER);
	        FrameLayout.LayoutParams adViewLayout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM );
	                  
	        addContentView(bottomCenterBanner, adViewLayout2);
	        
	        bottomCenterBanner.loadAd(adRequestBuilder.build());
	        bottomCenterBanner.setVisibility(View.GONE);

	          } catch(Throwable t) {
	        	  t.printStackTrace();
			}	

	 	try{
	    	Natives.getParam100(pszStrKey, 6);
	    	
	    	String Adstring = new String(pszStrKey, "utf-8");
	    	
	 	   	largeTopLeftBanner= new AdView(this);
	 	   largeTopLeftBanner.setAdUnitId(Adstring);
	 	   // The two large banners use LARGE_BANNER. Message 201 hides them, not 200.
	 	   largeTopLeftBanner.setAdSize(AdSize.LARGE_BANNER);
	        FrameLayout.LayoutParams adViewLayout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.LEFT|Gravity.TOP );
	                  
	        addContentView(largeTopLeftBanner, adViewLayout2);
	        
	        largeTopLeftBanner.loadAd(adRequestBuilder.build());
	        largeTopLeftBanner.setVisibility(View.GONE);

	          } catch(Throwable t) {
	        	  t.printStackTrace();
			}		
	
	 	try{
	    	Natives.getParam100(pszStrKey, 7);
	    	
	    	String Adstring = new String(pszStrKey, "utf-8");
	    	
	 	   	largeTopLeftBanner2= new AdView(this);
	 	   largeTopLeftBanner2.setAdUnitId(Adstring);
	        largeTopLeftBanner2.setAdSize(AdSize.LARGE_BANNER);
	        FrameLayout.LayoutParams adViewLayout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.LEFT|Gravity.TOP );
	                  
	        addContentView(largeTopLeftBanner2, adViewLayout2);
	        
	        largeTopLeftBanner2.loadAd(adRequestBuilder.build());
	        largeTopLeftBanner2.setVisibility(View.GONE);

	          } catch(Throwable t) {
	        	  t.printStackTrace();
			}		 

	 	try{
		    	Natives.getParam100(pszStrKey, 8);
		    	
		    	String Adstring = new String(pszStrKey, "utf-8");
		    	
		    	// Index 8 is the interstitial that showFullBannerViewGame displays through message
		    	// 108.
		    	interstitialAd= new InterstitialAd(this);

		    	interstitialAd.setAdUnitId(Adstring);
		    	interstitialAd.loadAd(adRequestBuilder.build());

		          } catch(Throwable t) {
		        	  t.printStackTrace();
				}

	 	// Reload the interstitial after it has been shown
	 	interstitialAd.setAdListener(new AdListener() {
	 		   
			    @Override
			    public void onAdClosed(){
			    	super.onAdClosed();
			    	
			        // An interstitial can be shown once per load, so closing it starts a fresh
			        // request. Case 108 shows only when isLoaded is true, so show requests that
			        // arrive before the reload finishes do nothing.
			        interstitialAd.loadAd(new AdRequest.Builder().build());
			    }

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
				}
			    });

	 	try{
		    	Natives.getParam100(pszStrKey, 9);
		    	
		    	String Adstring = new String(pszStrKey, "utf-8");
		    	
		    	// Index 9 is the interstitial that showFullBannerViewChallenge displays through
		    	// message 109.
		    	interstitialAd2= new InterstitialAd(this);

		    	interstitialAd2.setAdUnitId(Adstring);
		    	interstitialAd2.loadAd(adRequestBuilder.build());

		          } catch(Throwable t) {
		        	  t.printStackTrace();
				}

	 	interstitialAd2.setAdListener(new AdListener() {
	 		   
		    @Override
		    public void onAdClosed(){
		    	super.onAdClosed();
		    	
		        // Reloads interstitialAd2 after it closes, on the same pattern as the first
		        // interstitial.
		        interstitialAd2.loadAd(new AdRequest.Builder().build());
		    }

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		    });

    	/////// admob사용관련 끝 //////////////////////

			billingHelper = new BillingHelper(this, base64EncodedPublicKey);

			billingHelper.enableDebugLogging(true);

			// Setup finishes asynchronously. A failure is only logged and shown as an alert. The
			// inventory is not queried here; that happens only when native code posts message 9.
			billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					Log.d("flying defense", "Setup finished.");

					if (!result.isSuccess()) {
						flyingdefense.this.logBillingError("Problem setting up in-app billing: " + result);
					}
				}
			});

		//*********** 핸들러 시작 ***********//
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message codes: 1 shows the exit dialog, 2 opens the URL in msg.obj, 6 shows an
				// alert with the text in msg.obj, 9 queries the inventory, 100–107 show one banner
				// each, 108 and 109 show an interstitial, 200 hides the six small banners and 201
				// hides the two large ones. Any other code reaches default and is ignored.
				switch (msg.what) {
				case 2:
					String s = (String) msg.obj;

		            flyingdefense.this.openUrl2(s);
		            
					break;

				case 1:

	            	AlertDialog.Builder alertDialog;

	            	// Because localeCode holds a language code, a Korean-language device matches
	            	// "ko" and gets the _kr strings. Every other language gets the default
	            	// strings.
	            	if(flyingdefense.localeCode.equals("kr") || flyingdefense.localeCode.equals("ko")){
	            	
	            		alertDialog = new AlertDialog.Builder(flyingdefense.this);
	            		alertDialog.setPositiveButton(R.string.game_exit_button0_kr, new DialogInterface.OnClickListener()
	            		{
	            			@Override
	            			public void onClick(DialogInterface dialog, int which)
	            			{
	            				Log.i(getResources().getString(R.string.app_name), "Yes");

	            				// The task moves to the back and the activity finishes, then
	            				// System.exit(0) ends the whole process straight away.
	            				moveTaskToBack(true);
	            				finish();
	            		        System.exit(0);
	            			}
	            		});
	            		alertDialog.setNegativeButton(R.string.game_exit_button1_kr, new DialogInterface.OnClickListener()
	            		{
	            			@Override
	            			public void onClick(DialogInterface dialog, int which)
	            			{
	            				// Only logs. The dialog's default dismissal returns the player to
	            				// the game.
	            				Log.i(getResources().getString(R.string.app_name), "No");
	            			}
	            		});
	            		
	            		alertDialog.setTitle(R.string.app_name);
	            		alertDialog.setMessage(R.string.game_exit_kr);
	            		alertDialog.show();
	            	
	            	} else {
	            	
	            		alertDialog = new AlertDialog.Builder(flyingdefense.this);
	            		alertDialog.setPositiveButton(R.string.game_exit_button0, new DialogInterface.OnClickListener()
	            		{
	            			@Override
	            			public void onClick(DialogInterface dialog, int which)
	            			{
	            				Log.i(getResources().getString(R.string.app_name), "Yes");	  
	            				moveTaskToBack(true);
	            				finish();
	            		        System.exit(0);
	            			}
	            		});
	            		alertDialog.setNegativeButton(R.string.game_exit_button1, new DialogInterface.OnClickListener()
	            		{
	            			@Override
	            			public void onClick(DialogInterface dialog, int which)
	            			{
	            				Log.i(getResources().getString(R.string.app_name), "No");
	            			}
	            		});
	            		
	            		alertDialog.setTitle(R.string.app_name);
	            		alertDialog.setMessage(R.string.game_exit);
	            		alertDialog.show();
	            	
	            	}

	            	break;

	            case 6:
	            	
	            	AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(flyingdefense.this);
	               	// The text comes from alert(), which logBillingError uses for billing errors.
	               	alertDialog2.setMessage((String) msg.obj);
	            	alertDialog2.setNeutralButton("OK", null);
	            	
					Log.d("flying defense", "Showing alert dialog: " + msg.obj);
	            	alertDialog2.create().show();
	            	
	            	break;

	            case 9:
	            	// Restores purchases: owned products are verified and consumed by
	            	// inventoryListener.
	            	flyingdefense.this.queryInventory();
	            	break;

	                 /////////// admob 사용관련 시작 ///////////////////////
	                 case 100:
	                 	topRightBanner.setVisibility(View.VISIBLE);
	                 	
	                     break;
	                 case 101:
	                 	topLeftBanner.setVisibility(View.VISIBLE);
	                 	
	                     break;
	                 case 102:
	                 	topCenterBanner.setVisibility(View.VISIBLE);
	                 	
	                     break;
	                 case 103:
	                 	topLeftBanner2.setVisibility(View.VISIBLE);
	                 	
	                     break;
	                 case 104:
	                 	bottomLeftBanner.setVisibility(View.VISIBLE);
	                 	
	                     break;
	                 case 105:
	                 	bottomCenterBanner.setVisibility(View.VISIBLE);
	                 	
	                     break;
	                 case 106: 
	                 	largeTopLeftBanner.setVisibility(View.VISIBLE);
	                 	
			    		 break;
	                 case 107: 
	                 	largeTopLeftBanner2.setVisibility(View.VISIBLE);
	                 	
			    		 break;
	                 case 108: // 전면 광고
	 							// If nothing is loaded yet, for example just after a close
	 							// triggered a reload, this message is dropped.
	 							if (interstitialAd.isLoaded()) {
	 								interstitialAd.show();
	 							}

	 				    		 break;
	                     
	                 case 109: 
	 							if (interstitialAd2.isLoaded()) {
	 								interstitialAd2.show();
	 							}

	 				    		 break;

	                 case 200: 
						// Only the visible views are switched to GONE. The large banners are left
						// untouched here; they have their own message, 201.
						if(topRightBanner.getVisibility()==View.VISIBLE){
							topRightBanner.setVisibility(View.GONE);
						}
						
						if(topLeftBanner.getVisibility()==View.VISIBLE){
							topLeftBanner.setVisibility(View.GONE);
						}
						
						if(topCenterBanner.getVisibility()==View.VISIBLE){
							topCenterBanner.setVisibility(View.GONE);
						}
						
						if(topLeftBanner2.getVisibility()==View.VISIBLE){
							topLeftBanner2.setVisibility(View.GONE);
						}
						
						if(bottomLeftBanner.getVisibility()==View.VISIBLE){
							bottomLeftBanner.setVisibility(View.GONE);
						}
										
						if(bottomCenterBanner.getVisibility()==View.VISIBLE){
							bottomCenterBanner.setVisibility(View.GONE);
						}
						
						break;
	                 case 201: 

	 					if(largeTopLeftBanner.getVisibility()==View.VISIBLE){
	 						largeTopLeftBanner.setVisibility(View.GONE);
	 					}			
	 					
						if(largeTopLeftBanner2.getVisibility()==View.VISIBLE){
							largeTopLeftBanner2.setVisibility(View.GONE);
						}					

						break;                     
	                 /////////// admob 사용관련 끝 //////////////////////// 
                     
                		 default:

							break;

			}

		}
	};

	}
	
	/**
	 * The null check makes repeated calls harmless, so only one receiver is ever registered per
	 * instance.
	 */
	private void registerPhoneReceiver() {
		if (phoneStateReceiver != null) return;
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PHONE_STATE");
		
		phoneStateReceiver = new PhoneStateReceiver();
		registerReceiver(phoneStateReceiver, filter);
	}
	
	/**
	 * Does nothing if the receiver was never registered, for example when onCreate returned early
	 * at the task-root check.
	 */
	private void unregisterPhoneReceiver() {
		if (phoneStateReceiver != null) unregisterReceiver(phoneStateReceiver);
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests an RGB565 surface with no alpha channel, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A Flurry session is opened on every onStart and closed in onStop, so each visible period
		// counts as one session.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop()	
	{
		super.onStop();
		
		FlurryAgent.setLogEnabled(false);

		FlurryAgent.onEndSession(this);
	}
	 
	@Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing and then nulling the helper makes any listener callback that arrives later
        // return early at its billingHelper == null check.
        if (billingHelper != null) {
        	billingHelper.dispose();
        	billingHelper = null;
        }
	    unregisterPhoneReceiver();
    }

	// Called on the main thread when the inventory query is finished.
	BillingHelper.InventoryQueryListener inventoryListener = new BillingHelper.InventoryQueryListener() {
		
        @Override
        public void onQueryInventoryFinished(BillingResult result, OwnedInventory inventory) {
            Log.d("flying defense", "Query inventory finished.");

            if (billingHelper == null) {
            	return;
            }
            
            if (result.isFailure()) {
                logBillingError("Failed to query inventory: "+result);
                return;
            }

            Log.d("flying defense", "Query inventory was successful.");

          // Owned products are verified and consumed in productIds order. The first one that fails
          // verification reports (-1, 4/5/6) to native code and returns, so later products stay
          // unconsumed until the next query.
          for (int i = 0; i < productIds.length; i++) {
			
            	PurchaseRecord purchase = inventory.getPurchase(productIds[i]);
            	
            	if (purchase != null) {
                    // verifyPurchase makes two blocking HTTP requests, and this listener runs on
                    // the main thread.
                    int nCode = verifyPurchase(purchase);
                    if (nCode != 0) {
                    	// 1: receipt already used, 2: signature not verified, else: server failure
                    	int nMsg = 6;

                    	if(nCode == 1) {
                    		nMsg = 4;
                    	} else if(nCode == 2) {
                    		nMsg = 5;
                    	} 
                    	 
                    	Natives.sendParam(-1, nMsg, null);
                        return;
                    }
                    
                    billingHelper.endAsyncOperation();
                    // Marks a consume as outstanding. consumeListener clears the flag once
                    // consumption succeeds.
                    pendingConsume = true;
                	billingHelper.consumeAsync(purchase, consumeListener);
                }              
            }

            setUiEnabled(false);
            Log.d("flying defense", "Initial inventory query finished; enabling main UI.");
        }
    };
    
    // Called when consumption is complete
    BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(PurchaseRecord purchase, BillingResult result) {
            Log.d("flying defense", "Consumption finished. Purchase: " + purchase + ", result: " + result);

        	if (billingHelper == null) {
        		return;
        	}

            if (result.isSuccess()) {            	
                Log.d("flying defense", "Consumption successful. Provisioning.");
                byte[] m_pszStrKey = new byte[392];

                Log.d("flying defense", "Infinite gas subscription purchased.");
                Log.i("flying defense", "itemlog onRequestPurchaseResponse purchase was successfully sent to server");
                Log.i("flying defense", "itemlog onRequestPurchaseResponse " + purchase.getSku() + " sending purchase request");
                Log.i("flying defense", "itemlog onRequestPurchaseResponse " + currentProductId + " sending purchase request");
                resultCode = 0;

                // purchasedIndex is rebuilt from the consumed SKU. This way restored purchases,
                // which arrive without launchPurchase having set it, also report the right number.
                // Example: fd_hero_00 at position 9 gives 10; an SKU not in productIds leaves 0.
                int idx = purchasedIndex;
                purchasedIndex = 0;

                for(int i=0; i<productIds.length; i++) {
                	if(purchase.getSku().equals(productIds[i])) purchasedIndex = i+1;
                }

                // Reports success as (product number, 0) together with a new 392-byte buffer.
                Natives.sendParam(purchasedIndex, resultCode, m_pszStrKey);
                Log.i("flying defense", "itemlog onRequestPurchaseResponse mProductId " + currentProductId + " request.mProductId " + purchase.getSku());

                pendingConsume = false;
        	setUiEnabled(false);
            }else {
                // A failed consume is only logged and shown as an alert. Native code gets no
                // sendParam for it, and the purchase stays owned, so a later inventory query picks
                // it up again.
                flyingdefense.this.logBillingError("Error while consuming: " + result);
            }
            
				setUiEnabled(false);
              Log.d("flying defense", "End consumption flow.");
        }
    };

	 /**
	  * Builds the dialog through handler message 6, so billing callbacks on any thread can call
	  * it.
	  */
	 void alert(String message) {
		 Log.d("flying defense", "Showing alert dialog: " + message);
		 Message msg = new Message();
	     msg.what = 6;
	     msg.obj = message;
	     handler.sendMessage(msg);
	 }
	 
    /**
     * Returns quietly when billing was never set up or has been disposed. Otherwise the result
     * arrives asynchronously in inventoryListener.
     */
    void queryInventory() {
    	if (billingHelper == null) {
    		return;
    	}

		Log.d("flying defense", "Setup successful. Querying inventory.");
		billingHelper.queryInventoryAsync(inventoryListener);
	}
		
	// The game server's address: system property flyingdefense.server, read on every request.
	static String gameServer() {
		return System.getProperty("flyingdefense.server", "http://game-server.example");
	}

	/**
	 * Decodes the app code that native code writes into the buffer. It returns null if decoding
	 * throws. Every server request sends this value as "code".
	 */
	public String getCode() {
		byte[] m_pszStrCode = new byte[392];
    	
    	Natives.getParam1(m_pszStrCode);
    	
    	String appCode = null;
    	try {
    		appCode = new String(m_pszStrCode, "utf-8");
    	} catch(Throwable t) {
    		t.printStackTrace();
    	}    	
    	
		return appCode;
	}
	
	// Returns 0 on success, 1 if the purchase code was rejected, 2 if the signature check failed,
	// 10 if the purchase code check failed and 20 if the signature check could not be done.
	int verifyPurchase(PurchaseRecord purchase) {
		
		String payload = purchase.getDeveloperPayload();
		
		// Stage one posts param0=verify with the purchase's developer payload to the server. Only
		// when the server answers RET1 "YES" does stage two send the signed purchase data for
		// checking. Any exception in stage one returns 10.
		try {
			URL postUrl = new URL(gameServer() + "/FlyingDefense/PRegister.php");
			HttpURLConnection connection = (HttpURLConnection)  postUrl.openConnection();
			
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			String params = "param0=verify" + "&param1=" + payload + "&code=" + getCode();

		    connection.setDoOutput(true);
	            
		    //Send request
		    DataOutputStream dataOutputStream 
		            = new DataOutputStream(connection.getOutputStream());
		    dataOutputStream.writeBytes(params);
		    dataOutputStream.flush();
		    dataOutputStream.close();
		    
			// The request is sent here. For error statuses, getInputStream throws IOException,
			// which the outer catch turns into 10.
			connection.getResponseCode();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			
			String responseString = response.toString();

			System.out.println(responseString);

			// The reply is cut from the first '{' to the first '}' after it. Example: ok
			// {"RET0":"a","RET1":"YES"} yields the object. With no '{', start_index is -1 and
			// substring throws, which leads to 10. Nested objects would be cut at the inner '}'.
			int start_index = responseString.indexOf("{");
            int end_index = responseString.indexOf("}", start_index + 1);
            
            String result = responseString.substring(start_index, end_index + 1);
            
            System.out.println(result);
            
            try
            {
                  JSONObject json_data = new JSONObject(result);
                  // RET0 has to be present, but its value is not checked
                  json_data.getString("RET0");

                  String RET1 = json_data.getString("RET1");

                  // The comparison is exact and case-sensitive, so "yes" counts as a rejection and
                  // returns 1.
                  if(!RET1.equals("YES")) {
                	  return 1;
                  }
            }
            catch (JSONException e)
            {
            	  e.printStackTrace();
            	  return 10;                        
            }                                               

		} catch (Exception e) {
			e.printStackTrace();
			return 10;
		}

		try {
            // Stage two uses a 10-second connection timeout. Its failures map to 20 rather than
            // 10, so callers can tell which stage failed.
            HttpClient mClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(mClient.getParams(), 10000);

            HttpPost postMethod = new HttpPost(gameServer() + "/FlyingDefense/VRegister.php");
            String key = null;
            byte[] m_pszStrKey = new byte[392];

        	// Reads the same native value that onCreate decodes into the billing public key, and
        	// sends it as "key".
        	Natives.getParam(m_pszStrKey);

        	try {
        		key = new String(m_pszStrKey, "utf-8");
        	} catch(Throwable t) {
        		t.printStackTrace();
        	}

            // Five form fields: app code, package name, signature, key and the purchase's original
            // JSON.
            List<NameValuePair> nvPairs = new ArrayList<NameValuePair>(5);
            nvPairs.add(new BasicNameValuePair("code", getCode()));
            nvPairs.add(new BasicNameValuePair("packagename", purchase.getPackageName()));
            nvPairs.add(new BasicNameValuePair("signature", purchase.getSignature()));
        	nvPairs.add(new BasicNameValuePair("key", key));
            nvPairs.add(new BasicNameValuePair("json", purchase.getOriginalJson()));

            postMethod.setEntity(new UrlEncodedFormEntity(nvPairs));
            HttpResponse resultLast = mClient.execute(postMethod);

            if (resultLast != null) {
   			 InputStream is = resultLast.getEntity().getContent();
   			 
   			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
   			StringBuffer sb = new StringBuffer();
   			String line = null;
   					while ((line = reader.readLine()) != null) {
   						sb.append(line);
   					}
   					reader.close();
   				
   			 String result = sb.toString();

   			 // Uses the same brace extraction as stage one. A malformed reply throws into the
   			 // outer catch and returns 20.
   			 int start_index = result.indexOf("{");
   			     int end_index = result.indexOf("}", start_index + 1);
   			         
   			     String json = result.substring(start_index, end_index + 1);
   			     
   			     System.out.println(json);
   			         
   			         try
   			         {
   			               JSONObject json_data = new JSONObject(json);
   			               // RET0 has to be present, but its value is not checked
   			               json_data.getString("RET0");

   			               String RET1 = json_data.getString("RET1");

   			               // This is the only path that returns 0, so both server checks must
   			               // succeed before a purchase is consumed.
   			               if(RET1.equals("YES")) {
   			             		return 0;
   			               } else {
   			             		return 2;
   			               }
   			         }
   			         catch (JSONException e)
   			         {
   			         	e.printStackTrace();
   			         	return 20;
   			         }                                               
   			 }
            // Reached only when execute returned null.
            return 20;
		  } catch (Exception e) {
		  	e.printStackTrace();
		  	return 20;
		  }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("flying defense", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        
        // billingHelper is null when onCreate stopped at the task-root check or after onDestroy.
        // In that case the result is dropped without calling super.
        if (billingHelper == null) {
    		return;
    	}
        
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("flying defense", "onActivityResult handled by IABUtil.");
        }
    }

    // Called when purchase is finished
	BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
    	
        @Override
        public void onPurchaseFinished(BillingResult result, PurchaseRecord purchase) {
            Log.d("flying defense", "Purchase finished: " + result + ", purchase: " + purchase);
            Log.d("flying defense", "itemlog onRequestPurchaseResponse " + purchase + ": " + result);
            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;
            
            // A failed or cancelled purchase flow reports (0, 3) to native code. purchasedIndex is
            // reset so later reports do not reuse the old number.
            if (result.isFailure()) {
                flyingdefense.this.logBillingError("Error purchasing: " + result);
                Log.i("flying defense", "purchase failed");
                
                Log.i("flying defense", "itemlog onRequestPurchaseResponse  request purchase returned " + result);
            	resultCode = 3;

				purchasedIndex = 0;
            					
            	Natives.sendParam(purchasedIndex, resultCode, null);
                setUiEnabled(false);
          return;
        }
            
            // Verification failures map to the same codes as in inventoryListener: 4 receipt used,
            // 5 signature rejected, 6 server failure.
            int nCode = verifyPurchase(purchase);
			if (nCode != 0) {
            	setUiEnabled(false);
            	// 1: receipt already used, 2: signature not verified, else: server failure
            	int nMsg = 6;

            	if(nCode == 1) {
            		nMsg = 4;
            	} else if(nCode == 2) {
            		nMsg = 5;
            	} 
            	 
            	Natives.sendParam(-1, nMsg, null);

				return;
			}
            
			Log.d("flying defense", "Purchase successful.");
           
            pendingConsume = false;

        // consumeListener reports the product number and result code 0 once consumption succeeds.
        billingHelper.consumeAsync(purchase, consumeListener);
        }
    };
    
    // Sends an intent to the OS to open a webpage.
    public void openUrl2(String url) {
        // startActivity throws ActivityNotFoundException when no app can handle the URI.
        Uri uriUrl = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(intent);
    }

    /**
     * Every billing error is both logged and shown to the player as an "Error: " alert.
     */
    void logBillingError(String message) {
        Log.e("flying defense", "**** Billing Error: " + message);
        alert("Error: " + message);
    }

    /**
     * productIndex uses the one-based numbering of productIds, so valid values are 1..10. Example:
     * 6 selects productIds[5], fd_gempack_00. It returns false without launching when the number
     * is out of range. payload becomes the purchase's developer payload, which verifyPurchase
     * later sends to the server.
     */
    public boolean launchPurchase(String payload, int productIndex) {
    		currentProductId = null;
    		resultCode = 0;
		
    		purchasedIndex = productIndex;

			// purchasedIndex is assigned before this check, so after a rejected number it still
			// holds that number while currentProductId is null.
			if(productIndex < 1 || productIndex > productIds.length) return false;
	    		
    		currentProductId = productIds[productIndex - 1];

    		Log.d("flying defense", "Launching purchase flow for gas.");
	    	billingHelper.launchPurchaseFlow(this, currentProductId, "inapp", REQUEST_PURCHASE, purchaseListener, payload);
    	
    	return true;
    }

	@Override
	public void setFlurryUserId2(String userId) {

	    	// 1. Set the Flurry ID  	
	    	FlurryAgent.setUserId(userId);
	     	
	    	// 2. 국가 정보 수집 
        	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	       
        	// Order of preference: the network country ISO, then the locale's country, then
        	// "NONE". Example: an empty network ISO on a device with Locale KR gives "KR".
        	String nationCode = telephonyManager.getNetworkCountryIso();
        
        	if(nationCode==null||nationCode.isEmpty())
        	{
        		nationCode = Locale.getDefault().getCountry();       		
        	}   
        	
    		if(nationCode==null||nationCode.isEmpty()){
    			nationCode = "NONE";
    		}      
    		
    		// 3. Flurry에 국가 정보 전달 
	    	sendFlurryEvent2("NATION", nationCode, "CODE", null, null, null, null, null, null, null, 3);
	}
			
	/**
	 * Posts one gameplay log record to the server. The reply's JSON is only printed, every
	 * exception is swallowed, and native code gets no result.
	 */
	@Override
	public void sendLog2(int mainType, int subType, int coin, int gem, int itemType, int itemId) {

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(
					httpclient.getParams(), 10000); // Set the timeout in milliseconds until a
										// connection is established.
			HttpPost httppost = new HttpPost(gameServer() + "/FlyingDefense/LRegister.php");

      byte[] m_pszStrKey = new byte[392];

    	Natives.getParam(m_pszStrKey);
    	

			// The list starts with capacity 5 and grows to hold the seven fields.
			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>(5);

			nvPairs.add(new BasicNameValuePair("code", getCode()));

			nvPairs.add(new BasicNameValuePair("main_type", Integer
					.toString(mainType)));

			nvPairs.add(new BasicNameValuePair("sub_type", Integer
					.toString(subType)));
			
			nvPairs.add(new BasicNameValuePair("coin", Integer
					.toString(coin)));
			
			nvPairs.add(new BasicNameValuePair("gem", Integer
					.toString(gem)));
			
			nvPairs.add(new BasicNameValuePair("item_type", Integer
					.toString(itemType)));
			
			nvPairs.add(new BasicNameValuePair("item_id", Integer
					.toString(itemId)));

			httppost.setEntity(new UrlEncodedFormEntity(nvPairs));
			HttpResponse res = httpclient.execute(httppost);

			if (res != null) {
				InputStream is = res.getEntity().getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();

				String result = sb.toString();
				// Same brace extraction as verifyPurchase. A reply without braces throws and lands
				// in the catch below.
				int start_index = result.indexOf("{");
				int end_index = result.indexOf("}", start_index + 1);

				String json = result.substring(start_index, end_index + 1);

				System.out.println(json);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
    
	/**
	 * Returns configValue as it stands at call time. The posted message is handled later and
	 * cannot affect this return value.
	 */
	@Override
	public int getConfigValue() {
		Message msg = new Message();
		msg.what = 56;
		handler.sendMessage(msg);
		
		return configValue;
	}

	@Override
	public void requestLargeBanner2() {
		Message msg = new Message();
		msg.what = 51;
		handler.sendMessage(msg);
	}

	@Override
	public void requestLargeBanner() {
		Message msg = new Message();
		msg.what = 50;
		handler.sendMessage(msg);
	}

	@Override
	public void requestInterstitial() {
		Message msg = new Message();
		msg.what = 53;
		handler.sendMessage(msg);
	}

	/**
	 * Message 109 shows interstitialAd2. showFullBannerViewGame below uses 108 for interstitialAd.
	 */
	@Override
	public void showFullBannerViewChallenge() {
		Message msg = new Message();
		msg.what = 109;
		handler.sendMessage(msg);
	}

	@Override
	public void showFullBannerViewGame() {
		Message msg = new Message();
		msg.what = 108;
		handler.sendMessage(msg);
	}

	@Override
	public void msgPopupAppExit() {
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	/**
	 * Message 9 restores purchases through queryInventory on the main thread.
	 */
	@Override
	public void requestRestoreBuyItem2() {
		Message msg = new Message();
		msg.what = 9;
		handler.sendMessage(msg);
	}

	@Override
	public void hideBannerView() {
		Message msg = new Message();
		msg.what = 200;
		handler.sendMessage(msg);
	}

	@Override
	public void hideMidBannerView() {
		Message msg = new Message();
		msg.what = 201;
		handler.sendMessage(msg);
	}

	/**
	 * Goes through message 2 so that openUrl2 starts the browser activity from the main thread.
	 */
	@Override
	public void openUrl(String url) {
		Message msg = new Message();
		msg.what = 2;
		msg.obj = url;
		handler.sendMessage(msg);
	}

	@Override
	public void sendSubscriptionFlag(int flag) {
		Message msg = new Message();
		msg.what = 55;
		msg.arg1 = flag;
		handler.sendMessage(msg);
	}

	/**
	 * Each showBanner/showMidBanner callback ignores first and second and posts a fixed code:
	 * Title 100 top-right, MainMenu 101 top-left, SelectShop 102 top-center, Game 103 second
	 * top-left, Guide 104 bottom-left, Campaign 105 bottom-center, GameEndFailed 106 and
	 * GameEndPause 107 the two large banners.
	 */
	@Override
	public void showBannerViewTitle(int first, int second) {
		Message msg = new Message();
		msg.what = 100;
		handler.sendMessage(msg);
	}

	@Override
	public void showBannerViewMainMenu(int first, int second) {
		Message msg = new Message();
		msg.what = 101;
		handler.sendMessage(msg);
	}

	@Override
	public void showBannerViewSelectShop(int first, int second) {
		Message msg = new Message();
		msg.what = 102;
		handler.sendMessage(msg);
	}

	@Override
	public void showBannerViewGame(int first, int second) {
		Message msg = new Message();
		msg.what = 103;
		handler.sendMessage(msg);
	}

	@Override
	public void showBannerViewGuide(int first, int second) {
		Message msg = new Message();
		msg.what = 104;
		handler.sendMessage(msg);
	}

	@Override
	public void showBannerViewCampaign(int first, int second) {
		Message msg = new Message();
		msg.what = 105;
		handler.sendMessage(msg);
	}

	@Override
	public void showMidBannerViewGameEndFailed(int first, int second) {
		Message msg = new Message();
		msg.what = 106;
		handler.sendMessage(msg);
	}

	@Override
	public void showMidBannerViewGameEndPause(int first, int second) {
		Message msg = new Message();
		msg.what = 107;
		handler.sendMessage(msg);
	}
	
	// Registers the payload with the game server, then starts the purchase flow with the returned code.
	@Override
	public void requestPurchase(String payload, int productIndex) {
		// Every failure path below returns early, so purchaseCode is always assigned by the time
		// launchPurchase runs.
		String purchaseCode;

    		try {
    			URL postUrl = new URL(gameServer() + "/FlyingDefense/PRegister.php");
    			HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();

    			connection.setRequestMethod("POST");

    			connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

    			// The save step posts param0=save with the caller's payload. The server's PARAM1
    			// reply becomes the developer payload for the billing flow.
    			String params = "param0=save" + "&param1=" + payload + "&code=" + getCode();

    			connection.setDoOutput(true);

    			DataOutputStream dataOutputStream
    					= new DataOutputStream(connection.getOutputStream());
    			dataOutputStream.writeBytes(params);
    			dataOutputStream.flush();
    			dataOutputStream.close();

    			connection.getResponseCode();
    			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    			String inputLine;
    			StringBuffer response = new StringBuffer();
    			while ((inputLine = in.readLine()) != null) {
    				response.append(inputLine);
    			}
    			in.close();

    			String responseString = response.toString();

    			System.out.println(responseString);

    			int start_index = responseString.indexOf("{");
    			int end_index = responseString.indexOf("}", start_index + 1);

    			String result = responseString.substring(start_index, end_index + 1);

    			System.out.println(result);

    			try {
    				JSONObject json_data = new JSONObject(result);
    				// RET0 has to be present, but its value is not checked
    				json_data.getString("RET0");

    				// A RET1 other than "YES" reports (-1, 7). A JSON error or any network
    				// exception reports (-1, 8), and no purchase flow starts in either case.
    				if (!json_data.getString("RET1").equals("YES")) {
    					Natives.sendParam(-1, 7, null);
    					return;
    				}
    				purchaseCode = json_data.getString("PARAM1");
    			} catch (JSONException e) {
    				Natives.sendParam(-1, 8, null);
    				e.printStackTrace();
    				return;
    			}
	}
    		catch (Exception e) {
    			Natives.sendParam(-1, 8, null);
    			e.printStackTrace();
    			return;
    		}

		// The purchase result arrives later through onActivityResult and purchaseListener, not
		// through this method.
		launchPurchase(purchaseCode, productIndex);

		try {
			// Blocks the calling thread for a further 500 ms after the flow has been launched.
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendFlurryEvent2(String eventName, String value1, String key1, String value2, String key2, String value3, String key3, String value4, String key4, String value5, int count) {
				Map<String, String> eventParams = new HashMap<String, String>();

				// Only counts 4 and 5 record two pairs, key1 → value1 and key2 → value2. Every
				// other count records key1 → value1 alone, and the third to fifth arguments are
				// never used. Each event is logged as a timed event.
				if(count <= 3 || count > 5) {
					eventParams.put(key1, value1);
				} else {
					eventParams.put(key1, value1);
					eventParams.put(key2, value2);
				}
				FlurryAgent.logEvent(eventName, eventParams, true);
	}
	@Override
	public void sendFlurryLog2(String message, int value) {
		Map<String, String> logParams = new HashMap<String, String>();
		// The integer is sent as its decimal string; for example, 25 is logged as value → "25".
		logParams.put("value", Integer.toString(value));
		FlurryAgent.logEvent(message, logParams, true);
	}

	// Signs in to Google Play Games and tells the game the result: 1 signed in, 0 not.
	@Override
	public void googleLogin() {
		PlayGames.getGamesSignInClient(this).signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
			@Override
			public void onComplete(Task<AuthenticationResult> task) {
				// getResult is only evaluated when the task succeeded, because && short-circuits.
				// The flag is updated before native code is told, so a checkGoogleLogin2 call made
				// in response already sees the new value.
				googleSignedIn = task.isSuccessful() && task.getResult().isAuthenticated();
				Natives.sendGoogleSignResult(googleSignedIn ? 1 : 0);
			}
		});
	}

	@Override
	public int checkGoogleLogin2() {
		// Reports the last sign-in result: 1 after a successful googleLogin, 0 before any sign-in
		// and after googleLogout.
		return googleSignedIn ? 1 : 0;
	}

	@Override
	public void googleLogout() {
		// Clears only the local flag, so checkGoogleLogin2 returns 0 until the next successful
		// googleLogin.
		googleSignedIn = false;
	}

	@Override
	public void googleAchieve() {
		PlayGames.getAchievementsClient(this).getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
			@Override
			public void onComplete(Task<Intent> task) {
				// If fetching the intent fails, nothing is shown and native code is not told.
				if (task.isSuccessful())
					startActivityForResult(task.getResult(), REQUEST_ACHIEVEMENTS);
			}
		});
	}

	// Unlocks achievement number value, whose id is entry value of the achievement_ids array.
	@Override
	public void googleAchieveUpdate(int value) {
		// value is a zero-based index into achievement_ids, so 0 unlocks the first entry. A value
		// outside the array throws ArrayIndexOutOfBoundsException.
		PlayGames.getAchievementsClient(this).unlock(getResources().getStringArray(R.array.achievement_ids)[value]);
	}
}
