/*
 * Hosts the game: onCreate hands the native layer the storage path and screen size, builds a
 * GLSurfaceView driven by OpenGLRenderer, picks a banner size and starts the billing, ad and
 * analytics helpers. Lifecycle, touch, back-button and activity-result events are forwarded to
 * NativeMain and the manager classes. Static fields share the live activity, the renderer, a
 * paused flag and a low-battery flag, so the GL thread and static helpers can reach them without a
 * reference. s_cActivity is set first in onCreate and cleared in onDestroy; DisplayAds and
 * DisplayDialog check it and do nothing once it is null.
 */
package com.meldebex.happyhotel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.obsavik.util.FlurryManager;
import com.obsavik.util.FontManager;
import com.obsavik.util.GooglePlayBillingManager;
import com.obsavik.util.HLLog;
import com.obsavik.util.NativeMain;
import com.obsavik.util.NotificationsManager;
import com.obsavik.util.ParseManager;
import com.obsavik.util.PhotoManager;
import com.obsavik.util.SoundManager;
import com.obsavik.util.TapjoyManager;
import com.revmob.RevMob;
import com.revmob.ads.banner.RevMobBanner;

public class MainActivity extends Activity
{
	/**
	 * The live instance, set at the start of onCreate and cleared in onDestroy.
	 */
	static MainActivity	s_cActivity			= null;
	static OpenGLRenderer	s_cRenderer 		= null;
	static GLSurfaceView 	s_cView				= null;
	/**
	 * Last state passed to DisplayAds; onResume, the interstitial-dismiss callback and both
	 * keyboard-dialog buttons reapply it to rebuild the banner.
	 */
	static boolean			s_bAdsDisplayed		= false;
	
	/**
	 * Starts true, so the renderer draws nothing until the first onResume; onPause and onStop set
	 * it back to true.
	 */
	private static boolean	s_bIsPaused		= true;
	/**
	 * Written by m_BatInfoReceiver and read by the renderer on every frame.
	 */
	private static boolean 	s_bIsLowBattery	= false;
	/**
	 * False on the first onResume, so no interstitial is shown then; onResume sets it true, so
	 * each later resume shows one.
	 */
	private static boolean	s_bShowInterstitial = false;
	
