/*
 * Models one bread recipe: loaf size and count, loss percentages, timing settings, an image
 * reference, the Stage tree of the selected variation and a sorted list of Alarm objects. Most
 * setters and applyField set the dirty flag only when a value really changes, while a few alarm
 * methods write straight to the database through a ContentProvider opened and closed around each
 * call. refreshStarter turns loafSize times loafQuantity into a total weight that the current
 * stage is recalculated against. writeToParcel and the Parcel constructor share one field order;
 * toJson and the JSON constructor key fields by RecipeColumn name.
 */
package au.com.lanvilin.sourdoughapp;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.JsonReader;
import android.widget.ImageView;

import au.com.lanvilin.sourdoughapprentice.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recipe extends IngredientBase implements Parcelable, Comparable {
	/**
	 * Tag passed with every AppLog.log call in this class, so all of its messages are grouped
	 * under one entry.
	 */
	private static final BreadUtils.LogMessage logTag = new BreadUtils.LogMessage("RECIPE______001", "{0}");
	/**
	 * hasAlarmPrefix compares this against the lowercased title, so it only ever matches while it
	 * stays all lowercase.
	 */
	public static String alarmPrefix = "alarms:";
	public static String helpUrl = "http://www.bakingguide.example/making-a-starter/";
	/**
	 * Stored, parcelled and exported by ordinal (applyField, readField, writeToParcel, putField),
	 * so reordering or inserting constants changes the meaning of values already saved.
	 */
	public enum BreadStyle {
		BasicSourdough,
		BasicRye,
	}
	/**
	 * These initializers supply every value a constructor does not set itself; the Recipe(Context)
	 * constructor repeats the same defaults explicitly.
	 */
	private String title = "My Recipe";
	private String description = "Note: this is a default recipe.";
	private double loafSize = 900.0;
	private long loafQuantity = 1L;
	/**
	 * Zero or less means no limit was entered: getAvailableStarterOr falls back on exactly zero
	 * and refreshStarter builds no starter stage when this is not positive.
	 */
	private double availableStarter = 0.0;
	/**
	 * Both loss factors are percentages added on top of the flour weight in computeTotalWeight;
	 * bakeLossFactor is also added to the loaf size by getLoafSizeWithBakeLoss.
	 */
	private double lossFactor = 0.0;
	private double bakeLossFactor = 0.0;
	/**
	 * Name of the variation that currentStage belongs to; variationNames lists every variation and
	 * variationStages keeps edited stages of the variations not shown now.
	 */
	private String variation = "Normal";
	private ArrayList<String> variationNames = new ArrayList<String>();
	/**
	 * Kept sorted by the add methods through Collections.sort; the relative time of the first
	 * alarm added to an empty list becomes alarmBaseTimeMillis.
	 */
	private ArrayList<Alarm> alarms = new ArrayList<Alarm>();
	private ArrayList<Stage> variationStages = new ArrayList<Stage>();
	/**
	 * Root of the stage tree for the selected variation; setPaused, resetForCopy, findStageById,
	 * hasStageError, applyStarterRatio and the variation methods dereference it directly, so it
	 * must be set before they are called.
	 */
	private Stage currentStage = null;
	private AlarmProfile profile = null;
	private boolean alarmsEnabled;
	/**
	 * breadDoughStartTime and fridgeOutTime are shown as times of day by their Text getters, while
	 * the other settings below are shown as durations through BreadUtils.formatDuration.
	 */
	private long breadDoughStartTime = 32400000L;
	private long fridgeOutTime = 28800000L;
	private long mixPrepareTime = 1800000L;
	private long mixDuration = 1800000L;
	private long ovenPrepareTime = 2400000L;
	private long steamPrepareTime = 600000L;
	private long bakeTime = 2700000L;
	private long actualBakeTime = 1800000L;
	private String imagePath = "DRAWABLE:default_recipe_image";
	/**
	 * isAlarmTimeAvailable compares alarms against this value, and removeAlarm and detachAlarm
	 * move it to the new first alarm when the alarm holding it goes.
	 */
	private long alarmBaseTimeMillis = 0L;
	private boolean alarmsOffWhenFinished = true;
	/**
	 * Exported under the key "bbfv"; the JSON constructor resets it to 0 first, so a file without
	 * that key reads as version 0.
	 */
	private int formatVersion = 57;
	private boolean locked = false;
	private boolean reminderEnabled = false;
	private int permission = 0;
	private boolean paused = false;
	private int unitsPerBake = 1;
	private BreadStyle alarmsType = BreadStyle.BasicSourdough;
	private boolean strictAlarmGeneration = false;
	/**
	 * Set only by refreshStarter: a generated stage when the recipe needs more starter than
	 * availableStarter, otherwise null.
	 */
	private Stage starterStage = null;
	// fields not saved in recipe repository
	private Context context;
	// all of the following are 'metadata' fields
	private ArrayList<IngredientBase> extras = new ArrayList<IngredientBase>();
	/**
	 * -1 means the recipe has no database row; setAlarmBaseTimeAndSave and saveAlarm skip their
	 * database writes while it holds that value.
	 */
	private long rowId = -1;
	/**
	 * refreshStarter saves and restores this flag, so recalculating weights alone never makes the
	 * recipe count as changed.
	 */
	private boolean dirty = false;
	private long timestamp = System.currentTimeMillis();
    public boolean hasAlarmPrefix() {
		return (this.title.toLowerCase().startsWith(alarmPrefix));
	}
	public boolean isLockedForUser() {
		// A locked recipe stays usable when ActivitySettings.isCracked reports true for the stored
		// context; the context must therefore be set before this is called.
		return (this.locked && (!ActivitySettings.isCracked(this.context)));
	}
	public boolean isLocked() {
		return this.locked;
	}
	/**
	 * The stand-in recipe that getRecipe returns for an ID with no row is never stored, so it
	 * keeps the database ID -1.
	 */
	public boolean isSample() {
		return (this.rowId == -1);
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public double getAvailableStarter() {
		return this.availableStarter;
	}
	public void setAvailableStarter(double availableStarter) {
		// Each setter of this shape compares first, so writing an equal value leaves the dirty
		// flag as it was.
		if (this.availableStarter != availableStarter) {
			this.availableStarter = availableStarter;
			this.setDirty(true);
		}
	}
	public double getAvailableStarterOr(double deflt) {
		// Only an exact zero falls back to the default; a negative stored amount is returned
		// unchanged.
		if ((this.availableStarter == 0d))
			return deflt;
		return this.availableStarter;
	}
	public double getLossFactor() {
		return this.lossFactor;
	}
	public void setLossFactor(double lossFactor) {
		if (this.lossFactor != lossFactor) {
			this.lossFactor = lossFactor;
			this.setDirty(true);
		}
	}
    public boolean hasBakeLoss() { return (this.bakeLossFactor > 0); }
    public double getBakeLossFactor() {
        return this.bakeLossFactor;
    }
    public void setBakeLossFactor(double bakeLossFactor) {
        if (this.bakeLossFactor != bakeLossFactor) {
            this.bakeLossFactor = bakeLossFactor;
            this.setDirty(true);
        }
    }
    public boolean isAlarmsOffWhenFinished() { return this.alarmsOffWhenFinished; }
	public void setAlarmsOffWhenFinished(boolean alarmsOffWhenFinished) {
		if (this.alarmsOffWhenFinished != alarmsOffWhenFinished) {
			this.alarmsOffWhenFinished = alarmsOffWhenFinished;
			this.setDirty(true);
		}
	}
	public boolean isReminderEnabled() { return this.reminderEnabled; }
	public void setReminderEnabled(boolean reminderEnabled) { this.reminderEnabled = reminderEnabled; }
	public int getPermission() { return this.permission; }
	public void setPermission(int permission) { this.permission = permission; }
	/**
	 * Zero and every negative value count as unrestricted; only a positive permission restricts.
	 */
	public boolean isUnrestricted() { return (this.permission <= 0); }
	public long getBreadDoughStartTime() {
		return this.breadDoughStartTime;
	}
	public void setBreadDoughStartTime(long breadDoughStartTime) {
		if (this.breadDoughStartTime != breadDoughStartTime) {
			this.breadDoughStartTime = breadDoughStartTime;
			this.setDirty(true);
		}
	}
	public String getBreadDoughStartTimeText() {
		// The magnitude is formatted, so a negative stored time prints the same as its positive
		// value; the pattern resource is picked from the device's 24-hour setting.
		long value = Math.abs(this.breadDoughStartTime);
		return Alarm.formatTimeWithPattern(value,
										   this.context.getString((DateFormat.is24HourFormat(this.context) ? R.string.alarm_time_format_24 : R.string.alarm_time_format)));
	}
	public boolean isPaused() { return this.paused; }
	/**
	 * Pausing resets the current stage, and while paused refreshStarter does nothing, so weights
	 * stay frozen. Unpausing first resizes the loaf through applyStarterRatio and then
	 * recalculates with refreshStarter; if applyStarterRatio returns false the recipe is paused
	 * again and false is returned, the only case that returns false.
	 */
	public boolean setPaused(boolean paused) {
		boolean ret = true;
		if (this.paused != paused) {
			this.paused = paused;
			if (this.paused) {
				this.currentStage.reset();
				this.currentStage.reset();
			}
			else {
				if (this.applyStarterRatio())
					this.refreshStarter();
				else {
					// paused is already false here, so this nested call takes the pausing branch,
					// sets the flag back and resets the stage.
					this.setPaused(true);
					ret = false;
				}
			}
		}
		return (ret);
	}
	public boolean isStrictAlarmGeneration() {
		return strictAlarmGeneration;
	}
	public void setStrictAlarmGeneration(boolean strictAlarmGeneration) {
		if (this.strictAlarmGeneration != strictAlarmGeneration) {
			this.strictAlarmGeneration = strictAlarmGeneration;
			this.setDirty(true);
		}
	}
	public BreadStyle getAlarmsType() { return this.alarmsType; }
	public void setAlarmsType(BreadStyle alarmsType) {
		if (this.alarmsType != alarmsType) {
			this.alarmsType = alarmsType;
			this.setDirty(true);
		}
	}
	public int getUnitsPerBake() { return this.unitsPerBake; }
	public void setUnitsPerBake(int unitsPerBake) {
		if (this.unitsPerBake != unitsPerBake) {
			this.unitsPerBake = unitsPerBake;
			this.setDirty(true);
		}
	}
	public String getUnitsPerBakeText() { return Integer.toString(this.unitsPerBake); }
	public long getFridgeOutTime() {
		return this.fridgeOutTime;
	}
	public void setFridgeOutTime(long fridgeOutTime) {
		if (this.fridgeOutTime != fridgeOutTime) {
			this.fridgeOutTime = fridgeOutTime;
			this.setDirty(true);
		}
	}
	public String getFridgeOutTimeText() {
		long value = Math.abs(this.fridgeOutTime);
		return Alarm.formatTimeWithPattern(value,
										   this.context.getString((DateFormat.is24HourFormat(this.context) ? R.string.alarm_time_format_24 : R.string.alarm_time_format)));
	}
	public long getMixPrepareTime() {
		return mixPrepareTime;
	}
	public void setMixPrepareTime(long mixPrepareTime) {
		if (this.mixPrepareTime != mixPrepareTime) {
			this.mixPrepareTime = mixPrepareTime;
			this.setDirty(true);
		}
	}
	public String getMixPrepareTimeText() {
		return BreadUtils.formatDuration(this.mixPrepareTime, 2);
	}
	public long getMixDuration() {
		return this.mixDuration;
	}
	public void setMixDuration(long mixDuration) {
		if (this.mixDuration != mixDuration) {
			this.mixDuration = mixDuration;
			this.setDirty(true);
		}
	}
	public String getMixDurationText() {
		return BreadUtils.formatDuration(this.mixDuration, 2);
	}
	public long getOvenPrepareTime() {
		return ovenPrepareTime;
	}
	public void setOvenPrepareTime(long ovenPrepareTime) {
		if (this.ovenPrepareTime != ovenPrepareTime) {
			this.ovenPrepareTime = ovenPrepareTime;
			this.setDirty(true);
		}
	}
	public String getOvenPrepareTimeText() {
		return BreadUtils.formatDuration(this.ovenPrepareTime, 2);
	}
	public long getSteamPrepareTime() {
		return steamPrepareTime;
	}
	public void setSteamPrepareTime(long steamPrepareTime) {
		if (this.steamPrepareTime != steamPrepareTime) {
			this.steamPrepareTime = steamPrepareTime;
			this.setDirty(true);
		}
	}
	public String getSteamPrepareTimeText() {
		return BreadUtils.formatDuration(this.steamPrepareTime, 2);
	}
	public long getBakeTime() {
		return this.bakeTime;
	}
	public void setBakeTime(long bakeTime) {
		if (this.bakeTime != bakeTime) {
			this.bakeTime = bakeTime;
			this.setDirty(true);
		}
	}
	public String getBakeTimeText() {
		return BreadUtils.formatDuration(this.bakeTime, 2);
	}
	public long getActualBakeTime() {
		return this.actualBakeTime;
	}
	public void setActualBakeTime(long actualBakeTime) {
		if (this.actualBakeTime != actualBakeTime) {
			this.actualBakeTime = actualBakeTime;
			this.setDirty(true);
		}
	}
	public String getActualBakeTimeText() {
		return BreadUtils.formatDuration(this.actualBakeTime, 2);
	}
	public String getImageUri() {
		return stripMediaPrefix(this.getImagePath());
	}
	public String getImagePath() {
		// A null or empty path reads as the bundled default drawable, so callers always get a
		// usable reference.
		return (this.imagePath != null && !this.imagePath.equals("") ? this.imagePath : "DRAWABLE:" + "default_recipe_image");
	}
	public void setImagePath(String imagePath) {
		if (this.imagePath != imagePath) {
			this.imagePath = imagePath;
			this.setDirty(true);
		}
	}
	public boolean hasImageFile() {
		// Drawable references always return false; any other path returns true only when a file
		// exists at that exact path.
		String path = orDefaultImage(this.imagePath);
		return (!isDrawableRef(path)) && (new File(path)).exists();
	}
	public void setImageResourceId(int imageResourceId) {
		// The resource entry name is stored rather than the numeric id, because numeric resource
		// ids are not stable between builds while names are resolved again through getIdentifier.
		String newPath = "DRAWABLE:" + this.context.getResources().getResourceEntryName(imageResourceId);
		if (this.imagePath != newPath) {
			this.imagePath = newPath;
			this.setDirty(true);
		}
	}
	/**
	 * Paths come in three forms: "DRAWABLE:name" is resolved to a resource id, a "MEDIA:" prefix
	 * is removed, and anything else is used as a file path. With useCache the work goes to
	 * BreadUtils.loadRecipeImage; without it drawables are set directly and files are sized before
	 * decoding.
	 */
	public static void loadImageInto(Context context, ImageView view, String imagePath, boolean useCache) {
		boolean isResourceId = false;
		String path = orDefaultImage(imagePath);
		String uri = path;
		int resourceId = 0;
		if (isDrawableRef(path)) {
			uri = path.substring("DRAWABLE:".length());
			// getIdentifier returns 0 when no drawable of that name exists, and that 0 is passed
			// on unchanged.
			resourceId = context.getResources().getIdentifier(uri, "drawable", context.getPackageName());
			isResourceId = true;
		}
		else
			uri = stripMediaPrefix(path);
		if (useCache) {
			BreadUtils.loadRecipeImage(view, context.getResources(), uri, resourceId, isResourceId);
		}
		else {
			if (isResourceId) {
				view.setImageResource(resourceId);
			}
			else {
				// do it ourselves
				int maxDimension = 2048;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
				// returns no bitmap, so the size check costs no pixel memory.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(uri, opt);
				// A 4000 by 3000 photo exceeds 2048 and is decoded sampled down to fit; a 1600 by
				// 1200 one is decoded at full size. isResourceId is always false in this branch,
				// so the full decode reads the file.
				if (opt.outWidth > maxDimension || opt.outHeight > maxDimension)
					view.setImageBitmap(BreadUtils.decodeSampledBitmap(context.getResources(), uri, resourceId, isResourceId, maxDimension, maxDimension));
				else
					view.setImageBitmap(isResourceId ? BitmapFactory.decodeResource(context.getResources(), resourceId) : BitmapFactory.decodeFile(uri));
			}
		}
	}
	private static String orDefaultImage(String imagePath) {
		if ((imagePath == null) || imagePath.equals(""))
			imagePath = "DRAWABLE:default_recipe_image";
		return imagePath;
	}
	private static boolean isDrawableRef(String imagePath) {
		return imagePath.startsWith("DRAWABLE:");
	}
	/**
	 * Example: "MEDIA:abc" becomes "abc"; a path without the prefix is returned unchanged.
	 */
	public static String stripMediaPrefix(String imagePath) {
		if (imagePath.startsWith("MEDIA:"))
			return imagePath.substring("MEDIA:".length());
		return imagePath;
	}
	/**
	 * Same path resolution as loadImageInto, but the image is always decoded sampled to the
	 * requested width and height.
	 */
	public static Bitmap loadThumbnail(Context context, String imagePath, int width, int height) {
		boolean isResourceId = false;
		int resourceId = 0;
		String path = orDefaultImage(imagePath);
		String uri = path;
		if (isDrawableRef(path)) {
			uri = path.substring("DRAWABLE:".length());
			resourceId = context.getResources().getIdentifier(uri, "drawable", context.getPackageName());
			isResourceId = true;
		}
		else
			uri = stripMediaPrefix(path);
		Bitmap bitmap = BreadUtils.decodeSampledBitmap(context.getResources(), uri, resourceId, isResourceId, width, height);
		return (bitmap);
	}
	public long getAlarmBaseTimeMillis() {
		return this.alarmBaseTimeMillis;
	}
	public void setAlarmBaseTimeMillis(long alarmBaseTimeMillis) {
		if (this.alarmBaseTimeMillis != alarmBaseTimeMillis) {
			this.alarmBaseTimeMillis = alarmBaseTimeMillis;
			this.setDirty(true);
		}
	}
	/**
	 * True only when the alarm's relative time equals the base time and no other alarm, told apart
	 * by database id, shares that relative time. Example: base 100, alarm at 100 and a second
	 * alarm also at 100 with another id gives false; an alarm at 200 gives false at once.
	 */
	public boolean isAlarmTimeAvailable(Alarm alarm) {
		boolean ret = false;
		if (this.alarmBaseTimeMillis == alarm.getRelativeTime()) {
			ret = true;
			for (Alarm one : this.alarms) {
				if ((one.getRelativeTime() == alarm.getRelativeTime()) && (one.getDatabaseId() != alarm.getDatabaseId())) {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}
	/**
	 * An empty alarm list counts as all enabled.
	 */
	public boolean allAlarmsEnabled() {
		boolean ret = true;
		for (Alarm alarm : this.alarms) {
			if (!alarm.isEnabled()) {
				ret = false;
				break;
			}
		}
		return ret;
	}
	/**
	 * Clearing the row id, alarm ids and marking every stage new makes the next save insert fresh
	 * rows instead of overwriting the recipe it was copied from.
	 */
	public void resetForCopy() {
		this.rowId = -1;
		this.currentStage.markNew();
		for (Alarm alarm : this.alarms) {
			alarm.clearId();
		}
		for (Stage stage : this.variationStages) {
			stage.markNew();
		}
		this.setDirty(true);
	}

	public boolean getAlarmsEnabled() {
		return this.alarmsEnabled;
	}
	public Stage getCurrentStage() {
		return this.currentStage;
	}
	public void setCurrentStage(Stage stage) {
		// The stage is linked back to this recipe so its own calculations can reach recipe-level
		// values.
		this.currentStage = stage;
		this.currentStage.setRecipe(this);
		this.setDirty(true);
	}
	public ArrayList<Stage> getVariationStages() {
		return this.variationStages;
	}
	public void setVariationStages(ArrayList<Stage> stages) {
		this.variationStages = stages;
		this.setDirty(true);
	}
	/**
	 * Checks the root first and then searches depth first through nested stages of ingredients;
	 * returns null when no stage has the id. Stages in variationStages are not searched.
	 */
	public Stage findStageById(long stageId) {
		Stage stage = null;
		if (this.currentStage.getDatabaseId() == stageId)
			stage = this.currentStage;
		else
			stage = this.findStageIn(stageId, this.currentStage);
		return stage;
	}
	private Stage findStageIn(long stageId, Stage stage) {
		Stage ret = null;
		// Recursion goes through each ingredient that carries a nested stage and stops at the
		// first match, so the first hit in ingredient order wins.
		for (Ingredient ingredient : stage.getIngredients()) {
			if (ingredient.getNestedStage() != null) {
				Stage nested = ingredient.getNestedStage();
				if (nested.getDatabaseId() == stageId) {
					ret = nested;
					break;
				}
				else {
					ret = this.findStageIn(stageId, nested);
					if (ret != null)
						break;
				}
			}
		}
		return ret;
	}
	public ArrayList<Alarm> getAlarms() {
		return this.alarms;
	}
	public void setAlarms(ArrayList<Alarm> alarms) {
		this.alarms = alarms;
	}
	/**
	 * id is either a RecipeColumn ordinal, or ordinal, ">" and a suffix handed on to the stage or
	 * an alarm. Returns this for recipe fields, whatever the stage or alarm returns for their
	 * fields, and null when an alarm reference lacks its field part.
	 */
	public Object applyField(String id, String value, Context context) {
		Object ret = this;
		ContentProvider.RecipeColumn col = null;
		String suffix = "";
		if (!id.contains(">"))
			col = ContentProvider.RecipeColumn.values()[Integer.parseInt(id)];
		else {
			col = ContentProvider.RecipeColumn.values()[Integer.parseInt(id.substring(0, id.indexOf(">")))];
			suffix = id.substring(id.indexOf(">") + 1);
		}
		boolean b;
		// Numeric fields below are parsed from "0" plus the value, so an empty entry reads as 0:
		// "" becomes "0" and "15" becomes "015", which is 15. A leading minus sign makes such a
		// parse throw NumberFormatException.
		value = value.trim();
		switch (col) {
		case name:
			if (!this.title.equals(value)) {
				this.title = value;
				this.setDirty(true);
			}
			break;
		case alarmsEnabled:
			// Only the text "1" (or zero-padded forms) gives true; an empty value gives false, and
			// text such as "true" throws.
			b = Integer.parseInt("0" + value) == 1;
			if (this.alarmsEnabled != b) {
				this.alarmsEnabled = b;
				this.setDirty(true);
			}
			break;
		case description:
			if (!this.description.equals(value)) {
				this.description = value;
				this.setDirty(true);
			}
			break;
		case loafQuantity:
			long quantity = Long.parseLong("0" + value);
			if (this.loafQuantity != quantity) {
				this.loafQuantity = quantity;
				this.setDirty(true);
			}
			break;
		case loafSize:
			double loafSize;
			// Weights are always stored in grams; the entered value is converted from ounces when
			// the user's setting is not grams.
			boolean gramsFormat = ActivitySettings.isGrams(context);
			if (gramsFormat)
				loafSize = Double.parseDouble("0" + value);
			else
				loafSize = BreadUtils.ouncesToGrams(Double.parseDouble("0" + value));
			if (this.loafSize != loafSize) {
				this.loafSize = loafSize;
				this.setDirty(true);
			}
			break;
		case alarmBaseTimeMillis:
			long baseTime = Long.parseLong("0" + value);
			if (this.alarmBaseTimeMillis != baseTime) {
				this.alarmBaseTimeMillis = baseTime;
				this.setDirty(true);
			}
			break;
		case imageLocation:
			if (!this.imagePath.equals(value)) {
				this.imagePath = value;
				this.setDirty(true);
			}
			break;
		case settingFridgeOutTime:
			long fridgeOutTime = Long.parseLong("0" + value);
			if (this.fridgeOutTime != fridgeOutTime) {
				this.fridgeOutTime = fridgeOutTime;
				this.setDirty(true);
			}
			break;
		case settingMixPrepareTime:
			long mixPrepareTime = Long.parseLong("0" + value);
			if (this.mixPrepareTime != mixPrepareTime) {
				this.mixPrepareTime = mixPrepareTime;
				this.setDirty(true);
			}
			break;
		case settingMixDuration:
			long mixDuration = Long.parseLong("0" + value);
			if (this.mixDuration != mixDuration) {
				this.mixDuration = mixDuration;
				this.setDirty(true);
			}
			break;
		case settingOvenPrepareTime:
			long ovenPrepareTime = Long.parseLong("0" + value);
			if (this.ovenPrepareTime != ovenPrepareTime) {
				this.ovenPrepareTime = ovenPrepareTime;
				this.setDirty(true);
			}
			break;
		case settingSteamPrepareTime:
			long steamPrepareTime = Long.parseLong("0" + value);
			if (this.steamPrepareTime != steamPrepareTime) {
				this.steamPrepareTime = steamPrepareTime;
				this.setDirty(true);
			}
			break;
		case settingBakeTime:
			long bakeTime = Long.parseLong("0" + value);
			if (this.bakeTime != bakeTime) {
				this.bakeTime = bakeTime;
				this.setDirty(true);
			}
			break;
		case settingActualBakeTime:
			long actualBakeTime = Long.parseLong("0" + value);
			if (this.actualBakeTime != actualBakeTime) {
				this.actualBakeTime = actualBakeTime;
				this.setDirty(true);
			}
			break;
		case settingBreadDoughStartTime:
			long breadDoughStartTime = Long.parseLong("0" + value);
			if (this.breadDoughStartTime != breadDoughStartTime) {
				this.breadDoughStartTime = breadDoughStartTime;
				this.setDirty(true);
			}
			break;
		case settingStrictAlarmGeneration:
			b = Integer.parseInt("0" + value) == 1;
			if (this.strictAlarmGeneration != b) {
				this.strictAlarmGeneration = b;
				this.setDirty(true);
			}
			break;
		case isLockedRecipe:
			b = Integer.parseInt("0" + value) == 1;
			if (this.locked != b) {
				this.locked = b;
				this.setDirty(true);
			}
			break;
		case permission:
			// Parsed as long and compared before the narrowing cast to int.
			long p = Long.parseLong("0" + value);
			if (this.permission != p) {
				this.permission = (int)p;
				this.setDirty(true);
			}
			break;
		case settingAlarmsOffWhenFinished:
			b = Integer.parseInt("0" + value) == 1;
			if (this.alarmsOffWhenFinished != b) {
				this.alarmsOffWhenFinished = b;
				this.setDirty(true);
			}
			break;
		case settingAlarmsType:
			// The number is an ordinal into BreadStyle; a value past the last constant throws
			// ArrayIndexOutOfBoundsException.
			int styleOrdinal = Integer.parseInt("0" + value);
			if (this.alarmsType.ordinal() != styleOrdinal) {
				this.alarmsType = BreadStyle.values()[styleOrdinal];
				this.setDirty(true);
			}
			break;
		case settingUnitsPerBake:
			int units = Integer.parseInt("0" + value);
			if (this.unitsPerBake != units) {
				this.unitsPerBake = units;
				this.setDirty(true);
			}
			break;
		case availableStarter:
			double availableStarter;
			if (ActivitySettings.isGrams(context))
				availableStarter = Double.parseDouble("0" + value);
			else
				availableStarter = BreadUtils.ouncesToGrams(Double.parseDouble("0" + value));
			if (this.availableStarter != availableStarter) {
				this.availableStarter = availableStarter;
				this.setDirty(true);
			}
			break;
		case lossFactor:
			// Parsed directly rather than with a "0" prefix, so negative loss values are accepted
			// here; empty text means 0.
			double lossFactor = (value.trim().isEmpty() ? 0 : Double.parseDouble(value));
			if (this.lossFactor != lossFactor) {
				this.lossFactor = lossFactor;
				this.setDirty(true);
			}
			break;
		case bakeLossFactor:
			lossFactor = (value.trim().isEmpty() ? 0 : Double.parseDouble(value));
			if (this.bakeLossFactor != lossFactor) {
				this.bakeLossFactor = lossFactor;
				this.setDirty(true);
			}

			break;
		case variationSelected:
			if (!this.variation.equals(value)) {
				this.variation = value;
				this.setDirty(true);
			}
			break;
		case __stage_obj:
			// The suffix names the field inside the current stage; the stage decides how to apply
			// it and what to return.
			ret = this.currentStage.decodeField(suffix, value, context);
			break;
		case __arrayList_alarms_obj:
			// The suffix must be "index>field", the form fieldId builds; for example "2>f" passes
			// field "f" to the alarm at index 2 of the sorted list.
			if (!suffix.contains(">")) {
				BreadUtils.AppLog.log(logTag, "Parse error on field ID=\"" + id + "\". Alarm object field reference missing.");
				ret = null;
			}
			else {
				Alarm alarm = this.alarms.get(Integer.parseInt(suffix.substring(0,suffix.indexOf(">"))));
				String subField = suffix.substring(suffix.indexOf(">") + 1);
				ret = alarm.setField(subField, value);
			}
			break;
		// Sets the total weight and solves back for loafSize. Example: lossFactor 0, flour percent
		// 1.7425 and one loaf; entering 600 gives a target of 600 and loafSize 600 × 1.7425 =
		// 1045.5. An unchanged weight returns early, and a loaf count below 1 is raised to 1 to
		// avoid dividing by zero.
		case __totalFlourWeight:
			double oldWeight = this.getTotalWeight();
			long loafQuantity = this.loafQuantity;

			double newWeight;
			if (ActivitySettings.isGrams(context))
				newWeight = Double.parseDouble("0" + value);
			else
				newWeight = BreadUtils.ouncesToGrams(Double.parseDouble("0" + value));
			if (newWeight == oldWeight)
				break;
			if (loafQuantity < 1) {
				this.setLoafQuantity(1);
				loafQuantity = 1;
			}
			// Removes the lossFactor share that computeTotalWeight added: with lossFactor 10, an
			// entry of 2000 gives a target flour weight of 1800.
			double targetWeight = newWeight - (newWeight * (this.lossFactor / 100));
			this.setLoafSize((targetWeight * this.getTotalFlourPercent()) / loafQuantity);
			break;
		default:
			break;
		}
		return ret;
	}
	public double getTotalWeight() {
	    return this.computeTotalWeight();
	}
	/**
	 * Returns the summed baker's percentages of the direct dough ingredients divided by 100, or 0
	 * without a current stage. For the sample dough (flour 100, water 72, malt 0.25, salt 2,
	 * sourdough skipped) this gives 1.7425, so a 900 loaf needs about 516.5 of flour.
	 */
	public double getTotalFlourPercent()
	{
		double percent = 0;
		if (this.currentStage != null) {
			double sum = 0;
			for (Ingredient ingredient : this.currentStage.getIngredients()) {
				// Sourdough, Sponge, ProductionStage and SoakerStage are skipped by the outer test
				// and NonDough adds zero through the inner one, so only ingredients such as flour,
				// water, starter and other add their percent.
				if (ingredient.getType() != Ingredient.IngredientType.Sourdough &&
						ingredient.getType() != Ingredient.IngredientType.Sponge &&
						ingredient.getType() != Ingredient.IngredientType.ProductionStage &&
						ingredient.getType() != Ingredient.IngredientType.SoakerStage)
					sum += (ingredient.getType() == Ingredient.IngredientType.Sourdough || ingredient.getType() == Ingredient.IngredientType.Sponge || ingredient.getType() == Ingredient.IngredientType.NonDough) ? 0 : ingredient.getPercent();
			}
			percent = sum / 100;
		}
		return percent;
	}
	private double computeTotalWeight() {
		// Flour weight is rounded first and the combined loss percent is rounded separately: 516.5
		// becomes 517, and with lossFactor 5 and bakeLossFactor 2 the loss is 36.19, rounded to
		// 36, for a total of 553.
		long flourWeight = Math.round(this.computeFlourWeight());
		return flourWeight + Math.round(flourWeight * (this.lossFactor + this.bakeLossFactor) / 100);
	}
	private double computeFlourWeight() {
		double percent = this.getTotalFlourPercent();
		// A zero percentage yields zero instead of dividing by zero, which is the case when there
		// is no current stage.
		return (percent == 0 ? 0 : (this.loafQuantity * this.loafSize) / percent);
	}
	public Alarm findAlarmById(long alarmId) {
		Alarm alarm = null;
		for (Alarm each : this.alarms) {
			if (each.getDatabaseId() == alarmId) {
				alarm = each;
				break;
			}
		}
		return alarm;
	}
	public AlarmProfile getProfile() {
		return this.profile;
	}
	public void setProfile(AlarmProfile profile) {
		this.profile = profile;
	}
	public void sortAlarms() {
		Collections.sort(this.alarms);
	}
	public void addAlarm(Alarm alarm) {
		// The first alarm in an empty list sets the base time, written to the database at once
		// when the recipe already has a row.
		if (this.alarms.size() == 0)
			this.setAlarmBaseTimeAndSave(alarm.getRelativeTime());
		this.alarms.add(alarm);
		this.setDirty(true);
		Collections.sort(this.alarms);
	}
	/**
	 * Does not mark the recipe dirty, does not sort and keeps the stored base time. Callers must
	 * sort afterwards if order matters.
	 */
	public void addAlarmQuietly(Alarm alarm) {
		this.alarms.add(alarm);
	}
	/**
	 * Like addAlarm, except the first alarm's base time goes through the plain setter, which marks
	 * the recipe dirty and writes nothing to the database.
	 */
	public void addAlarmAndSort(Alarm alarm) {
		if (this.alarms.size() == 0)
			this.setAlarmBaseTimeMillis(alarm.getRelativeTime());
		this.alarms.add(alarm);
		this.setDirty(true);
		Collections.sort(this.alarms);
	}
	/**
	 * The alarm is written through saveAlarm, which saves it only when the recipe
	 * already has a row.
	 */
	public void addAlarmPersisted(Alarm alarm) {
		if (this.alarms.size() == 0)
			this.setAlarmBaseTimeAndSave(alarm.getRelativeTime());
		this.alarms.add(alarm);
		this.saveAlarm(alarm);
		this.setDirty(true);
		Collections.sort(this.alarms);
	}
	/**
	 * Updates the single base-time column through updateRecipeField, using the id that fieldId
	 * builds; the in-memory value changes even for an unsaved recipe, and the dirty flag is left
	 * alone.
	 */
	public void setAlarmBaseTimeAndSave(long relativeTime) {
		if (this.alarmBaseTimeMillis != relativeTime) {
			this.alarmBaseTimeMillis = relativeTime;
			if (this.rowId != -1) {
				ContentProvider cp = new ContentProvider(this.context);
				cp.openDatabase().updateRecipeField(this, this.fieldId(ContentProvider.RecipeColumn.alarmBaseTimeMillis, null), Long.toString(this.alarmBaseTimeMillis));
				cp.closeDatabase();
			}
		}
	}
	/**
	 * Nothing is written for an unsaved recipe. After a save, alarms are rescheduled only when
	 * hasActiveAlarms finds something to schedule.
	 */
	public void saveAlarm(Alarm alarm) {
		if (this.rowId != -1) {
			ContentProvider cp = new ContentProvider(this.context);
			cp.openDatabase().saveAlarm(alarm);
			cp.closeDatabase();
			if (this.hasActiveAlarms())
				Alarm.scheduleAlarm(this.context);
		}
	}
	/**
	 * Builds the id that applyField parses: the column ordinal, plus ">" and the alarm's list
	 * index for the alarm column. An object not in the list gives index -1.
	 */
	public String fieldId(ContentProvider.RecipeColumn column, Object o) {
		String id = "" + column.ordinal();
		if (column == ContentProvider.RecipeColumn.__arrayList_alarms_obj)
			id += ">" + this.alarms.indexOf(o);
		return id;
	}
	/**
	 * Both the recipe-wide switch and at least one enabled alarm are needed; an empty list gives
	 * false.
	 */
	public boolean hasActiveAlarms() {
		boolean ret = false;
        if (this.alarmsEnabled) {
		    for (Alarm one : this.alarms) {
			    if (one.isEnabled()) {
				    ret = true;
				    break;
			    }
		    }
        }
		return ret;
	}
	public void setAlarmsEnabled(boolean alarmsEnabled) {
		if (this.alarmsEnabled != alarmsEnabled) {
			this.alarmsEnabled = alarmsEnabled;
			this.setDirty(true);
		}
	}
	public boolean hasStages() {
		// True only when a current stage exists and its retardation time is above zero.
		return (this.currentStage != null && this.currentStage.getRetardationTime() > 0);
	}
	public Stage getStarterStage() {
		return this.starterStage;
	}
	public int compareByTitle(Recipe another) {
		return this.title.compareTo(another.title);
	}
	/************************************/
	/** Required from IngredientBase **/
	/************************************/
	@Override
	public long getDatabaseId() {
		return this.rowId;
	}
	@Override
	public void setDatabaseId(long id) {
		if (this.rowId != id) {
			this.rowId = id;
			this.setDirty(true);
		}
	}
	/**
	 * Unlike detachAlarm, the row is deleted immediately. When the removed alarm held the base
	 * time, the base moves to the new first alarm and is saved; rescheduling happens only if the
	 * removed alarm was enabled and alarms are on.
	 */
	public void removeAlarm(Alarm alarm) {
		this.alarms.remove(alarm);
		if (alarm.getDatabaseId() != -1) {
			ContentProvider cp = new ContentProvider(this.context);
			cp.openDatabase().deleteAlarm(alarm);
			cp.closeDatabase();
		}
		if (alarm.getRelativeTime() == this.alarmBaseTimeMillis && this.alarms.size() > 0)
			this.setAlarmBaseTimeAndSave(this.alarms.get(0).getRelativeTime());
		if (alarm.isEnabled() && this.alarmsEnabled)
			Alarm.scheduleAlarm(this.context);
	}
	/**
	 * Stored alarms are parked in extras instead of being deleted, so generateAlarms can reuse
	 * their ids and saveAlarms deletes the rest later; the base-time change is only made in
	 * memory.
	 */
	public void detachAlarm(Alarm alarm) {
		this.alarms.remove(alarm);
		if (alarm.getDatabaseId() != -1)
			this.addExtra(alarm);
		if (alarm.getRelativeTime() == this.alarmBaseTimeMillis && this.alarms.size() > 0)
			this.setAlarmBaseTimeMillis(this.alarms.get(0).getRelativeTime());
		this.setDirty(true);
	}
	public void addExtra(IngredientBase extra) {
		this.extras.add(extra);
		this.setDirty(true);
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public boolean hasStageError() {
		// Recalculated first, so the error text reflects the current weights; an empty error
		// string means no error.
		this.refreshStarter();
		return !this.currentStage.getPreviousStageError().equals("");
	}
	/**
	 * The current stage is recalculated from zero and its result treated as a flour weight: times
	 * the flour percent it gives the dough weight, split across the loaves. Example: 400 with
	 * percent 1.7425 and two loaves gives loafSize 348.5. A result of 0 returns false and leaves
	 * the loaf size as it was; the dirty flag is set either way.
	 */
	public boolean applyStarterRatio() {
		boolean ret = true;
		this.setDirty(true);
		double minStarter = this.currentStage.recalculate(0);
		if (minStarter == 0)
			ret = false;
		else {
			if (this.loafQuantity <= 0)
				this.setLoafQuantity(1);
			double targetWeight = minStarter * this.getTotalFlourPercent();
			this.setLoafSize(targetWeight / this.loafQuantity);
		}
		return (ret);
	}
	public String getTitle() {
		return this.title;
	}
	public void setTitle(String title) {
		// The stored title is always trimmed, so "  Rye " and "Rye" count as the same title.
		if (!this.title.equals(title.trim())) {
			this.title = title.trim();
			this.setDirty(true);
		}
	}
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String description) {
		if (!this.description.equals(description.trim())) {
			this.description = description.trim();
			this.setDirty(true);
		}
	}
	public String getVariation() {
		return this.variation;
	}
	public void setVariation(String variationSelected) {
		if (!this.variation.equals(variationSelected)) {
			this.variation = variationSelected;
			this.setDirty(true);
		}
	}
	/**
	 * Edits to the outgoing stage are parked in variationStages before currentStage is replaced,
	 * otherwise they would be lost. A parked stage for the chosen variation is taken back out of
	 * the list; without one the stages are reloaded through refreshStages. Weights are then
	 * recalculated for the new stage.
	 */
	public void selectVariation(String variation) {
		if (!this.variation.equals(variation)) {
			if (this.currentStage.isChanged())
				this.variationStages.add(this.currentStage);
			this.variation = variation;
			Stage newStage = null;
			for (int ix = 0; ix < this.variationStages.size(); ix++) {
				if (this.variationStages.get(ix).getRecipeVariation().equals(variation)) {
					newStage = this.variationStages.remove(ix);
					break;
				}
			}
			if (newStage == null) {
				// has not been changed, so reload from db
				ContentProvider cp = new ContentProvider(this.context);
				cp.openDatabase().refreshStages(this);
				cp.closeDatabase();
			}
			else {
				// we have the changed stage with us
				this.currentStage = newStage;
			}
			this.refreshStarter();
			this.setDirty(true);
		}
	}
	public void refreshStarter() {
		if (!this.paused) {
	    	// The dirty flag is saved here and restored below, because recalculating stage weights
	    	// is not a user change.
	    	boolean dirty = this.dirty;
	    	double total = this.computeTotalWeight();
		    if (this.currentStage != null) {
			    // The same total is passed for both weight arguments of recalculateWeights.
			    this.currentStage.recalculateWeights(total, total);
			    double starter = this.getStarterAmount();
			    // No starter stage is needed when the recipe uses no starter, when no available
			    // amount was entered, or when enough is on hand. Example: 200 needed and 50
			    // available builds a stage; 200 needed and 250 available clears it.
			    if (starter == 0d || this.availableStarter <= 0 || this.availableStarter >= starter)
				    this.starterStage = null;
			    else
			    	this.starterStage = this.makeStarterStage(starter, this.availableStarter);
			    }
	    	this.dirty = dirty;
	    }
	}
	public double getStarterAmount() {
		return this.computeStarterAmount(this.currentStage);
	}
	// sums the starter weight of the stage, including nested stages
	private double computeStarterAmount(Stage stage) {
		double amount;
		if (stage != null) {
			amount = 0.0;
			for (Ingredient ingredient : stage.getIngredients()) {
				// A starter ingredient with a positive percent is counted by its weight and its
				// nested stage is not descended into; a starter at zero percent is skipped.
				if (ingredient.getType() == Ingredient.IngredientType.Starter && ingredient.getPercent() > 0.0) {
					amount = ingredient.getWeight() + amount;
					continue;
				}
				if (ingredient.getNestedStage() != null)
					amount = this.computeStarterAmount(ingredient.getNestedStage()) + amount;
			}
		}
		else
			amount = 0.0;
		return amount;
	}
	// builds an extra sourdough stage that grows the available starter to the required amount
	public Stage makeStarterStage(double required, double available) {
		Stage source = this.currentStage.getRootSourdough();
		Stage stage;
		// refreshStarter only calls this with available below required, so this copy of the root
		// sourdough is reached only by other callers.
		if (available > required) {
			stage = new Stage(this, Stage.StageType.Sourdough, this.context.getString(R.string.increase_starter_stage), source.getFermentationTime(), source.getFermentationTemp(), source.getBakingTemp(),
					source.getFrictionFactor(), source.getWaterTemp(), 0L, 0L, 0L, 0L);
			for (Ingredient ingredient : source.getIngredients())
				stage.addIngredient(ingredient.copy());
		}
		else {
			// A negative amount is replaced by a tenth of the requirement, but never less than 1:
			// 200 required gives 20, and 8 required rounds 0.8 to 1.
			if (available < 0.0) {
				double tenth = Math.round(0.1 * required);
				available = tenth <= 1.0 ? 1.0 : tenth;
			}
			// Worked through with the sample sourdough (flour 100, starter 50, water 60, malt
			// 0.25), 200 required and 50 available: other percents total 160.25, 200 / 1.6025
			// rounds to 125, so starter is 50 / 125 × 100 = 40 percent.
			double otherPercent = 0.0;
			for (Ingredient ingredient : source.getIngredients())
				otherPercent = ingredient.getType() != Ingredient.IngredientType.Starter ? ingredient.getPercent() + otherPercent : otherPercent;
			double starterPercent = 1.0 * available / Math.round(required / (otherPercent / 100.0)) * 100.0;
			// Continuing the example, 200 / ((160.25 + 40) / 100) = 99.875, rounded to a flour
			// weight of 100.
			long flourWeight = Math.round(required / ((otherPercent + starterPercent) / 100.0));
			// Fermentation hours are the flour weight divided by half the available starter: 100 /
			// (50 / 2) = 4 hours.
			double hours = flourWeight / (1.0 * available / 2.0);
			stage = new Stage(this, Stage.StageType.Sourdough, this.context.getString(R.string.increase_starter_stage), source.getFermentationTime(), source.getFermentationTemp(), source.getBakingTemp(),
					source.getFrictionFactor(), source.getWaterTemp(), 0L, 0L, 0L, 0L);
			for (Ingredient ingredient : source.getIngredients()) {
				Ingredient copy = ingredient.copy();
				if (copy.getType() == Ingredient.IngredientType.Starter)
					copy.setPercent(starterPercent);
				// Every ingredient weight is rounded to a whole number: flour 100, starter 40,
				// water 60 and malt 0.25 rounded to 0, about the 200 required.
				copy.setWeight(Math.round(flourWeight * copy.getPercent() / 100.0));
				stage.addIngredient(copy);
			}
			// Hours become milliseconds through DateUtils.HOUR_IN_MILLIS, so 4 hours is 4 ×
			// 3600000.
			stage.setFermentationTime(Math.round(DateUtils.HOUR_IN_MILLIS * hours));
		}
		return stage;
	}
	public ArrayList<String> getVariationNames() {
		return this.variationNames;
	}
	/**
	 * Returns the index of the name after renaming and re-sorting the list with the natural
	 * case-sensitive String order. The old name must be in variationNames, otherwise indexOf gives
	 * -1 and set throws.
	 */
	public int renameVariation(String variationName) {
		int index;
		if (this.variation.equals(variationName))
			index = this.variationNames.indexOf(variationName);
		else {
			String oldName = this.variation;
			this.variation = variationName;
			this.currentStage.setRecipeVariation(this.variation);
			this.variationNames.set(this.variationNames.indexOf(oldName), this.variation);
			Collections.sort(this.variationNames);
			this.setDirty(true);
			index = this.variationNames.indexOf(variationName);
		}
		return index;
	}
	public void setVariationNames(ArrayList<String> variationNames) {
		// The passed list is sorted in place before the comparison, so the caller's list is
		// reordered and then kept by reference.
		BreadUtils.sortCaseInsensitive(variationNames);
		if (!this.variationNames.equals(variationNames)) {
			this.variationNames = variationNames;
			this.setDirty(true);
		}
	}
	/**
	 * An unchanged stage is simply relabelled and marked new, so it is stored as a fresh row for
	 * the new variation. A changed stage is parked in variationStages and a copy of it becomes the
	 * current stage for the new name.
	 */
	public void addVariation(String variationName) {
		if (!this.currentStage.isChanged()) {
			// Has not been changed, so use the current stage for the new variation
			this.variation = variationName;
			this.currentStage.setRecipeVariation(this.variation);
			this.variationNames.add(this.variation);
			Collections.sort(this.variationNames);
			this.currentStage.markNew();
		}
		else {
			// Alt version has already been modified, save it and use a copy
			this.variationStages.add(this.currentStage);
			Stage newVariation = this.currentStage.copyForIngredient(null);
			newVariation.setRecipeVariation(variationName);
			this.currentStage = newVariation;
			this.variation = variationName;
			this.variationNames.add(variationName);
			BreadUtils.sortCaseInsensitive(this.variationNames);
		}
	}
	public double getLoafSize() {
		return this.loafSize;
	}
	public void setLoafSize(double loafSize) {
		if (this.loafSize != loafSize) {
			this.loafSize = loafSize;
			this.setDirty(true);
		}
	}
	public double getLoafSizeWithBakeLoss() {
		// The bake loss is rounded to a whole amount: 900 with bakeLossFactor 5 gives 900 + 45 =
		// 945.
		return (this.bakeLossFactor > 0 ? this.loafSize + Math.round(this.loafSize * this.bakeLossFactor / 100) : this.loafSize);
	}
	public long getLoafQuantity() {
		return this.loafQuantity;
	}
	public void setLoafQuantity(long loafQuantity) {
		if (this.loafQuantity != loafQuantity) {
			this.loafQuantity = loafQuantity;
			this.setDirty(true);
		}
	}
	public int getFormatVersion() { return this.formatVersion; }
	public void setFormatVersion(int formatVersion) { this.formatVersion = formatVersion; }
	public static boolean isNotPositive(int position) {
		return (position <= 0);
	}
	private double computeDoughWeight() {
		return (this.loafSize * this.loafQuantity);
	}
	public double getDoughWeight() {
		return this.computeDoughWeight();
	}
	public double getBaseWeight() {
		return this.computeFlourWeight();
	}
	public boolean isDirty() {
		return this.dirty;
	}
	public void setDirty(boolean dirty) {
		 this.dirty = dirty;
	}
	/**
	 * Parses a whole recipe and attaches the default AlarmProfile. A read failure becomes a
	 * generic Exception after logging, and the result is always marked dirty so an import is saved
	 * as new.
	 */
	private static Recipe fromJsonStream(Context context, Reader stream, boolean withImage, ContentProvider connectedProvider) throws Exception {
        JsonReader reader;
        Recipe ret = null;
        try {
            reader = new JsonReader(stream);
            ret = new Recipe(reader, context, withImage);
            reader.close();
            stream.close();
        }
        catch (IOException ex) {
            BreadUtils.AppLog.log(logTag, "Exception processing supposed json recipe stream.");
            BreadUtils.AppLog.logException(ex);
            throw new Exception("Invalid BBZ format!");
        }
        // A caller's provider that is already open is used as it stands and left open; otherwise
        // this method opens and closes the database itself.
        boolean selfManaged = true;
        if (connectedProvider == null)
            connectedProvider = new ContentProvider(context);
        else
            selfManaged = !connectedProvider.isDatabaseOpen();
        if (selfManaged)
            connectedProvider.openDatabase();
        ret.setProfile(connectedProvider.getActionById(AlarmProfile.DEFAULT_ID));
        if (selfManaged)
            connectedProvider.closeDatabase();
        ret.setDirty(true);
        return ret;
    }
    /**
     * Opening through the content resolver lets content URIs as well as file URIs be read.
     */
    public static Recipe fromJsonFile(Context context, Uri recipeFilePath, boolean withImage, ContentProvider connectedProvider) throws Exception {
        BreadUtils.AppLog.log(logTag, "Inflating recipe from json file at " + recipeFilePath);
        InputStream fis = null;
        try {
            fis = context.getContentResolver().openInputStream(recipeFilePath);
            Recipe ret = Recipe.fromJsonStream(context, new InputStreamReader(fis), withImage, connectedProvider);
            fis.close();
            return (ret);
        }
        catch (IOException ex) {
            BreadUtils.AppLog.log(logTag, "Exception processing supposed json recipe file at " + recipeFilePath);
            BreadUtils.AppLog.logException(ex);
            throw new Exception("Invalid BBZ format!");
        }
        finally {
            if (fis != null)
                fis.close();
        }
	}
	/**
	 * regenerateAlarms runs while rowId is still -1, so the base time is not written to the
	 * database. If the database cannot be opened, a freshly created default profile is used
	 * instead.
	 */
	public static Recipe createDefault(Context context) {
		Recipe recipe = new Recipe(context);
		recipe.setTitle("Simple white bread");
		recipe.setDescription("A simple white bread recipe.");
		recipe.setLoafSize(900.0);
		recipe.setLoafQuantity(1L);
		recipe.createSampleStages();
		recipe.regenerateAlarms();
		try {
			ContentProvider cp = new ContentProvider(context);
			cp.openDatabase();
			recipe.setProfile(cp.getActionById(AlarmProfile.DEFAULT_ID));
			cp.closeDatabase();
		}
		catch (SQLiteException ex) {
			recipe.setProfile(AlarmProfile.createDefault());
		}
		recipe.setDirty(true);
		return recipe;
	}
	/**
	 * Reads one JSON object key by key; "bbfv" sets the format version and every other key must
	 * name a RecipeColumn. When withImage is false the image key is skipped, leaving the default
	 * image. ContentProvider.applySoakerFixIfNeeded runs after the whole object has been read.
	 */
	public Recipe(JsonReader reader, Context context, boolean withImage) throws IOException {
		this.context = context;
		this.formatVersion = 0;
        reader.beginObject();
        String name;
        ContentProvider.RecipeColumn field;
		while (reader.hasNext()) {
			name = reader.nextName();
            BreadUtils.AppLog.log(logTag, "Recipe: " + name + " property read from JSON file.");
			try
{			if (name.equals("bbfv"))
				this.formatVersion = reader.nextInt();
			else {
				// valueOf throws IllegalArgumentException for a key that names no RecipeColumn,
				// and the handler below skips that value so later keys still read; any other
				// failure on a field is logged and its value skipped too.
				field = ContentProvider.RecipeColumn.valueOf(name);
				if (withImage || !name.equals(ContentProvider.RecipeColumn.imageLocation.name()))
					this.readField(field, reader);
				else
					reader.skipValue();
				}
			}
			catch (IllegalArgumentException ex) {
				BreadUtils.AppLog.log(logTag, "Ignoring unknown property " + name);
				reader.skipValue();
			}
			catch (Exception ex) {
                BreadUtils.AppLog.log(logTag, "Holy shit! " + name);
                reader.skipValue();
			}
		}
        reader.endObject();
		ContentProvider.applySoakerFixIfNeeded(this);
    }
	/**
	 * Each case must consume exactly one JSON value, even when it ignores it, or the reader loses
	 * its place for the following keys.
	 */
	public void readField(ContentProvider.RecipeColumn column, JsonReader reader) throws IOException {
		switch (column) {
			case _id:
				// The exported id is read and discarded, so an imported recipe is always treated
				// as new.
				this.rowId = -1;
				reader.nextLong();
				break;
			case name:
				this.title = reader.nextString().trim();
                break;
			case alarmsEnabled:
                // The stored flag is consumed and then replaced, so imported recipes always start
                // with their alarms switched off.
                this.alarmsEnabled = reader.nextBoolean();
                this.alarmsEnabled = false;
                break;
			case description:
				this.description = reader.nextString().trim();
				break;
            case loafQuantity:
                this.loafQuantity = reader.nextLong();
                break;
            case loafSize:
                this.loafSize = reader.nextDouble();
				break;
            case alarmBaseTimeMillis:
                this.alarmBaseTimeMillis = reader.nextLong();
                break;
            case imageLocation:
                // The image arrives as Base64 text and is saved to the gallery under the title
                // read so far; an empty string decodes to no bytes and keeps the current image
                // path.
                byte[] imageData = Base64.decode(reader.nextString(), Base64.DEFAULT);
                if (imageData.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	                this.imagePath = BreadUtils.saveBitmapToGallery(this.getContext(), bitmap, this.title);
                }
				break;
            case settingFridgeOutTime:
                this.fridgeOutTime = reader.nextLong();
				break;
            case settingMixPrepareTime:
                this.mixPrepareTime = reader.nextLong();
				break;
            case settingMixDuration:
                this.mixDuration = reader.nextLong();
				break;
            case settingOvenPrepareTime:
                this.ovenPrepareTime = reader.nextLong();
				break;
            case settingSteamPrepareTime:
                this.steamPrepareTime = reader.nextLong();
				break;
            case settingBakeTime:
                this.bakeTime = reader.nextLong();
				break;
            case settingActualBakeTime:
                this.actualBakeTime = reader.nextLong();
				break;
            case settingBreadDoughStartTime:
                this.breadDoughStartTime = reader.nextLong();
				break;
            case settingStrictAlarmGeneration:
                this.strictAlarmGeneration = reader.nextBoolean();
				break;
            case isLockedRecipe:
                this.locked = reader.nextBoolean();
				break;
            case permission:
                this.permission = reader.nextInt();
                break;
			case settingAlarmsOffWhenFinished:
                this.alarmsOffWhenFinished = reader.nextBoolean();
				break;
            case settingAlarmsType:
				this.alarmsType = BreadStyle.values()[reader.nextInt()];
                break;
            case settingUnitsPerBake:
                this.unitsPerBake = reader.nextInt();
                break;
			case availableStarter:
				this.availableStarter = reader.nextDouble();
				break;
            case lossFactor:
                this.lossFactor = reader.nextDouble();
                break;
            case bakeLossFactor:
                this.bakeLossFactor = reader.nextDouble();
                break;
            case variationSelected:
				this.variation = reader.nextString();
                break;
            case alarmActionID:
				reader.nextLong();
                break;
            case __stage_obj:
				// The stage's variation name is added to the list, and the stage becomes the
				// current stage.
				Stage stage = new Stage(reader, this, null);
                this.variationNames.add(stage.getRecipeVariation());
				this.currentStage = stage;
                break;
            case __arrayList_alarms_obj:
				reader.beginArray();
				while (reader.hasNext()) {
					Alarm alarm = new Alarm(reader, this);
					this.alarms.add(alarm);
				}
				reader.endArray();
                break;
            case __variations_obj:
				reader.beginArray();
				while (reader.hasNext()) {
					Stage varStage = new Stage(reader, this, null);
                    this.variationNames.add(varStage.getRecipeVariation());
					// Each imported variation is marked changed so it stays in variationStages and
					// is written on the next save instead of being reloaded.
					varStage.setChanged(true);
					this.variationStages.add(varStage);
				}
				BreadUtils.sortCaseInsensitive(this.variationNames);
				reader.endArray();
				break;
            default:
                break;
        }
			}
	public void setContext(Context context) {
		this.context = context;
	}
	public Context getContext() {
		return this.context;
	}
	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
	 * made to the other. Stages and alarms are linked back to this recipe after reading.
	 */
	public Recipe(Parcel parcel) {
		this.rowId = parcel.readLong();
		this.dirty = (parcel.readInt() == 1);
		this.timestamp = parcel.readLong();
		this.title = parcel.readString();
		this.description = parcel.readString();
		this.loafSize = parcel.readDouble();
		this.loafQuantity = parcel.readLong();
		this.availableStarter = parcel.readDouble();
        this.lossFactor = parcel.readDouble();
		this.bakeLossFactor = parcel.readDouble();
        this.alarmBaseTimeMillis = parcel.readLong();
		this.profile = (AlarmProfile)parcel.readParcelable(AlarmProfile.class.getClassLoader());
		this.locked = parcel.readInt() == 1;
		this.alarmsEnabled = parcel.readInt() == 1;
		this.alarmsOffWhenFinished = parcel.readInt() == 1;
		this.breadDoughStartTime = parcel.readLong();
		this.fridgeOutTime = parcel.readLong();
		this.mixPrepareTime = parcel.readLong();
		this.mixDuration = parcel.readLong();
		this.ovenPrepareTime = parcel.readLong();
		this.steamPrepareTime = parcel.readLong();
		this.bakeTime = parcel.readLong();
		this.actualBakeTime = parcel.readLong();
		this.unitsPerBake = parcel.readInt();
		this.strictAlarmGeneration = parcel.readInt() == 1;
		this.alarmsType = BreadStyle.values()[parcel.readInt()];
		this.permission = parcel.readInt();
		this.reminderEnabled = (parcel.readInt() == 1);
		this.variation = parcel.readString();
		String[] names = parcel.createStringArray();
		for (String name : names)
			this.variationNames.add(name);
		this.currentStage =  (Stage)parcel.readParcelable(Stage.class.getClassLoader());
		this.currentStage.setRecipe(this);
		parcel.readTypedList(this.alarms, Alarm.CREATOR);
		for (Alarm alarm : this.alarms)
			alarm.setGroup(this);
		parcel.readTypedList(this.variationStages, Stage.CREATOR);
		for (Stage stage : this.variationStages)
			stage.setRecipe(this);
		// Extras arrive as three typed lists and are merged as alarms, then stages, then
		// ingredients, so their original interleaving is not kept.
		ArrayList<Alarm> extraAlarms = new ArrayList<Alarm>();
		ArrayList<Stage> extraStages = new ArrayList<Stage>();
		ArrayList<Ingredient> extraIngredients = new ArrayList<Ingredient>();
		parcel.readTypedList(extraAlarms, Alarm.CREATOR);
		parcel.readTypedList(extraStages, Stage.CREATOR);
		parcel.readTypedList(extraIngredients, Ingredient.CREATOR);
		this.extras.addAll(extraAlarms);
		this.extras.addAll(extraStages);
		this.extras.addAll(extraIngredients);
	}
	@Override
	public String toString() {
		return this.title;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.rowId);
		dest.writeInt(this.dirty ? 1 : 0);
		dest.writeLong(this.timestamp);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeDouble(this.loafSize);
		dest.writeLong(this.loafQuantity);
		dest.writeDouble(this.availableStarter);
        dest.writeDouble(this.lossFactor);
		dest.writeDouble(this.bakeLossFactor);
        dest.writeLong(this.alarmBaseTimeMillis);
		dest.writeParcelable(this.profile, 0);
		dest.writeInt(this.locked ? 1 : 0);
		dest.writeInt(this.alarmsEnabled ? 1 : 0);
		dest.writeInt(this.alarmsOffWhenFinished ? 1 : 0);
		dest.writeLong(this.breadDoughStartTime);
		dest.writeLong(this.fridgeOutTime);
		dest.writeLong(this.mixPrepareTime);
		dest.writeLong(this.mixDuration);
		dest.writeLong(this.ovenPrepareTime);
		dest.writeLong(this.steamPrepareTime);
		dest.writeLong(this.bakeTime);
		dest.writeLong(this.actualBakeTime);
		dest.writeInt(this.unitsPerBake);
		dest.writeInt(this.strictAlarmGeneration ? 1 : 0);
		dest.writeInt(this.alarmsType.ordinal());
		dest.writeInt(this.permission);
		dest.writeInt(this.reminderEnabled ? 1 : 0);
		dest.writeString(this.variation);
		dest.writeStringArray(this.variationNames.toArray(new String[0]));
		dest.writeParcelable(this.currentStage, 0);
		dest.writeTypedList(this.alarms);
		dest.writeTypedList(this.variationStages);
		ArrayList<Alarm> extraAlarms = new ArrayList<Alarm>();
		ArrayList<Stage> extraStages = new ArrayList<Stage>();
		ArrayList<Ingredient> extraIngredients = new ArrayList<Ingredient>();
		// Extras are split by runtime class because a typed list holds one type; anything that is
		// not an Alarm, Stage or Ingredient is left out.
		for (IngredientBase base : this.extras) {
			if (base instanceof Alarm)
				extraAlarms.add((Alarm)base);
			else if (base instanceof Stage)
				extraStages.add((Stage)base);
			else if (base instanceof Ingredient)
				extraIngredients.add((Ingredient)base);
		}
		dest.writeTypedList(extraAlarms);
		dest.writeTypedList(extraStages);
		dest.writeTypedList(extraIngredients);
	}
	/**
	 * Casts without checking, so comparing with a non-Recipe throws ClassCastException; titles
	 * compare case-sensitively.
	 */
	@Override
	public int compareTo(Object another) {
		return this.compareByTitle((Recipe)another);
	}
	/**
	 * currentStage starts null, so createSampleStages, setCurrentStage or a reload must supply
	 * stages before any stage-dependent method is called.
	 */
	public Recipe(Context context) {
		this.title = "My Recipe";
		this.description = "Note: this is a default recipe.";
		this.loafSize = 900;
		this.loafQuantity = 1;
		this.availableStarter = 0;
        this.lossFactor = 0;
        this.bakeLossFactor = 0;
        this.alarmBaseTimeMillis = 0;
		this.profile = null;
        this.locked = false;
        this.permission = 0;
        this.formatVersion = 57;
        this.breadDoughStartTime = 32400000L;
        this.fridgeOutTime = 28800000L;
        this.mixPrepareTime = 1800000L;
        this.mixDuration = 1800000L;
        this.ovenPrepareTime = 2400000L;
        this.steamPrepareTime = 600000L;
        this.bakeTime = 2700000L;
        this.actualBakeTime = 1800000L;
		this.alarmsOffWhenFinished = true;
		this.strictAlarmGeneration = false;
		this.alarmsType = BreadStyle.BasicSourdough;
		this.unitsPerBake = 1;
        this.paused = false;
        this.reminderEnabled = false;
		this.variation = "Normal";
		this.variationNames = new ArrayList<String>();
		this.currentStage = null;
		this.starterStage = null;
		this.alarms = new ArrayList<Alarm>();
		this.variationStages = new ArrayList<Stage>();
		this.extras = new ArrayList<IngredientBase>();
		this.imagePath = "DRAWABLE:" + "default_recipe_image";
		// the following not serialized in ZIP files
		this.rowId = -1;
		this.timestamp = System.currentTimeMillis();
		this.dirty = false;
		this.context = context;
    }
    /**
     * Raw Creator whose createFromParcel and newArray delegate to the typed helpers above.
     */
    public static final Parcelable.Creator<Recipe> CREATOR = new Parcelable.Creator() {
		public Recipe fromParcel(Parcel source) {
			return new Recipe(source);
		}
		public Recipe[] newRecipeArray(int size) {
			return new Recipe[size];
		}

        @Override
        public Object createFromParcel(Parcel parcel) {
            return this.fromParcel(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return this.newRecipeArray(i);
        }
    };
	public void regenerateAlarms() {
		this.generateAlarms(System.currentTimeMillis());
	}
	/**
	 * Stored alarms are first moved into extras by clearAlarms, then the current stage fills a
	 * fresh list starting at baseTime. added.get(0) requires the schedule to produce at least one
	 * alarm.
	 */
	public void generateAlarms(long baseTime) {
		if (this.currentStage == null)
			BreadUtils.AppLog.log(logTag, "Cannot generate alarms because there are no stages!");
		else {
			ArrayList<Alarm> added = new ArrayList<Alarm>();
			this.clearAlarms();
			this.currentStage.buildSchedule(this.context, baseTime, added);
			// The base time is saved here, as addAlarm only saves a base time that changes. addAlarm
			// resets it again from the first alarm after sorting, because the list is empty when
			// it is first called.
			this.setAlarmBaseTimeAndSave(added.get(0).getRelativeTime());
			Collections.sort(added);
			for (Alarm alarm : added) {
				this.addAlarm(alarm);
			}
			// Each new alarm takes the id of one detached stored alarm, so saving updates an
			// existing row instead of inserting; the donor's id is cleared so saveAlarms does not
			// delete that row. The break after removing is required, because continuing a for-each
			// after changing extras throws ConcurrentModificationException.
			for (Alarm alarm : this.getAlarms()) {
				if (alarm.getDatabaseId() == -1) {
					// reuse the database id of a detached alarm
					for (IngredientBase base : this.extras) {
						if (base.getDatabaseId() != -1 && base instanceof Alarm) {
							alarm.setDatabaseId(base.getDatabaseId());
							base.setDatabaseId(-1);
							this.extras.remove(base);
							break;
						}
					}
				}
			}
		}
	}
	/**
	 * The current alarms are saved first and then every alarm parked in extras is deleted;
	 * scheduling follows only when an active alarm remains.
	 */
	public void saveAlarms() {
		ContentProvider cp = new ContentProvider(this.context);
		cp.openDatabase().saveAlarms(this.alarms);
		for (IngredientBase base : this.extras) {
			if (base instanceof Alarm)
				cp.deleteAlarm((Alarm)base);
		}
		cp.closeDatabase();
		if (this.hasActiveAlarms())
			Alarm.scheduleAlarm(this.context);
	}
	public void clearAlarms() {
		// Stored alarms are kept in extras for later reuse or deletion, while unsaved ones are
		// simply dropped; the base time is reset to 0.
		while (this.alarms.size() > 0) {
			Alarm alarm = this.alarms.remove(0);
			if (alarm.getDatabaseId() != -1)
				this.addExtra(alarm);
		}
		this.setAlarmBaseTimeMillis(0);
	}
	public ArrayList<IngredientBase> getExtras() {
		return this.extras;
	}
	/**
	 * The outgoing stage gets its saveToRecipe call before the reference is dropped.
	 */
	public void clearStages() {
		if (this.currentStage != null)
			this.currentStage.saveToRecipe();
		this.currentStage = null;
		this.setDirty(true);
	}
	/**
	 * Builds a sourdough stage and nests it into a final dough stage through a Sourdough
	 * ingredient at 30 percent; the dough stage becomes current and its variation name is selected
	 * and listed.
	 */
	public void createSampleStages() {
		this.clearStages();
		Stage sourdoughStage = new Stage(this, Stage.StageType.Sourdough, "Sourdough", 54000000L, 20.0d, 220.0d, 0.0d, 0.0d, 0, 0, 0, 0);
		sourdoughStage.addIngredient(new Ingredient(sourdoughStage, Ingredient.IngredientType.Flour, "Bakers flour", 100));
		sourdoughStage.addIngredient(new Ingredient(sourdoughStage, Ingredient.IngredientType.Starter, "Starter", 50));
		sourdoughStage.addIngredient(new Ingredient(sourdoughStage, Ingredient.IngredientType.Water, "Water", 60));
		sourdoughStage.addIngredient(new Ingredient(sourdoughStage, Ingredient.IngredientType.Other, "Diastatic malt", 0.25d));
		Stage doughStage = new Stage(this, Stage.StageType.BreadDough, "Final dough", 28800000L, 20.0d, 220.0d, 0.0d, 0.0d, 36000000L, 7200000L, 7200000L, 1800000L);
		doughStage.addIngredient(new Ingredient(doughStage, Ingredient.IngredientType.Flour, "Bakers flour", 100));
		doughStage.addIngredient(new Ingredient(doughStage, Ingredient.IngredientType.Sourdough, "Sourdough", 30.0d, sourdoughStage));
		doughStage.addIngredient(new Ingredient(doughStage, Ingredient.IngredientType.Water, "Water", 72));
		doughStage.addIngredient(new Ingredient(doughStage, Ingredient.IngredientType.Other, "Diastatic malt", 0.25d));
		doughStage.addIngredient(new Ingredient(doughStage, Ingredient.IngredientType.Other, "Sea salt", 2));
		this.setCurrentStage(doughStage);
		this.setVariation(doughStage.getRecipeVariation());
		this.variationNames.add(doughStage.getRecipeVariation());
		this.setDirty(true);
	}
	/**
	 * Every RecipeColumn is visited in enum order and putField decides what, if anything, each one
	 * contributes.
	 */
	public JSONObject toJson(boolean withImage) throws JSONException {
		ContentProvider.RecipeColumn[] columns = ContentProvider.RecipeColumn.values();
		JSONObject json = new JSONObject();
		json.put("bbfv", this.formatVersion);
		for (ContentProvider.RecipeColumn column : columns) {
			json = this.putField(json, column, withImage);
		}
		return (json);
	}
	public JSONObject putField(JSONObject json, ContentProvider.RecipeColumn column, boolean withImage) throws JSONException {
	    switch (column) {
	        case _id:
				// The row id is always exported as -1, and alarmActionID below as the constant 1,
				// so neither carries the local database value.
				json = json.put(column.toString(), -1);
	            break;
	        case name:
				json = json.put(column.toString(), this.title);
	            break;
			case alarmsEnabled:
				json = json.put(column.toString(), this.alarmsEnabled);
				break;
			case description:
				json = json.put(column.toString(), this.description);
				break;
	        case loafQuantity:
				json = json.put(column.toString(), this.loafQuantity);
	            break;
	        case loafSize:
				json = json.put(column.toString(), this.loafSize);
	            break;
	        case alarmBaseTimeMillis:
				json = json.put(column.toString(), this.alarmBaseTimeMillis);
	            break;
	        case imageLocation:
	            // The image file is read whole and Base64 encoded; any failure, including
	            // getImageFile throwing, exports an empty string, which readField treats as no
	            // image.
	            if (!withImage)
	                json = json.put(column.toString(), "");
	            else {
	                try {
	                    File imageFile = getImageFile();
	                    int size = (int) imageFile.length();
	                    byte[] imageData = new byte[size];
	                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imageFile));
	                    buf.read(imageData, 0, imageData.length);
	                    buf.close();
						json = json.put(column.toString(), Base64.encodeToString(imageData, Base64.DEFAULT));
	                } catch (Exception ex) {
						json = json.put(column.toString(), "");
	                }
	            }
	            break;
	        case settingFridgeOutTime:
				json = json.put(column.toString(), this.fridgeOutTime);
	            break;
	        case settingMixPrepareTime:
	            json = json.put(column.toString(), this.mixPrepareTime);
	            break;
	        case settingMixDuration:
	            json = json.put(column.toString(), this.mixDuration);
	            break;
	        case settingOvenPrepareTime:
				json = json.put(column.toString(), this.ovenPrepareTime);
	            break;
	        case settingSteamPrepareTime:
	            json = json.put(column.toString(), this.steamPrepareTime);
	            break;
	        case settingBakeTime:
				json = json.put(column.toString(), this.bakeTime);
	            break;
	        case settingActualBakeTime:
	            json = json.put(column.toString(), this.actualBakeTime);
	            break;
	        case settingBreadDoughStartTime:
				json = json.put(column.toString(), this.breadDoughStartTime);
	            break;
	        case settingStrictAlarmGeneration:
	            json = json.put(column.toString(), this.strictAlarmGeneration);
	            break;
	        case isLockedRecipe:
				json = json.put(column.toString(), this.locked);
	            break;
			case permission:
				json = json.put(column.toString(), this.permission);
				break;
	        case settingAlarmsOffWhenFinished:
				json = json.put(column.toString(), this.alarmsOffWhenFinished);
	            break;
	        case settingAlarmsType:
				json = json.put(column.toString(), this.alarmsType.ordinal());
	            break;
	        case settingUnitsPerBake:
				json = json.put(column.toString(), this.unitsPerBake);
	            break;
			case availableStarter:
				json = json.put(column.toString(), this.availableStarter);
	            break;
	        case lossFactor:
				json = json.put(column.toString(), this.lossFactor);
	            break;
	        case bakeLossFactor:
				json = json.put(column.toString(), this.bakeLossFactor);
	            break;
	        case variationSelected:
				json = json.put(column.toString(), this.variation);
	            break;
	        case alarmActionID:
				json = json.put(column.toString(), 1);
	            break;
	        case __stage_obj:
				json = json.put(column.toString(), this.currentStage.toJson());
	            break;
	        case __arrayList_alarms_obj:
			{
				JSONArray list = new JSONArray();
				for (int i = 0; i < this.alarms.size(); i++)
					list.put(this.alarms.get(i).toJson());
				json = json.put(column.toString(), list);
			}
	            break;
	        case __variations_obj:
			{
				// Variations come from the database, each replaced by its edited copy in
				// variationStages when the names match, so unsaved edits are exported.
				ContentProvider cp = new ContentProvider(this.context);
				ArrayList<Stage> namedVariations = cp.openDatabase().getStages(this, false);
				cp.closeDatabase();
				JSONArray list = new JSONArray();
				for (Stage stage : namedVariations) {
					boolean found = false;
					for (Stage changed : this.variationStages) {
						if (changed.getRecipeVariation().equals(stage.getRecipeVariation())) {
							found = true;
							list.put(changed.toJson());
	                    }
	                }
					if (!found)
						list.put(stage.toJson());
				}
				json = json.put(column.toString(), list);
			}
	            break;
	        default:
	            break;
			}
		return json;
	}
	/**
	 * For a drawable reference an android.resource URI is built; java.io.File accepts only file:
	 * URIs, so that branch throws IllegalArgumentException. Other paths lose a "MEDIA:" prefix and
	 * are used as file paths.
	 */
	public File getImageFile() throws URISyntaxException {
		File imageFile;
		String path = orDefaultImage(this.imagePath);
		if (path.startsWith("DRAWABLE:")) {
			String resourceName = path.substring("DRAWABLE:".length());
			int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
			Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
			imageFile = new File(new URI(uri.toString()));
		}
		else {
			if (path.startsWith("MEDIA:"))
				path = path.substring("MEDIA:".length());
			imageFile = new File(path);
		}
		return imageFile;
	}
}
