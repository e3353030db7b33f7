package com.blogspot.prilatro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.gms.analytics.Tracker;

/**
 * This GL view turns touch input into rotation, pan and zoom values on PartRenderer and flags
 * taps. One finger means ROTATE; two fingers mean PAN or ZOOM, chosen on each move.
 */
public class PartGLSurfaceView extends GLSurfaceView 
{

	private PartRenderer mRenderer;
	
	// Touch/Rotate variables
    private float mLastTouchX;   // x position of last touch
    private float mLastTouchY;   // y position of last touch
    private float mDensity;		 // Pixels per display unit
    private float mWidth;		 // Display width in pixels
    private float mHeight;
    
    // Pinch zoom variables
    public float mScaleFactor = 1.0f;
    
    Tracker t;
    // invalid pointer ID
    private static final int INVALID_POINTER_ID = -1;
    
    // Touch event variables
    int mode = NONE;
    static final int NONE = 0;
    static final int ROTATE = 1;
    static final int ZOOM = 2;
    static final int PAN = 3;
    private int mActivePointerId = INVALID_POINTER_ID;
    private float mDistPrev, mDistance;
	
    // Simple onGestureListener to detect the Tap position on the model screen
    GestureDetector.SimpleOnGestureListener simpleOnGestureListener
        = new GestureDetector.SimpleOnGestureListener() {

    	// This runs from the detector fed at the top of onTouchEvent. The renderer consumes the
    	// flag.
    	@Override
    	public boolean onSingleTapUp(MotionEvent e) {
        
    		// Set the tap flag to true for readPixels
    		mRenderer.mTap = true;
    		
    		return true;
    	}
    };

    GestureDetector gestureDetector;
    
    
    public PartGLSurfaceView(Context context) 
    {
        super(context);
        
        gestureDetector = new GestureDetector(getContext(), simpleOnGestureListener);
    }

