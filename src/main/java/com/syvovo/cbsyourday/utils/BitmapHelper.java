/*
 * Prepares images. decodeUri loads a downsampled bitmap from a content Uri, rotateBitmap returns
 * the bitmap rotated by the given degrees, and createImageFromBitmap stores a bitmap as a JPEG in
 * the app's private files.
 */
package com.syvovo.cbsyourday.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BitmapHelper
{
    public static final String IMAGE_NAME = "CBSImage";

    public static Bitmap decodeUri(ContentResolver resolver, Uri selectedImage) throws FileNotFoundException
    {
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // The first pass reads only the dimensions, no pixels, so the scale is chosen before the
        // real decode opens the Uri a second time.
        BitmapFactory.decodeStream(resolver.openInputStream(selectedImage),null, o);

        int width = o.outWidth;
        int height = o.outHeight;

        //Find the correct scale value. This should be the
        //power of 2
        int scale = 1;
        // Halves while both halves stay at least 250 pixels, giving a power-of-two scale. For
        // example, 4000×3000 gives scale 8 and about 500×375; if the bounds decode fails, the
        // scale stays 1.
        while (true)
        {
            if (((width / 2) < 250) || ((height / 2) < 250) )
            {
                break;
            }
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        //Decode with Inset Sample Size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;

        return BitmapFactory.decodeStream(resolver.openInputStream(selectedImage),null, options);
    }

    public static Bitmap rotateBitmap(Bitmap src, float degree)
    {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);

        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    public static String createImageFromBitmap(Bitmap bitmap, Context aContext)
    {
        String fileName = IMAGE_NAME;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // Writes the full-quality JPEG under the fixed name IMAGE_NAME, replacing any earlier
            // file; any exception makes the method return null.
            FileOutputStream fo = aContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            fo.write(bytes.toByteArray());
            fo.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }
}
