/*
 * Lists the pack folders found under assets/packs and labels each one installed when a folder of
 * that name exists in samplesDir. A tap copies and registers the pack on a background thread while
 * a progress dialog that cannot be dismissed stays up. Back on the UI thread the dialog closes and
 * MainActivity starts.
 */
package com.tormero.midimaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import project.AppPaths;
import project.SoundPacks;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the sound packs bundled in the assets, each marked installed or not. Tapping one installs
 * and registers it, then returns to MainActivity, whose pack picker then shows it.
 */
public class StoreActivity extends Activity implements AdapterView.OnItemClickListener {
    private String[] packs;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, since installedPacks reads samplesDir.
        AppPaths.init(this);
        setContentView(R.layout.activity_store);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot leave while the copy is still running.
        progressDialog.setCancelable(false);

        try {
            packs = getAssets().list("packs");
        } catch (IOException e) {
            e.printStackTrace();
            // On a listing failure the store shows an empty list instead of failing.
            packs = new String[0];
        }
        // Installed means a folder exists, not that the pack is listed in the order file.
        List<String> installed = Arrays.asList(SoundPacks.installedPacks());
        String[] labels = new String[packs.length];
        for (int i = 0; i < packs.length; i++) {
            labels[i] = getString(installed.contains(packs[i]) ? R.string.store_installed
                    : R.string.store_available, packs[i]);
        }
        ListView packList = (ListView)findViewById(R.id.packList);
        packList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        packList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // labels were built in packs order, so the list position indexes packs directly.
        final String pack = packs[position];
        progressDialog.setMessage(getString(R.string.installing_pack));
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                // install's result is ignored, so register runs even for a pack already present;
                // register itself skips a name already in the order file.
                SoundPacks.install(pack, getAssets());
                SoundPacks.register(pack);
                // Dismissing the dialog and starting an activity must happen on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        startActivity(new Intent(StoreActivity.this, MainActivity.class));
                        finish();
                    }
                });
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