    public PartGLSurfaceView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        gestureDetector = new GestureDetector(getContext(), simpleOnGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	// Without OpenGL ES 2.0 the activity sets no renderer, and there is nothing to move
    	if (mRenderer == null)
    		return super.onTouchEvent(event);

    	// Pass activity to GD if touch event is not null
    	if (null != event)  
    		gestureDetector.onTouchEvent(event);
    	else
    		return super.onTouchEvent(event);
    	    	
    	float x = event.getX();
		float y = event.getY();
		
		// Set the screenX and screenY variables from GSV to Renderer
		mRenderer.mScreenX = (int) x;
		// getX() and getY() give the first pointer's position, and it is copied on every event
		// type.
		mRenderer.mScreenY = (int) y;
		
        final int action = event.getAction();
        
        switch (action & MotionEvent.ACTION_MASK) {
        
	        case MotionEvent.ACTION_DOWN:{
	            mLastTouchX = x;
	            mLastTouchY = y;
	
	            // Save the ID of this pointer
	            mActivePointerId = event.getPointerId(0);
	            
	            mode = ROTATE;
	            break;
	        }
	
	        case MotionEvent.ACTION_MOVE: {
	            // Find the index of the active pointer and fetch its position
	            final int pointerIndex = event.findPointerIndex(mActivePointerId);
	            final float pointerX = event.getX(pointerIndex);
	            final float pointerY = event.getY(pointerIndex);
	            
	            final float dx = pointerX - mLastTouchX;
	            final float dy = pointerY - mLastTouchY;
	            mLastTouchX = pointerX;
	            mLastTouchY = pointerY;        
	            
	            if (mode == ROTATE){
	            	// Pass angle changes to the renderer
		            mRenderer.mDeltaX += (dx / mDensity) / 2f;
		            mRenderer.mDeltaY += (dy / mDensity) / 2f;
	            } 
	            else if (mode == PAN){
	            	// Measure distance between pointers
	            	mDistance = fingerDist(event);
	            	Log.w("DIST", "mDistance = " + mDistance + "   mDistPrev = " + mDistPrev + "   ABS = " + Math.abs(mDistance - mDistPrev));
	            	
	            	// A change in finger spacing of more than 1.5 px since the previous event
	            	// counts as a pinch; a steadier spacing is a pan. The test runs on every
	            	// move, so the mode can flip back and forth.
	            	if (Math.abs(mDistance - mDistPrev) > 1.5f) {
	            		mode = ZOOM;
	            	} else {

		            	// Panning is just a shift in the perspective view
		            	// Pan uses the active pointer's movement since the previous event, with
		            	// or without history samples. It is scaled by one eighth of the screen size
		            	// and by the zoom, so on a 1080 px wide screen at scale 1 a 135 px
		            	// move adds 1.0. Y is negated because screen y grows downward.
		            	mRenderer.mPanX += dx 
            				/ (((int) mWidth>>3)*mScaleFactor);
		            	mRenderer.mPanY += dy 
            				/ (-((int) mHeight>>3)*mScaleFactor);
	            	}
	            }
	            else if (mode == ZOOM){
	            	mDistance = fingerDist(event);
	            	Log.w("ZOOM", "mDistance = " + mDistance + "   mDistPrev = " + mDistPrev + "   ABS = " + Math.abs(mDistance - mDistPrev));
	            	if (Math.abs(mDistance - mDistPrev) <= 1.5f) {
	            		mode = PAN;
	            	} else {
	            		try{
	            			// The scale is multiplied by the ratio of spacings, so at 1.0
	            			// fingers going from 200 to 220 px give 1.1. Results outside 0.3
	            			// to 5.5, bounds excluded, are dropped and the previous scale is
	            			// kept and sent again.
	            			float tempScaleFactor = mScaleFactor *( mDistance / mDistPrev);
	            	
	            			// Don't allow values outside of the range to be used
	            			if (tempScaleFactor > 0.3 && tempScaleFactor < 5.5){
	            				mScaleFactor = tempScaleFactor;
	            			}
	            			mRenderer.mZoom = mScaleFactor;
	            		} catch(IllegalArgumentException e){
	            			 e.printStackTrace();
	            			 return false;
	            		}
	            	}
	            }
        	
	            break;
	        }
	        
	        case MotionEvent.ACTION_UP: {
	            mActivePointerId = INVALID_POINTER_ID;
	            break;
	        } 
	        
	        case MotionEvent.ACTION_CANCEL: {
	            mActivePointerId = INVALID_POINTER_ID;
	            break;
	        }
	        
	        case MotionEvent.ACTION_POINTER_UP: {
	        	
	            Log.w("WM3D", "MotionEvent.ACTION_POINTER_UP");
	            Log.w("WM3D", "mode = NONE");
	                
	            // Extract the index of the pointer that left the touch sensor
	            final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	            final int pointerId = event.getPointerId(pointerIndex);
	            
	            // When the active pointer lifts, the other of the first two pointers takes over.
	            // Its position becomes the new reference so the next move does not jump.
	            if (pointerId == mActivePointerId) {
	                // This was our active pointer going up. Choose a new
	                // active pointer and adjust accordingly.
	                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	                mLastTouchX = event.getX(newPointerIndex);
	                mLastTouchY = event.getY(newPointerIndex);
	                mActivePointerId = event.getPointerId(newPointerIndex);
	            }  
	            // This returns to ROTATE because fingerDist needs two pointers, so PAN and ZOOM
	            // must not outlast a lifted finger.
	            mode = ROTATE;
	            break;
	        }
	        
	        case MotionEvent.ACTION_POINTER_DOWN:{
	        	// The baseline spacing equals the current spacing, so the first move compares
	        	// against touch-down.
	        	mDistance = fingerDist(event);
	        	mDistPrev = mDistance;
	        	mode = PAN;
	        	break;
	        }
        }
        
        // This runs after every handled event, so the 1.5 px test and the zoom ratio always
        // compare against the previous event.
        mDistPrev = mDistance;
	       
        return true;

      }

      /**
       * This reads pointers 0 and 1 only, so it is valid only while at least two pointers are
       * down.
       */
      protected final float fingerDist(MotionEvent event) {
         float x = event.getX(0) - event.getX(1);
         float y = event.getY(0) - event.getY(1);
         return (float)Math.sqrt(x * x + y * y);
      }

    
    /**
     * This must be used instead of plain setRenderer, because it stores mRenderer and the display
     * values that touch handling divides by. Until it runs, density and size are zero.
     */
    public void setRenderer(PartRenderer renderer, float density, float width, float height)
    {
    	// Reference to your renderer
    	mRenderer = renderer;  

    	// Display size in pixels
    	mWidth = width;
    	mHeight = height;

        // Pixels per display unit
    	mDensity = density;
    	super.setRenderer(renderer);
        Log.w("DISPLAY", "Density = " + density + "   Width = " + width + "   Height = " + height);
    }
}
