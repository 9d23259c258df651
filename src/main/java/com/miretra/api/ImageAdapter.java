package com.miretra.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.FileInputStream;

/**
 * A gallery adapter over the event media list held in Globals. Count and views always read the
 * current list.
 */
public class ImageAdapter extends BaseAdapter {
    int mGalleryItemBackground;
    private Context mContext;
    private ImageView[] mImages;
    private FileInputStream fis;

    public ImageAdapter(Context c) {
    	
        mContext = c;

        // The image array is sized from the list size at construction time.
        mImages = new ImageView[Globals.getEventMediaList().size()];
        
        FQUtils.logEvent(Log.DEBUG, "SponsorDetailsActivity", "ImageAdapter", "Globals.getEventMediaList().size(): " + Globals.getEventMediaList().size());
        
    } 
    
    // Creates image views for all event media with their respective reflections
    // NOTE: This is a synchronous method! Which means everything is 
    // loaded in to memory first
    public boolean createReflectedImages () {

    	int index = 0;
        
    	// Walks Globals' current list; every media in it needs its bitmap loaded before this call.
    	for (EventMedia media : Globals.getEventMediaList()) {
            //The gap we want between the reflection and the original image
            final int reflectionGap = 4;

    		// The original image
            Bitmap originalImage = media.getBitmap();

            int width = originalImage.getWidth();
            // A 100x80 image gives a 100x40 reflection and a 100x120 result. An odd height of 81
            // rounds the half down, giving 40 and 121.
            int height = originalImage.getHeight();
            
            //This will not scale but will flip on the Y axis
            Matrix matrix = new Matrix();
            // A scale of (1, -1) flips vertically without changing size.
            matrix.preScale(1, -1);
            
            //Create a reflection Bitmap with the same physical form as the original Bitmap
            //There is half the height because we only want the reflection
            Bitmap reflectionImage = Bitmap.createBitmap(
                    originalImage,
                    0,
                    height/2,
                    width,
                    height/2,
                    matrix,
                    false);
            
            //Create a Bitmap with the same dimensions as the original Bitmap plus the
            //height to allow for the reflection
            Bitmap bitmapWithReflection = Bitmap.createBitmap(
                    width, 
                    (height + height/2),
                    Bitmap.Config.ARGB_8888);
            
            //Create a new Canvas with the bitmap that's big enough for the image plus gap plus reflection
            Canvas canvas = new Canvas(bitmapWithReflection);
            
            //Draw in the original image
            canvas.drawBitmap(originalImage, 0, 0, null);                           
            
            // Draw the default Paint
            Paint defaultPaint = new Paint();
            // Fills the 4 px gap just below the original with the default paint.
            canvas.drawRect(0, height,width,height + reflectionGap,defaultPaint);                  
            
            //Draw in the reflection
            canvas.drawBitmap(reflectionImage,0, height + reflectionGap, null);              
            
            /**
             * Draw in the gradient plus reflection between
             * the original image and the reflection
             */          
            Paint paint = new Paint();
            
            // The gradient runs from alpha 0x70 at the bottom edge of the original to 0 at the
            // bottom, with white colour channels.
            LinearGradient shader = new LinearGradient(
                    0, originalImage.getHeight(), 0,
                    bitmapWithReflection.getHeight()+ reflectionGap,
                    0x70ffffff, 0x00ffffff,
                    Shader.TileMode.CLAMP);
            
            // With DST_IN, only the gradient's alpha is applied to what is already drawn, so
            // the reflection fades out. The colours do not change.
            paint.setShader(shader);
            // Set the Transfer mode to be porter duff and destination in
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            
            // Draw a rectangle using the paint with our linear gradient
            canvas.drawRect(0, height, width, 
                    bitmapWithReflection.getHeight() + reflectionGap, paint); 
            
            // Add the new image
            ImageView imageView = new ImageView(mContext);
            // One bitmap holds the original, the gap and the fading reflection together.
            imageView.setImageBitmap(bitmapWithReflection);
            // 120x180 is in pixels and is not scaled by density.
            imageView.setLayoutParams(new Gallery.LayoutParams(120, 180));
            // MATRIX draws the bitmap at its own size from the top-left corner, without fitting it
            // to the view.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            mImages[index++] = imageView;
		}
    	
        return true;
    }
            
    @Override
    public int getCount() {
        // Read live from Globals, so after the list changes the gallery needs notifyDataSetChanged
        // to redraw.
        return Globals.getEventMediaList().size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the media at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	FQUtils.logEvent(Log.DEBUG, "SponsorDetailsActivity", "getView", "position: " + position);
    	
    	ImageView imageView;
        
        // Reuses the gallery's recycled view when one is given, so a reused view keeps its old
        // bitmap until it is set again.
        if (convertView == null) {
        	imageView = new ImageView(mContext); 
        } else {
            imageView = (ImageView) convertView;
        }
        
        // Positions past the current list end leave the view as it was, reused or empty.
        if (position < Globals.getEventMediaList().size()) {
	            imageView.setImageBitmap(Globals.getEventMediaList().get(position).getBitmap());
	            // 130x130 pixels. CENTER_INSIDE shrinks a larger bitmap to fit while keeping its
	            // aspect ratio, and never scales up a smaller one.
	            imageView.setLayoutParams(new Gallery.LayoutParams(130, 130));
	            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            ((BitmapDrawable) imageView.getDrawable()).setAntiAlias(true);
        }
        
        return imageView;
    }

    
    /**
     * An offset of 0 gives 1.0, 1 or -1 gives 0.5, and 3 gives 0.125.
     */
    public float getScale(boolean focused, int offset) {
    	
    	 // Halves the scale for each step away from the centre.
        return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
    }
} 
