/*
 * Static helpers for the editor: bitmap decoding, masking, PNG encoding, drawable tinting and
 * colors, picture and movie folders on public external storage, MediaStore lookups and runtime
 * permission requests. The methods are independent and share no state except the two Paints set up
 * in the static block, which maskBitmap and applyClearMask reuse. getTintedDrawable chains
 * getDrawableCompat and tintDrawable, and saveImage writes into the folder that
 * getPicturesDirectory returns. API-level branches send newer devices to framework calls and older
 * ones to support-library equivalents.
 */
package com.evnoto.motionpicture.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;

import com.evnoto.motionpicture.PictureEditActivity;
import com.evnoto.motionpicture.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /**
     * Both paints are configured once in the static block and shared by every call. maskPaint uses
     * DST_IN, so drawing a mask keeps destination pixels only where the mask has alpha. clearPaint
     * uses DST_OUT, so drawing a mask erases destination pixels where the mask has alpha.
     */
    private static final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        maskPaint.setAntiAlias(true);
        maskPaint.setFilterBitmap(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        clearPaint.setFilterBitmap(true);
    }

    /**
     * Reads the system Resources, so no Context is needed.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * From API 23 the Context resolves the color itself. Earlier versions go through
     * ResourcesCompat with a null theme, so theme attributes are not applied there.
     */
    public static int getColor(Context context, int id) {
        int color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = context.getColor(id);
        } else {
            color = ResourcesCompat.getColor(context.getResources(), id, null);
        }
        return color;
    }

    /**
     * Doubles the sample size while half the image, divided by it, still meets both requested
     * sides, so the decoded image never falls below the request. Example: 4000x3000 with a
     * 1000x1000 request gives h=1500 and w=2000. At size 1 both pass and it becomes 2. At size 2,
     * 750 < 1000 stops the loop, so the result is 2. An image already within both limits keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int h = height / 2;
            final int w = width / 2;
            while ((h / inSampleSize) >= reqHeight && (w / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns -1 when the resolver gives no cursor or an empty one. Otherwise it returns the
     * ORIENTATION column of the first row, and the cursor is closed on both paths.
     */
    public static int getImageOrientation(Uri uri, Context context) {
        String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }
        int columnIndex = cursor.getColumnIndex(projection[0]);
        int orientation = cursor.getInt(columnIndex);
        cursor.close();
        return orientation;

    }

    /**
     * The result has src's size and the given config. src is drawn first and the mask is
     * composited over it with DST_IN, so only the parts of src under the mask's alpha survive.
     * With a null mask nothing is drawn, and an empty bitmap of that size is returned.
     */
    public static Bitmap maskBitmap(Bitmap src, Bitmap mask, Bitmap.Config config) {
        Bitmap b = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);
        Canvas c = new Canvas(b);
        if (mask != null) {
            c.drawBitmap(src, 0, 0, null);
            c.drawBitmap(mask, 0, 0, maskPaint);
        }
        return b;
    }


    /**
     * BitmapFactory returns null when the bytes cannot be decoded.
     */
    public static Bitmap decodeBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Drawable getTintedDrawable(Context context, int id, int color) {
        Drawable drawable = getDrawableCompat(context, id);
        tintDrawable(drawable, color);
        return drawable;
    }

    /**
     * Writes name.png into the pictures subfolder named by R.string.images_folder, replacing any
     * file with that name. PNG is lossless, so the quality value of 100 has no effect. The
     * returned Uri is parsed from a plain file path and has no scheme.
     */
    public static Uri saveImage(Context context, Bitmap image, String name) throws IOException {
        File file = new File(getPicturesDirectory(context, context.getResources().getString(R.string.images_folder)), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.parse(file.getPath());

    }

    /**
     * Context.getDrawable exists from API 21. Older devices use AppCompatResources, which can also
     * inflate vector drawables there.
     */
    public static Drawable getDrawableCompat(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(id);
        } else {
            return AppCompatResources.getDrawable(context, id);
        }
    }

    /**
     * mkdirs is called every time and its result is ignored, so the returned File may name a
     * folder that could not be created.
     */
    public static File getPicturesDirectory(Context context, String path) {
        File file;
        file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), path);

        file.mkdirs();
        return file;
    }

    /**
     * Unlike getPicturesDirectory, mkdirs is tried only when the folder is missing, and a failure
     * is just logged; the File is returned either way.
     */
    public static File getMoviesDirectory(String path) {
        File file;
        file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), path);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.i("INFO", "Directory not created");
            }
        }
        return file;
    }

    /**
     * Returns the DATA path of the row with the highest _ID in the external images table. The
     * cursor is closed in finally, including when getString throws on an empty table.
     */
    @Deprecated
    public static String getImagePath(Context context, Uri uri) {
        String[] projection = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA
        };
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns._ID + " DESC");
        try {
            cursor.moveToFirst();
            return cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));

        } finally {
            cursor.close();
        }
    }

    /**
     * Asks the media scanner to index the root of external storage; completion is only logged.
     */
    public static void scanExternalStorage(Context context) {
        MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    /**
     * Changes the given drawable in place: setTint from API 21, otherwise a SRC_IN color filter
     * that paints the color through the drawable's alpha.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTint(color);
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * granted ends true only if every permission is already held, and showRationale ends true if
     * any one of them wants a rationale. The callback runs only when all are held. Otherwise the
     * request goes out either at once or after the dialog's OK button. Its outcome reaches the
     * activity's permission-result handler under requestCode, and the return value tells the
     * caller which path was taken.
     */
    public static boolean requestPermissionsWithRationale(final Activity activity, final String[] permissions, String rationale,
                                                          String rationaleMessage,
                                                          final int requestCode, final PictureEditActivity.PermissionCallback callback) {
        boolean granted = true;
        boolean showRationale = false;
        for (String permission : permissions) {

            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRationale = true;
            }
        }
        if (granted) {
            callback.onPermissionGranted();
        } else {
            if (showRationale) {
                new AlertDialog.Builder(activity).setTitle(rationale)
                        .setMessage(rationaleMessage)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            }
                        }).create().show();
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }

        return granted;
    }

    /**
     * PNG is lossless, so quality is ignored by the encoder.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Returns a mutable copy of image with the pixels under the mask's alpha erased by clearPaint.
     * With a null mask the copy is returned unchanged.
     */
    public static Bitmap applyClearMask(Bitmap image, Bitmap mask, Bitmap.Config config) {
        Bitmap b = image.copy(config, true);
        if (image != null && mask != null) {
            Canvas c = new Canvas(b);
            c.drawBitmap(image, 0, 0, null);
            c.drawBitmap(mask, 0, 0, clearPaint);
        }
        return b;
    }

}