	private RevMob 			m_cRevMob				= null;
	private RevMobBanner	m_cRevMobBanner			= null;
	/**
	 * Placeholder sizes; onCreate replaces both with pixel values.
	 */
	private int				m_nAdWidth				= 320;
	private int				m_nAdHeight				= 50;
	private RelativeLayout	m_cAdContainer			= null;
	private RelativeLayout	m_cAdView				= null;
	private Chartboost		m_cChartboost			= null;

    
    /**
     * Screen-size bits are ordered values, so large and xlarge pass; for example a normal-size
     * screen returns false.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    
    public static MainActivity GetStaticActivity()
    {
    	return s_cActivity;
    }
    
    
    public static OpenGLRenderer GetRenderer()
    {
    	return s_cRenderer;
    }
    
    
    public static boolean IsAppPaused()
    {
    	return s_bIsPaused;
    }
    
    
    public static boolean IsLowBattery()
    {
    	return s_bIsLowBattery;
    }
    
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate( Bundle savedInstanceState )
    {
    	HLLog.Log("MainActivity.onCreate");
        super.onCreate( savedInstanceState );
        
        // Set before any other setup so static helpers and callbacks reached during setup find an
        // activity.
        s_cActivity = this;
        
        // Register the battery check.
    	if( m_BatInfoReceiver != null)
    	{
	        // The receiver is assigned by a field initializer, so it is non-null here;
	        // battery-changed updates drive s_bIsLowBattery.
	        this.registerReceiver(m_BatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	}

        ParseManager.initialize(this);

        String szSavePath = null;
        szSavePath = getFilesDir().getAbsolutePath();
        // Passed before the native layer is initialized on the GL thread.
        NativeMain.SetInternalStoragePath(szSavePath);
        
        
    	int Measuredwidth = 0;
    	int Measuredheight = 0;
    	// getSize needs API 13; older releases fall back to the deprecated Display getters.
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
    	{
    		Point size = new Point();
    		WindowManager w = getWindowManager();
    		w.getDefaultDisplay().getSize(size);
    		Measuredwidth = size.x;
    		Measuredheight = size.y;
        }
    	else
    	{
        Display d = getWindowManager().getDefaultDisplay(); 
        	Measuredwidth = d.getWidth();
        	Measuredheight = d.getHeight();
    	}
    	HLLog.Log("Resolution:" + Measuredwidth + "x" + Measuredheight);
    	// Resolution is sent before the GL view exists, so the native layer knows it before its
    	// first frame.
    	NativeMain.SetScreenResolution(Measuredwidth, Measuredheight);
    	
        AssetsManager.InitAssets( this );
        FontManager.Initialize(this);
        PhotoManager.Reset();

        SoundManager.Initialize( this );
        
        s_cView 		= new GLSurfaceView( this );
        s_cRenderer 	= new OpenGLRenderer();
        // The renderer calls NativeMain.Initialize on the GL thread once the surface is created.
        s_cView.setRenderer( s_cRenderer );
        setContentView( s_cView );
        
        GooglePlayBillingManager.Initialize(this);
        
        int nAdSizeWidth = 320;
        int nAdSizeHeight = 50;
        
        // banner widths in pixels
        int nLargeBannerSize = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 728, getResources().getDisplayMetrics());
        // Banner widths in pixels, compared against the width left right of the native ad start
        // position.
        int nMediumBannerSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 468, getResources().getDisplayMetrics());

        // Phones keep 320x50. Example on a tablet at density 1.0: width 1280 and start x 400 leave
        // 880 px, enough for 728x90; 500 px left would pick 468x60.
        if( isTablet( this ))
        {
	        int nAdXPos = NativeMain.GetAdStartXPos();
	        int nBannerWidth = Measuredwidth - nAdXPos;
	        if( nLargeBannerSize <= nBannerWidth )
	        {
	        	nAdSizeWidth = 728;
	    		nAdSizeHeight = 90;
	        }
	        else if( nMediumBannerSize <= nBannerWidth )
	        {
	        	nAdSizeWidth = 468;
	    		nAdSizeHeight = 60;
	        }
        }
    	
        // Final banner size in pixels; note SetAdSize takes height first.
        m_nAdWidth = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, nAdSizeWidth, getResources().getDisplayMetrics());
        m_nAdHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nAdSizeHeight, getResources().getDisplayMetrics());
        NativeMain.SetAdSize(m_nAdHeight, m_nAdWidth);
        
        // Revmob Banner settings.
        m_cRevMob = RevMob.start(this, NativeMain.GetAdID(0));
        
        TapjoyManager.Initialize(this);

        m_cChartboost = Chartboost.sharedChartboost();
    	// The delegate allows interstitials except in the first session and turns off the
    	// more-apps page.
    	m_cChartboost.onCreate(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE", new ChartboostDelegate() {
			
			@Override
			public boolean shouldRequestMoreApps() {
				return false;
			}
			
			@Override
			public boolean shouldRequestInterstitialsInFirstSession() {
				return false;
			}
			
			@Override
			public boolean shouldRequestInterstitial(String location) {
				return true;
			}
			
			@Override
			public boolean shouldDisplayMoreApps() {
				return false;
			}
			
			@Override
			public boolean shouldDisplayLoadingViewForMoreApps() {
				return false;
			}
			
			@Override
			public boolean shouldDisplayInterstitial(String location) {
				return true;
			}
			
			@Override
			public void didShowMoreApps() {
				
			}
			
			@Override
			public void didShowInterstitial(String location) {
				
			}
			
			@Override
			public void didFailToLoadMoreApps() {
				
			}
			
			@Override
			public void didFailToLoadInterstitial(String location) {
				
			}
			
			@Override
			public void didDismissMoreApps() {
				
			}
			
			@Override
			public void didDismissInterstitial(String location) {
				// Rebuilds the banner, if one was requested, once the interstitial has gone.
				if( s_cActivity != null )
				{
					// Restore the banner after the interstitial is gone.
					s_cActivity.DisplayAds(s_bAdsDisplayed);
				}
				
			}
			
			@Override
			public void didCloseMoreApps() {
				
			}
			
			@Override
			public void didCloseInterstitial(String location) {
				
			}
			
			@Override
			public void didClickMoreApps() {
				
			}
			
			@Override
			public void didClickInterstitial(String location) {
				
			}
			
			@Override
			public void didCacheMoreApps() {
				
			}
			
			@Override
			public void didCacheInterstitial(String location) {
				
			}
		});
    	
        m_cChartboost.startSession();
        // No banner until DisplayAds(true) is called.
        s_bAdsDisplayed = false;
    }

    
    @Override
    protected void onStart()
    {
    	HLLog.Log("MainActivity.onStart");
        super.onStart();
        
    	if( m_cChartboost != null )
    		m_cChartboost.onStart(this);
    	
    	FlurryManager.onStart(this);
        TapjoyManager.OnSessionStart();
    }

    
    @Override
    protected void onRestart()
    {
    	HLLog.Log("MainActivity.onRestart");
        super.onRestart();
    }
    
    
    @Override
    protected void onResume()
    {
    	HLLog.Log("MainActivity.onResume");
        super.onResume();

        SoundManager.OnResumeApp();
        NotificationsManager.ClearAllNotification();
        
        // Lets the renderer draw again.
        s_bIsPaused = false;
        
        if( s_cView != null )
        {
        	s_cView.onResume();
        }
        
        // Skipped on the first resume; since the flag is static it stays true for the rest of the
        // process.
        if( s_bShowInterstitial )
        {
        	HLLog.Log("showing ads");
        	m_cChartboost.showInterstitial();
        }
        
        s_bShowInterstitial = true;
        
        // Rebuilds the banner views so the requested banner is back on screen after a resume.
        if( s_bAdsDisplayed )
        	DisplayAds(s_bAdsDisplayed);
    }
    
    
    @Override
    protected void onPause()
    {
    	HLLog.Log("MainActivity.onPause");
        super.onPause();

        SoundManager.OnPauseApp();
        // Set before pausing the view so the renderer stops drawing first.
        s_bIsPaused = true;
        
        if( s_cView != null )
        {
        	s_cView.onPause();
        }
    }
    
    
    @Override
    protected void onStop()
    {
    	HLLog.Log("MainActivity.onStop");
        super.onStop();
        
    	if( m_cChartboost != null )
    		m_cChartboost.onStop(this);
    	
        FlurryManager.onStop(this);
        
        // The native layer is told it is paused on stop, not in onPause.
        NativeMain.OnPause();
        s_bIsPaused = true;
    }

	
    @Override
	protected void onDestroy()
	{
    	HLLog.Log("MainActivity.onDestroy");
    	
    	// Unregister the Battery Information check.
    	if( m_BatInfoReceiver != null)
    	{
    		unregisterReceiver(m_BatInfoReceiver);
            // Release the broadcast receiver.
            m_BatInfoReceiver = null;
    	}
    	
        NativeMain.Release();
        ParseManager.release();
        SoundManager.Release();
        PhotoManager.Reset();
        GooglePlayBillingManager.Release();

    	
        // After these are cleared, DisplayAds, DisplayDialog and the interstitial callback do
        // nothing and GetRenderer returns null.
        s_cActivity = null;
        s_cRenderer = null;
        s_cView		= null;
       	if( m_cAdView != null )
       	{
       		m_cAdView.removeAllViews();
       		m_cAdView = null;
       	}
    	if( m_cAdContainer != null )
    	{
    		m_cAdContainer.removeAllViews();
    		m_cAdContainer = null;
    	}
       	
       	if( m_cRevMobBanner != null )
       	{
       		m_cRevMobBanner.removeAllViews();
       		m_cRevMobBanner = null;
       	}
       	m_cRevMob = null;
       	
       	
       	// Chartboost is released before the activity itself is destroyed.
       	m_cChartboost.onDestroy(this);

	    super.onDestroy();
	}
    

	/**
	 * Stores the requested state, then on the UI thread removes any existing banner views and, if
	 * bDisplay, builds a top-right container of the ad height holding a banner of m_nAdWidth by
	 * m_nAdHeight. Does nothing once s_cActivity is null.
	 */
	public void DisplayAds(final boolean bDisplay)
	{
		// The requested state is stored at once on the calling thread; the view work is posted
		// because views may only be changed on the UI thread.
		if( s_cActivity != null )
		{
			s_bAdsDisplayed = bDisplay;
			
	    	MainActivity.this.runOnUiThread(new Runnable()
	    	{
	    		@Override
	    		public void run()
	    		{
			    	// Checked again since the activity may be destroyed between posting and
			    	// running.
			    	if( s_cActivity != null )
			    	{
			    		// Every existing banner view is torn down each call, so true rebuilds from
			    		// scratch and false only removes.
			    		if( MainActivity.this.m_cRevMobBanner != null )
			    		{
			    			MainActivity.this.m_cRevMobBanner.removeAllViews();
			    			MainActivity.this.m_cRevMobBanner = null;
			    		}
			    		if( MainActivity.this.m_cAdView != null )
			    		{
			    			MainActivity.this.m_cAdView.removeAllViews();
			    			MainActivity.this.m_cAdView = null;
			    		}
			    		if( MainActivity.this.m_cAdContainer != null )
				    	{
			    	        // The container is detached from the content view, otherwise each
			    	        // addContentView would stack another container.
			    	        ViewGroup parent = (ViewGroup) MainActivity.this.m_cAdContainer.getParent();
			    	        if( parent != null )
			    	        	parent.removeView(MainActivity.this.m_cAdContainer);
			    	        MainActivity.this.m_cAdContainer.removeAllViews();
				    		MainActivity.this.m_cAdContainer = null;
				    	}
				    	if( bDisplay )
				    	{
				    		MainActivity.this.m_cAdContainer = new RelativeLayout( s_cActivity );
				    		RelativeLayout.LayoutParams adContainerParam = new RelativeLayout.LayoutParams(
																					        		RelativeLayout.LayoutParams.MATCH_PARENT,
																					        		RelativeLayout.LayoutParams.MATCH_PARENT );

				    	    // Full width but only the ad height tall, so the strip covers just the
				    	    // top of the game view.
				    	    adContainerParam.height = MainActivity.this.m_nAdHeight;
				    	    s_cActivity.addContentView( MainActivity.this.m_cAdContainer, adContainerParam );
				    	    MainActivity.this.m_cAdContainer.setGravity(Gravity.TOP | Gravity.RIGHT);
				    	    
				    	    
				    	    m_cAdView = new RelativeLayout( s_cActivity );
				    	    RelativeLayout.LayoutParams adViewParam = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
																									RelativeLayout.LayoutParams.MATCH_PARENT );
				    	    // Top-right gravity on both layouts places the banner in the top-right
				    	    // corner.
				    	    adViewParam.width = MainActivity.this.m_nAdWidth;
				    	    adViewParam.height = MainActivity.this.m_nAdHeight;
				    	    m_cAdView.setGravity(Gravity.TOP | Gravity.RIGHT);
				    	    MainActivity.this.m_cAdContainer.addView(m_cAdView, adViewParam);
				    	    
				    	    
				    	    if( MainActivity.this.m_cRevMobBanner == null )
				    	    {
				    	    	try
				    	    	{
				    	    		// If creation throws, the banner stays null and the empty
				    	    		// container is left on screen.
				    	    		MainActivity.this.m_cRevMobBanner = m_cRevMob.createBanner(s_cActivity);
				    	    	}
				    	    	catch( Exception e )
				    	    	{
				    	    		HLLog.Log("Err occurred");
				    	    	}
				    	    }
				    
				    	    if( MainActivity.this.m_cRevMobBanner != null && m_cAdView != null )
				    	    {
					    	    m_cAdView.removeAllViews();
				    	    	m_cAdView.addView( MainActivity.this.m_cRevMobBanner );
				    	    	// Keeps the banner above anything else in the container.
				    	    	m_cAdView.bringToFront();
				    	    }
				    	}
			    	}
	    		}
	    	});
		}
	}
	
	
	/*
	 Handle the physical back button events.
	 */
	@Override
	public void onBackPressed()
	{
		// If an interstitial is on screen, close it. Otherwise continue as normal.
		if(!m_cChartboost.onBackPressed())
		{
		    // Reached only when Chartboost did not consume the press, that is when no interstitial
		    // was closed.
		    HLLog.Log("MainActivity.finishing");
			finish();
		    super.onBackPressed();
		}
	}
	
	
	/*
	 Touch event callback function. Used to receive touch events from the device.
	 */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
    	// Native code gets the pointer id, which stays the same when a lower pointer lifts.
    	int action = ev.getActionMasked();
    	// For down and up events the action index picks the pointer that changed; its position is
    	// read here.
    	int index = ev.getActionIndex();
     	float pos_x = ev.getX(index);
    	float pos_y = ev.getY(index);
    	
 		switch(action)
 		{
 			case MotionEvent.ACTION_DOWN:
 			{
 				// The pointer id is passed, not the index, so native code can track a finger
 				// across events.
 				NativeMain.OnTouchBegin( ev.getPointerId(index), pos_x, pos_y );
 				break;
 			}
 			case MotionEvent.ACTION_POINTER_DOWN:
 			{
 				NativeMain.OnTouchBegin( ev.getPointerId(index), pos_x, pos_y );
 				break;
 			}
 			case MotionEvent.ACTION_UP:
 			{
 				NativeMain.OnTouchEnd( ev.getPointerId(index), pos_x, pos_y );
 				break;
 			}
 			case MotionEvent.ACTION_POINTER_UP:
 			{
 				NativeMain.OnTouchEnd( ev.getPointerId(index), pos_x, pos_y );
 				break;
 			}
 			case MotionEvent.ACTION_MOVE:
 			{
 				// A move event carries every active pointer, so each one is reported by id.
 				int nCount = ev.getPointerCount();
 				int nIdx;
 				for(nIdx=0; nIdx < nCount; nIdx++)
 				{
         			pos_x = ev.getX(nIdx);
        			pos_y = ev.getY(nIdx);
         			NativeMain.OnTouchMove( ev.getPointerId(nIdx), pos_x, pos_y );
 				}
 				
 				break;
 			}
 			case MotionEvent.ACTION_CANCEL:
 			{
 		 		// Cancel carries no pointer; the native layer drops all touches.
 		 		NativeMain.OnTouchCancel();
 				break;
 			}
 			default :
 			{
 				HLLog.Log("unknown!");
 				break;
 			}
 		}
    	// Every event is reported as consumed.
    	return true;
    }
 
    
	/**
     *  Keyboard event handler.
     */
     static void launchKeyboard(final int nCharLen, final String szTitle, final String szOK, final String szNG)
     {
     	
     	// Builds the dialog on the UI thread; it is not cancelable, so the native layer hears
     	// exactly once per dialog, through one of the two buttons.
     	s_cActivity.runOnUiThread(new Runnable()
     	{
     		@Override
     		public void run()
     		{
   	    		View promptsView = LayoutInflater.from(s_cActivity).inflate(R.layout.prompts, null);
   	    		TextView txtView = (TextView) promptsView.findViewById(R.id.textView1);
   	    		txtView.setText(szTitle);

   	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(s_cActivity);
   	   
   	    		alertDialogBuilder.setView(promptsView);
   	   
   	    		final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
   	    		userInput.setSingleLine();
   	    		
   	    		// set word maximum.
   	    		InputFilter[] FilterArray = new InputFilter[1];
   	    		// Caps typed or pasted text at nCharLen characters.
   	    		FilterArray[0] = new InputFilter.LengthFilter(nCharLen);
   	    		userInput.setFilters(FilterArray);
   	    		
   	    		// set dialog message
   	    		alertDialogBuilder.setCancelable(false).setPositiveButton(szOK,
   	    		  new DialogInterface.OnClickListener()
   	    		  {
   	    		    public void onClick(DialogInterface dialog, int id)
   	    		    {
   	    			  // OK sends true with the typed text; the other button sends false with an
   	    			  // empty string.
   	    			  NativeMain.OnUserInput(true, userInput.getText().toString());
   	    			  if( s_cActivity != null && s_bAdsDisplayed )
   	    				 s_cActivity.DisplayAds(s_bAdsDisplayed);
   	    		    }
   	    		  }).setNegativeButton(szNG,
   	    		   new DialogInterface.OnClickListener()
   	    		   {
   	    		     public void onClick(DialogInterface dialog,int id)
   	    		     {
   	    		    	 dialog.cancel();
   	    		    	 NativeMain.OnUserInput(false, "");
      	    			  if( s_cActivity != null && s_bAdsDisplayed )
      	    				 s_cActivity.DisplayAds(s_bAdsDisplayed);
   	    		     }
   	    		  });
   	   
   	    		// create alert dialog
   	    		AlertDialog alertDialog = alertDialogBuilder.create();
   	   
   	    		// show it
   	    		alertDialog.show();
     		}
     	});
  	}
     
     
     /**
      * Shows the title and the message together as a long toast.
      */
     static void DisplayDialog(final String szTitle, final String szMsg)
     {
    	 if( s_cActivity != null )
    	 {
    		 // Title and message are joined by a space into one toast text.
    		 final String szMsgF = szTitle + " " + szMsg;
    		 
    		 s_cActivity.runOnUiThread(new Runnable()
    		 {
    			@Override
    			public void run()
    			{
    				if( s_cActivity != null )
    				{
			    		int duration = Toast.LENGTH_LONG;
			    		// The application context is used for the toast.
			    		Toast toast = Toast.makeText(s_cActivity.getApplicationContext(), szMsgF, duration);
		    			toast.show();
    				}
    			}
    		 });
    	 }
     }
     
     
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        
        // The result is forwarded to both managers.
        PhotoManager.onActivityResult( requestCode, resultCode, data );
        GooglePlayBillingManager.onActivityResult( requestCode, resultCode, data );
    }
    
   
    
    /**
     * Reads the raw level extra, defaulting to 0, so a missing extra counts as low. Example: 9
     * sets the flag, 10 clears it.
     */
    private BroadcastReceiver m_BatInfoReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context arg0, Intent intent)
      {
          int level		= intent.getIntExtra("level", 0);
          HLLog.Log("Battery Level: "+ Integer.toString(level) + "%");
          if( 10 > level )
          {
        	  s_bIsLowBattery = true;
          }
          else
          {
        	  s_bIsLowBattery = false;
          }
      }
    };
}
