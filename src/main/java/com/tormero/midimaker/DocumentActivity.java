/*
 * Builds two index-aligned lists, labels for the ListView and files for the same positions, then
 * dispatches each tap by what the file is. Position 0 is the new-project entry and holds a null
 * file, followed by saved projects, demo projects and exported MP3s, each group sorted by path. A
 * tapped MP3 plays in place and the list stays open; any other entry starts MainActivity with
 * extras describing the project and closes this list.
 */
package com.tormero.midimaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dialogs.SongPlayerDialog;
import project.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the new-project entry, the saved projects, the demo projects and the exported songs.
 * A project opens in MainActivity; a song plays in SongPlayerDialog.
 */
public class DocumentActivity extends Activity implements AdapterView.OnItemClickListener {
    private SongPlayerDialog songPlayer;
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addFiles, because the folder paths it reads are only set here.
        AppPaths.init(this);
        songPlayer = new SongPlayerDialog(this);
        setContentView(R.layout.activity_document);

        labels.add(getString(R.string.document_new));
        // The null keeps files aligned with labels and is how onItemClick recognises the
        // new-project entry.
        files.add(null);
        addFiles(AppPaths.projectFolder, AppPaths.projectExtension, 0);
        addFiles(AppPaths.externalFolder, AppPaths.projectExtension, R.string.document_demo);
        addFiles(AppPaths.exportDir, ".mp3", R.string.document_song);
        ListView documentList = (ListView)findViewById(R.id.documentList);
        documentList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        documentList.setOnItemClickListener(this);
    }

    // Each entry is labelled by its name without the extension, through the given format if any.
    private void addFiles(String folder, String extension, int formatResId) {
        File[] found = new File(folder).listFiles();
        // listFiles returns null for a missing or unreadable folder; that group then adds nothing.
        if (found == null) return;
        Arrays.sort(found);
        for (File file : found) {
            String name = file.getName();
            if (name.endsWith(extension)) {
                // For example "song.json" with ".json" gives the title "song".
                String title = name.substring(0, name.length() - extension.length());
                labels.add(formatResId == 0 ? title : getString(formatResId, title));
                files.add(file);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        // Songs play in the dialog and this activity stays open; only projects lead on to
        // MainActivity.
        if (file != null && file.getName().endsWith(".mp3")) {
            songPlayer.play(file.getPath());
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        if (file == null) {
            intent.putExtra("IsNew", true);
        } else {
            String name = file.getName();
            // Drops the last extension, so "song.json" is passed as "song".
            intent.putExtra("Project", name.substring(0, name.lastIndexOf('.')));
            // Demos are told apart from saved projects by living under externalFolder.
            intent.putExtra("IsDemo", file.getPath().startsWith(AppPaths.externalFolder));
        }
        startActivity(intent);
        // Finishing means back from MainActivity does not return to this list.
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
