/*
 * Lets the user browse external storage and pick either a file or a directory, then reports the
 * choice to the fragment that opened it. showFileChooser packs the mode, the extension filter and
 * the request code into the arguments. onCreateView reads them, builds a clickable path bar and
 * lists the starting directory. navigateTo refills the list and keeps the path bar in step through
 * updatePathBar, and currentDir is the state that resolveEntry, the path bar and the saved state
 * all share. Cancel, row clicks and radio buttons set selectedFile and dismiss, and onDismiss
 * turns selectedFile into the result sent to the target fragment.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FilePathChooserDialog extends DialogFragment {
    private ListView listView;

    private ViewGroup container;
    private File currentDir;
    private File rootDir;
    private LinearLayout pathBar;
    /**
     * Null until a row or radio button picks an entry; Cancel resets it, and onDismiss treats null
     * as no choice.
     */
    private File selectedFile;
    /**
     * Text of the list's parent entry; getView and resolveEntry recognise the parent row by
     * comparing its text with this value.
     */
    private String parentLabel;
    /**
     * Suffix that lower-cased file names must end with; an empty value admits every readable file.
     */
    private String fileExtension;
    private int callerRequestCode;
    private LayoutInflater layoutInflater;
    /**
     * True when choosing a directory: files are not listed, and directory rows get a radio button
     * that selects them.
     */
    private boolean selectingPath = false;
    private Dialog dialog;

    /**
     * Stores the options in the arguments so they survive recreation, and makes targetFragment
     * receive the result through onActivityResult.
     */
    public static void showFileChooser(Fragment targetFragment, boolean selectingPaths, String fileExtension, int targetRequestCode) {
        FilePathChooserDialog pathChooser = new FilePathChooserDialog();

        Bundle arguments = new Bundle();
        arguments.putBoolean("isSelectingPath", selectingPaths);
        arguments.putString("mFileExtension", fileExtension);
        arguments.putInt("callerRequestCode",targetRequestCode);
        pathChooser.setArguments(arguments);
        pathChooser.setTargetFragment(targetFragment, targetRequestCode);
        pathChooser.show(targetFragment.getFragmentManager(), "file_path_chooser");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // A missing extension reads as empty, which the file filter treats as no filter.
        this.fileExtension = arguments.getString("mFileExtension","");
        this.selectingPath = arguments.getBoolean("isSelectingPath");
        this.callerRequestCode = arguments.getInt("callerRequestCode");

        this.dialog = getDialog();
        this.layoutInflater = inflater;
        this.container = container;

        this.parentLabel = getString(R.string.dialog_file_chooser_parent);

        // Back presses and outside touches cannot close the dialog, so it closes through Cancel or
        // a selection.
        this.setCancelable(false);
        int titleId = selectingPath ? R.string.dialog_file_chooser_title_path : R.string.dialog_file_chooser_title_file;
        this.dialog.setTitle(getString(titleId));
        TextView title = (TextView) this.dialog.findViewById(android.R.id.title);
        // Lets a long title wrap instead of being cut to one line.
        title.setSingleLine(false);
        View base = inflater.inflate(R.layout.dialog_file_chooser, this.container);
        this.pathBar = (LinearLayout) base.findViewById(R.id.dialog_file_chooser_path_bar);
        Button cancelButton = (Button) base.findViewById(R.id.dialog_file_chooser_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFile = null;
                dialog.dismiss();
            }
        });

        this.listView = (ListView) base.findViewById(R.id.dialog_file_chooser_list);

        // All browsing starts from the external storage root, and the path bar is shown relative
        // to it.
        this.rootDir = Environment.getExternalStorageDirectory();
        if (savedInstanceState != null) {
            // If we are rotating the screen, we will have a saved path.
            this.currentDir = new File(savedInstanceState.getString("mCurrentPath"));
            addPathElement(this.rootDir);
            // The bar gets back an element for each level from the root down to that path.
            File level = this.rootDir;
            // For a root of /sdcard and a saved path of /sdcard/Recipes/Old, the remainder
            // /Recipes/Old splits into an empty piece, Recipes and Old; the empty piece is
            // skipped, giving elements for the root, Recipes and Old.
            for (String name : this.currentDir.getAbsolutePath().substring(this.rootDir.getAbsolutePath().length()).split(File.separator)) {
                if (!name.isEmpty()) addPathElement(level = new File(level, name));
            }
            // currentDir already equals the target here, so updatePathBar leaves the rebuilt bar
            // alone and only the list is filled.
            navigateTo(this.currentDir);
        } else {
            // If we are starting fresh, we will start with the external storage root.
            this.currentDir = this.rootDir;
            addPathElement(this.rootDir);
            // currentDir equals the root at this point, so the root element is not added a second
            // time.
            navigateTo(this.rootDir);
        }

        return base;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the current directory is saved; the path bar and the list are rebuilt from it in
        // onCreateView.
        outState.putString("mCurrentPath", this.currentDir.getAbsolutePath());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A rotation dismisses the dialog after it has left its screen and then recreates it.
        if (getActivity() == null) return;
        Intent resultIntent = new Intent();

        // Code 0 means a path was chosen and 1 means none. The chosen path is added to the
        // arguments bundle itself, which goes back to the caller as dialogContext along with the
        // original options.
        int resultCode = 0;
        Bundle resultBundle = this.getArguments();

        if (this.selectedFile == null) {
            resultCode = 1;
        } else {
            resultBundle.putString("selectedPath", this.selectedFile.getAbsolutePath());
        }

        resultIntent.putExtra("dialogContext", resultBundle);
        // Uses the request code stored in the arguments; showFileChooser sets the same value as
        // the target request code.
        this.getTargetFragment().onActivityResult(this.callerRequestCode, resultCode, resultIntent);
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to fill the screen before the base resume runs.
        this.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.onResume();
    }

    /**
     * Must run before currentDir is updated, because it compares the old directory with the new
     * one. A shorter new path means moving up: elements are removed from the end until the one
     * tagged with the new path is reached, and the root at index 0 is never removed. Otherwise one
     * element for the new path is appended, which matches moving down one level from the list.
     */
    private void updatePathBar(File newPath) {
        String oldPathString = this.currentDir.getAbsolutePath();
        String newPathString = newPath.getAbsolutePath();
        if (!oldPathString.equals(newPathString)) {
            if (oldPathString.length() > newPathString.length()) {
                // We're navigating up the directory tree.
                int i = this.pathBar.getChildCount() - 1;
                while (i > 0) {
                    View pathElement = this.pathBar.getChildAt(i);
                    File path = (File) ((TextView) pathElement.findViewById(R.id.dialog_file_chooser_path_name)).getTag();
                    if (!newPath.getAbsolutePath().equals(path.getAbsolutePath())) {
                        this.pathBar.removeViewAt(i);
                        i--;
                    } else {
                        i = 0;
                    }
                }
            } else {
                // Need to add a path element.
                addPathElement(newPath);
            }
        }
    }

    private void addPathElement(File path) {
        View pathElement = layoutInflater.inflate(R.layout.dialog_file_chooser_path_bar_element, this.container);
        // This is a reference comparison: only the rootDir object itself gets the root label and
        // no leading separator. The tag keeps that object, so clicking the root element passes
        // rootDir back unchanged.
        if (path == rootDir) {
            pathElement.findViewById(R.id.dialog_file_chooser_path_separator).setVisibility(View.GONE);
        }
        TextView link = (TextView) pathElement.findViewById(R.id.dialog_file_chooser_path_name);
        link.setText(path == this.rootDir ? getString(R.string.dialog_file_chooser_root) : path.getName());
        link.setTag(path);
        // Each element navigates to the File in its tag, so the bar can jump several levels up at
        // once.
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo((File) v.getTag());
            }
        });
        this.pathBar.addView(pathElement);
    }

    /**
     * A path that no longer exists is ignored, leaving the list, the bar and currentDir as they
     * were.
     */
    private void navigateTo(final File path) {
        if (path.exists()) {
            // Called before currentDir changes so the bar can compare the old and new paths.
            updatePathBar(path);

            this.currentDir = path;

            FileFilter directoryFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory() && file.canRead();
                }
            };

            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory() || ! file.canRead()) {
                        return false;
                    } else if (fileExtension.isEmpty()) {
                        return true;
                    } else {

                        // The name is lower-cased but the extension is not, so an extension of
                        // .txt matches BREAD.TXT.
                        return file.getName().toLowerCase().endsWith(fileExtension);
                    }
                }
            };

            File[] files = path.listFiles(directoryFilter);
            // In directory mode no files are listed at all.
            File[] dataFiles = this.selectingPath ? new File[0] : path.listFiles(fileFilter);
            // A directory that cannot be listed (no storage permission, an I/O error) adds no entries.
            if (files == null) files = new File[0];
            if (dataFiles == null) dataFiles = new File[0];

            int entryCount = files.length + dataFiles.length;
            String entries[];
            int pos = 0;

            // The root is recognised by its path. Everywhere else a parent entry takes slot 0,
            // so the array grows by one and pos starts at 1.
            if (!path.equals(this.rootDir))  {
                entries = new String[++entryCount];
                entries[pos++] = getString(R.string.dialog_file_chooser_parent);
            } else {
                // There is no parent above the root.
                entries = new String[entryCount];
            }

            // Directories are listed before files, and each group is in File's natural path order.
            Arrays.sort(files);
            Arrays.sort(dataFiles);
            for (File file : files) {
                entries[pos++] = file.getName();
            }
            for (File file: dataFiles) {
                entries[pos++] = file.getName();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    this.selectingPath ? R.layout.dialog_file_chooser_list_path_item : android.R.layout.simple_list_item_1,
                    entries) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // The ListView reuses rows, so the radio visibility and both listeners are set
                    // again on every call.
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(R.layout.dialog_file_chooser_list_path_item, parent, false);
                    }
                    final String fileSelected = getItem(position);
                    TextView fileName = (TextView) convertView.findViewById(R.id.dialog_file_chooser_file_name);
                    RadioButton selector = (RadioButton) convertView.findViewById(R.id.dialog_file_chooser_radio_button);
                    // The parent entry can never be chosen as a path; it can only be navigated
                    // into.
                    if (!selectingPath || fileSelected.equals(parentLabel)) {
                        selector.setVisibility(View.GONE);
                    } else {
                        selector.setVisibility(View.VISIBLE);
                        selector.setOnCheckedChangeListener(
                                new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            // Checking a directory's radio button ends the dialog
                                            // with that directory as the result, without entering
                                            // it.
                                            selectedFile = resolveEntry((String) listView.getItemAtPosition(position));
                                            dialog.dismiss();
                                        }
                                    }
                                });
                    }

                    fileName.setText(getItem(position));
                    convertView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            File file = resolveEntry((String) listView.getItemAtPosition(position));
                            // The parent entry resolves to a directory and moves up. A file row
                            // only appears in file mode, where clicking it makes that file the
                            // result.
                            if (file.isDirectory()) {
                                navigateTo(file);
                            } else {
                                selectedFile = file;
                                dialog.dismiss();
                            }
                        }
                    });

                    return convertView;
                }
            };

            this.listView.setAdapter(adapter);
        }
    }

    /**
     * Maps a row's text to a File under currentDir, and the parent label maps to currentDir's
     * parent. navigateTo adds no parent entry at the root, so the parent is never asked for there.
     */
    private File resolveEntry(String entry) {
        File file;
        if (entry.equals(this.parentLabel)) {
            file = this.currentDir.getParentFile();
        } else {
            file = new File(this.currentDir, entry);
        }
        return file;
    }
}
