/*
 * Requires Parcelable ingredient types to get and set a database id.
 */
package au.com.lanvilin.sourdoughapp;

import android.os.Parcelable;

public abstract class IngredientBase implements Parcelable {
    abstract long getDatabaseId() ;
    abstract void setDatabaseId(long thisid) ;
}
