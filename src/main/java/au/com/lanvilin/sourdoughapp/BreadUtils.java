package au.com.lanvilin.sourdoughapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import au.com.lanvilin.sourdoughapprentice.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class BreadUtils {

	private static File logFile;

  /**
   * The pattern is just "{0}", so the whole text goes in as an argument. Apostrophes in messages
   * such as "it's" are then printed as they are, whereas in a MessageFormat pattern they would
   * start a quoted section.
   */
  private final static LogMessage logTag = new LogMessage("UTILITIES___001", "{0}");


  /**
     * Get an array of the enum's constants as text, using the toString() value of each constant as listed
     * by {@link Arrays#toString(Object[])}.
     *
     * @param enumClass the class of the enum that you want to get constant names for
     * @return an array of the constants' toString() values for the specified enum
     */
    public static String[] getEnumNames(Class<? extends Enum<?>> enumClass) {
        // Arrays.toString gives "[A, B, C]". The regex drops the first and last character (the
        // brackets) and the split breaks on ", ". A constant whose toString contains ", " becomes
        // two entries, and an enum with no constants yields a single empty string.
        return Arrays.toString(enumClass.getEnumConstants()).replaceAll("^.|.$", "").split(", ");
    }

    /**
     * Converts an array of strings to a comma-separated list of the form "Val 1, Val 2, Val 3".
     * <p/>
     * <code>["Val 1", "Val 2", "Val 3"] ==> "Val 1, Val 2, Val 3"</code>
     * or
     * <code>["Val 1"] ==> "Val 1"</code>
     * <p/>
     * Also note that leading/trailing spaces are maintained if present.
     *
     * @param values array of values
     * @return the values in a comma-separated list, empty string if the array is null or empty (empty array),
     * and nulls in values are ignored
     */
    public static String joinStrings(String[] values) {
        String result = ""; // never want to return null, always want to return a zero length string at a minimum
        if ( ( values != null ) && ( values.length != 0 ) ) {
            // Seven characters per value is only a starting capacity; the builder grows as needed.
            StringBuilder sb = new StringBuilder(values.length * 7);
            for (int i = 0; i < values.length; i++) {
                if ( values[i] != null ) {
                    // Every non-null value is preceded by ", ", so substring(2) only has to drop
                    // one leading separator. For example, ["a", null, "b"] builds ", a, b" and
                    // returns "a, b".
                    sb.append(", ");
                    sb.append(values[i]);
                }
            }
            if ( sb.length() != 0 ) result = sb.toString().substring(2);
        }
        return result;
    }

    /**
     * Formats a duration expressed as milliseconds into a time in the specified formatting option. The lowest resolution
     * is always minutes (0..59).
     *
     * @param timeInMillis the duration in milliseconds
     * @param formatOption the option for formatting - 0 for weeks, days, hours and minutes, 1 for days, hours and
     *                     minutes, 2 for hours and minutes, any other value for minutes only
     * @return the formatted string
     */
    public static String formatDuration(long timeInMillis, int formatOption) {
        String time = "";

        long weeks, days, hours, mins;

        // The divisors are int products; the largest, 604,800,000 ms per week, fits in an int.
        // Seconds and milliseconds are truncated. Example: 90,061,000 ms (1 d 1 h 1 min 1 s) gives
        // weeks 0, days 1, hours 1, mins 1.
        weeks = timeInMillis / ( 1000 * 60 * 60 * 24 * 7 );
        days = ( timeInMillis % ( 1000 * 60 * 60 * 24 * 7 ) ) / ( 1000 * 60 * 60 * 24 );
        hours = ( ( timeInMillis % ( 1000 * 60 * 60 * 24 * 7 ) ) % ( 1000 * 60 * 60 * 24 ) ) / ( 1000 * 60 * 60 );
        mins = ( ( ( timeInMillis % ( 1000 * 60 * 60 * 24 * 7 ) ) % ( 1000 * 60 * 60 * 24 ) ) % ( 1000 * 60 * 60 ) ) / ( 1000 * 60 );

        // With the same 90,061,000 ms, options 0 and 1 give "1d 01:01", option 2 gives "25:01",
        // and any other option gives "1501". Weeks and days appear only when non-zero.
        switch ( formatOption ) {
            case 0:
                time = ( weeks > 0 ? weeks + "w " : "" ) + ( days > 0 ? days + "d " : "" ) + ( hours < 10 ? "0" + hours : hours ) + ":" + ( mins < 10 ? "0" + mins : mins );
                break;
            case 1:
                days = ( weeks * 7 ) + days; // convert weeks to days
                time = ( days > 0 ? days + "d " : "" ) + ( hours < 10 ? "0" + hours : hours ) + ":" + ( mins < 10 ? "0" + mins : mins );
                break;
            case 2:
                hours = ( ( weeks * 7 ) + days ) * 24 + hours; // convert weeks and days to hours
                time = ( hours < 10 ? "0" + hours : hours ) + ":" + ( mins < 10 ? "0" + mins : mins );
                break;
            default:
                mins = ( ( ( ( weeks * 7 ) + days ) * 24 + hours ) * 60 ) + mins; // convert weeks, days, hours to mins
                // Below 10 the minutes get a leading zero, so 5 minutes is "05"; larger totals are
                // shown unpadded.
                time = ( mins < 10 ? "0" + mins : "" + mins );
                break;
        }

        return time;
    }

    /**
     * Convert grams to ounces.
     *
     * @param grams - the numeric value in grams
     * @return the equivalent numeric value in ounces
     */
    public static double gramsToOunces(double grams) {
        // The factor is ounces per gram, so 100 g gives about 3.527 oz. ouncesToGrams divides by
        // the same factor, so the two are inverses apart from floating-point error.
        return ( 0.0352739619496 * grams );
    }

    /**
     * Convert ounces to grams.
     *
     * @param ounces - the numeric value in ounces
     * @return the equivalent numeric value in grams
     */
    public static double ouncesToGrams(double ounces) {
        // Example: 1 oz gives about 28.35 g.
        return ( ounces / 0.0352739619496 );
    }

    /**
     * Attempts to round this double value to the specified number of decimal places.
     * <p>
     * If the supplied double is {@link Double#NaN} then this method returns zero.
     * If the supplied double is infinite (positive or negative) then this method will treat the
     * value as 999999999.0.
     * <p>
     * Note that precision will be lost (some or all decimal places removed) unless 0 decimal places requested.
     * <p>
     * Note that IEEE 754 provides that every floating-point number be represented uniquely so changing the internal
     * representation of a double value by rounding results in the next call to {@link Double#toString()} to return
     * a different value than what the caller might have expected.  Rounding is not a precise science with the
     * floating point number; you may have to use another representation, such as BigDecimal.
     * </p>
     *
     * @param doubleVal - the value to round
     * @param decimals  - the number of decimal places required.  Must be 0 or greater
     * @return the value rounded to the specified number of decimals
     */
    public static double roundDecimal(double doubleVal, int decimals) {
        if ( decimals < 0 ) throw new IllegalArgumentException();
        // NaN and the infinities must be replaced first, because the BigDecimal constructor throws
        // NumberFormatException for them.
        if ( Double.isNaN(doubleVal) ) doubleVal = 0.0;
        // Both infinities, negative included, become positive 999999999.0.
        if ( Double.isInfinite(doubleVal) ) doubleVal = 999999999.0;
        // new BigDecimal(double) takes the exact binary value, not the decimal literal. A value
        // like 2.675, stored slightly below, therefore rounds to 2.67 under HALF_UP.
        BigDecimal bd = new BigDecimal(doubleVal).setScale(decimals, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Rounds the specified long value to an integral multiple.  For example, roundToMultiple( 33, 5 ) will
     * yield 35.  roundToMultiple( 32, 5 ) will yield 30.
     *
     * @param value     the long to be rounded to a multiple of the multiple parameter value
     * @param multiple  the long representing the multiple to apply to the number for rounding
     * @return the long value rounded to an integral multiple of the multiple parameter
     */
    public static long roundToMultiple(long value, long multiple) {
        // Math.round rounds halves up, so roundToMultiple(25, 10) is 30. A multiple of 0 makes the
        // quotient infinite or NaN, and the result is then always 0.
        return ( Math.round(new Double(value) / multiple) ) * multiple;
    }

    /**
     * Converts degrees Celsius to degrees Fahrenheit.
     *
     * @param degreesC - the degrees Celsius value to convert to degrees Fahrenheit
     * @return the degrees Celsius specified converted to degrees Fahrenheit
     */
    public static double celsiusToFahrenheit(double degreesC) {
        // Example: 20 °C gives 68 °F.
        return ( ( degreesC * 1.8 ) + 32 );
    }

    /**
     * Formats the double as a string with 2 decimal places, with rounding applied if needed (eg. 46.456 will be
     * formatted as "46.46", 46.4 will be formatted as "46.40").  If hidePointZeroZero is true, a whole number
     * will be formatted without a decimal portion (eg. 46.0 will be formatted as "46").
     *
     * @param dbl - the double value to format as a string
     * @param hidePointZeroZero - if false then the number will be returned as "23.00" rather than "23"
     * @return the string representation of the value
     */
    public static String formatQuantity(double dbl, boolean hidePointZeroZero) {
        // format to two decimal places with potential rounding
        String asStr = new DecimalFormat("#.00").format(roundDecimal(dbl, 2));
        // roundDecimal has already rounded HALF_UP, so DecimalFormat, whose default is HALF_EVEN,
        // has nothing left to round. The "#" pattern forces no integer digit, so 0.5 formats as
        // ".50".
        if ( hidePointZeroZero ) {
            // change format to zero decimal places if whole number
            if ( asStr.endsWith(".00") ) asStr = new DecimalFormat("#").format(roundDecimal(dbl, 0));
        }
        // Example: 45.999 first becomes "46.00". With hidePointZeroZero it is reformatted from the
        // value rounded to 0 places and returned as "46".
        return asStr;
    }

    /**
     * Convert degrees Fahrenheit to degrees Celsius.
     *
     * @param degreesF - the degrees F value to convert to degrees Celsius
     * @return the degrees Fahrenheit specified converted to degrees Celsius
     */
    public static double fahrenheitToCelsius(double degreesF) {
        // Example: 77 °F gives 25 °C, the inverse of celsiusToFahrenheit.
        return ( ( degreesF - 32 ) / 1.8 );
    }

    /**
     * Loads a bitmap into an ImageView object. The load is based on the size of the ImageView object once it has
     * been laid out; until its width and height are both non-zero, nothing is loaded.
     * <p>
     * If the path parameter is null or empty, the default recipe image is shown.  Otherwise the image referred to
     * by path, or the resource with resourceId if isResourceId is true, will be loaded.
     *
     * @param iv - the ImageView that will display the image
     * @param resources - the Resources object for the application
     * @param path - the full path of the image file
     * @param resourceId - the drawable ID of the image file to load from resources, only used if isResourceId is true
     * @param isResourceId - whether to load the resource with resourceId instead of the file at path
     */
    public static void loadRecipeImage(final ImageView iv, final Resources resources, final String path, final int resourceId, boolean isResourceId) {

        // Only a non-empty path reaches the loading code. Even with isResourceId true, the path
        // must be non-empty for the resource to be used; null or "" always shows the default
        // image.
        if ( ( path == null ) || path.equals("") ) {
            iv.setImageResource(R.drawable.default_recipe_image); // path not provided so use default
        }
        else {
            // do this but only when the layout is actually done and details of imageview can be found
            iv.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        // The listener is added on every call and removes itself only once the
                        // view has a size. Until layout it runs before every draw and does
                        // nothing.
                        @Override
                        public boolean onPreDraw() {
                            final int MAX_IMAGE_SIZE = 2048; // cap the width and height requested for the decoded image at 2048px
                            int bitmapWidth = iv.getWidth();
                            int bitmapHeight = iv.getHeight();

                            // image view might not be loaded yet so we won't display anything until it is loaded or the app
                            // might crash
                            if ( ( bitmapWidth != 0 ) && ( bitmapHeight != 0 ) ) {
                                // got the image view dimensions so remove this listener - we won't load the image
                                // again UNLESS it's displayed again and then we have to run this whole procedure
                                // again
                                iv.getViewTreeObserver().removeOnPreDrawListener(this);

                                // load into ImageView with best fit
                                Bitmap bm = decodeSampledBitmap(resources, path, resourceId, isResourceId,
                                        bitmapWidth > MAX_IMAGE_SIZE ? MAX_IMAGE_SIZE : bitmapWidth,
                                        bitmapHeight > MAX_IMAGE_SIZE ? MAX_IMAGE_SIZE : bitmapHeight);
                                // decodeSampledBitmap returns null for an unreadable file or
                                // resource. The default image is shown instead, so the view is not
                                // left empty after layout.
                                if ( bm == null ) {
                                    // couldn't load the custom image so use the default
                                    iv.setImageResource(R.drawable.default_recipe_image);
                                }
                                else {
                                    iv.setImageBitmap(bm);
                                }
                            }
                            // Returning true lets the current draw pass go ahead rather than
                            // cancelling it.
                            return true;
                        }
                    }
            );
        }

    }

    /**
     * Returns an in-memory bitmap of the specified file or resource, subsampled by a power of 2 so that it is
     * not much larger than the requested width and height.  The aspect ratio is preserved.
     *
     * @param resources - the Resources object for the application, from which the resource is loaded
     * @param fileName - the full path of the file to load
     * @param resourceId - the resource ID of the drawable to load from the resources
     * @param isResourceId - if true, the resource value for resourceId will be loaded, if false the image
     *                     loaded will be fileName
     * @param reqWidth - the requested width to load, you need to calculate this from the on-screen
     *                 position according to screen resolution
     * @param reqHeight - the requested height to load, you need to calculate this from the on-screen
     *                  position according to screen resolution
     * @return the preserved aspect ratio bitmap decoded using the requested parameters or null if
     * there was a failure loading the file or resource
     */
    public static Bitmap decodeSampledBitmap(Resources resources, String fileName, int resourceId,
                                             boolean isResourceId, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // first decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the decode returns null by design and only fills
        // options.outWidth and outHeight, without allocating pixels.
        if (isResourceId) {
            BitmapFactory.decodeResource(resources, resourceId, options);
        }
        else {
            BitmapFactory.decodeFile(fileName, options);
        }
        // calculate inSampleSize
        options.inSampleSize = computeInSampleSize(options, reqWidth, reqHeight);
        // decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass must read the same source as the first, or the sample size would come
        // from another image's size. Its null on failure is returned as is.
        if (isResourceId) {
            return BitmapFactory.decodeResource(resources, resourceId, options);
        }
        else {
            return BitmapFactory.decodeFile(fileName, options);
        }
    }

    /**
     * <p>
     * Computes a sample size of 1 unless the bitmap is larger than the requested width and height.
     * It then returns a value that is a power of 2 (as required by
     * {@link BitmapFactory.Options#inSampleSize}).
     * </p>
     *
     * @param options - the bitmap options already decoded to determine the type and size of the
     *                bitmap
     * @param reqWidth - the requested width to load, you need to calculate this from the on-screen
     *                 position according to screen resolution
     * @param reqHeight - the requested height to load, you need to calculate this from the on-screen
     *                  position according to screen resolution
     * @return the calculated sample size to apply
     */
    private static int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with a 1000x800 request doubles to 4 (1000 is no longer above
        // 1000), and 2 is returned, which decodes to 2000x1500. A 3000x500 image stays at 1,
        // because its height already fits.
        if ( ( height > reqHeight ) || ( width > reqWidth ) ) {
            // The full dimensions are divided by inSampleSize on each pass. When the loop doubles
            // at least once, the value returned keeps both decoded sides above the request.
            // find the first power of 2 at which either the height or width is no longer larger than requested
            while ( ( height / inSampleSize ) > reqHeight && ( width / inSampleSize ) > reqWidth ) {
                inSampleSize *= 2;
            }
        }

        // step back one power of 2 so the decoded image is not smaller than requested
        return ( inSampleSize > 1 ? inSampleSize / 2 : inSampleSize );
    }

    /**
     * Deletes an image file from the Gallery by absolute path name. Note that this method will delete the
     * image file but it won't take out any references to the file in the databases of any apps that might have
     * that file referenced.
     *
     * @param context - a Context object to get the content resolver
     * @param pathName - an absolute path name to an image file
     * @return true if the image file was deleted, false if it could not be deleted for any reason
     */
        public static boolean deleteImageFile(Context context, String pathName) {
        // pathName must not be null, since new File(null) throws NullPointerException. Failures
        // show toasts, so call this from a thread with a Looper, normally the UI thread.
        boolean deleted = false;

        File origFile = new File(pathName);
        if ( origFile.isFile() ) {
            // The row is matched on the media store DATA column by absolute path. The count of
            // rows deleted is the only success signal here.
            int deletedRows = context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{origFile.getAbsolutePath()});
            // Exactly one row counts as success; no match and several matches are both reported as
            // failure.
            if ( deletedRows != 1 ) {
                // image file was not deleted by resolver, might be one of a starter recipe or not a valid path
                AppLog.log(logTag, new Object[]{"Unable to delete image: " + pathName});
                Toast.makeText(context, context.getString(R.string.confirm_recipe_deleted_failed_hmm_toast, pathName), Toast.LENGTH_LONG).show();
            }
            else {
                // allegedly deleted - as confirmed by the number deleted
                deleted = true;
            }
        }
        else {
            // not a file
            AppLog.log(logTag, new Object[]{"Cannot delete so called image, as it's not a file: " + pathName});
            Toast.makeText(context, context.getString(R.string.confirm_recipe_deleted_failed_not_file_toast, pathName), Toast.LENGTH_LONG).show();
        }
        return deleted;
    }

    /**
     * Saves the image into the phone gallery, in the app's DCIM folder with all images taken by the app
     * and returns the fully qualified pathname of the image.  You can then use this path to open or
     * reference the file in applications.
     *
     * Note that an error toast will be displayed if the directory can't be created, and an empty string should
     * be checked for by the caller.
     *
     * @param context - the context of the application calling this method
     * @param bitmap - the Bitmap to be saved in the phone gallery
     * @param desiredFileName - the desired name for the file name
     * @return the fully qualified pathname of the file saved, an empty string if not saved
     */
    public static String saveBitmapToGallery(Context context, Bitmap bitmap, String desiredFileName) {
        // "" is the failure result, for the directory, the write or the compression. mkdir creates
        // only the last level, so DCIM itself must already exist. mkdir returns false when the
        // folder is already there, hence the isDirectory check.
        String filePath = "";
        // put image in /DCIM/... location
        File destDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.app_name_dir));
        // make the directory if it's not already there
        if ( destDirectory.mkdir() || destDirectory.isDirectory() ) {
            // general file name is the sanitized desiredFileName followed by "-IMG-", a timestamp, "-",
            // a sequential number and ".png"
            String fileNameBase = sanitizeFileName(desiredFileName) + "-IMG-" + new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()) + "-";

            // eg. DCIM/BreadBoss/Salty_Dough-IMG-20141023174354-0.png
            int nextSeqFile = 0;
            File destFile = null;
            // The sequence number starts at 0 and rises until a name is free. Several images saved
            // in the same second of the timestamp get -0, -1, -2, and none is overwritten.
            do {
                // don't overwrite what's already there
                destFile = new File(destDirectory, fileNameBase + nextSeqFile + ".png");
                nextSeqFile++;
            } while (destFile.exists());

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(destFile);
                // PNG is lossless, so compress ignores the quality value of 100.
                Boolean fileLoaded = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                if (!fileLoaded) {
                    return "";
                }
            } catch (Exception ex) {
                try {
                    if ( fos != null ) fos.close();
                } catch (IOException closeEx) {
                }
                return "";
            }

            // This registers the new file with the media store if it is not already there, so the
            // query below finds a row for it.
            Uri uriRef = getImageUriForPath(context, destFile.getAbsolutePath());

            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uriRef,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // The path returned is the one the media store holds in its DATA column for that row.
            filePath = cursor.getString(columnIndex);
            cursor.close();
        }
        else {
            AppLog.log(logTag, new Object[]{context.getString(R.string.toast_image_file_directory_failed, destDirectory.toString())});
            Toast.makeText(context, context.getString(R.string.toast_image_file_directory_failed, destDirectory.toString()), Toast.LENGTH_LONG).show();
        }
        return filePath;
    }

    /**
     * <p>
     * Returns a sanitized filename that only contains a-z, A-Z, 0-9, period (.) and dash (-).
     * All other contiguous characters are replaced with an underscore (eg. "My Recipe   " will result in
     * "My_Recipe_").
     * </p>
     * <p>
     * The file name will be trimmed to 30 characters if it is longer than 30 characters.
     * </p>
     *
     * @param filename - the filename to sanitize
     * @return the sanitized filename
     */
    private static String sanitizeFileName(String filename) {
        // Runs of other characters collapse to one underscore before the 30-character cut, so the
        // limit counts output characters. For example, "Rye & Spelt Loaf" gives "Rye_Spelt_Loaf".
        // filename must not be null.
        String baseName = filename.replaceAll("[^a-zA-Z0-9.-]+", "_");
        return ( baseName.length() > 30 ? baseName.substring(0, 30) : baseName );
    }

    public static Uri getImageUriForPath(Context context, String imagePath) {
        // Returns the content URI of the existing media store row if the path is known, of a newly
        // inserted row if only the file exists, and null if neither.
        Uri returnVal = null;

        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};
        // try getting the row ID of the entry based specifically on the image path as stored internally
        // in the content provider data
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{imagePath}, null);
        // resolve the row ID into the external URL for the image
        if ( ( cursor != null ) && cursor.moveToFirst() ) {
            // The content URI is EXTERNAL_CONTENT_URI with the row ID appended as the last path
            // segment.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            returnVal = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        }
        else if (new File(imagePath).exists()) {
            // not known to the media store yet, so add it
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, imagePath);
            returnVal = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if ( cursor != null ) cursor.close();

        return returnVal;
    }

  /**
   * Sends one or more diagnostics files to the developer address in an email.  Displays the mail
   * client to which the email will be handed off.
   *
   * @param context - an Activity context to display the mail application
   * @param includeDatabaseExport - if true, the existing database export file is attached as it is, otherwise
   *                              the live database is first copied to the export file and that is attached
   */
    public static void sendDiagnosticsEmail(Context context, boolean includeDatabaseExport) {
        File databaseExportFile;

        // With true, the attachment holds whatever the export file last held; with false, the live
        // database is first copied over it.
        if ( includeDatabaseExport ) {
            // use the existing export file
            databaseExportFile = BreadUtils.getDatabaseExportFile(context);
        }
        else {
            // copy the database to the export file because it may not have been done recently
            databaseExportFile = BreadUtils.copyDatabase(context, false, false);
        }

        // create the intent that prompts user for email app such as GMail that can send to specific address
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        // Intent.createChooser below makes the user pick a mail app every time rather than using a
        // default.
        emailIntent.setType("plain/text");

        // stick the file to email into the extra stream parcel
        ArrayList<Uri> fileUris = new ArrayList<Uri>();
        // Attachments go in this order: database export if there is one, current log, then the
        // rolled-over log if present.
        if ( databaseExportFile != null ) fileUris.add(Uri.fromFile(databaseExportFile));
        fileUris.add(Uri.fromFile(AppLog.getLogFile()));
        // This name must match the rolled-over log that AppLog.writeLogEntry creates.
        File secondLog = new File(BreadUtils.getAppDirectory(""), "BreadBossActivity1.log");
        if ( secondLog.exists() ) fileUris.add(Uri.fromFile(secondLog)); // also attach the rolled-over log if there is one
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

        // general parameters for subject, body, and address of recipient of email
        String subjectTxt = context.getString(R.string.dialog_confirm_send_diagnostics_email_subject, context.getString(R.string.app_name));
        String bodyTxt = context.getString(R.string.dialog_confirm_send_diagnostics_email_body);
        String recipientEmail = context.getString(R.string.developer_email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectTxt);
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyTxt);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientEmail});

        // display the mail app to compose the email
        context.startActivity(Intent.createChooser(emailIntent, "E-mail"));
    }

  /**
   * Opens a feedback email to the developer address.  Displays the mail client to which the email
   * will be handed off.
   *
   * @param context - an Activity context to display the mail application
   */
    public static void sendFeedbackEmail(Context context) {
        // create the intent that prompts user for email app such as GMail that can send to specific address
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("plain/text");

        // general parameters for subject, body, and address of recipient of email
        String subjectTxt = context.getString(R.string.dialog_send_feedback_email_subject, context.getString(R.string.app_name));
        String bodyTxt = context.getString(R.string.dialog_send_feedback_email_body);
        String recipientEmail = context.getString(R.string.developer_email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectTxt);
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyTxt);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientEmail});

        // display the mail app to compose the email
        context.startActivity(Intent.createChooser(emailIntent, "E-mail"));
    }

  /**
   * Exports all of the recipes in the database to separate files in the directory
   * sdCardDirectory/recipesExport-yyyy-MM-dd_kkmm.  Each file is named "df_" plus the lowercased recipe title
   * plus the share file extension, with "(2)", "(3)", ... added if a file of that name already exists.
   * <p/>
   * If the JSON conversion or writing of a recipe fails, that recipe is skipped and the export is reported
   * as having errors.
   *
   * @param context - the context used to access the database and string resources
   * @param sdCardDirectory - the base directory in which the export directory is created
   * @return a message describing the outcome of the export, suitable for a toast
   */
    public static String exportRecipes(Context context, final String sdCardDirectory) {
        boolean exportOK = true;
        ContentProvider cp = new ContentProvider(context);
        ContentProvider db = cp.openDatabase();

        int exportErrorCount = 0;
        String badRecipe = "";

        // get the list of recipes that we know about
        ArrayList<Long> recipes = db.getAllRecipeIds();
        Iterator recipeIter = recipes.iterator();

        // create directory to put files in
        File path = null;
        // The folder name carries the time to the minute (kk is hour 1-24). Two exports in the
        // same minute share one folder and rely on the numbered file names below.
        String pathStr = sdCardDirectory + File.separator + "recipesExport-" + new SimpleDateFormat("yyyy-MM-dd_kkmm").format(new Date());
        path = new File(pathStr);
        // mkdirs returns false when the folder already exists, so isDirectory decides whether that
        // case is still usable.
        if ( !path.mkdirs() && !path.isDirectory() ) {
            // pathStr is reused as the returned message; from here on it holds display text, not a
            // path.
            pathStr = context.getString(R.string.toast_output_path_create_fail);
            exportOK = false;
            cp.closeDatabase();
        }

        if ( exportOK ) {
            String fileExt = context.getString(R.string.app_name_recipe_share_file_name_ext);
            while (recipeIter.hasNext()) {
                // load the recipe
                Recipe recipe = cp.getRecipe(( (Long) recipeIter.next() ).longValue());
                // populate the stages in the recipe - these aren't loaded by default because most methods need just the recipe details
                recipe.setVariationStages(cp.getStages(recipe, false));
                // A null result, already logged by recipeToJson, marks the export as failed and
                // skips this recipe.
                JSONObject jsonRecipe = BreadUtils.recipeToJson(context, recipe, true);
                if (jsonRecipe == null) {
                    badRecipe = ( badRecipe.isEmpty() ? recipe.getTitle() : badRecipe);
                    exportErrorCount++;
                    exportOK = false;
                }
                else {
                    // strip out any non-permitted chars with underscores, lowercase the rest
                    String shareFileNameNoExt = "df_" + recipe.getTitle().replaceAll("[/?%*:|\"<>. ]+", "_");
                    shareFileNameNoExt = shareFileNameNoExt.toLowerCase();
                    String shareFileName = shareFileNameNoExt + fileExt;
                    File exportFile = new File(pathStr, shareFileName);
                    // don't overwrite existing files with the same recipe title, if the file already there, rename
                    // the file
                    int appendNum = 2;
                    // Recipes whose titles map to the same name are numbered from (2): a second
                    // "df_rye_loaf_2_0" becomes "df_rye_loaf_2_0(2)" with the extension.
                    while (exportFile.exists()) {
                        shareFileName = shareFileNameNoExt + "(" + appendNum + ")" + fileExt;
                        exportFile = new File(pathStr, shareFileName);
                        appendNum++;
                    }
                    OutputStream writer = null;
                    try {
                        // write to file with formatting for easy human consumption, use 4 spaces in indentation
                        writer = new FileOutputStream(exportFile);
                        writer.write(jsonRecipe.toString(4).getBytes());
                        writer.close();
                        AppLog.log(logTag, new Object[]{"Recipe " + recipe.getTitle() + " exported to SD card as file " + exportFile.getCanonicalPath().toString()});
                    }
                    catch (Exception ex) {
                        // Only the first failing title is kept for the message; later failures
                        // just add to the count.
                        badRecipe = ( badRecipe.isEmpty() ? recipe.getTitle() : badRecipe);
                        exportErrorCount++;
                        AppLog.log(logTag, new Object[]{"Exception writing to SD card for file " + exportFile.getAbsolutePath()});
                        AppLog.logException(ex);
                        exportOK = false;
                        try {
                            if ( writer != null ) writer.close();
                        } catch (IOException closeEx) {
                        }
                    }
                }
            }

            // The database is closed only after the loop, since each getRecipe and getStages call
            // needs it open.
            cp.closeDatabase();

            if ( exportOK ) {
                // The success count is every recipe ID fetched.
                pathStr = context.getString(R.string.toast_export_ok, recipes.size());
            }
            else {
                if ( exportErrorCount == 1) {
                    pathStr = context.getString(R.string.toast_export_error_single, badRecipe);
                }
                else {
                    pathStr = context.getString(R.string.toast_export_error_multiple, badRecipe, exportErrorCount);
                }
            }
        }

        return pathStr;
    }

  /**
   * Shares the specified recipe by asking the user which email provider to use.
   * Only works if the specified recipe exists.
   *
   * @param context - a Context object to allow displayed of toasts, etc.
   * @param recipeId - the recipe ID to share
   */
    public static void shareRecipe(Context context, long recipeId, boolean shareOmitIfNoPhoto) {

        ContentProvider cp = new ContentProvider(context);
        cp.openDatabase();

        // The recipe must exist, because its title is read below without a null check.
        Recipe recipe = cp.getRecipe(recipeId);
        cp.closeDatabase();

        Uri uriToShare = BreadUtils.createRecipeShareUri(context, recipe, shareOmitIfNoPhoto);
        // A null URI means conversion or writing failed and a toast was already shown, so nothing
        // is sent.
        if ( uriToShare != null ) {
            String subjectTxt = context.getString(R.string.share_recipe_subject, recipe.getTitle());
            String bodyTxt = context.getString(R.string.share_recipe_body, recipe.getTitle());
            BreadUtils.sendEmailWithAttachments(context, subjectTxt, bodyTxt, uriToShare, null);
        }
    }

    /**
     * Returns a URI for a temporary JSON file representing the recipe, so that it can be shared or attached
     * to an email for sharing or export.
     *
     * @param context - a Context object to allow displayed of toasts, etc.
     * @param recipe - the recipe to write to the file URI
     * @param omitIfNoPhoto - passed to the Recipe object to set whether the recipe should be published
     *                      if it doesn't have a photo
     * @return the URI of the file containing the recipe as JSON
     */
    public static Uri createRecipeShareUri(Context context, Recipe recipe, boolean omitIfNoPhoto) {
        // Every share writes to the same fixed file name in the app folder, so each share
        // overwrites the previous share file.
        Uri returnUri = null;

        // format everything contained in the Recipe object into the JSON representation
        String shareFileName = context.getString(R.string.app_name_recipe_share_file_name);
        JSONObject jsonRecipe = BreadUtils.recipeToJson(context, recipe, omitIfNoPhoto);
        if ( jsonRecipe == null ) {
            Toast.makeText(context, context.getString(R.string.toast_share_convert_json_error, recipe.getTitle()), Toast.LENGTH_LONG).show();
        }
        else {
            // write the formatted JSON report to file for attaching to email
            File shareFile = BreadUtils.writeShareFile(context, shareFileName, jsonRecipe.toString());
            // get a URI for the share file
            if ( shareFile != null ) returnUri = Uri.fromFile(shareFile);
        }

        return returnUri;
    }

    public static JSONObject recipeToJson(Context context, Recipe recipe, boolean omitIfNoPhoto) {
        // format everything contained in the Recipe object into the JSON representation
        JSONObject jsonObj = null;
        try {
            jsonObj = recipe.toJson(omitIfNoPhoto);
            // A null from toJson is turned into an exception so that both kinds of failure are
            // logged the same way. The method then returns null and never throws an Exception.
            if ( jsonObj == null ) {
                throw new Exception("Conversion of recipe \"" + recipe.getTitle() + "\" to JSON returned null!");
            }
        } catch (Exception ex) {
            AppLog.log(logTag, new Object[]{context.getString(R.string.toast_share_convert_json_error, recipe.getTitle()) + "  " + ex.toString()});
            AppLog.logException(ex);
        }
        return jsonObj;
    }

    /**
     * Writes the given contents to a file in the app directory, so that it can be attached to an email or shared.
     *
     * @param context - a Context object to allow displayed of toasts, etc.
     * @param fileName - the file name to write to within the app directory, or empty string for the default
     *                 share file name
     * @param fileContents - the contents to write to the file
     * @return the file written, or null if the file couldn't be written, in which case a toast will be shown
     */
    public static File writeShareFile(Context context, String fileName, String fileContents) {

        // fileName must not be null; only "" selects the default name.
        if ( fileName.isEmpty() ) fileName = context.getString(R.string.app_name_recipe_share_file_name);

        // If getOutputFile returns null, it has already shown its toast. FileOutputStream then
        // throws, and the catch below shows a second toast and returns null.
        File file = BreadUtils.getOutputFile(context, "", fileName);
        OutputStream writer = null;
        try {
            writer = new FileOutputStream(file);
            writer.write(fileContents.getBytes());
            writer.close();
        } catch (Exception ex) {
            AppLog.log(logTag, new Object[]{context.getString(R.string.toast_share_write_file, file) + "  " + ex.toString()});
            Toast.makeText(context, context.getString(R.string.toast_share_write_file, file), Toast.LENGTH_LONG).show();
            try {
                if ( writer != null ) writer.close();
            } catch (IOException closeEx) {
            }
            return null;
        }
        AppLog.log(logTag, new Object[]{"file written to " + file.getAbsolutePath() + File.pathSeparator + file.getName()});
        return file;
    }

  /**
   * Asks the user what application to use to send the attachments and sends the
   * attachments to the mail application.
   *
   * @param context - an Activity context display the mail and other standard Android UI items such as prompts
   * @param subjectTxt - the subject of the email
   * @param bodyTxt - the text to appear in the body of an email
   * @param url1 - a Uri to a file to include in the mail message
   * @param url2 - a Uri to a file to include in the mail message, or null
   */
    public static void sendEmailWithAttachments(Context context, String subjectTxt, String bodyTxt, Uri url1, Uri url2) {
        // create the intent that prompts user for email app such as GMail that can send to specific address
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("plain/text");

        // stick attachment URL into the extra stream parcel
        ArrayList<Uri> fileUris = new ArrayList<Uri>();
        // url1 is required; url2 is added only when non-null.
        fileUris.add(url1);
        if ( url2 != null ) fileUris.add(url2);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

        // general parameters for subject and text (body)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectTxt);
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyTxt);

        // display the mail app to compose the email with the file already attached
        context.startActivity(Intent.createChooser(emailIntent, "E-mail"));
    }

    /**
     * Returns the file object for the specified file name in the "BreadBoss/<<subDir>>" directory (eg. "BreadBoss/Backup"),
     * or in "BreadBoss" if subDir is empty.  An error toast will be displayed
     * if there's a problem creating the directory. If the directory already exists, it will continue
     * to be used.
     * <p/>
     * The file does not need to exist - only the parent directory is created.
     *
     * @param context - the application context in which this method is called, needed to show error toast
     * @param subDir - the sub-directory to use such as "Backup" or "" (no sub-directory)
     * @param fileName - the name to give the file
     * @return the file object to write to, or null if the directory isn't available
     */
    public static File getOutputFile(Context context, String subDir, String fileName) {
        // setup the target directory which is gets created if not already there
        File targetDirectory = BreadUtils.getAppDirectory(subDir);
        File outputFile;

        if ( targetDirectory == null ) {
            Toast.makeText(context, context.getString(R.string.toast_output_path_create_fail), Toast.LENGTH_LONG).show();
            outputFile = null;
        }
        else {
            // Only the directory is made ready; the file itself is neither created nor checked.
            outputFile = new File(targetDirectory, fileName);
        }
        return outputFile;
    }

    /**
     * Returns the File object for the requested subdirectory and creates the directory if it doesn't
     * exist. If subDir is empty string, the "BreadBoss" directory is returned.
     * @param subDir - a subdirectory of the path BreadBoss/ or if the empty string is provided
     * BreadBoss/ is returned
     * @return the file object to the directory, or null if external storage isn't mounted or the directory
     * can't be created
     */
    private static File getAppDirectory(String subDir) {

        File targetFile = null;

        // Any state other than MEDIA_MOUNTED, read-only media included, gives null.
        boolean sdCardWriteable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if ( sdCardWriteable ) {
            String subDirPath = "";
            if ( !subDir.equals("") ) {
                subDirPath = ( "BreadBoss" + File.separatorChar + subDir );
            }
            else {
                subDirPath = "BreadBoss" ;
            }
            // Paths are relative to the external storage root, e.g. "BreadBoss/Backup" for subDir
            // "Backup". mkdirs creates BreadBoss too if needed. subDir must not be null.
            File targetStorageDir = new File(Environment.getExternalStorageDirectory(), subDirPath);
            if ( !( targetStorageDir.mkdirs() || targetStorageDir.isDirectory() ) ) {
                // can't get or create the app's directory
                targetFile = null;
            }
            else {
                targetFile = targetStorageDir;
            }
        }
        return targetFile;
    }

    /**
     * Returns the file that the database gets exported to. The file location will be in the "BreadBoss"
     * directory on external storage.
     * <p/>
     * The file need not exist at this point; it gets written when the database is copied to the external file.
     *
     * @param context - the application context from which this method is called
     * @return the output file for the database export
     */
    public static File getDatabaseExportFile(Context context) {
        return BreadUtils.getOutputFile(context, "", context.getString(R.string.app_name_database_export_file_name));
    }

    /**
     * <p>
     * Copies the operational database to the export file, or copies the export file back over the
     * operational database.  See {@link BreadUtils#getDatabaseExportFile(android.content.Context)}.
     * </p>
     * <p>Setting showToast to true will cause a toast to be displayed if copying the database succeeds or fails.</p>
     *
     * @param context      - the application context in which this method is called
     * @param fromExport - whether the export database is being copied back over the original, false if the
     *                     original database is being exported
     * @param showToast    - whether to display a toast indicating whether the copy has succeeded or failed
     * @return the file that was copied to, or null if the copy failed
     */
    public static File copyDatabase(Context context, boolean fromExport, boolean showToast) {

        File src = null;
        File dest = null;

        if ( fromExport ) {
            // The helper's live database ("/data/data/<package>/databases/sourdough.db" on a
            // device). With fromExport true, it is overwritten by the export file.
            dest = context.getDatabasePath("sourdough.db");
            src = BreadUtils.getDatabaseExportFile(context);
        }
        else {
            dest = BreadUtils.getDatabaseExportFile(context);
            src = context.getDatabasePath("sourdough.db");
        }

        // Only the export side can be null, and getOutputFile has then already shown its toast.
        if ( (src == null) || (dest == null) ) {
            dest = null;
        }
        else {
            FileChannel inChannel = null;
            FileChannel outChannel = null;

            try {
                inChannel = new FileInputStream(src).getChannel();
                // Opening the output stream truncates the destination before the copy starts.
                outChannel = new FileOutputStream(dest).getChannel();
                outChannel.transferFrom(inChannel, 0, inChannel.size());

                inChannel.close();
                outChannel.close();

                if ( showToast ) {
                    if ( fromExport ) {
                        Toast.makeText(context, context.getString(R.string.toast_database_restored), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(context, context.getString(R.string.toast_database_copied), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (IOException e) {
                // Any IOException gives a null return; the toast appears only if showToast is
                // true.
                if ( showToast ) Toast.makeText(context, context.getString(R.string.toast_database_copy_failed, e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                dest = null;
                try {
                    if ( inChannel != null ) inChannel.close();
                    if ( outChannel != null ) outChannel.close();
                } catch (IOException closeEx) {
                }
            }
        }

        return dest;
    }

  /**
   * Checks whether the au.com.lanvilin.sourdoughapp package is installed.
   *
   * @param context - the application context in which this method is called
   * @return whether the app is installed onto the phone
   */
    public static boolean isAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled;
        try {
            // getPackageInfo throws NameNotFoundException for a missing package. Flags 0 asks for
            // basic information only.
            PackageInfo pInfo = pm.getPackageInfo("au.com.lanvilin.sourdoughapp", 0);
            appInstalled = ( pInfo != null );
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

  /**
   * Returns true if the battery is charging or full.
   *
   * @return whether the battery status is charging or full
   */
    public static boolean isCharging(Context context) {
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing status extra gives -1, which counts as not charging.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

    }

    /**
     * Cancels any notification shown in the status bar for the specified 'code'. The code passed to this method must
     * match the id passed into
     * {@link au.com.lanvilin.sourdoughapp.BreadUtils#showAlarmNotification(android.content.Context, String, String, long, int)}
     * for this method to cancel the notification.
     *
     * @param context - the context object from the calling application or class
     * @param notificationCode - the code for the type of notification you want to cancel (eg. timer or reminder)
     */
    public static void cancelNotification(Context context, int notificationCode) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(notificationCode);
    }

  /**
   * Shows a notification to the user in the phone notification area for the specified
   * multi-purpose timer expiry.
   *
   * @param context - the context from which to display the notification
   * @param notificationTitle - the title of the notification
   * @param notificationText - the text of the notification
   * @param recipeId - the recipe ID passed on to the recipe list when id is 33
   * @param id - the unique ID by which the running timer is known, the id determines the activity class that
   *           shall be loaded if the user taps the notification (39 clock, 36 alarm trigger, 33 recipe list);
   *           for any other id no notification is shown
   */
    public static void showAlarmNotification(Context context, String notificationTitle, String notificationText, long recipeId, int id) {

        Intent alarmTriggerScreen;

        switch (id) {
            case 39:
                AppLog.log(logTag, new Object[]{"Status notification set for alarm to activity class " + ActivityClock.class.getName()});
                alarmTriggerScreen = new Intent(context, ActivityClock.class);
                break;

            case 36:
                AppLog.log(logTag, new Object[]{"Status notification set for alarm to activity class " + ActivityTriggerAlarm.class.getName()});
                alarmTriggerScreen = new Intent(context, ActivityTriggerAlarm.class);
                break;

            case 33:
                AppLog.log(logTag, new Object[]{"Status notification set for alarm to activity class " + ActivityRecipeDetail.class.getName()});
                // set up the intent to go to the recipe list with the recipe and the action to perform
                Bundle b = new Bundle();
                b.putLong("recipeID", recipeId); // ID of recipe being reminded
                b.putInt("initialAction", 3);
                alarmTriggerScreen = new Intent(context, ActivityRecipeList.class);
                alarmTriggerScreen.putExtra("dialogContext", b);
                break;

            default:
                // Unknown IDs return before any PendingIntent or notification is created.
                return;
        }

        // Request code 0 is shared by all IDs, and PendingIntents for the same activity match
        // regardless of extras. FLAG_CANCEL_CURRENT cancels the earlier one, so only the newest
        // tap target and its extras remain.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, alarmTriggerScreen, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The flags set after build replace whatever flags the builder set rather than adding to
        // them.
        Notification notification = new Notification.Builder(context)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .build();

        // ongoing and not clearable by the user
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        // Posting with an id that is already shown replaces that notification; cancelNotification
        // must be given the same id.
        NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // the id parameter passed into this method determines the ID number of the notification in the notification area
        notif.notify(id, notification);
    }

  /**
   * Sorts a list of strings AaAbBaBbCa...
   * @param list - the list of strings to sort
   */
    public static void sortCaseInsensitive(List<String> list) {
        // Sorts in place; elements must be non-null Strings. Strings that differ only in case
        // compare equal, and since Collections.sort is stable they keep their original order.
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                String x1 = (String) o1;
                String x2 = (String) o2;
                return x1.toLowerCase().compareTo(x2.toLowerCase());
            }
        });
    }

  /**
   * Returns true if the device is able to start an Activity for the implicit or explicit Intent specified.
   *
   * @param context - the activity context so Activity image can be obtained from the package manager
   * @param intent - the intent to test
   * @return whether the device is able to start an Activity for the implicit or explicit Intent specified
   */
    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager mgr = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities in CATEGORY_DEFAULT, the ones startActivity can
        // resolve for an implicit intent.
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

  /**
   * For writing to the BreadBossActivity.log file for debug testing.
   *
   */
  static class AppLog {

    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized writeLogEntry.
     * MMM gives the locale's month abbreviation.
     */
    private final static SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MMM-dd  HH:mm:ss.SSS");

    public static File getLogFile() {
      // gets the log file in the "BreadBoss" directory
      if ( logFile == null ) {
          // If getAppDirectory returns null, File(null, name) falls back to the bare relative
          // name. Once set, the path is cached until rotation clears it.
          File logDir = getAppDirectory("");
          logFile = new File(logDir, "BreadBossActivity0.log");
      }
      return logFile;
    }

    /**
     * Writes a tagged message with the specified format arguments if in Apprentice mode.
     * @param message - the message to write to the log along with a timestamp
     */
    static void log(LogMessage message, Object... formatArgs) {
      // Outside apprentice mode nothing is written, though the caller has already built the
      // arguments.
      if (MainApp.isApprenticeMode()) {
        appendLogLine(message.getFullTag(), message.format(formatArgs));
      }
    }

    /**
     * Writes a tagged message if in Apprentice mode.
     * @param message - the message to write to the log along with a timestamp
     */
    static void logMessage(LogMessage message) {
      if (MainApp.isApprenticeMode()) {
        // toString returns the raw pattern, so any {0} placeholders are written literally.
        appendLogLine(message.getFullTag(), message.toString());
      }
    }

    /**
     * Writes an exception with its stack trace to the log if in Apprentice mode.
     * @param ex - the exception to be logged
     */
    static void logException(Exception ex) {
      if (MainApp.isApprenticeMode()) {
        writeLogEntry(ex.toString(), ex);
      }
    }
    /**
     * Appends a message to the log with a timestamp, but doesn't append if the file
     * isn't available.  Once the log exceeds 1,000,000 bytes it is moved to a second
     * log, replacing any earlier second log, and a new log is started.
     *
     * @param message - the message to write to the log along with a timestamp
     */
    private static void appendLogLine(String tag, String message) {
      // The result is ignored, so a failed write drops the entry silently.
      if (!writeLogEntry(tag + "   " + message, null)) {
        // couldn't write to the log file
      }
    }

    /**
     * Performs the actual writing to the log of any text (not always an exception).
     *
     * @param text - the text to write after the date and time (normally exception.toString()
     *               or just text)
     * @param ex - the exception to write to the log or null if not exception is being written
     * @return whether the text was written to the log
     */
    private synchronized static boolean writeLogEntry(String text, Exception ex) {
      // Synchronized on the class so that rotation and appends from different threads never
      // interleave.
      boolean result = false;

      try {
        File log = getLogFile();
        PrintWriter printWriter;

        // The size is checked before writing, so a log can end slightly over 1,000,000 bytes, by
        // the length of the entry that crossed the limit.
        if (log.length() > 1000000) {
          // filled to maximum, so replace the second log with this one
          File secondLog = new File(getAppDirectory(""), "BreadBossActivity1.log");
          // Any existing second log is deleted before the rename. If either step fails, false is
          // returned with nothing written, and the full log stays in place, so the next entry
          // tries the rotation again.
          if ((secondLog.exists() && !secondLog.delete()) || !log.renameTo(secondLog)) {
            return result;
          }
          // Clearing the cached file makes getLogFile rebuild the same BreadBossActivity0.log
          // path. The stream below opens without append, so the new log starts empty.
          logFile = null;
          log = getLogFile();
          printWriter = new PrintWriter(new FileOutputStream(log));
        }
        else {
          printWriter = new PrintWriter(new FileOutputStream(log, true));
        }

        // write to the log file
        printWriter.println(logDateFormat.format(new Date()) + "   " + text);
        if (ex != null) {
          ex.printStackTrace(printWriter); // prints stack trace plus call stack
        }

        printWriter.flush();
        printWriter.close();
        printWriter = null;

        result = true;

      } catch (IOException ex2) {
        // something went wrong with writing to the file
        result = false;
      }
      return result;
    }
  }

  /**
   * A message used for logging text specific to a particular style.
   */
  static class LogMessage extends MessageFormat {
    private final String tag;

    public LogMessage(String tag, String pattern) {
      // The pattern follows MessageFormat rules: single quotes start quoted text and braces mark
      // arguments.
      super(pattern); // simple case of formatting the message using exactly what is passed in
      this.tag = tag;
    }

    /**
     * @return the tag in the form of SOURDOUGHAPP-{whatever tag was set in the constructor}
     */
    public String getFullTag() {
      // Example: tag "UTILITIES___001" gives "SOURDOUGHAPP-UTILITIES___001".
      return "SOURDOUGHAPP-" + this.tag;
    }

    /**
     * @return the message pattern in its raw unformatted state
     */
    public String toString() {
      return this.toPattern();
    }
  }
}
