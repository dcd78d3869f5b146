/*
 * Draws a compass bitmap scaled to 220 by 220 and lets the user turn it by dragging. Touch
 * handling turns a drag into rotationAngle and calls invalidate, then onDraw scales the canvas and
 * rotates it about the bitmap center. angleEnd holds the angle reached when a drag ends, so the
 * next drag adds to it rather than starting from zero.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fenlatro.mobile.tripjournallite.R;

public class CustomCompassImageView extends ImageView{
	
	private static final int NEW_WIDTH = 220;
	private static final int NEW_HEIGHT = 220;
	
	/**
	 * downX and downY hold the touch-down point that each move is measured against.
	 */
	private float downX = 0, downY = 0, moveX = 0;	
	private float scaleWidth, scaleHeight;
	private float centerX, centerY, angleEnd = 0, rotationAngle = 0;
	private Bitmap bitmap;
	
	public CustomCompassImageView(Context context) {
        super(context);
    }

    public CustomCompassImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCompassImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap is decoded on the first draw, so the scale and center stay zero until then.
        init();
        
        canvas.scale(scaleWidth, scaleHeight);
        // Rotation is applied after scaling, so its pivot is in bitmap pixels: a 440-pixel bitmap
        // gives scale 0.5 and pivot 220, which lands at view point 110, the drawn center.
        canvas.rotate(rotationAngle, centerX, centerY);
        canvas.drawBitmap(bitmap, 0, 0, null);
    }
    
    private void init(){
        if(bitmap == null) {
        	bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock_screen_compass); 
	        
	        int width = bitmap.getWidth();
	        int height = bitmap.getHeight();
	        scaleWidth = ((float) NEW_WIDTH)/width;
	        scaleHeight = ((float) NEW_HEIGHT)/height;
	        
	        // Integer division: an odd width of 441 gives 220.
	        centerX = bitmap.getWidth()/2;
	        centerY = bitmap.getHeight()/2;
        }
    }
	
	private static float getSlope(float x1, float y1, float x2, float y2) {
        // When x2 equals x1, float division by zero gives an infinity instead of throwing.
        return (y2 - y1) / (x2 - x1);
    }

    @Override
	public boolean onTouchEvent(MotionEvent event){
		int action = event.getAction();
		
        switch(action){
            case MotionEvent.ACTION_DOWN:          
                downX = event.getX();
                downY = event.getY();
                
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = event.getX();
                
                // Only a move more than 10 pixels horizontally from the touch-down point rotates;
                // vertical distance alone never does.
                if(Math.abs(moveX-downX) > 10){	                
	                // Touches are in view units, so the angles are taken about the drawn compass's
	                // center, half its drawn size.
	                float slope1 = getSlope(NEW_WIDTH / 2f, NEW_HEIGHT / 2f, downX, downY);
	                float slope2 = getSlope(NEW_WIDTH / 2f, NEW_HEIGHT / 2f, event.getX(), event.getY());
	                
	                // The tangent-difference formula gives the angle between the two lines through
	                // the center, within -90 to 90 degrees.
	                double angle = Math.atan((slope2-slope1)/(1+slope1*slope2));                
	                // The angle is doubled: down at (210,110) has slope 0, the finger at (230,230)
	                // has slope 1, atan gives 45 degrees, and the compass turns 90 degrees past
	                // angleEnd.
	                float angleInDegrees = (float) (2*angle * 180.0 / Math.PI);
	                rotationAngle = angleEnd + angleInDegrees;
	                invalidate();
	                break;
                }
                // a short move falls through and stores the current angle
            case MotionEvent.ACTION_UP:
            	// Commits the current angle on release, and on short moves, so the next drag
            	// starts from it.
            	angleEnd = rotationAngle;            	
            	break;
        }
        
        return true;
    }
}
