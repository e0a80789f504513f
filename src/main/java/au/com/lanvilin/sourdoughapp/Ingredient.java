/*
 * Models one ingredient of a recipe stage: its type, name, baker's percentage, temperature,
 * weights and an optional nested stage linked back to it as parent. The nested IngredientType enum
 * ties each type to the stage types it may appear in and maps numeric codes to localized names. An
 * ingredient is built from arguments, a Parcel or a JsonReader, and written out again through
 * writeToParcel and toJson. Edits arrive as setter calls or as path strings through applyProperty,
 * and each real change marks the owning stage changed. computeWeight derives grams from the stage
 * total and turns a fixed weight back into a percentage.
 */
package au.com.lanvilin.sourdoughapp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import au.com.lanvilin.sourdoughapp.ContentProvider.IngredientColumn;
import au.com.lanvilin.sourdoughapp.ContentProvider.StageColumn;
import au.com.lanvilin.sourdoughapp.Stage.StageType;
import au.com.lanvilin.sourdoughapprentice.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Ingredient extends IngredientBase implements Parcelable, Comparable{
	
	/**
	 * Each constant carries a code and the stage types it may be used in. The code indexes
	 * R.array.ingredient_type_names and is what parcels and applyProperty carry. It is not the
	 * ordinal, because code 6 is skipped: Yeast has code 7 but ordinal 6.
	 */
	public enum IngredientType {Flour( 0 , new StageType[]{StageType.Sourdough, StageType.Sponge, 
            StageType.BreadDough, StageType.Soaker, StageType.Production}), 
	    Sourdough(1 ,  new StageType[]{StageType.BreadDough, StageType.Production, StageType.Sourdough} ),
	    Starter(2  , new StageType[]{StageType.Sourdough} ), 
	    SoakerStage( 3, new StageType[]{StageType.BreadDough}),
	    Other ( 4, new StageType[]{StageType.Sourdough, StageType.BreadDough, StageType.Sponge, StageType.Soaker, StageType.Production}), 
	    Water (5, new StageType[]{StageType.Sourdough, StageType.Sponge, 
	                            StageType.BreadDough, StageType.Soaker, StageType.Production}), 
	    Yeast (7, new StageType[]{StageType.BreadDough, StageType.Sponge, StageType.Production}), 
	    ProductionStage(8, new StageType[]{StageType.BreadDough, StageType.Sourdough, StageType.Sponge, 
	                                    StageType.Soaker, StageType.Production}), 
	    Sponge( 9 , new StageType[]{StageType.BreadDough, StageType.Production, StageType.Sponge} ), 
	    NonDough (10 , new StageType[]{StageType.BreadDough, StageType.Production} );
	    
	    private int code ;
	    private StageType[] allowedStages ;
	    
	    private IngredientType(int thisCode, StageType[] stageTypes){
	        code = thisCode ;
	        allowedStages = stageTypes ;
	    }
	    
	    /**
	     * Returns the position of type within typesForStage(stageType), matching by code. It falls
	     * back to 0 when the type is not allowed there. For BreadDough the list is Flour,
	     * Sourdough, SoakerStage, Other, Water, Yeast, ProductionStage, Sponge, NonDough, so Yeast
	     * gives 5 and Starter gives 0.
	     */
	    public static int indexOfType(StageType stageType, IngredientType type){
	        IngredientType[] ingredientTypes = IngredientType.typesForStage(stageType) ;
	        for (int i=0;i<ingredientTypes.length;i++ ){
	            if ( ingredientTypes[i].getCode() == type.getCode() ) return i ;
	        }
	        return 0 ;
	    }
	    
	    /**
	     * Keeps enum declaration order, adding a type once for each allowedStages entry that
	     * matches. For the Sourdough stage this yields Flour, Sourdough, Starter, Other, Water,
	     * ProductionStage.
	     */
	    public static IngredientType[] typesForStage(StageType stageType){
            ArrayList<IngredientType> ingredientTypes = new ArrayList<IngredientType>() ;
            for (IngredientType type : IngredientType.values()){
                for (StageType allowableStage : type.allowedStages){
                    if ( allowableStage == stageType ) ingredientTypes.add(type) ;
                }
            }
            IngredientType[] result = new IngredientType[ingredientTypes.size()] ;
            for (int i=0;i<ingredientTypes.size();i++){
                result[i] = ingredientTypes.get(i) ;
            }
            return result ;
	    }
	    
	    public static IngredientType[] listTypesFor(StageType stageType){
	        return IngredientType.typesForStage(stageType) ;
	    }
	    
	    public int getCode(){
	        return code ;
	    }
	    
	    /**
	     * The code indexes the array directly, so the resource must have an entry at every code up
	     * to 10, including slot 6.
	     */
	    public String getName(Context context) {
	        Resources res = context.getResources();
	        return res.getStringArray(R.array.ingredient_type_names)[code] ;
	    }
	    
	    /**
	     * Names come out in typesForStage order, so index n here names the type that indexOfType
	     * reports at position n.
	     */
	    public static String[] getNames(Context context, StageType stageType){
	    	IngredientType[] ingredientTypes = IngredientType.listTypesFor(stageType) ;
	        String[] names = context.getResources().getStringArray(R.array.ingredient_type_names) ;
	        String[] results = new String[ingredientTypes.length] ;
	        int n=0 ;
	        for (IngredientType type : ingredientTypes){
	        	results[n++] = names[type.code] ;
	        }
	        return results ;
	    }
	    
	    /**
	     * Unknown codes, including 6, yield Flour rather than failing.
	     */
	    public static IngredientType fromCode(int ingredientType){
	        for (IngredientType type : IngredientType.values()){
	            if ( type.getCode() == ingredientType ) return type ;
	        }
	        return Flour ;
	    }
	    
	    /**
	     * Flour, Other, Water and NonDough return false.
	     */
	    public static boolean isStarterType(IngredientType type){
	    	switch (type){
	    	case Sourdough : 
	    	case Starter : 
	    	case Yeast : 
	    	case Sponge : 
	    	case SoakerStage : 
	    	case ProductionStage : 
	    		return true ;
	    	default: 
	    		return false ;
	    	}
	    }
	}
	
	/**
	 * A value of -1 means not stored yet; copy, clearId and JSON import reset it to -1.
	 */
	private long databaseId = -1 ;
	private Stage stage = null ;
	private IngredientType type = IngredientType.Flour ;
	private String name = "" ;
	/**
	 * Baker's percentage of the stage total; computeWeight turns it into grams as percent * total
	 * / 100.
	 */
	private double percent = 0 ;
	private double weight = 0 ;
	private double computedWeight = 0 ;
	/**
	 * A value of -1 means no fixed weight. computeWeight treats anything <= 0 as unset and
	 * converts a positive value into a percentage.
	 */
	private double fixedWeight = -1 ;
	/**
	 * -273 is the default given by the shorter constructors.
	 */
	private double temperature = -273 ;
	private Stage nestedStage = null ;
    /**
     * The message has a single {0} placeholder, which is filled with each log text.
     */
    private final static BreadUtils.LogMessage logger = new BreadUtils.LogMessage("INGREDIENT__001", "{0}") ;

    public static final Parcelable.Creator<Ingredient> CREATOR = new Parcelable.Creator<Ingredient>() {
        public Ingredient createFromParcel(Parcel parcel) {
            return new Ingredient(parcel);
        }

        public Ingredient[] newArray(int size) {
            return new Ingredient[size];
        }
    };

    /**
     * Used only by copy, which starts from the field defaults.
     */
    private Ingredient(){
        super() ;
    }

    public Ingredient(long dbId, Stage thisStage, IngredientType thisType, String thisName, double thisPercent, double thisTemp){
        super() ;
        databaseId = dbId ;
        stage = thisStage ;
        type = thisType ;
        name = thisName ;
        percent = thisPercent ;
        temperature = thisTemp ;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together. stage is not parceled and stays null until setStage. Until then detach, getPath,
     * getStageId and usesFixedWeight cannot be used. Weights keep their defaults.
     */
    public Ingredient(Parcel parcel){
        super() ;
        //  implement the Parcelable interface
        databaseId = parcel.readLong() ;
        type = IngredientType.fromCode(parcel.readInt()) ;
        name = parcel.readString() ;
        percent = parcel.readDouble() ;
        temperature = parcel.readDouble() ;
        nestedStage = parcel.readParcelable(Stage.class.getClassLoader()) ;
        // Re-links the unparceled nested stage to this new object as its parent.
        if (nestedStage != null) nestedStage.setParentIngredient(this) ;
     }

     /**
      * Reads one JSON object, mapping each key to an IngredientColumn by name. stage is set first
      * so that readProperty can build nested stages. Keys with no matching column make valueOf
      * throw; their value is then skipped so that the reader stays on the next key.
      */
     public Ingredient(JsonReader jsonReader, Recipe recipe, Stage stage) throws IOException {
        super() ;
        this.stage = stage ;
        jsonReader.beginObject() ;
        while (jsonReader.hasNext()){
            String name = jsonReader.nextName() ;
            BreadUtils.AppLog.log(logger, new Object[]{"Ingredient: " + name + " property read from JSON file."});
            try{
                readProperty(ContentProvider.IngredientColumn.valueOf(name), jsonReader, recipe) ;
            } catch (IllegalArgumentException e){
                // ignore if the database no longer has this field
                BreadUtils.AppLog.log(logger, new Object[]{"Ignoring unknown property " + name}) ;
                jsonReader.skipValue() ;
            }
        }
        jsonReader.endObject() ;
     }
     
     public Ingredient(Stage thisStage, IngredientType thisType, String thisName, double thisPercent){
         // Defaults to id -1 (new) and temperature -273.
         this(-1, thisStage, thisType, thisName, thisPercent, -273) ;
     }

     public Ingredient(Stage thisStage, IngredientType thisType, String thisName, double thisPercent, Stage thisNestedStage ){
    	 // The delegated constructor sets name first; the nested stage then takes this ingredient
    	 // as parent and takes its name.
    	 this(-1, thisStage, thisType, thisName, thisPercent, -273) ;
                nestedStage = thisNestedStage ;
    	        if (nestedStage!= null){
                	nestedStage.setParentIngredient(this) ;
                	nestedStage.setName(thisName) ;
                }
     }

    /**
     * Each handled case consumes exactly one JSON value. Type is read by enum name, which is how
     * putJsonField writes it, not by code; unknown names become Other.
     */
    public void readProperty(IngredientColumn field, JsonReader jsonReader, Recipe recipe) throws IOException {
        switch (field){
            case name:
                name = jsonReader.nextString() ;
                break ;
            case percent:
                percent = jsonReader.nextDouble() ;
                break;
            case ingredientTemp:
                temperature = jsonReader.nextDouble() ;
                break;
            case __ingredientStage_obj:
                // The nested Stage parses its own object and receives this ingredient as its
                // parent.
                nestedStage = new Stage(jsonReader, recipe, this) ;
                break ;
            // The stored id is consumed but discarded, so an imported ingredient is always treated
            // as new.
            case _id:
                databaseId = -1 ;
                jsonReader.nextLong() ;
                break ;
            case type:
                String ingType = jsonReader.nextString() ;
                try{
                    type = IngredientType.valueOf(ingType) ;
                } catch (IllegalArgumentException e){
                    // ignore if the database no longer has this field
                    BreadUtils.AppLog.log(logger, new Object[]{"Ignoring unknown ingredient type " + ingType}) ;
                    type = IngredientType.Other ;
                }
                break;
            default:
                break;
        }
    }
	
	/**
	 * Any nested stage is passed to saveToRecipe and then unlinked before this ingredient leaves
	 * its stage. stage must be non-null.
	 */
	public void detach(){
        if (nestedStage != null){
            // detach any nested stages
            nestedStage.saveToRecipe() ;
            nestedStage = null ;
        }
		stage.removeIngredient(this) ;
	}

    /**
     * Appends ">" and the column ordinal to the stage's path for this ingredient. The ordinals
     * therefore depend on IngredientColumn order, and applyProperty reads them back.
     */
    public String getPath(IngredientColumn field){
        return stage.encodeField(StageColumn.__arrayList_ingredients_obj, this) + ">" +
                field.ordinal() ;
    }

    /**
     * path is either a column ordinal or "ordinal>rest", for example "5>2>0" gives ordinal 5 and
     * subfield "2>0". The subfield goes only to the nested stage. Non-numeric or out-of-range
     * ordinals throw. The method returns this, or whatever the nested stage returns.
     */
    public Object applyProperty(String path,  String value, Context context){
        Object result = this ;
        String subfield = "";
        IngredientColumn field ;
        if (!path.contains(">")){
            field = IngredientColumn.values()[Integer.parseInt(path)];
        } else {
            int separatorIndex = path.indexOf(">");
            field = IngredientColumn.values()[Integer.parseInt(path.substring(0, separatorIndex))];
            subfield = path.substring(separatorIndex + 1);
        }
        switch (field){
            case name:
                setName(value) ;
                break ;
            case percent:
                // The "0" prefix lets empty text parse as 0 ("" becomes "0", and "12.5" becomes
                // "012.5", which is 12.5). A leading minus, as in "0-5", throws
                // NumberFormatException.
                setPercent(Double.parseDouble("0" + value)) ;
                break ;
            case ingredientTemp:
                // Temperature is stored in Celsius, so imperial input is converted from Fahrenheit
                // first. Empty text throws here, because no "0" prefix is added.
                if (ActivitySettings.isMetric(context)){
                    setTemperature(Double.parseDouble(value)) ;
                } else {
                    setTemperature(BreadUtils.fahrenheitToCelsius(Double.parseDouble(value))) ;
                }
                break ;
            case type:
                // The text is a type code, not an ordinal; unknown codes become Flour.
                setType( IngredientType.fromCode(Integer.parseInt("0" + value )));
                break ;
            case __ingredientStage_obj:
                // Requires a nested stage.
                result = nestedStage.decodeField(subfield, value, context) ;
                break ;
            case __ingredientWeight:
                // The value is stored in grams: gram input is kept as entered and ounce input is
                // converted. Empty text becomes 0.
                double fixedWeight = Double.parseDouble("0" + value) ;
                if (ActivitySettings.isGrams(context)){    // grams
                } else {    // ounces
                    fixedWeight = BreadUtils.ouncesToGrams(fixedWeight) ;
                }
                setFixedWeight(fixedWeight);
                break ;
            default:
                break;
        }
        return result ;
    }

    public void notifyChanged(){
        // tell the stage that a change has been made
        if (stage!= null ) stage.setChanged(true) ;
    }

    public Stage getNestedStage(){
        return nestedStage ;
    }

    public void setNestedStage(Stage stage){
        nestedStage = stage ;
    }

	/**
	 * Copies type, name, percent, weight and the same stage reference. The id is set to -1 so the
	 * copy saves as new. Temperature, computed weight, fixed weight and nested stage stay at their
	 * defaults (-273, 0, -1, null).
	 */
	public Ingredient copy(){
        Ingredient result = new Ingredient() ;
        result.databaseId = -1 ; 
        result.type = type ;
        result.name = "" + name ;
        result.percent = percent ;
        result.weight = weight ;
        result.stage = stage ;
        return result ;
	}
	
	public Ingredient copyForStage(Stage withStage){
	    Ingredient result = this.copy() ;
	    result.stage = withStage ;
	    if (nestedStage != null){
	        // The nested stage is copied too, with the new ingredient as its parent.
	        result.nestedStage = nestedStage.copyForIngredient(result) ;
	    }
	    return result ;
	}

    public double getPercent(){
		return percent ;
	}
	
	/**
	 * Notifies only on a real change; NaN is stored as 0.
	 */
	public void setPercent(double thisPercent){
        if (percent != thisPercent){
            if (Double.isNaN(thisPercent)){
                thisPercent = 0 ;
            }
            percent = thisPercent ;
            notifyChanged() ;
        }
	}
	
	public String getPercentText(){
		return BreadUtils.formatQuantity(percent, false) ;
	}

	public IngredientType getType(){
		return type ;
	}
	
	public void setType(IngredientType ingredientType){
        if (type != ingredientType){
            type = ingredientType ;
            notifyChanged() ;
        }
	}
	
	public long getStageId(){
		// stage must be non-null.
		return stage.getDatabaseId() ;
	}

    public Stage getStage(){
        return stage ;
    }

    public void setStage(Stage theStage){
        stage = theStage ;
    }

    @Override
    public long getDatabaseId(){
        return databaseId ;
    }

    @Override
    public void setDatabaseId(long thisId){
        // Notifies the stage only when the id actually changes.
        if (databaseId != thisId){
            databaseId = thisId ;
            notifyChanged() ;
        }
    }

    /**
     * Marks this ingredient and any nested stage as new without notifying the stage.
     */
    public void clearId(){
        databaseId = -1 ;
        // clear new ids for any nested stages and ingredients
        if (nestedStage!= null) nestedStage.markNew() ;
    }
	
	public double getWeight(){
		return weight ;
	}

    public void setWeight(double thisWeight ){
        weight = thisWeight ;
    }
	
	public double getComputedWeight(){
		return computedWeight ;
	}
	
	/**
	 * Also overwrites weight, so weight always holds the last computed value.
	 */
	public void setComputedWeight(double thisWeight){
		computedWeight = thisWeight ;
		setWeight(computedWeight);
	}
	
	/**
	 * -1 and below count as unset, so 0 counts as set.
	 */
	public static boolean isUnset(double theWeight){
		return theWeight <= -1 ;
	}
	
	/**
	 * totalStages is the base the percentage applies to: percent 20 with total 500 gives 100 g.
	 * With a fixed weight of 150 and a total of 500, the percentage becomes 30, the computed
	 * weight becomes 150 and the fixed weight is cleared. A total of 0 is replaced by 0.1 to avoid
	 * dividing by zero, so a fixed weight of 150 gives 150000 %.
	 */
	public double computeWeight(double totalStages){
		
		// Note : This is the computed weight
		setComputedWeight(percent * totalStages / 100) ;
		
		if ( fixedWeight <= 0 ){
			return computedWeight ;
		} else {        // recompute the percentage
			if (totalStages == 0){
				totalStages = 0.1 ;
			}
			setPercent(fixedWeight / totalStages * 100) ;
			setComputedWeight(percent * totalStages / 100);
			setFixedWeight(-1) ;
			return computedWeight ;
		}
	}
	
	public void clearFixedWeight(){
		fixedWeight = -1 ;
        notifyChanged() ;
	}
	
	/**
	 * Applies only on change. While usesFixedWeight holds, the weight becomes the computed weight
	 * at once, which needs a stage and a recipe.
	 */
	public void setFixedWeight(double thisWeight){
        if (this.fixedWeight != thisWeight){
            fixedWeight = thisWeight ;
            if (usesFixedWeight()) setComputedWeight(thisWeight) ;
            notifyChanged() ;
        }
	}
	
    /**
     * Dereferences both stage and its recipe.
     */
    public boolean usesFixedWeight(){
        // This gets weird in probably what is a really ugly hack...
        return stage.getRecipe().isPaused() ;
    }
	
	public double getTemperature(){
		return temperature ;
	}
	
	public void setTemperature(double thisTemp){
        if (temperature != thisTemp){
            temperature = thisTemp ;
            notifyChanged() ;
        }
	}

    /**
     * Writes one key per column through putJsonField. Unhandled columns, and the nested stage when
     * it is null, are omitted.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject ingredientObj = new JSONObject() ;
        for (IngredientColumn field : IngredientColumn.values()){
            putJsonField(ingredientObj, field) ;
        }
        return ingredientObj ;
    }

    public JSONObject putJsonField(JSONObject jsonObject, IngredientColumn column) throws JSONException {
        switch (column){
            case name:
                jsonObject = jsonObject.put(column.toString(), name) ;
                break ;
            case percent:
                jsonObject = jsonObject.put(column.toString(), percent) ;
                break;
            case ingredientTemp:
                jsonObject = jsonObject.put(column.toString(), temperature) ;
                break;
            case _id:
                // The database id is always exported as -1.
                jsonObject = jsonObject.put(column.toString(), -1);
                 break ;
            case type:
                // Written as the enum name, matching IngredientType.valueOf in readProperty.
                jsonObject = jsonObject.put(column.toString(), type.toString()) ;
                break;
            case __ingredientStage_obj:
                if (nestedStage != null) jsonObject = jsonObject.put(column.toString(), nestedStage.toJson()) ;
                break ;
            default:
                break;
        }
        return jsonObject ;
    }

    @Override
	public int describeContents() {
		// No file descriptors are parceled.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		 
		// implement the Parcelable interface
		parcel.writeLong(databaseId);
		// The type travels as its code and is read back with fromCode. stage, weight,
		// computedWeight and fixedWeight are not written.
		parcel.writeInt(type.getCode());
		parcel.writeString(name);
		parcel.writeDouble(percent);
		parcel.writeDouble(temperature);
        parcel.writeParcelable(nestedStage, 0);
	}
    /**
     * Sort rank for compareByType, independent of type codes: Sourdough, Sponge, SoakerStage,
     * ProductionStage, Starter, Yeast, Flour, Other, Water, then NonDough.
     */
    private int typeIndex(IngredientType ingType){
    	int result ;
       	switch (ingType){
		case Sourdough: 
			result = 0 ;
			break ;
		case Sponge: 
			result = 1 ;
			break ;
		case SoakerStage: 
			result = 2 ;
			break ;
		case ProductionStage: 
			result = 3 ;
			break ;
		case Starter: 
			result = 4 ;
			break ;
		case Yeast: 
			result = 5 ;
			break ;
		case Flour: 
			result = 6 ;
			break ;
		case Other: 
			result = 7 ;
			break ;
		case Water: 
			result = 8 ;
			break ;
		case NonDough: 
			result = 9 ;
			break ;
		default: 
			result = 9999 ;
    	}
       	return result ;
    }

    /**
     * Orders by typeIndex rank, then by case-sensitive name. A Flour named "Rye" sorts before a
     * Water named "A", and among flours "Bread" precedes "Rye".
     */
    public int compareByType(Ingredient otherIngredient){
    	int firstType = typeIndex(type) ;
    	int secondType = typeIndex(otherIngredient.type) ;
    	if (firstType == secondType) {
        	return getName().compareTo(otherIngredient.getName()) ;
    	} else {
    		return new Integer(firstType).compareTo(new Integer(secondType)) ;
    	}
    }
    
    @Override
    public int compareTo(Object other) {
        // Any object that is not an Ingredient throws ClassCastException.
        return compareByType((Ingredient)(other)) ;
    }
    
    public String getName() {
		return name;
	}

	public void setName(String thisName) {
        // Compares against the trimmed text, so setting " Rye " over "Rye" neither changes the
        // name nor notifies. A null name throws.
        if (!name.equals(thisName.trim())){
            this.name = thisName.trim() ;
            notifyChanged() ;
        }
	}

}
