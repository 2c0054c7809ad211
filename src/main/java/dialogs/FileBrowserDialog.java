/*
 * Lets the user browse device folders and pick an audio or MIDI file. open chooses the start
 * folder and fileType from the mode and the active track. reloadFiles lists the current folder
 * through ExtensionFilter. onItemClick either enters a folder or closes the dialog and hands the
 * file to the engine or the listener. The back button climbs one level per tap and stops once the
 * current folder is rootPath.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.MidiTrack;
import com.tormero.midimaker.engine.SampleInstrument;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.Instrument;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

import project.AppPaths;

public class FileBrowserDialog implements AdapterView.OnItemClickListener {

    /**
     * onFilePicked is used only for audio-clip tracks in mode 0. onMidiSelected follows every MIDI
     * load attempt, whatever its result.
     */
    public interface FileSelectListener {
        public void onFilePicked(String file);
        public void onMidiSelected();
    }

    private Dialog dialog;

    private TextView titleLabel;
    private TextView pathLabel;
    private FileAdapter adapter;

    private int fileType; // 1: wav, 2: wav or mp3, 3: mid
    /**
     * Mode 0 targets the active track. Any other value is treated as MIDI, starting in midiPath
     * for 2 and in rootPath otherwise.
     */
    private int mode;

    private File currentDir;
    private ArrayList<File> files = new ArrayList<File>();

    private FileSelectListener listener = null;

    public FileBrowserDialog(Context context) {

        dialog = new Dialog(context,R.style.DialogStyle);
        View contentView = View.inflate(context,R.layout.external_loader,null);
        int w = (int)(340 * context.getResources().getDisplayMetrics().density);
        int h = (int)(350 * context.getResources().getDisplayMetrics().density);
        dialog.addContentView(contentView,new ViewGroup.LayoutParams(w,h));

        titleLabel = (TextView) contentView.findViewById(R.id.assetLoaderLabel);
        pathLabel = (TextView) contentView.findViewById(R.id.currentFolderLabel);

        View backButton = contentView.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Absolute paths are compared as strings, so getParentFile is never applied once
                // currentDir equals rootPath.
                if (!currentDir.getAbsolutePath().equals(AppPaths.rootPath)) {
                    currentDir = currentDir.getParentFile();
                    reloadFiles();
                }
            }
        });

        ListView list = (ListView) contentView.findViewById(R.id.assetList);
        adapter = new FileAdapter(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

    }

    public void open (int mode) {

        this.mode = mode;
        if (mode == 2)
            currentDir = new File(AppPaths.midiPath);
        else
            currentDir = new File(AppPaths.rootPath);

        if (mode == 0) {
            int type = SoundEngine.getInstance().activeTrack.type;
            // Sample tracks accept only .wav. Every other track type accepts .wav or .mp3 and gets
            // the import title.
            if (type == Instrument.TYPE_SAMPLE) {
                fileType = 1;
                titleLabel.setText(R.string.load_audio);
            } else {
                fileType = 2;
                titleLabel.setText(R.string.import_audio);
            }
        } else {
            fileType = 3;
            titleLabel.setText(R.string.load_midi);
        }

        reloadFiles();
        dialog.show();

    }

    /**
     * Shows the fixed root label at rootPath and the folder's own name elsewhere, then relists the
     * entries. listFiles returns null for a missing or unreadable folder, which leaves the list
     * empty instead of throwing.
     */
    private void reloadFiles () {

        if (currentDir.getAbsolutePath().equals(AppPaths.rootPath))
            pathLabel.setText(R.string.root_path);
        else
            pathLabel.setText(currentDir.getName());

        files.clear();

        File[] list = currentDir.listFiles(new ExtensionFilter());
        if (list != null) {
            // Entries keep whatever order listFiles returns; nothing sorts them.
            Collections.addAll(files, list);
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * A tapped folder becomes the current folder and is relisted in place. A tapped file closes
     * the dialog before it is loaded, so the dialog is gone whether or not the load works.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        File file = files.get(position);
        String path = file.getAbsolutePath();

        if (file.isDirectory()) {
            currentDir = file;
            reloadFiles();
        } else {

            dialog.dismiss();

            if (mode == 0) {

                Instrument active = SoundEngine.getInstance().activeTrack;

                // Sample tracks load the file directly, and audio-clip tracks hand the path to the
                // listener. Other track types ignore the pick.
                switch (active.type) {
                    case Instrument.TYPE_SAMPLE:
                        SampleInstrument sample = (SampleInstrument)active;
                        sample.loadFile(path);
                        break;
                    case Instrument.TYPE_AUDIO:
                        if (listener != null)
                            listener.onFilePicked(path);
                        break;
                }
            } else {
                MidiTrack midi = (MidiTrack)SoundEngine.getInstance().selectedNote;
                midi.loadFile(path);
                if (listener != null)
                    listener.onMidiSelected();
            }
        }

    }

    /**
     * Folders get the folder icon. Files get the MIDI icon when fileType is 3 and the audio icon
     * otherwise, matching what the filter let through.
     */
    private class FileAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        FileAdapter (Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FileViewHolder holder;
            if (convertView == null) {
                holder = new FileViewHolder();
                convertView = inflater.inflate(R.layout.file_list_item,parent,false);
                holder.icon = convertView.findViewById(R.id.fileIcon);
                holder.nameLabel = (TextView)convertView.findViewById(R.id.fileNameLabel);
                convertView.setTag(holder);
            } else
                holder = (FileViewHolder)convertView.getTag();

            File file = files.get(position);

            if (file.isDirectory()) {
                holder.icon.setBackgroundResource(R.drawable.icon_folder);
            } else {
                if (fileType != 3)
                    holder.icon.setBackgroundResource(R.drawable.icon_audio);
                else
                    holder.icon.setBackgroundResource(R.drawable.icon_midi);
            }

            holder.nameLabel.setText(file.getName());

            return convertView;
        }

    }

    private class FileViewHolder {
        View icon;
        TextView nameLabel;
    }

    /**
     * Hides dot-prefixed folders and files, and keeps a file only if it has an extension fileType
     * allows. For fileType 2, song.mp3 passes, while .song.mp3 and song.ogg do not. endsWith is
     * case-sensitive, so SONG.WAV does not match ".wav".
     */
    private class ExtensionFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {

            boolean result = true;

            if (pathname.isDirectory()) {
                if (pathname.getName().startsWith("."))
                    result = false;
            } else {
                String fileName = pathname.getName();
                if (fileType == 1) {
                    if (!fileName.endsWith(".wav") || fileName.startsWith("."))
                        result = false;
                } else if (fileType == 2) {
                    result = false;
                    if ((fileName.endsWith(".wav") || fileName.endsWith(".mp3")) && !fileName.startsWith("."))
                        result = true;
                } else {
                    if (!fileName.endsWith(".mid") || fileName.startsWith("."))
                        result = false;
                }
            }

            return result;

        }

    }

    public void setListener (FileSelectListener listener) {
        this.listener = listener;
    }

}
