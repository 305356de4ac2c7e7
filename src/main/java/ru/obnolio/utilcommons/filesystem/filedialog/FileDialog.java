package ru.obnolio.utilcommons.filesystem.filedialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folder picker. Starts in START_PATH (or its nearest existing parent), lists the sub-folders and "..",
 * and returns RESULT_OK with the chosen folder in RESULT_FOLDER.
 * The current path is shown in the title when OPTION_CURRENT_PATH_IN_TITLEBAR is true, else above the list.
 */
public class FileDialog extends Activity implements AdapterView.OnItemClickListener {

    private static final String PARENT = "..";

    private File current;
    private List<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView pathTV;
    private boolean pathInTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pathInTitle = getIntent().getBooleanExtra("OPTION_CURRENT_PATH_IN_TITLEBAR", false);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathTV = new TextView(this);
        Button selectBtn = new Button(this);
        selectBtn.setText("Select");
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("RESULT_FOLDER", current.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        layout.addView(pathTV);
        layout.addView(selectBtn);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        String start = getIntent().getStringExtra("START_PATH");
        File dir = new File(start == null ? File.separator : start);
        while (!dir.isDirectory() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        showFolder(dir);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = names.get(position);
        showFolder(PARENT.equals(name) ? current.getParentFile() : new File(current, name));
    }

    private void showFolder(File dir) {
        current = dir;
        names.clear();
        if (dir.getParentFile() != null) {
            names.add(PARENT);
        }
        List<String> folders = new ArrayList<String>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    folders.add(f.getName());
                }
            }
        }
        Collections.sort(folders);
        names.addAll(folders);
        adapter.notifyDataSetChanged();
        if (pathInTitle) {
            setTitle(dir.getAbsolutePath());
        } else {
            pathTV.setText(dir.getAbsolutePath());
        }
    }
}
