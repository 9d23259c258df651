/*
 * Image helpers for bitmaps: corner rounding, masking, overlaying a play icon, and loading
 * thumbnails from a file cache or the web. createThumbnailBitmap ties the loaders together. It
 * first tries a named cache file, then a cache file named from the URL via getImagePathFromUrl and
 * getBitmapFromFile. If both fail it downloads with getBitmapFromUrl and stores the result with
 * writeBitmapToCache. All methods are static and keep no state. The cache directory comes from
 * Globals.getAppImageCacheDir(), and the screen size used for downsampling comes from
 * Globals.getAppContext().
 */
package com.miretra.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

/**
 *
 * ImageHelper has various methods related handling images.
 *
 */
public class ImageHelper {

    /**
     * Returns a new ARGB_8888 bitmap the size of the input, with corners of radius pixels. The
     * source region is taken as width by width*factor and stretched to fill the whole output.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels, float factor) {
        
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Source height is the bitmap width scaled by factor
        final Rect src = new Rect(0, 0, bitmap.getWidth(), (int)(bitmap.getWidth()*factor));

        // dst always covers the full output. For example, a 200x300 bitmap with factor 0.5 takes
        // its top 200x100 strip and stretches it to 200x300.
        final RectF dst = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final float roundPx = pixels;

        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Clearing to fully transparent keeps everything outside the rounded rectangle at alpha 0,
        // so the corners come out see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // Only the alpha of this grey fill matters: it marks the area that SRC_IN will keep in the
        // next draw.
        canvas.drawRoundRect(dst, roundPx, roundPx, paint);

        // With SRC_IN, source pixels survive only where the rounded rectangle was drawn, which
        // clips the image to the rounded shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);

        return output;
    }

    /**
     * Copies bmpIn and draws bmpPlay scaled into its middle third. Returns null when bmpIn is
     * null; bmpPlay is not checked for null.
     */
    public static Bitmap addPlayButton(Bitmap bmpIn, Bitmap bmpPlay) {
        
        Bitmap bmpOut = null;

        if (bmpIn != null) {
            // Alloc
            bmpOut = Bitmap.createBitmap(bmpIn.getWidth(), bmpIn.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvasOut = new Canvas(bmpOut);

            // Rects
            Rect rectIn = new Rect(0, 0, bmpOut.getWidth(), bmpOut.getHeight());
            // The middle-third rectangle uses integer division. A 300x150 input gives
            // (100,50)-(200,100); a 100-wide input gives 33 to 66.
            Rect rectPlay = new Rect(rectIn.right / 3, rectIn.bottom / 3,
                    (rectIn.right / 3) * 2, (rectIn.bottom / 3) * 2);

            // Draw
            canvasOut.drawARGB(0x00, 0x00, 0x00, 0x00); // important for
                                                        // transparency
            canvasOut.drawBitmap(bmpIn, rectIn, rectIn, null);
            // A null source rect draws the whole play bitmap, stretched or squeezed to fit
            // rectPlay.
            canvasOut.drawBitmap(bmpPlay, null, rectPlay, null);
        }

        return bmpOut;
    }

    /**
     * Returns mainImg with its alpha taken from the red channel of maskImg. With scaleFlag true,
     * mainImg is scaled to the mask's size and the mask is used as is. With scaleFlag false, the
     * mask is scaled to mainImg's size and applied to a mutable copy of mainImg. The loops read
     * width and height from the mask-side bitmap, so both sides must match in size after scaling.
     */
    public static Bitmap getMaskedBitmap(Bitmap mainImg, Bitmap maskImg, Bitmap overlay, boolean scaleFlag) {

        // Uses the red channel of the mask as the alpha of the result
        Bitmap rtnBmp = Bitmap.createBitmap(
                scaleFlag ? maskImg.getWidth() : mainImg.getWidth(),
                scaleFlag ? maskImg.getHeight() : mainImg.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas sizeCanvas = new Canvas(rtnBmp);
        sizeCanvas.drawARGB(0, 0, 0, 0);
        Rect dst = new Rect(
                0,
                0,
                scaleFlag ? maskImg.getWidth() : mainImg.getWidth(),
                scaleFlag ? maskImg.getHeight() : mainImg.getHeight());
        Rect src = new Rect(
                0,
                0,
                scaleFlag ? mainImg.getWidth() : maskImg.getWidth(),
                scaleFlag ? mainImg.getHeight() : maskImg.getHeight());

        // This one draw does the scaling: the main image into mask size when scaleFlag is set,
        // otherwise the mask into main size.
        sizeCanvas.drawBitmap((scaleFlag ? mainImg : maskImg), src, dst, null);

        Bitmap mBmp = scaleFlag ? maskImg : rtnBmp;
        // The copy is made mutable because setPixels below writes into it; an immutable bitmap
        // would reject the write.
        Bitmap iBmp = scaleFlag ? rtnBmp : mainImg.copy(Bitmap.Config.ARGB_8888, true);
        int w = mBmp.getWidth();
        int h = mBmp.getHeight();
        // Single-row buffers are reused for every row, so memory stays at two rows rather than the
        // whole image.
        int[] mPixels = new int[w];
        int[] mPixelsA = new int[w];

        for (int y = 0; y < h; y++) {

            iBmp.getPixels(mPixels, 0, w, 0, y, w, 1);
            mBmp.getPixels(mPixelsA, 0, w, 0, y, w, 1);

            for (int x = 0; x < w; x++) {
              // The red byte is moved into the alpha byte. For example, a mask pixel 0xFF7F1020
              // masks to 0x7F0000, and shifting left by 8 gives 0x7F000000, an alpha of 0x7F.
              final int pixelAlpha = (mPixelsA[x] & 0xFF0000) << 8;
              // The image's own alpha is dropped and only its RGB is kept, so the mask alone
              // decides transparency.
              final int pixel = mPixels[x] & 0xFFFFFF;

              mPixels[x] = pixel | pixelAlpha;
            }

            // When an overlay is given, it is drawn stretched over the whole of iBmp on each row
            // pass, before that row's masked pixels are written back.
            if (overlay != null) {
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
                Canvas canvas = new Canvas(iBmp);
                Rect rectIn = new Rect(0, 0, overlay.getWidth(),
                        overlay.getHeight());
                Rect rectOut = new Rect(0, 0, iBmp.getWidth(), iBmp.getHeight());
                canvas.drawBitmap(overlay, rectIn, rectOut, null);
            }

            // Writing the row back last replaces whatever was drawn on that row with the masked
            // pixels.
            iBmp.setPixels(mPixels, 0, w, 0, y, w, 1);
        }

        return iBmp;
    }

    /**
     * Downloads and decodes an image, downsampled by a power of two based on the screen size.
     * Returns null for an empty URL or when a ClientProtocolException or IOException is caught.
     */
    public static Bitmap getBitmapFromUrl(String url) {

        Bitmap bmpRtn = null;
        
        FQUtils.logEvent(Log.DEBUG, "ImageHelper", "getBitmapFromUrl", "urlString: " + url);
        
        try {
            // See if we have a valid URL
            if (!FQUtils.isStringEmpty(url)) {
                // Build URL
                String newUrl = FQUtils.cleanUrl(url);
                FQUtils.logEvent(Log.DEBUG, "ImageHelper", "getBitmapFromUrl", "newUrl: " + newUrl);
                
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream boundsStream = FQUtils.fetchInputStream(newUrl);
                // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
                // returns no bitmap, so the stream is closed and fetched again below.
                BitmapFactory.decodeStream(boundsStream, null, options);
                boundsStream.close();

                // Scale to screen dimensions
                // - determine distance and multiplier from widest dimension
                WindowManager wm = (WindowManager) Globals.getAppContext().getSystemService(
                        Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int screenWidth = display.getWidth();
                int screenHeight = display.getHeight();
                // Picks the dimension that differs more from the screen. For example, a 2000x1500
                // image on a 480x800 screen gives height diff 700 and width diff 1520, so width is
                // used.
                Boolean heightFlag = Math.abs((options.outHeight - screenHeight)) 
                        >= Math.abs((options.outWidth - screenWidth));
                int doubledPixelCount = options.outHeight * options.outWidth * 2;

                // Images whose doubled pixel count is under 16384 are decoded at full size. A
                // 100x80 image gives 16000 and skips scaling.
                if (doubledPixelCount >= 16384) {
                    int scale = heightFlag ? (options.outHeight / screenHeight)
                                : (options.outWidth / screenWidth);
                    // The ratio is rounded down to a power of two. In the 2000x1500 example, the
                    // ratio is 2000/480 = 4, so inSampleSize is 4; a ratio of 3 gives 2. A ratio
                    // of 0 (image smaller than the screen) yields 0, which BitmapFactory treats as
                    // 1.
                    options.inSampleSize = (int) Math.pow(2, (int) Math.floor(Math
                            .log(scale) / Math.log(2)));
                }
                
                options.inJustDecodeBounds = false;
                // Sets a 16 KB scratch buffer for the decoder to use during the full decode.
                options.inTempStorage = new byte[16384];

                // Fetch again
                InputStream pixelStream = FQUtils.fetchInputStream(newUrl);
                bmpRtn = BitmapFactory.decodeStream(pixelStream, null, options);
                pixelStream.close();
            }
            
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return bmpRtn;
    }

    /**
     * Decodes a file from the app image cache directory using purgeable, input-shareable options.
     * Returns null for a null or empty name, or when neither file variant decodes.
     */
    public static Bitmap getBitmapFromFile(String imgFN) {

        Bitmap bmpIcon = null;

        BitmapFactory.Options decodeOption = new BitmapFactory.Options();
        decodeOption.inPurgeable = true;
        decodeOption.inInputShareable = true;

        // Check cache
        if ((imgFN != null) && (imgFN.length() > 0)) {
            // Try with passed file
            File file = new File(Globals.getAppImageCacheDir(), imgFN);
            FQUtils.logEvent(Log.DEBUG, "ImageHelper", "getBitmapFromFile", "Trying: " + file.toString());
            bmpIcon = BitmapFactory.decodeFile(file.toString(), decodeOption);
            
            if (bmpIcon == null) {
                // The fallback swaps every ".png" in the full path for ".jpg". This lets a cache
                // name built with .png find a JPEG stored under the same base name.
                String imgFN2 = file.toString().replace(".png", ".jpg");
                FQUtils.logEvent(Log.DEBUG, "ImageHelper", "getBitmapFromFile", "Trying: " + imgFN2);
                bmpIcon = BitmapFactory.decodeFile(imgFN2, decodeOption);
            }
        }

        return bmpIcon;
    }

    /**
     * Derives a cache file base name from an image URL; httpImg must not be null. For URLs
     * containing "youtube", it returns the second-to-last path segment. Otherwise it returns the
     * last segment without its extension, with characters replaced as below. The result is an
     * empty string when the last dot comes before the last slash.
     */
    public static String getImagePathFromUrl(String httpImg) throws MalformedURLException {

        String imgPath = "";

        if (httpImg.toLowerCase().contains("youtube")) {
            // Extract filename from URL
            URL imgUrl = new URL(httpImg);
            String urlPath = imgUrl.getPath();
            urlPath = urlPath.substring(0, urlPath.lastIndexOf("/"));
            FQUtils.logEvent(Log.DEBUG, "ImageHelper", "getImageFileFromUrl", "HTTP urlPath: " + urlPath);
            imgPath = urlPath.substring(urlPath.lastIndexOf("/") + 1);
        } else {
            int lastSlash = httpImg.lastIndexOf("/");
            int lastDot = httpImg.lastIndexOf(".");
            if (lastDot > lastSlash) {
                // Make into a filename
                // - remove path
                imgPath = httpImg.substring(httpImg.lastIndexOf("/") + 1);
                // - remove extension
                imgPath = imgPath.substring(0, imgPath.lastIndexOf("."));
                // - replace special characters
                String escPath = "";
                for (int i = 0; i < imgPath.length(); i++) {
                    // Spaces become underscores, and the listed character codes are replaced by
                    // the plain letter given in each case. Any other character is copied
                    // unchanged, so "My File.png" becomes "My_File".
                    switch (imgPath.charAt(i)) {
                        case ' ':
                            escPath += "_";
                            break;
                        case 224:
                        case 225:
                        case 226:
                        case 227:
                        case 228:
                        case 229:
                            escPath += "a";
                            break;
                        case 231:
                            escPath += "c";
                            break;
                        case 232:
                        case 233:
                        case 234:
                        case 235:
                            escPath += "e";
                            break;
                        case 236:
                        case 237:
                        case 238:
                        case 239:
                            escPath += "i";
                            break;
                        case 192:
                        case 193:
                        case 194:
                        case 195:
                        case 196:
                        case 197:
                            escPath += "A";
                            break;
                        case 199:
                            escPath += "C";
                            break;
                        case 200:
                        case 201:
                        case 202:
                        case 203:
                            escPath += "E";
                            break;
                        default:
                            escPath += imgPath.charAt(i);
                            break;
                    }
                }
                imgPath = escPath;
            }
        }
        FQUtils.logEvent(Log.DEBUG, "ImageHelper", "getImageFileFromUrl", "HTTP imgPath: " + imgPath);

        // Trimming removes leading or trailing whitespace, which the space-to-underscore mapping
        // leaves only in the youtube branch.
        return imgPath.trim();
    }

    /**
     * Writes bmpImg as PNG to imgFile; returns false if the file can't be opened or written. PNG is
     * lossless, so the quality value 40 is ignored.
     */
    public static boolean writeBitmapToCache(File imgFile, Bitmap bmpImg) {

        boolean imgCachedOK = false;

        FileOutputStream imgFOS;
        try {
            imgFOS = new FileOutputStream(imgFile.getPath());
            imgCachedOK = bmpImg.compress(Bitmap.CompressFormat.PNG, 40, imgFOS);
            imgFOS.close();
        } catch (IOException e) {
            e.printStackTrace();
            imgCachedOK = false;
        }

        return imgCachedOK;
    }

    /**
     * Passes both flags straight through to createThumbnailBitmap.
     */
    public static Bitmap getThumbnailBitmap(String thumbLoc, int pos, boolean writeToCache, boolean maskBitmap) {
        return createThumbnailBitmap(thumbLoc, pos, writeToCache, maskBitmap);
    }

    /**
     * maskBitmap defaults to true.
     */
    public static Bitmap getThumbnailBitmap(String thumbLoc, int pos, boolean writeToCache) {
        return createThumbnailBitmap(thumbLoc, pos, writeToCache, true);
    }

    /**
     * Both writeToCache and maskBitmap default to true.
     */
    public static Bitmap getThumbnailBitmap(String thumbLoc, int pos) {
        return createThumbnailBitmap(thumbLoc, pos, true, true);
    }

    /**
     * dbLoc is "url" or "url|cacheFile", with all spaces removed before splitting. It tries the
     * named cache file, then the URL-derived cache file, then a download. Only a downloaded bitmap
     * is written to the cache, and only when writeToCache is true. Returns null for an empty dbLoc
     * or when every source fails.
     */
    public static Bitmap createThumbnailBitmap(String dbLoc, int pos, boolean writeToCache, boolean maskBitmap) {

        // Setup variables
        Bitmap bmpIcon = null;
        boolean fromFile = false;
        FQUtils.logEvent(Log.DEBUG, "ImageHelper", "createThumbnailBitmap", "Enter dbLoc: " + dbLoc);

        if (!FQUtils.isStringEmpty(dbLoc)) {
            String imgFN = null;
            String[] tnLoc = FQUtils.removeSpaces(dbLoc).split("\\|");

            if (tnLoc.length == 2) {
                // Try custom image
                if ((bmpIcon = getBitmapFromFile(tnLoc[1])) != null) {
                    fromFile = true;
                    FQUtils.logEvent(Log.DEBUG, "ImageHelper", "createThumbnailBitmap", "Success getBitmapFromFile: " + tnLoc[1]);
                } else {
                    FQUtils.logEvent(Log.WARN, "ImageHelper", "createThumbnailBitmap", "Failed getBitmapFromFile: " + tnLoc[1]);
                }
            }

            // Also reached when a custom file was named but failed to decode, so the URL-based
            // lookup still runs.
            if (bmpIcon == null) {
                try {
                    // Get filename from URL and build path
                    String imgPath = ImageHelper.getImagePathFromUrl(tnLoc[0]);
                    // The cache name always gets ".png", matching the PNG format used by
                    // writeBitmapToCache; getBitmapFromFile also retries with ".jpg".
                    imgFN = imgPath + ".png";
                    if ((bmpIcon = getBitmapFromFile(imgFN)) == null) {
                        // Cache file path
                        FQUtils.logEvent(Log.WARN, "ImageHelper", "createThumbnailBitmap", "Failed getBitmapFromFile: " + imgFN);
                        // Try to get the image from the web
                        FQUtils.logEvent(Log.WARN, "ImageHelper", "createThumbnailBitmap", "Trying getBitmapFromUrl: " + tnLoc[0]);
                        bmpIcon = getBitmapFromUrl(tnLoc[0]);
                    } else {
                        fromFile = true;
                        FQUtils.logEvent(Log.DEBUG, "ImageHelper", "createThumbnailBitmap", "Success getBitmapFromFile: " + imgFN);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // Cache the image
            if ((bmpIcon != null) && !fromFile && writeToCache) {
                // imgFN is set here: a non-null bitmap with fromFile false can only come from
                // getBitmapFromUrl, which runs after imgFN is assigned.
                File imgFile = new File(Globals.getAppImageCacheDir(), imgFN);
                if (writeBitmapToCache(imgFile, bmpIcon)) {
                    FQUtils.logEvent(Log.DEBUG, "ImageHelper", "createThumbnailBitmap", "HTTP image cache successful: " + imgFN);
                } else {
                    FQUtils.logEvent(Log.WARN, "ImageHelper", "createThumbnailBitmap", "HTTP image cache failed: " + imgFN);
                }
            }
        }

        return bmpIcon;
    }
}
