/*
 * Shows the live camera preview on a SurfaceView and keeps the camera, its view angles and the
 * surface size in static fields. The surface callbacks drive the lifecycle: a surfaceChanged that
 * arrives while the surface is still being created stops any open camera and starts a new one, and
 * surfaceDestroyed releases it. startCamera, stopCamera, restartPreview and checkRotation are
 * synchronized on the view and share the static camera and previewing flag. checkRotation
 * re-applies the display orientation only when the screen rotation differs from the last one it
 * recorded.
 */
package com.syvafen.argpsc3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

public class SurfaceViewCamera extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * True only between a successful startPreview and the next stopCamera; startCamera returns at
	 * once while it is set.
	 */
	static boolean previewing = false;
	/**
	 * Last screen rotation recorded by checkRotation, starting at ROTATION_0.
	 */
	int rotation = Surface.ROTATION_0;
	
	static SurfaceHolder surfaceHolder;
	static Camera camera;
	/**
	 * Read from the camera parameters each time startCamera gets as far as the parameters step.
	 */
	static float horizontalViewAngle;
	static float verticalViewAngle;

	/**
	 * Size from the latest surfaceChanged call.
	 */
	static int surfaceWidth;  
	static int surfaceHeight;

	public SurfaceViewCamera( Context context, AttributeSet attrs ) {
		super( context, attrs );

		// Skipped in the layout editor, where no holder callback is registered.
		if( ! isInEditMode() ){
			surfaceHolder = getHolder();
		    surfaceHolder.addCallback( this );
		    surfaceHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
		}
	}
		
	@Override
	public void surfaceCreated( SurfaceHolder holder ) { }

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {

		SurfaceViewCamera.surfaceHolder = holder;
		SurfaceViewCamera.surfaceWidth = width;
		SurfaceViewCamera.surfaceHeight = height;

		// Only a change reported while the surface is still being created restarts the camera;
		// later calls just store the new holder and size.
		if( SurfaceViewCamera.surfaceHolder.isCreating() ) {
			stopCamera();
			startCamera( width, height );
		}
		
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) {
		stopCamera();
	}

	synchronized boolean startCamera( int width, int height ) {
		
		if( previewing ) return true;

		// Releases any camera left open without a running preview before a new one is opened.
		stopCamera();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( getContext() );
		// With the enableCamera preference off (it defaults to on), no camera is opened, yet true
		// is returned as on success.
		if( !sharedPreferences.getBoolean( "enableCamera", true ) ) return true;

		if( Formatting.isStereoEnabled( getContext() ) ) {
			try {
				// Camera.open(int) is looked up by reflection and called with id 2; if that fails
				// the default camera is opened, and if that fails too the method returns false.
				camera = (Camera) Camera.class.getMethod( "open", int.class ).invoke( null, 2 );
	        } catch( Exception e ) {			// fall back to the default camera
				try {
					camera = Camera.open();
		        } catch( Exception e2 ) {
		        	camera = null;
		        	return false;
		        }
			} 
		} else {
			try {
				camera = Camera.open();
	        } catch( Exception e ) {
	        	camera = null;
	        	return false;
	        }
		}
        
        try {
			camera.setPreviewDisplay( surfaceHolder );
			
			Camera.Parameters parameters = camera.getParameters();
			
			horizontalViewAngle = parameters.getHorizontalViewAngle();
		    verticalViewAngle = parameters.getVerticalViewAngle();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
	        
			Camera.Size optimalSize = null;
			
			int orientation = getContext().getResources().getConfiguration().orientation;

			int rotation = ( (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay().getRotation();
	        // In landscape the angles for rotations 0, 90, 180 and 270 are 0, 0, 180 and 180; in
	        // portrait they are 90, 270, 270 and 90. applyDisplayOrientation uses the same table.
	        switch( rotation ) {
					case Surface.ROTATION_0:
						optimalSize = chooseOptimalPreviewSize( sizes, width, height );
	                    if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
	                    	camera.setDisplayOrientation( 0 ); 
	                    } else {
	                    	camera.setDisplayOrientation( 90 ); 
	                    }
						break;
					case Surface.ROTATION_90:
						optimalSize = chooseOptimalPreviewSize( sizes, width, height );
	                    if( orientation == Configuration.ORIENTATION_PORTRAIT ) {
	                    	camera.setDisplayOrientation( 270 ); 
	                    } else {
							camera.setDisplayOrientation( 0 ); 
	                    }
						break;
					case Surface.ROTATION_180:
						optimalSize = chooseOptimalPreviewSize( sizes, width, height );
	                    if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
	                    	camera.setDisplayOrientation( 180 ); 
	                    } else {
	                    	camera.setDisplayOrientation( 270 ); 
	                    }
						break;
					case Surface.ROTATION_270:
						optimalSize = chooseOptimalPreviewSize( sizes, width, height );
	                    if( orientation == Configuration.ORIENTATION_PORTRAIT ) {
	                    	camera.setDisplayOrientation( 90 ); 
	                    } else {
	                    	camera.setDisplayOrientation( 180 ); 
	                    }
						break;
					default:
						optimalSize = chooseOptimalPreviewSize( sizes, width, height );
						camera.setDisplayOrientation( 0 ); 
			}

			// With no supported sizes listed, optimalSize is null, so this line throws and the
			// catch below handles it.
			parameters.setPreviewSize( optimalSize.width, optimalSize.height );
			
			// Extra parameters are set as raw string keys: a stereo-capable device gets one set
			// when stereo is enabled and another when it is not, and other devices get only
			// camera-index 0.
			if( Formatting.hasStereoCamera( getContext() ) ) {
				if( Formatting.isStereoEnabled( getContext() ) ) {
					parameters.set( "camera-index", 2 );
					parameters.set( "s3d-supported", "true" );
					parameters.set( "s3d-image-format", "ss_subsampled" );
					parameters.set( "auto-convergence", "mode-frame" );
					parameters.set( "manual-convergence-values", 100 );
				} else {
					parameters.set( "camera-index", 0 );
					parameters.set( "s3d-supported", "false" );
				}
			} else {
				parameters.set( "camera-index", 0 );
			}

			camera.setParameters( parameters );
			
			camera.startPreview();
			// Set only after startPreview returns, so a failure anywhere above leaves previewing
			// false.
			previewing = true;
			
		} catch( Exception e ) {
			
			// The opened camera is released before it is dropped. The error is reported through
			// post, so it runs on the UI thread.
			camera.release();
			camera = null;
			
			post( new CameraErrorRunnable( this, e ) );
			
			return false;
			
		}

		return true;
	}
	
	synchronized void stopCamera() {
		
		if( camera != null ) {
			
			try {
				// A CameraReleaseThread is started and waited on for at most 500 ms, and then the
				// camera is released here as well; exceptions from either step are ignored.
				CameraReleaseThread releaseThread = new CameraReleaseThread( this );
				releaseThread.start();
				releaseThread.join( 500 );
				boolean success = releaseThread.finished;
			} catch( Exception e ) {}

			try {
				camera.release();
				camera = null;
			} catch( Exception e ) {}

		}

		// Cleared even when no camera was open.
		previewing = false;
		
	}
	
	synchronized void restartPreview( int rotation, int orientation ) {
		// Does nothing without an open camera; the preview is stopped while the orientation
		// changes and any exception is ignored.
		if( camera != null ) {
			try {
				camera.stopPreview();
				applyDisplayOrientation( rotation, orientation );
				camera.startPreview();
			} catch( Exception e ) {}
		}

	}
	
	// Prefers sizes matching the aspect ratio, then the one closest in height
	private Camera.Size chooseOptimalPreviewSize( List sizes, int w, int h ) {

	    // A null list returns null.
	    if( sizes == null ) return null;
	    
	    Camera.Size optimalSize = null;
	    final double ASPECT_TOLERANCE = 0.05;
	    // With w=1280 and h=720 the target ratio is 1.778; a 1280x720 size passes the 0.05
	    // tolerance and wins with a height difference of 0, while 640x480 (ratio 1.333) is
	    // skipped.
	    double targetRatio = (double) w / h;

	    double minDiff = Double.MAX_VALUE;
	    
	    int targetHeight = h;
	    
	    for( Object sizeObject : sizes ) {

	    	Camera.Size size = (Camera.Size) sizeObject;
	        double ratio = (double) size.width / size.height;
	        
	        if( Math.abs( ratio - targetRatio ) > ASPECT_TOLERANCE ) continue;
	        
	        // The strict less-than keeps the first size seen when height differences tie.
	        if( Math.abs( size.height - targetHeight ) < minDiff ) {
	            optimalSize = size;
	            minDiff = Math.abs( size.height - targetHeight );
	        }
	    }

	    // When no size is within the tolerance, a second pass ignores the aspect ratio and takes
	    // the height closest to h.
	    if( optimalSize == null ) {
	        minDiff = Double.MAX_VALUE;
	        for( Object sizeObject : sizes ) {
		        Camera.Size size = (Camera.Size) sizeObject;
		        if( Math.abs( size.height - targetHeight ) < minDiff ) {
	            optimalSize = size;
	            minDiff = Math.abs( size.height - targetHeight );
		        }
	        }
	    }

	    return optimalSize;

	}

	/**
	 * Expects an open camera; restartPreview checks for one before it calls this.
	 */
	public void applyDisplayOrientation( int rotation, int orientation ) {

        switch( rotation ) {
			case Surface.ROTATION_0:
                if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                	camera.setDisplayOrientation( 0 ); 
                } else {
                	camera.setDisplayOrientation( 90 ); 
                }
				break;
			case Surface.ROTATION_90:
                if( orientation == Configuration.ORIENTATION_PORTRAIT ) {
                	camera.setDisplayOrientation( 270 ); 
                } else {
					camera.setDisplayOrientation( 0 ); 
                }
				break;
			case Surface.ROTATION_180:
                if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                	camera.setDisplayOrientation( 180 ); 
                } else {
                	camera.setDisplayOrientation( 270 ); 
                }
				break;
			case Surface.ROTATION_270:
                if( orientation == Configuration.ORIENTATION_PORTRAIT ) {
                	camera.setDisplayOrientation( 90 ); 
                } else {
                	camera.setDisplayOrientation( 180 ); 
                }
				break;
			default:
				camera.setDisplayOrientation( 0 ); 
        }

	}
	
	public synchronized void checkRotation(){
        int rotation = ( (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay().getRotation();

        // Returns at once when the rotation has not changed; a new rotation is stored even when no
        // preview is running.
        if( rotation == this.rotation ) {
        	return;
        } else {
        	this.rotation = rotation;
        } 

    	if( previewing ) {
        	int orientation = getContext().getResources().getConfiguration().orientation;
        	restartPreview( this.rotation, orientation );
    	}

	}

}
