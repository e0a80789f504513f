package au.com.lanvilin.sourdoughapp;

//Callback interface for a fragment that holds recipe settings the recipe editor must not overwrite
public interface StaleRecipeChangeListener {
    //Copies the settings held by the listener into the recipe about to be saved
    public void copySettingsTo(Recipe recipe);
    //True when the listener holds changes, so cancelling the edit needs a confirmation
    public boolean hasUnsavedChanges();
}
