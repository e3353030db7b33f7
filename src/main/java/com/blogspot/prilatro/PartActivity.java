package com.blogspot.prilatro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

/**
 * Shows one part chosen on the previous screen as a 3D model, with a seekbar, explode/collapse and
 * reset controls, ads and analytics events. The part name arrives as an intent extra, and the
 * menu, onStop and the renderer all key off its normalized form.
 */
public class PartActivity extends Activity 
{
	private PartGLSurfaceView mGLSurfaceView;	  
    private PartRenderer mRenderer;  
    private SeekBar seekBar;    
    private String selectedPart;
    private boolean explodeEnabled = false;
    private boolean explodeSelected = false;
    private boolean mSuppressGestures = false;
	private InterstitialAd mInterstitialAd;
    private static final String PREFS_NAME = "MyPrefsFile";  


    // Request a new interstital ad from AdMob
    private void requestNewInterstitial() 
    {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_DEVICE_HASH")
                .build();
		
        mInterstitialAd.loadAd(adRequest);
    }
    
    
    /**
     * Order matters here. The gesture dialog and the title come first and use the raw part name.
     * setContentView must run before any findViewById. The renderer is created last, with the
     * normalized name.
     */
    @Override  
    public void onCreate(Bundle savedInstanceState)   
    {          
    	super.onCreate(savedInstanceState);  
    	
    	/*
         * Retrieve a reference to an instance of SharedPreferences 
         */
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // Restore preferences   *** Returns false if does not exist ***  
        mSuppressGestures = settings.getBoolean("suppressGestures", false);
        
		// A missing key reads as false, so the dialog shows on first launch and keeps showing
		// until the checkbox is ticked.
		if (!mSuppressGestures) {
		    // inflate the layout of the AlertDialog
	        LayoutInflater factory = getLayoutInflater();
	        final View view_layout = factory.inflate(R.layout.gestures_dialog, null);
	        CheckBox chkGestures = (CheckBox) view_layout.findViewById(R.id.chkboxGestures);
	        chkGestures.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The choice is written at once, so it is stored even if onStop never runs.
					// onStop writes the same value again.
					mSuppressGestures = isChecked;
					/*
			         * Retrieve a reference to an instance of SharedPreferences 
			         */
			        SharedPreferences settings = PartActivity.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

			        // Allows for copying the contents of this Map into the preferences object  
			        SharedPreferences.Editor editor = settings.edit();  
			        // Put the new values of the different variables into the preference  
			        editor.putBoolean("suppressGestures", mSuppressGestures);
			        // Commit the edits using the Editor  
			        editor.commit();
				}
			});
	
	        // create the AlertDialog
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	        builder.setMessage("3d Manipulation Gestures");  
	        builder.setPositiveButton("OK", null);
	        builder.setView(view_layout);  
	        builder.create(); 
	        builder.show();
		}
        
		// Get the selected part from the intent and set the title
    	Intent intent = getIntent();
    	// This extra must be present, because the rewrite further down calls methods on it. The
    	// raw value is used for the title and the first analytics label. It is then rewritten,
    	// e.g. "Disc Brakes" becomes "disc_brakes", and every later comparison expects that form.
    	selectedPart = intent.getStringExtra("com.blogspot.prilatro.MESSAGE");
    	setTitle(selectedPart);
    	 
    	mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.component_interstitial_ad));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
        	public void onAdClosed() {
                // Requesting the next ad as soon as one closes keeps one loaded for a later show
                // in onStop.
                requestNewInterstitial();
                Log.w("PartActivity", "Ad Closed");
            }
            @Override
        	public void onAdLoaded() {
        		Log.w("PartActivity", "Ad Loaded");
        	}
            @Override
        	public void onAdFailedToLoad(int errorCode) {
        		Log.w("PartActivity", "Ad Failed to Load");
        	}
            @Override
        	public void onAdLeftApplication() {
        		Log.w("PartActivity", "Ad Left Application");
        	}
            @Override
        	public void onAdOpened() {
        		Log.w("PartActivity", "Ad Opened");
        	}
        });
        // Request the Interstitial Ad
        requestNewInterstitial();

    	// GOOGLE ANALYTICS - Create the tracker
    	Tracker t = ((MyApplication) getApplication()).getTracker(
				MyApplication.TrackerName.APP_TRACKER);
		
    	// GOOGLE ANALYTICS - Build and send an EVENT type  
		t.send(new HitBuilders.EventBuilder()
			.setCategory("3d_model")
		    .setAction("reset_selected")
		    .setLabel(selectedPart)
		    .build());
    	
    	// Convert the name to allow matching of case statements in the renderer
    	selectedPart = selectedPart.replaceAll(" ", "_").toLowerCase(Locale.ENGLISH);
    	
		// Set the view
		setContentView(R.layout.activity_part_selection); 
			
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
    	
		// SEEKBAR LISTENER handles user interaction with seekbar
        seekBar = (SeekBar) findViewById(R.id.seekBar_Parts);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // This fires for programmatic changes too, since fromUser is not checked. The
                    // setProgress(100) in reset therefore also sends a seekbar event and rewrites
                    // mSeekPosition.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    	// GOOGLE ANALYTICS - Create the tracker
                    	Tracker t = ((MyApplication) getApplication()).getTracker(
                    			MyApplication.TrackerName.APP_TRACKER);
            				
                    	// GOOGLE ANALYTICS - Build and send an EVENT type  
                    	t.send(new HitBuilders.EventBuilder()
                    		.setCategory("seekbar")
                    	    .setAction("seekbar_changed")
                    	    .setLabel(selectedPart)
                    	    .build());
                    		
                    	// Send the position of the seekbar to the renderer
                    	// Map the seekbar progress to a position starting at 0.25
                    	// The mapping is progress/133.3333 + 0.25, so 0 gives 0.25, 100 gives 1.0
                    	// and 200 gives 1.75. Reset relies on 100 being the neutral 1.0.
                    	if (mRenderer != null)
                    		mRenderer.mSeekPosition = (progress/133.3333F) + 0.25F;
                    }

        });
 
        // Get a reference to the GLSurfaceView
        mGLSurfaceView = (PartGLSurfaceView) findViewById(R.id.gl_surface_view_part);      

        // Check if the system supports OpenGL ES 2.0
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is 2.0; any higher version also passes.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000; 

        // Display the model
        Log.w("PartActivity", "Rendering Model");
        
        // mRenderer is assigned only inside this branch, so without OpenGL ES 2.0 it stays null
        // and each use of it checks for that.
        if (supportsEs2) {
        	// Request an OpenGL ES 2.0 compatible context.  
        	mGLSurfaceView.setEGLContextClientVersion(2); 
        	
        	// Display metrics required for panning computed pixels of virtual screen
    		DisplayMetrics displaymetrics = new DisplayMetrics();
    		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        	
            // Set the renderer to our demo renderer, defined below.  
            mRenderer = new PartRenderer(this, selectedPart);  
            // setEGLContextClientVersion has to be called before this, because GLSurfaceView
            // rejects it once a renderer is set. Density and pixel size feed the view's rotation
            // and pan scaling.
            mGLSurfaceView.setRenderer(mRenderer, displaymetrics.density, displaymetrics.widthPixels, displaymetrics.heightPixels);
        }
   
    } 
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu){
    	// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.part_menu, menu);
		
		// Show the explode button only for parts that support it
		MenuItem btnExplode = menu.findItem(R.id.itemExplode);
		// Names here must be in the normalized form, lower case with underscores. explodeEnabled
		// is set only in this method, so the explode and reset handling depends on the menu having
		// been created.
		if (selectedPart.equals("battery") || selectedPart.equals("alternator") ||
				selectedPart.equals("starter") || selectedPart.equals("valve_coil_plug") ||
				selectedPart.equals("disc_brakes") || selectedPart.equals("flywheel_ringgear") ||
				selectedPart.equals("oxygen_sensor") || selectedPart.equals("piston") ||
				selectedPart.equals("brake_pads") || selectedPart.equals("shocks") ||
				selectedPart.equals("crankshaft") || selectedPart.equals("suspension_system") ||
				selectedPart.equals("upper_control_arm") || selectedPart.equals("serpentine_belt")){
			
			btnExplode.setTitle("Explode Model");
			btnExplode.setVisible(true);
			explodeEnabled = true;
		
		} else {
			btnExplode.setTitle("");
			btnExplode.setVisible(false);
			explodeEnabled = false;
		}
		
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	TextView explodeTextView = (TextView) findViewById(R.id.itemExplode);
    	
        switch (item.getItemId()) {
        
           // Consumed with no action.
           case android.R.id.home:
            return true;
            
           // Reset the model
           case R.id.itemReset:

        	   // GOOGLE ANALYTICS - Create the tracker
       		   Tracker t = ((MyApplication) getApplication()).getTracker(
   						MyApplication.TrackerName.APP_TRACKER);

   			   // GOOGLE ANALYTICS - Build and send an EVENT type  
   			   t.send(new HitBuilders.EventBuilder()
   				   	.setCategory("reset_button")
   				   	.setAction("reset_selected")
   				   	.setLabel(selectedPart)
   				   	.build());

               	// Reset all the renderer parameters
            if (mRenderer != null)
            	mRenderer.resetRotation();
            // Progress 100 maps to 1.0, the same value set on mSeekPosition below. The change
            // listener also fires here and sends a seekbar event.
            seekBar.setProgress(100);
            if (mRenderer != null) {
            mRenderer.mExplodeEnabled = false;
           	mRenderer.mTap = false;
           	mRenderer.mHighlight = false;
           	mRenderer.mPanX = 0.0f;
            mRenderer.mPanY = 0.0f;
           	mRenderer.mSeekPosition = 1.0f;
           	mRenderer.mZoom = 1.0f;
           	// The view keeps its own running scale, and zoom multiplies onto it. Resetting it
           	// together with mZoom stops the next pinch from starting at the old zoom.
           	mGLSurfaceView.mScaleFactor = 1.0f;
           	// If not null then need to reset the no render array in case processing stopped before all parts rendered
          	if (null != mRenderer.mNoRender) {
	        	for (int i = 0; i < mRenderer.mNoRender.length; i++){
	    			mRenderer.mNoRender[i] = 0;
	    		}
          	}
           	mRenderer.mReset = true;
            }
           	
 

           	// If enabled set switch to disabled and change label
            if (explodeEnabled) {
            	explodeSelected = false;
            	explodeTextView.setText("Explode Model");
            }
       
            return true;
                       
           // Each press flips between explode and collapse, sends its own analytics category, and
           // updates both mRenderer.mExplodeEnabled and the label.
           case R.id.itemExplode:
        	
        		// explodeEnabled is false for parts without explode support, and the press then
        		// only reaches the super handler.
        		if (explodeEnabled) {  // Dont need this but good to check
        		     
        			// GOOGLE ANALYTICS - Create the tracker
            		Tracker t2 = ((MyApplication) getApplication()).getTracker(
        						MyApplication.TrackerName.APP_TRACKER);
            				
        			if (!explodeSelected) {
        					   
        				// GOOGLE ANALYTICS - Build and send an EVENT type  
        				t2.send(new HitBuilders.EventBuilder()
        				    .setCategory("explode_button")
        				    .setAction("explode_selected")
        				    .setLabel(selectedPart)
        				    .build());
        				
        				explodeSelected = true;
        				if (mRenderer != null)
        					mRenderer.mExplodeEnabled = true;
        				explodeTextView.setText("Collapse Model");
            
        			} else {
        					
        				// GOOGLE ANALYTICS - Build and send an EVENT type  
        				t2.send(new HitBuilders.EventBuilder()
        				    .setCategory("collapse_button")
        				    .setAction("collapse_selected")
        				    .setLabel(selectedPart)
        				    .build());
        					
        				explodeSelected = false;
        				if (mRenderer != null)
        					mRenderer.mExplodeEnabled = false;
        				explodeTextView.setText("Explode Model");
        			}
        		}
        		// Unlike the other items this breaks instead of returning, so control falls to the
        		// super handler after the switch.
        		break;  
        		
           case R.id.itemHelp:
        	   // GOOGLE ANALYTICS - Create the tracker
       		   Tracker t3 = ((MyApplication) getApplication()).getTracker(
   						MyApplication.TrackerName.APP_TRACKER);

   			   // GOOGLE ANALYTICS - Build and send an EVENT type  
   			   t3.send(new HitBuilders.EventBuilder()
   				   	.setCategory("help_button")
   				   	.setAction("help_selected")
   				   	.setLabel(selectedPart)
   				   	.build());

        	   // inflate the layout of the AlertDialog
               LayoutInflater factory = getLayoutInflater();
               // Shows the same message as the startup dialog but with the help layout. There is
               // no checkbox wiring, and it opens on every press.
               final View view_layout = factory.inflate(R.layout.help_dialog, null); 
               
               // create the AlertDialog
               AlertDialog.Builder builder = new AlertDialog.Builder(this);  
               builder.setMessage("3d Manipulation Gestures");  
               builder.setPositiveButton("OK", null);
               builder.setView(view_layout);  
               builder.create(); 
               builder.show();

        	   return true;
        	   
        default:
            return super.onOptionsItemSelected(item);
        }          
        return super.onOptionsItemSelected(item);
    }
    
	  
    @Override  
    protected void onResume()   
    {  
            // The activity must call the GL surface view's onResume() on activity onResume(),
            // once the view has a renderer.
            super.onResume();  
            if (mRenderer != null)
            	mGLSurfaceView.onResume();  
    }  
  
    @Override  
    protected void onPause()   
    {  
            // The activity must call the GL surface view's onPause() on activity onPause(),
            // once the view has a renderer.
            super.onPause();  
            if (mRenderer != null)
            	mGLSurfaceView.onPause();  
    }  
 
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * This runs on every stop, including when the activity only goes to the background. It shows
     * the interstitial for some parts, releases the part arrays held by the renderer's component
     * and saves the gesture preference.
     */
    @Override
	protected void onStop() {
		super.onStop();	
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
                
        // Show interstitial ad when certain parts are closed
    	if(selectedPart.equalsIgnoreCase("alternator") ||
				selectedPart.equalsIgnoreCase("starter") ||
						selectedPart.equalsIgnoreCase("disc_brakes")){
    					
			Log.w("PartActivity", "Loading the Interstitial Ad");
			// Only these three parts show the ad. They are matched case-insensitively against the
			// normalized name.
			mInterstitialAd.show();
		}
    	
    	// Release the allocated memory for the object arrays
    	if (mRenderer != null)
    		mRenderer.mAutoComponent.releaseMemory();
    	
    	/*
         * Retrieve a reference to an instance of SharedPreferences
         *  
         */
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Allows for copying the contents of this Map into the preferences object  
        SharedPreferences.Editor editor = settings.edit();  
        // Put the new values of the different variables into the preference  
        editor.putBoolean("suppressGestures", mSuppressGestures);
        // Commit the edits using the Editor  
        editor.commit();  
	}

    /**
     * The view is cast to ToggleButton, so this must only be bound to one. It changes
     * mRenderer.mExplodeEnabled only, not explodeSelected or the menu label.
     */
    public void toggleExplodeEnabledClicked(View view) {
    	// Is the Toggle button on?
        boolean on = ((ToggleButton) view).isChecked();
        if (mRenderer == null)
        	return;
        if (on) {
        	// Enable for rotation, tap or seekbar changes
            mRenderer.mExplodeEnabled = true; 
        } else {
        	// Disable for rotation, tap or seekbar changes
            mRenderer.mExplodeEnabled = false;
        }
    }
}
