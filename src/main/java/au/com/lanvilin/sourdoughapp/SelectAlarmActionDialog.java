/*
 * Lists the stored alarm actions in a dialog, lets the user pick one, and hands the chosen id back
 * to the target fragment whenever the dialog is dismissed. A long press on a row opens a context
 * menu with delete, rename and copy. Those items open confirm or name-edit dialogs whose results
 * come back to onActivityResult. Request code 2 means delete, 3 means rename and 1 means copy.
 * Each of these updates the database through the shared provider and then requeries the list
 * cursor. The class also acts as the name validator for the edit dialog and rejects names that
 * already exist.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import au.com.lanvilin.sourdoughapprentice.R;

public class SelectAlarmActionDialog extends DialogFragment implements MenuItem.OnMenuItemClickListener, FieldEditDialog.FieldValidator {

    //Activity
    private Dialog dialog;
    private View view;
    private ListView listView;
    /**
     * Shared by the adapter's cursor, the click handlers, onActivityResult and validate.
     */
    private ContentProvider provider;
    private SimpleCursorAdapter adapter;

    //State
    private long actionId = 0;

    /**
     * Create this dialog
     * @param fragment open from here
     * @param selectedActionId initially selected action id
     * @param requestCode dialog request code
     */
    public static void open (Fragment fragment, long selectedActionId, int requestCode) {
        SelectAlarmActionDialog fragmentDialog = new SelectAlarmActionDialog();
        Bundle bundle = new Bundle();
        // The key matches the one onSaveInstanceState writes, so onCreateView reads the selection
        // the same way from either bundle.
        bundle.putLong("actionID", selectedActionId);
        fragmentDialog.setArguments(bundle);
        // The target fragment receives the selected id in onDismiss under this request code.
        fragmentDialog.setTargetFragment(fragment, requestCode);
        fragmentDialog.show(fragment.getFragmentManager(), "select alarm action");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database stays open for the adapter's cursor and for later edits, and is closed in
        // onDestroy after the cursor. The adapter is built here, before onCreateView attaches it
        // to the list.
        provider = new ContentProvider(getActivity());
        provider.openDatabase();
        Cursor cursor = provider.queryActions();
        // The action name column is mapped to the row's text view. The row id that the list passes
        // to click and context-menu handlers comes from the cursor's _id column.
        String[] from = new String[]{ContentProvider.ActionColumn.name.name()};
        int[] to = new int[]{R.id.list_action_row_name};
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_action_row, cursor, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Intent result = new Intent();
        result.putExtra("resultLong", actionId);
        // This runs on every dismissal, including back and the dismiss() after a row click. It
        // always reports result code 0 with the current actionId, which is the initial id unless a
        // row was picked.
        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, result);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeps the current selection across recreation, and onCreateView reads it back under the
        // same key.
        bundle.putLong("actionID", actionId);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // info.id is the database row id of the long-pressed row, and targetView is that row's
        // view.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        long rowId = info.id;
        TextView column = (TextView)info.targetView.findViewById(R.id.list_action_row_name);

        switch (item.getItemId()) {

            case R.id.action_list_context_menu_delete:
                Bundle bundle = new Bundle();
                bundle.putLong("alarmActionID", rowId);
                // The bundle holding the row id goes with the confirm dialog and is read back as
                // "dialogContext" in onActivityResult, where request code 2 routes it to the
                // delete case.
                MessageDialog.showConfirmWithContext(
                        getString(R.string.dialog_confirm_delete_action_title),
                        getString(R.string.dialog_confirm_delete_action_message),
                        getString(R.string.ok),
                        null,
                        getString(R.string.cancel),
                        false, this, bundle, 2);
                break;

            // Rename and both copy items share one name-edit dialog, seeded with the row's current
            // name.
            case R.id.action_list_context_menu_rename:
            case R.id.action_list_context_menu_copy:
            case R.id.action_list_context_menu_copy_default:
                bundle = new Bundle();
                bundle.putLong("alarmActionID", rowId);
                bundle.putInt("validation", 4);
                String dialogTitle = getString(R.string.field_edit_name_alarm_action_name);
                String dialogComment = getString(R.string.field_edit_comment_alarm_action_name);
                String initialValue= column.getText().toString();
                int editType= 0;
                int inputType= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
                int validation= 4;
                boolean showKeyboard = true;
                // Only rename uses request code 3, and both copy items use 1, so onActivityResult
                // treats them the same.
                int dialogRequestCode = (item.getItemId() == R.id.action_list_context_menu_rename) ? 3 : 1;
                FieldEditDialog.showEditDialog(this, bundle, dialogTitle, dialogComment
                        , initialValue, editType, inputType, validation, showKeyboard, dialogRequestCode);
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive after the fragment has left its activity, and the toasts and strings
        // below need one.
        if (getActivity() == null) return;
        Bundle dialogContext = data.getBundleExtra("dialogContext");

        // For copy and rename, resultBundle holds the typed name under "resultString".
        Bundle resultBundle = dialogContext.getBundle("resultBundle");
        switch (requestCode) {
            case 2: //Delete row
                // Only result code 0 acts; anything else leaves the list untouched.
                if (resultCode == 0) {
                    // If the id is missing, -1 is passed.
                    provider.deleteAction(dialogContext.getLong("alarmActionID", -1));
                    // Requery reloads the cursor so the deleted row disappears, and the notify
                    // call redraws the list.
                    adapter.getCursor().requery();
                    adapter.notifyDataSetChanged();
                }
                break;

            case 1: //copy action
            case 3: //rename action
                if (resultCode == 0) {
                    String name = resultBundle.getString("resultString");
                    // The name is trimmed before the uniqueness check, so "  Rise " is stored as
                    // "Rise". Uniqueness is checked again here because validate sees the untrimmed
                    // text.
                    name = name.trim();

                    boolean ok = false;
                    if (provider.isActionNameUnique(name)) {
                        long rowId = dialogContext.getLong("alarmActionID", -1);
                        AlarmProfile action = provider.getActionById(rowId);
                        action.setName(name);
                        if (requestCode == 1) {
                            // Copy differs from rename only here: the loaded action gets id -1
                            // before saving, while rename keeps its row id.
                            action.setId(-1);
                        }
                        ok = provider.saveAction(action);
                    }
                    // ok stays false both when the name is taken and when saving fails, and the
                    // toast wording depends on the request code.
                    if (ok) {
                        if (requestCode == 1) {
                            Toast.makeText(getActivity(), getString(R.string.toast_alarm_action_copied, name), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.toast_alarm_action_renamed, name), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (requestCode == 1) {
                            Toast.makeText(getActivity(), getString(R.string.toast_alarm_action_copy_failed), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.toast_alarm_action_rename_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                    // The list is refreshed after both success and failure.
                    adapter.getCursor().requery();
                    adapter.notifyDataSetChanged();
                }
        }
    }

    //================ Views ================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        dialog = getDialog();
        dialog.setTitle(getString(R.string.alarm_action_dialog_title));

        view = inflater.inflate(R.layout.dialog_select_alarm_action, container);
        // The first creation takes the id from the arguments, defaulting to -1, and a recreation
        // takes it from the saved state.
        if (state == null) {
            actionId = getArguments().getLong("actionID", -1);
        } else {
            actionId = state.getLong("actionID");
        }

        listView = (ListView) view.findViewById(R.id.dialog_select_alarm_action_listView);
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Stores the row id and dismisses, which makes onDismiss send the id to the target
                // fragment.
                actionId = id;
                AlarmProfile action = provider.getActionById(actionId);
                // If the id no longer loads an action, "?" is shown in place of a name.
                Toast.makeText(getActivity(), getString(R.string.toast_alarm_profile_set, action == null ? "?" : action.getName()), Toast.LENGTH_LONG).show();
                SelectAlarmActionDialog.this.dismiss();
            }
        });

        // Registering the list makes a long press call onCreateContextMenu with an
        // AdapterContextMenuInfo.
        registerForContextMenu(listView);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Swapping to a null cursor closes the adapter's cursor before the database beneath it is
        // closed.
        adapter.changeCursor(null);
        provider.closeDatabase();
    }

    //================ Context menu ================================

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.action_list_context_menu, menu);

            // Row id 1 keeps only the default-profile menu group, and every other row keeps only
            // the user-profile group.
            if (info.id == 1) {
                menu.removeGroup(R.id.action_list_context_menu_user_profiles);
            } else {
                menu.removeGroup(R.id.action_list_context_menu_default_profile);
            }
            TextView column = (TextView)info.targetView.findViewById(R.id.list_action_row_name);
            if (column != null) {
                menu.setHeaderTitle(column.getText());
            }

            // Each item is routed to onMenuItemClick here rather than through the fragment's
            // context-item callback.
            for (int idx = 0; idx < menu.size(); idx++) {
                MenuItem item = menu.getItem(idx);
                item.setOnMenuItemClickListener(this);
            }
        }
    }

    //================ Input validation ================================

    @Override
    public String validate(String value, Bundle context) {
        // Returns null when the name is unused, otherwise the duplicate message for the edit
        // dialog to show.
        String message = null;
        if (!provider.isActionNameUnique(value)) {
            message = getString(R.string.dialog_duplicate_alarm_action_message);
        }
        return message;
    }
}
