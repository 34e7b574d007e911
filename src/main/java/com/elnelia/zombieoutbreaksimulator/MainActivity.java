/*
 * Hosts the game as a full-screen landscape activity that layers a Cocos2d-x OpenGL surface over a
 * satellite Google MapView and keeps the map camera in step with the native game's view. onCreate
 * checks for Play Services and, if the expansion file is missing, starts a license check that
 * leads to its download. It then builds both views and a NativeBridge, starts a 1200 ms map timer
 * and watches the maps cache index file. When the bridge reports that setup is complete, the map
 * is shown and purchases and rewarded videos start on the UI thread. Lifecycle callbacks are
 * passed on to the map, Cocos2d-x and the analytics and ad SDKs, with null checks for fields that
 * stay unset when onCreate returns early.
 */
package com.elnelia.zombieoutbreaksimulator;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velneza.sdk.view.VelneZa;
import com.velneza.sdk.view.VelneZaRewardedListener;
import com.crittercism.app.Crittercism;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.kopfgeldjaeger.ratememaybe.RateMeMaybe;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.logging.Level;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class MainActivity extends Activity {

	private static final boolean RENDER_MAP_AT_MDPI = false;
	private static final int BETA_EXPIRY_YEAR = 2016;
	private static final int BETA_EXPIRY_MONTH = 6;
	private static final int BETA_EXPIRY_DAY = 30;
	
	/**
	 * onCreate logs this marker first, and getLogCat uses it to split the logcat dump into runs of
	 * the app.
	 */
	private static final String LogMarker = "-=-=-=-=-=-=-=-=-=-=-=-=-";
	
	private Settings _settings;
	
	private NativeBridge _nativeBridge;
	private AssetManager _assetManager;
	private Cocos2dxGLSurfaceView _cocosSurfaceView;
	private MapView _googleMapView;
	private GoogleMap _googleMap;
	private float _screenDensityScale;
	/**
	 * Created in setupMapUpdate on the UI thread, so it posts to the main looper. onDestroy
	 * removes _mapUpdateRunnable through it.
	 */
	private Handler _mapUpdateHandler;
	private Runnable _mapUpdateRunnable;
	/**
	 * Static so that the static logAnalyticsEvent can reach it. setupGoogleAnalytics assigns it.
	 */
	private static Tracker _googleAnalyticsTracker;
	
	/**
	 * Stays -1 until the license callback enqueues a download. The bridge reads it through
	 * Listener.getExpansionFileDownloadId.
	 */
	private long _expansionFileDownloadId = -1;
	FileObserver _googleMapsCacheIndexFileObserver = null;
	
	InAppPurchaseManagerAndroid _inAppPurchaseManager;
	
	LicenseChecker _licenseChecker;
	
    static {
        // Loads the native game library when the class loads, before any NativeBridge call can
        // reach native code.
        System.loadLibrary("ZombieOutbreakSimulator");
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	  	    	
    	Log.i("MainActivity", LogMarker);
    	// Runs before super.onCreate so that crash reporting is already active for the rest of
    	// startup.
    	setupCrittercism();
        super.onCreate(savedInstanceState);
    	
    	Log.i("MainActivity", "Device info:");
    	Log.i("MainActivity", "Board: " + android.os.Build.BOARD);
        Log.i("MainActivity", "Brand: " + android.os.Build.BRAND);
        Log.i("MainActivity", "CPU ABI: " + android.os.Build.CPU_ABI);
        Log.i("MainActivity", "CPU ABI 2: " + android.os.Build.CPU_ABI2);
        Log.i("MainActivity", "Device: " + android.os.Build.DEVICE);
        Log.i("MainActivity", "Display: " + android.os.Build.DISPLAY);
        Log.i("MainActivity", "Hardware: " + android.os.Build.HARDWARE);
        Log.i("MainActivity", "ID: " + android.os.Build.ID);
        Log.i("MainActivity", "Manufacturer: " + android.os.Build.MANUFACTURER);
        Log.i("MainActivity", "Model: " + android.os.Build.MODEL);
        Log.i("MainActivity", "Product: " + android.os.Build.PRODUCT);
        Log.i("MainActivity", "Android Version: " + android.os.Build.VERSION.RELEASE);
        
    	// On failure the method returns before any view, bridge or timer exists, which is why the
    	// lifecycle methods below check those fields for null.
    	if (!checkGooglePlayServices()) {
    		return;
    	}
    	
    	setupGoogleAnalytics();
    	
        // Set up the window layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        
        // Builds the name of the main expansion file for version code 7. doesFileExist also checks
        // that the file has exactly 22774528 bytes, so a partial file also counts as missing and
        // starts a new download.
        String expansionFileName = Helpers.getExpansionAPKFileName(this, true, 7);
        String expansionFilePath = Helpers.generateSaveFileName(this, expansionFileName);
        boolean expansionFileDownloadInitialized = false;
        if (!Helpers.doesFileExist(this, expansionFileName, 22774528L, false)) {
        	startExpansionFileDownload(expansionFilePath);
        	// Passed to the bridge so the native side knows that a download is in progress and not
        	// yet finished.
        	expansionFileDownloadInitialized = true;
        }
        
    	int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
    	Log.i("MainActivity", String.format("Screen size: %d x %d", screenWidth, screenHeight));
    	
    	_screenDensityScale = getResources().getDisplayMetrics().density;
    	Log.i("MainActivity", String.format("Density scale: %f", _screenDensityScale));

        MapsInitializer.initialize(this);
        
        // get a reference to the relative layout we'll use as our main container
        super.setContentView(R.layout.activity_main);
        RelativeLayout mainLayout = findViewById(R.id.main_layout);
        
        // create the google map
        _googleMapView = new MapView(this);
        // A MapView made in code must receive the activity's lifecycle calls itself. This one gets
        // onCreate here and the others in onResume, onPause, onDestroy and onLowMemory.
        _googleMapView.onCreate(savedInstanceState);
        int mapWidth = screenWidth;
        int mapHeight = screenHeight;
        RelativeLayout.LayoutParams relParamsGoogleMapView = new RelativeLayout.LayoutParams(mapWidth, mapHeight);
        relParamsGoogleMapView.leftMargin = 0;
        relParamsGoogleMapView.topMargin = 0;
        mainLayout.addView(_googleMapView, relParamsGoogleMapView);
        // Kept hidden until onAppSetupComplete shows it, so no map is visible while the game is
        // still setting up.
        _googleMapView.setVisibility(View.INVISIBLE);
        _googleMap = _googleMapView.getMap();
        _googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        
        // init the cocos helper
        Cocos2dxHelper.init(this, null);
        
        // create the cocos view, which will be our main view
        RelativeLayout.LayoutParams relParamsCocosView = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT, 
        		RelativeLayout.LayoutParams.MATCH_PARENT);
        relParamsCocosView.leftMargin = 0;
        relParamsCocosView.topMargin = 0;
        
        // store important paths to be used in the app
        File externalFilesDir = this.getExternalFilesDir(null);
        // Without external storage there is nowhere for game files and map tiles, so the activity
        // closes. The views built above are simply dropped.
        if (externalFilesDir == null) {
        	Toast.makeText(this, "Unable to access external storage.\nCheck that your sdcard is mounted.", Toast.LENGTH_LONG).show();
        	this.finish();
        	return;
        }
        String externalFilesDirPath = externalFilesDir.getAbsolutePath();
        Log.i("MainActivity", "External files dir: " + externalFilesDirPath);
        String externalCacheDirPath = this.getExternalCacheDir().getAbsolutePath();
        Log.i("MainActivity", "External cache dir: " + externalCacheDirPath);
        
        // get access to the settings
        _settings = new Settings(this);
        
        // create the native bridge
        _assetManager = getResources().getAssets();
        // The activity is passed twice, presumably once as the Context and once as the Activity,
        // as the constructor's parameter types require. The expansion path and flag tell native
        // code where the data file will be.
        _nativeBridge = new NativeBridge(
        	this, 
        	this, 
        	android.os.Build.MODEL,
        	_assetManager,
        	externalFilesDirPath,
        	externalCacheDirPath,
        	expansionFilePath, 
        	expansionFileDownloadInitialized,
        	_screenDensityScale,
        	_settings,
        	new NativeBridge.Listener(){
        		@Override
        		public void onAppSetupComplete(final NativeBridge nativeBridge) {
        	        // This callback may arrive off the UI thread. Showing the map, starting
        	        // purchases and VelneZa setup are moved onto it. They wait for this point
        	        // because setupVelneZa asks the bridge which rewarded videos to offer.
        	        MainActivity.this.runOnUiThread(new Runnable() {
        	        	
        				@Override
        				public void run() {
        					// Shown only now, when the bridge can supply offsets for the camera
        					// updates.
        					_googleMapView.setVisibility(View.VISIBLE);	
        					_inAppPurchaseManager = new InAppPurchaseManagerAndroid();
        		    		_inAppPurchaseManager.start(MainActivity.this, MainActivity.this, nativeBridge);
        		    		setupVelneZa();
        				}
        	        });
        		}
        		
        		@Override
        		public long getExpansionFileDownloadId() {
        			return MainActivity.this._expansionFileDownloadId;
        		}
        	});
        
        // create the opengl view for cocos
    	_cocosSurfaceView = new Cocos2dxGLSurfaceView(MainActivity.this);
    	// Places the GL surface above the map view in the window, so the game draws over the map.
    	_cocosSurfaceView.setZOrderOnTop(true);
    	// The context factory receives the bridge, which ties GL context creation to native code.
    	_cocosSurfaceView.setEGLContextFactory(new GameGLContextFactory(_nativeBridge));
    	mainLayout.addView(_cocosSurfaceView, relParamsCocosView);
    	
    	// create the directory to put tiles into
    	new File(getExternalCacheDir(), "player-maps/").mkdirs();
    	
		// set the cocos2dx renderer
		Cocos2dxRenderer renderer = new Cocos2dxRenderer();
		_cocosSurfaceView.setCocos2dxRenderer(renderer);
		
		// set up google map updates
		setupMapUpdate();
		
		// set up a file observer to detect maps cache file writes
		_googleMapsCacheIndexFileObserver = new FileObserver(getExternalCacheDir().getAbsolutePath() + "/cache_its.m", FileObserver.MODIFY) {
			@Override
			public void onEvent(int event, String file) {
				_nativeBridge.onGoogleMapCacheIndexFileModified();			
			}
		};
		_googleMapsCacheIndexFileObserver.startWatching();
			
		// set up rating prompt
		setupRatingPrompt();
    }

    private void setupCrittercism() {
    	// The selector is the literal 3, so case 3's ID is always the one used. Changing the
    	// literal picks another case, and a value with no case throws.
    	String appId = null;
    	// the build type is fixed at compile time
    	switch (3) {
    	case 1:
    		appId = "YOUR_CRITTERCISM_APP_ID_1";
    		break;
    	case 2:
    		appId = "YOUR_CRITTERCISM_APP_ID_2";
    		break;
    	case 3:
    		appId = "YOUR_CRITTERCISM_APP_ID_3";
    		break;
    	default:
    		throw new RuntimeException("Invalid build type");
    	}
    		
    	Crittercism.initialize(getApplicationContext(), appId);
    }
    
    /**
     * Static so that code without a reference to the activity can leave a breadcrumb. The
     * breadcrumb is written to logcat as well.
     */
    public static void logCrittercismBreadcrumb(String breadcrumb) {
    	Log.i("MainActivity", "Logging breadcrumb: " + breadcrumb);
    	Crittercism.leaveBreadcrumb(breadcrumb);
    }
    
    private void setupGoogleAnalytics() {
		String propertyId = Common.getGoogleAnalyticsPropertyId();
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		// Assigns the static tracker that logAnalyticsEvent uses. An app view hit is sent once for
		// each onCreate that passes the Play Services check.
		_googleAnalyticsTracker = analytics.newTracker(propertyId);
		_googleAnalyticsTracker.setScreenName("Main Activity");
		_googleAnalyticsTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Called only from onAppSetupComplete, because the offer checks below ask the bridge, which
	 * can answer only once native setup is done. As in setupCrittercism, the literal 3 picks the
	 * publisher ID.
	 */
	private void setupVelneZa() {
		String publisherId = null;
		// the build type is fixed at compile time
		switch (3) {
		case 1:
			publisherId = "YOUR_VELNEZA_PUBLISHER_ID_1";
			break;
		
		case 2:
			publisherId = "YOUR_VELNEZA_PUBLISHER_ID_2";
			break;
			
		case 3:
			publisherId = "YOUR_VELNEZA_PUBLISHER_ID_3";
			break;
			
		default:
			throw new RuntimeException("Invalid build type");
		}
		VelneZa.with(this, publisherId);
		// Turns the SDK's own logging off. The listeners below write to logcat instead.
		VelneZa.setLogLevel(Level.OFF);
		if (_nativeBridge.offerRewardedVideoOutbreakSettings()) {
			setupVelneZaPlacement("settings");
		}
		if (_nativeBridge.offerRewardedVideoActions()) {
			setupVelneZaPlacement("actions");
		}
	}
	
	/**
	 * Static, so it holds no implicit reference to the activity. It keeps only the placement name
	 * and the bridge. Only onRewardedSucceeded does anything beyond logging: it reports the
	 * placement name to the bridge, which can then grant the reward for "settings" or "actions".
	 */
	private static class VelneZaRewardedListenerImpl implements VelneZaRewardedListener {
		
		private String _placementName;
		private NativeBridge _nativeBridge;
		
		public VelneZaRewardedListenerImpl(String placementName, NativeBridge nativeBridge) {
			_placementName = placementName;
			_nativeBridge = nativeBridge;
		}

		@Override
		public void onAdClicked() {
			Log.i("MainActivity", String.format("Ad clicked for placement %s", _placementName));
		}

		@Override
		public void onAdClosed() {
			Log.i("MainActivity", String.format("Ad closed for placement %s", _placementName));
		}

		@Override
		public void onAdLoadingFailed() {
			Log.i("MainActivity", String.format("Ad loading failed for placement %s", _placementName));
		}

		@Override
		public void onAdLoadingSucceeded() {
			Log.i("MainActivity", String.format("Ad loading succeeded for placement %s", _placementName));
		}

		@Override
		public void onRewardedSucceeded(int rewardAmount, String rewardType) {
			Log.i("MainActivity", String.format("Rewarded video succeeded for placement %s (%d %s)", _placementName, rewardAmount, rewardType));
			_nativeBridge.onShowRewardedVideoSucceeded(_placementName);
		}
	}
	
	private void setupVelneZaPlacement(String placementName) {
	    // Caching starts before the listener is added, so the video can load while the player is
	    // still in the game.
	    VelneZa.cacheRewardedVideo(placementName);
	    VelneZa.addRewardedVideoListener(new VelneZaRewardedListenerImpl(placementName, _nativeBridge), placementName);
	}
	
    private void setupRatingPrompt() {
    	RateMeMaybe rma = new RateMeMaybe(this);
    	rma.setDialogTitle("Rate Zombie Outbreak Simulator");
    	rma.setDialogMessage("If you like Zombie Outbreak Simulator, it would be great if you took a moment to rate it in the Play Store. Thank you!");
    	// The four values are launch and day minimums, for the first prompt and for later prompts.
    	rma.setPromptMinimums(10, 7, 10, 7);
    	rma.run();
    }
    
    private void startExpansionFileDownload(final String expansionFilePath) {
		Log.i("MainActivity", "Starting expansion file download");
		
		// construct the obfuscator
		byte SALT[] = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d }; 
		String deviceId = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		final APKExpansionPolicy policy = new APKExpansionPolicy(this, new AESObfuscator(SALT, this.getPackageName(), deviceId));
		// Clears any stored license response, so the URL read in allow comes from this check.
		policy.resetPolicy();
		String publicKey = "YOUR_LICENSE_PUBLIC_KEY";
		_licenseChecker = new LicenseChecker(this, policy, publicKey);
		_licenseChecker.checkAccess(new LicenseCheckerCallback() {

			@Override
			public void allow(int reason) {
				// Index 0 is the first expansion file the policy reports. If the response had
				// none, the result is null and only a toast is shown.
				String url = policy.getExpansionURL(0);
				Log.i("MainActivity._licenseChecker", "Expansion file url is " + url);
				if (url == null) {
					Toast.makeText(MainActivity.this, "Failed to get url of expansion file.", Toast.LENGTH_LONG).show();
				} else {
									
					// DownloadManager writes to the destination URI but does not create missing
					// parent directories, so they are made here.
					File dir = new File(expansionFilePath).getParentFile();
					if (!dir.exists()) {
						Log.i("MainActivity._licenseChecker", "Creating directory " + dir.getAbsolutePath());
						dir.mkdirs();
					}
					
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.setDescription("Downloading data file");
					request.setTitle("Zombie Outbreak Simulator");
					request.setDestinationUri(Uri.fromFile(new File(expansionFilePath)));
					
					DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
					// Storing the ID lets the bridge look up the download's progress through the
					// listener.
					_expansionFileDownloadId = dm.enqueue(request);
					Log.i("MainActivity._licenseChecker", "Started expansion file download: " + _expansionFileDownloadId);
				}
			}

			@Override
			public void dontAllow(int reason) {
				Toast.makeText(MainActivity.this, "License check failed (don't allow)", Toast.LENGTH_LONG).show();
			}

			@Override
			public void applicationError(int reason) {
				Toast.makeText(MainActivity.this, "License check failed (error)", Toast.LENGTH_LONG).show();
			}});
    }

    
	/**
	 * Reads the logcat buffer with thread-aware timestamps. Each LogMarker line starts a new
	 * segment, and the previous segment is moved to lastLog. The result is the segment before the
	 * last marker plus everything since it. With markers at runs A, B and C, the text returned
	 * covers B and C.
	 */
	private static String getLogCat() {
		try {
			Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");		  
			BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(process.getInputStream()));
	
			StringBuilder log=new StringBuilder();
			String line;
			String lastLog = "";
			while ((line = bufferedReader.readLine()) != null) {
				if (line.contains(LogMarker)) {
					lastLog = log.toString();
					log.setLength(0);
				}
				log.append(line + "\n");
			}
			
			return lastLog + log.toString();
		} catch (IOException e) {
			// An IOException is turned into text, not thrown, so callers always receive a string.
			return "Exception while reading logcat: " + e.toString();
		}
	}
	
	/**
	 * Gives a string such as "2.1 (15)" from versionName and versionCode. If the package lookup
	 * fails it stays "unknown".
	 */
	private String getVersionString() {
    	String versionStr = "unknown";
    	try {
    		PackageManager manager = getPackageManager();
    		PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
    		versionStr = String.format(Locale.ENGLISH, "%s (%d)", info.versionName, info.versionCode);
    	} catch (PackageManager.NameNotFoundException nnfe) {
    		
    	}
    	return versionStr;
	}
	
    /**
     * Has three outcomes: true when services are available; a recoverable error shows Google's
     * dialog with request code 1001; any other error shows a toast and finishes the activity. Both
     * error cases return false, and onCreate then stops.
     */
    private boolean checkGooglePlayServices()
    {
        final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        
        boolean bResult = false;
        if (result == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            bResult = true;
        }
        else if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
            GooglePlayServicesUtil.getErrorDialog(result, this, 1001).show();
        }
        else {
            Toast.makeText(this, "Zombie Outbreak Simulator requires Google Play Services, which was not found on your device.", Toast.LENGTH_LONG).show();
            finish();
        }
        
        return bResult;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 1001 is the Play Services dialog above. Whatever the user chose, the activity exits,
    	// because onCreate stopped before building the game.
    	if (requestCode == 1001)
        {
    		Log.i("MainActivity", "Exiting after Google Play Services result.");
            finish();
        }
    	else if (requestCode == 1002) {
    		// The manager exists only after onAppSetupComplete, so a result that arrives earlier
    		// is dropped.
    		if (_inAppPurchaseManager != null) {
    			_inAppPurchaseManager.onActivityResult(requestCode, resultCode, data);
    		}
    	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	String apiKey;
		// the build type is fixed at compile time
		switch (3) {
		case 1:
			apiKey = "YOUR_FLURRY_API_KEY_1";
			break;
			
		case 2:
			apiKey = "YOUR_FLURRY_API_KEY_2";
			break;
			
		case 3:
			apiKey = "YOUR_FLURRY_API_KEY_3";
			break;
			
		default:
			throw new RuntimeException("Invalid build type");
		}
    	// Session start and end are paired by onStart and onStop.
    	FlurryAgent.onStartSession(this, apiKey);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume() {
    	// Each resume is reported to Facebook app events and matched by deactivateApp in onPause.
    	activateFacebookApp();
    	if (_googleMapView != null) {
    		_googleMapView.onResume();
    	}
    	Cocos2dxHelper.onResume();
        // The surface view is null if onCreate returned early. Cocos2dxHelper is resumed without
        // such a check.
        if (_cocosSurfaceView != null) {
            _cocosSurfaceView.onResume();
        }
        super.onResume();
    }
    
    private void activateFacebookApp() {
    	String appId = Common.getFacebookAppId();
    	AppEventsLogger.activateApp(this, appId);
    }

    @Override
    public void onPause() {
    	if (_googleMapView != null) {
    		_googleMapView.onPause();
    	}
    	Cocos2dxHelper.onPause();
        if (_cocosSurfaceView != null) {
            _cocosSurfaceView.onPause();
        }
        // Uses the same app ID as activateFacebookApp, so the session that was opened is the one
        // closed.
        AppEventsLogger.deactivateApp(this, Common.getFacebookAppId());
        super.onPause();
    }
    
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (_googleMapView != null) {
        	_googleMapView.onDestroy();
        }
        if (_mapUpdateHandler != null) {
        	// Stops the self-posting map runnable. Without this it would keep posting after the
        	// activity is gone.
        	_mapUpdateHandler.removeCallbacks(_mapUpdateRunnable);
        }
        if (_googleMapsCacheIndexFileObserver != null) {
        	_googleMapsCacheIndexFileObserver.stopWatching();
        }
        
        if(_inAppPurchaseManager != null) {
        	_inAppPurchaseManager.shutdown();
        }
        VelneZa.destroy();
    }
    
	@Override
    public void onLowMemory() {
		Log.i("MainActivity", "onLowMemory");
    	super.onLowMemory();
    	if (_googleMapView != null) {
    		_googleMapView.onLowMemory();
    	}
    }
    
	@Override
    public void onTrimMemory(int level) {
		Log.i("MainActivity", "onTrimMemory level " + level);
    	if (_nativeBridge != null) {
    		// The trim level is passed to native code unchanged, so the game can free memory for
    		// that level.
    		_nativeBridge.onTrimMemory(level);
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    private void setupMapUpdate() {
		_mapUpdateHandler = new Handler();
		_mapUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				onMapUpdate();
				// Reschedules itself, so the map follows the native camera every 1200 ms on the UI
				// thread's looper until onDestroy removes the runnable.
				_mapUpdateHandler.postDelayed(_mapUpdateRunnable, 1200);
			}	
		};
		// The first update runs 1200 ms after onCreate, and after that the runnable posts itself
		// again.
		_mapUpdateHandler.postDelayed(_mapUpdateRunnable, 1200);
    }
    
    private void onMapUpdate() {
    	if (_googleMap != null) {
    		// A value of zero or less means the bridge has no minimum zoom yet, so the map's value
    		// is copied once.
    		if (_nativeBridge.getGoogleMapMinZoomLevel() <= 0.0f) {
    			_nativeBridge.setGoogleMapMinZoomLevel(_googleMap.getMinZoomLevel());
    		}
	        if (_nativeBridge.isGoogleMapActive()) {
		        double offsetX = _nativeBridge.getMapOffsetX();
		        double offsetY = _nativeBridge.getMapOffsetY();
		        float scale = _nativeBridge.getMapScale();
		        // The zoom is derived from log2(scale), so a scale of zero or less would give an
		        // invalid zoom. Such frames leave the camera where it is.
		        if (scale > 0.0f) {
		        	int width = _cocosSurfaceView.getWidth();
		        	int height = _cocosSurfaceView.getHeight();
			        CameraPosition cameraPosition = getCameraPosition(offsetX, offsetY, scale, width, height);
			        _googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		        }
	        }
    	}
    }
    
    /**
     * Converts the native view's world pixel offset at the given scale into a map camera. Zoom is
     * 20 plus log2(scale), so scale 1 gives 20 and 0.5 gives 19. The screen centre becomes world
     * pixels by dividing half the screen by scale times density: width 1920 at density 2 and scale
     * 0.5 gives 960 world pixels added to offsetX.
     */
    private CameraPosition getCameraPosition(double offsetX, double offsetY, float scale, int screenWidth, int screenHeight) {
    	
		float zoomLevel = 20.0f + (float) (Math.log(scale) / Math.log(2));
		float densityScaleAdjustedScale = scale * _screenDensityScale;
		// inverse Web Mercator projection; the world is 2^28 pixels wide at zoom 20
		final double halfWorldSize = 1.34217728E8;
		// Equals 2^28 divided by 2π, so dividing by it turns a world pixel distance into radians
		// of longitude.
		final double radius = 4.272282972352698E7;
		// A centre y equal to halfWorldSize gives atan(e^0), which is π/4, so the latitude is π/2
		// − π/2 = 0, the equator. Larger y moves the latitude south.
		double lat_origin = 0.5 * Math.PI - 2 * Math.atan(Math.exp((Math.round(offsetY + screenHeight/2/densityScaleAdjustedScale) - halfWorldSize)/radius));
		lat_origin = lat_origin * 180.0 / Math.PI;
		// A centre x of 2^27 + 2^26 gives 2^26/radius = π/2, which is 90 degrees east. An x of
		// halfWorldSize gives longitude 0.
		double lon_origin = (Math.round(offsetX + screenWidth/2/densityScaleAdjustedScale) - halfWorldSize)/radius;
		lon_origin = lon_origin * 180.0 / Math.PI;
		
        CameraPosition cameraPosition = 
        		new CameraPosition
        		.Builder()
        		.target(new LatLng(lat_origin, lon_origin))
                .zoom(zoomLevel)
            	.build();
        
        return cameraPosition;
    }
    
    /**
     * Sends each event twice: to Google Analytics with the given category and action, and to
     * Flurry as one name, so "game" and "start" become "game_start". The static tracker is set in
     * setupGoogleAnalytics, so this depends on onCreate having passed the Play Services check.
     */
    public static void logAnalyticsEvent(String category, String action) {
    	_googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
	    	.setCategory(category)
            .setAction(action)
            .build());
    	String flurryEvent = category + "_" + action;
    	FlurryAgent.logEvent(flurryEvent);
    }
}
