/*
 * Lets the user browse folders and pick one as the download folder. onCreate wires the list, the
 * up button and the select button, then calls show() on the starting folder. show() sets the
 * shared current field and refills the names list in place, so every click is resolved against the
 * folder last shown. Select hands current's path to AlbumStorage, sets RESULT_OK only when that
 * returns true, and finishes either way.
 */
package com.drarivik.browser.privatealbum;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks the download folder: the user walks the folders, starting at the current download
 * folder's parent, and takes the one shown; AlbumStorage then sets it up (hidden while a lock is
 * set). RESULT_OK when a folder was taken.
 */
public class LocationSelectionActivity extends Activity {
    /**
     * Folder on screen; the item click, up and select handlers all work from it, and show() has
     * set it before any of them can run.
     */
    private File current;
    /**
     * The adapter's backing list; show() changes it in place and then notifies, so the adapter
     * keeps reading this same object.
     */
    private final List<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_location_selection);
        pathView = (TextView) findViewById(R.id.location_path);
        ListView list = (ListView) findViewById(R.id.location_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes names, which holds bare child names, so the child File is
                // rebuilt from the current folder.
                show(new File(current, names.get(position)));
            }
        });
        findViewById(R.id.location_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the filesystem root getParentFile() returns null, so the up button does
                // nothing there.
                if (current.getParentFile() != null) {
                    show(current.getParentFile());
                }
            }
        });
        findViewById(R.id.location_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AlbumStorage.setupDownloadFolder(current.getPath())) {
                    setResult(RESULT_OK);
                }
                // Without setResult the caller gets the default RESULT_CANCELED, which is also the
                // case when setup returns false.
                finish();
            }
        });
        File start = new File(AlbumStorage.getStorageDir()).getParentFile();
        // Falls back to the app's private files folder when the storage folder has no parent or
        // its parent is not a directory.
        show(start != null && start.isDirectory() ? start : getFilesDir());
    }

    private void show(File dir) {
        current = dir;
        pathView.setText(dir.getPath());
        names.clear();
        // listFiles() returns null for an unreadable folder or a non-directory; the list is then
        // shown empty.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Plain files and dot-prefixed (hidden) folders are left out.
                if (child.isDirectory() && !child.getName().startsWith(".")) {
                    names.add(child.getName());
                }
            }
        }
        String[] sorted = names.toArray(new String[names.size()]);
        // String natural order is case-sensitive: "Zeta" sorts before "alpha".
        Arrays.sort(sorted);
        names.clear();
        names.addAll(Arrays.asList(sorted));
        // Needed because names was changed in place; without it the list would show stale rows.
        adapter.notifyDataSetChanged();
    }
}
