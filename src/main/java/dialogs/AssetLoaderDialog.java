/*
 * Shows a pack-based asset picker. open(mode) checks the engine's active track or selected drum to
 * decide which asset type to list and which pack and file to mark as current. reloadItems then
 * reads the chosen pack's manifest and keeps only entries of that type. Pack changes from the
 * SoundPackPicker come back through onPackSelected. A row tap in onItemClick loads the entry into
 * the same engine object open inspected, plays a preview where applicable, and reports through
 * AssetLoaderListener. The mode and assetType fields set in open must agree, because reloadItems
 * filters by assetType while onItemClick branches on mode and the live track type.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.AudioFileClip;
import com.tormero.midimaker.engine.MidiTrack;
import com.tormero.midimaker.engine.SampleInstrument;
import com.tormero.midimaker.engine.SampleVoice;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.SoundFontInstrument;
import com.tormero.midimaker.engine.Instrument;
import com.tormero.midimaker.view.SoundPackPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.JsonFiles;
import project.AppPaths;

/**
 * Builds one Dialog in the constructor and reuses it on every open call; the instance serves both
 * as the list's click listener and as the pack picker's callback.
 */
public class AssetLoaderDialog implements AdapterView.OnItemClickListener, SoundPackPicker.SoundPackListener{

    /**
     * onInstrumentSelected, onAudioSelected and onMidiSelected fire only after the matching load
     * in onItemClick succeeds. onDismissed comes from closing an audio-clip session, and
     * onPackChanged comes from the picker's add action.
     */
    public interface AssetLoaderListener {
        public void onDismissed();
        public void onInstrumentSelected(int bank);
        public void onAudioSelected(int category);
        public void onMidiSelected();
        public void onPackChanged();
    }

    private Dialog dialog;
    private TextView label;
    private SoundPackPicker packPicker;
    private AssetAdapter adapter;

    /**
     * Holds one map per manifest entry of the current assetType. Each map always has a "name"
     * String. Types 0 and 1 add a "category" Integer, and type 2 adds "tempo", "bar" and "loop"
     * Integers. onItemClick unboxes these same keys, so the two places must agree.
     */
    private ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    /**
     * Mode 0 targets the engine's active track, 1 the selected drum voice, and 2 the selected note
     * as a MIDI track. Any other value keeps the label and assetType from the previous open.
     */
    private int mode;
    private int assetType; // 0: instrument, 1: audio hit, 2: audio clip, 3: MIDI
    /**
     * selectedPack and selectedName are the pack and file of the asset last loaded. A row is
     * highlighted only when both match the row and the pack now shown in the picker, so browsing
     * another pack shows no highlight.
     */
    private String selectedPack = null;
    private String selectedName = null;

    private AssetLoaderListener listener = null;


    public AssetLoaderDialog(Context context) {

        // UI Elements
        dialog = new Dialog(context, R.style.DialogStyle);
        View contentView = View.inflate(context,R.layout.asset_loader,null);
        // The content size is fixed at 340 by 350 dp, converted to pixels; at density 2.0 this
        // gives 680 by 700 px.
        int w = (int)(340 * context.getResources().getDisplayMetrics().density);
        int h = (int)(350 * context.getResources().getDisplayMetrics().density);
        dialog.addContentView(contentView,new ViewGroup.LayoutParams(w,h));
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only audio-clip sessions notify on dismissal. assetType still holds the value
                // from the latest open, so closing after an instrument, hit or MIDI session calls
                // nothing.
                if (assetType == 2 && listener != null)
                    listener.onDismissed();
            }
        });

        label = (TextView) contentView.findViewById(R.id.assetLoaderLabel);

        packPicker = (SoundPackPicker) contentView.findViewById(R.id.soundPackPicker);
        // The picker reports pack switches through onPackSelected and its add action through
        // onAddClick.
        packPicker.setCallback(this);

        ListView list = (ListView) contentView.findViewById(R.id.assetList);
        this.adapter = new AssetAdapter(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

    }

    /**
     * Clears the highlight and repopulates the pack list, then selects the pack holding the
     * currently loaded asset. If nothing is loaded, or that pack is no longer listed, the first
     * pack is chosen and no row is highlighted.
     */
    public void open (int mode) {

        this.mode = mode;
        selectedName = null;

        // Must run before selectPack or selectFirst so that those calls see the current pack list.
        packPicker.populate();

        if (mode == 0) {

            // Each cast below relies on the track's type constant matching its concrete class. A
            // type not listed leaves the label, assetType and pack selection as they were.
            Instrument active = SoundEngine.getInstance().activeTrack;

            switch (active.type) {
                case Instrument.TYPE_INSTRUMENT:
                    label.setText(R.string.load_instrument);
                    assetType = 0;
                    SoundFontInstrument instrument = (SoundFontInstrument)active;
                    if (instrument.loaded) {
                        // A false result means the stored folder is not among the picker's packs,
                        // so the code falls back to the first pack and leaves selectedName null.
                        if (packPicker.selectPack(instrument.folder))
                            selectedName = instrument.fileName;
                        else
                            packPicker.selectFirst();
                    } else
                        packPicker.selectFirst();
                    break;
                case Instrument.TYPE_SAMPLE:
                    label.setText(R.string.load_audiohit);
                    assetType = 1;
                    SampleInstrument sample = (SampleInstrument)active;
                    if (sample.loaded) {
                        if (packPicker.selectPack(sample.folder))
                            selectedName = sample.fileName;
                        else
                            packPicker.selectFirst();
                    } else
                        packPicker.selectFirst();
                    break;
                case Instrument.TYPE_AUDIO:
                    label.setText(R.string.load_audioclip);
                    assetType = 2;
                    AudioFileClip audio = (AudioFileClip)active;
                    // Audio clips report readiness through ready instead of loaded.
                    if (audio.ready) {
                        if (packPicker.selectPack(audio.folder))
                            selectedName = audio.fileName;
                        else
                            packPicker.selectFirst();
                    } else
                        packPicker.selectFirst();
                    break;
            }
        } else if (mode == 1) {
            label.setText(R.string.load_audiohit);
            assetType = 1;
            // Mode 1 works on the drum voice selected in the engine rather than on the active
            // track.
            SampleVoice voice = SoundEngine.getInstance().selectedDrum;
            if (voice.loaded) {
                if (packPicker.selectPack(voice.folder))
                    selectedName = voice.fileName;
                else
                    packPicker.selectFirst();
            } else
                packPicker.selectFirst();
        } else if (mode == 2) {
            label.setText(R.string.load_midi);
            assetType = 3;
            // MIDI has no current file to restore, so selection starts at the first pack and
            // nothing is highlighted.
            packPicker.selectFirst();
        }
        // Captured after the selection so the highlight compares against the pack the picker
        // actually shows.
        selectedPack = packPicker.selectedPack;

        // Must come after assetType is set above, because the manifest filter reads it.
        reloadItems();

        dialog.show();

    }

    /**
     * Rebuilds items from samplesDir + pack + "/manifest", a JSON array of objects whose integer
     * "type" uses the assetType codes. With no pack selected, or a manifest that cannot be read,
     * the list ends up empty. For example, with assetType 2 an entry {type 2, name, tempo, bar,
     * loop} becomes a four-key map, while a type 0 entry is skipped.
     */
    private void reloadItems () {

        items.clear();

        if (packPicker.selectedPack != null) {

            String path = AppPaths.samplesDir + packPicker.selectedPack + "/manifest";
            JSONArray data = JsonFiles.readArray(path);
            if (data != null) {
                for (int i=0;i<data.length();i++) {
                    // A malformed entry (missing key or wrong JSON type) is logged and skipped on
                    // its own; its map is added only after every put succeeds, so the rest of the
                    // manifest still loads.
                    try {
                        JSONObject obj = data.getJSONObject(i);
                        if (obj.getInt("type") == assetType) {
                            Map<String,Object> map = new HashMap<String, Object>();
                            map.put("name",obj.getString("name"));
                            if (assetType == 0 || assetType == 1)
                                map.put("category",obj.getInt("category"));
                            else if (assetType == 2) {
                                map.put("tempo",obj.getInt("tempo"));
                                map.put("bar",obj.getInt("bar"));
                                map.put("loop",obj.getInt("loop"));
                            }
                            items.add(map);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Notifies even when the list is empty, so switching to an empty pack clears the rows on
        // screen.
        adapter.notifyDataSetChanged();

    }



    @Override
    public void onPackSelected(String pack) {
        reloadItems();
    }

    @Override
    public void onAddClick() {
        if (listener != null)
            listener.onPackChanged();
    }

    /**
     * Loads the tapped row into the engine object chosen by mode and the active track type. On
     * success, the pack and name are stored and the list is rebuilt so the new row is highlighted;
     * on failure nothing is changed.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String fileName = (String) items.get(position).get("name");

        if (mode == 0) {
            // The active track type is re-read at tap time instead of using assetType. The
            // manifest keys read below exist only when the two agree.
            int type = SoundEngine.getInstance().activeTrack.type;
            switch (type) {
                case Instrument.TYPE_INSTRUMENT:
                    // For type 0 rows the manifest category is used as the instrument bank, and it
                    // is applied only after loadFont succeeds.
                    int bank = (Integer)items.get(position).get("category");
                    SoundFontInstrument instrument = (SoundFontInstrument)SoundEngine.getInstance().activeTrack;
                    if (instrument.loadFont(packPicker.selectedPack,fileName)) {
                        selectedPack = packPicker.selectedPack;
                        selectedName = fileName;
                        reloadItems();
                        instrument.bank = bank;
                        // play a short preview note
                        instrument.noteOn(84, 127);
                        try {
                            // Holds the preview note for 200 ms on the calling thread before
                            // noteOff; an interrupt only shortens the hold.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        instrument.noteOff(84);
                        if (listener != null)
                            listener.onInstrumentSelected(bank);
                    }
                    break;
                // Sample tracks get the same preview note but trigger no listener call.
                case Instrument.TYPE_SAMPLE:
                    SampleInstrument sample = (SampleInstrument)SoundEngine.getInstance().activeTrack;
                    if (sample.loadSample(packPicker.selectedPack,fileName)) {
                        selectedPack = packPicker.selectedPack;
                        selectedName = fileName;
                        reloadItems();
                        sample.noteOn(84, 127);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sample.noteOff(84);
                    }
                    break;
                case Instrument.TYPE_AUDIO:
                    // Tempo, bar and loop come from the manifest row. loop is stored as an int,
                    // and only the value 1 turns looping on.
                    int tempo = (Integer)items.get(position).get("tempo");
                    int bar = (Integer)items.get(position).get("bar");
                    int loop = (Integer)items.get(position).get("loop");
                    AudioFileClip audio = (AudioFileClip)SoundEngine.getInstance().activeTrack;
                    if (audio.load(packPicker.selectedPack,fileName,tempo,bar,(loop==1))) {
                        selectedPack = packPicker.selectedPack;
                        selectedName = fileName;
                        reloadItems();
                        // Clips are reset after a successful load, and no preview is played for
                        // them.
                        audio.reset();
                    }
                    break;
            }
        }
        else if (mode == 1) {
            // Category is read before the load. After success it is stored on the voice and the
            // gain is set back to 1.0, so a new sound does not keep the previous gain.
            int category = (Integer)items.get(position).get("category");
            SampleVoice voice = SoundEngine.getInstance().selectedDrum;
            if (voice.load(packPicker.selectedPack,fileName)) {
                selectedPack = packPicker.selectedPack;
                selectedName = fileName;
                reloadItems();
                voice.category = category;
                voice.setGain(1.0f);
                if (listener != null)
                    listener.onAudioSelected(category);
            }
        }
        else if (mode == 2) {
            // The cast assumes the engine's selected note is a MidiTrack whenever mode is 2.
            MidiTrack midi = (MidiTrack)SoundEngine.getInstance().selectedNote;
            // MIDI files are read straight from the pack folder, e.g. samplesDir + pack + "/" +
            // name. Nothing is recorded for highlighting, and the dialog stays open.
            String path = AppPaths.samplesDir + packPicker.selectedPack + "/" + fileName;
            if (midi.loadFile(path)) {
                if (listener != null)
                    listener.onMidiSelected();
            }
        }

    }

    /**
     * Serves items to the ListView by position. Ids are the positions themselves, so they change
     * whenever reloadItems rebuilds the list.
     */
    private class AssetAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        AssetAdapter (Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows keep their holder in the view tag, so findViewById runs once per
            // inflated row rather than on every bind.
            AssetViewHolder holder;
            if (convertView == null) {
                holder = new AssetViewHolder();
                convertView = inflater.inflate(R.layout.asset_list_item,parent,false);
                holder.selectedBg = convertView.findViewById(R.id.assetSelectedBg);
                holder.nameLabel = (TextView)convertView.findViewById(R.id.assetNameLabel);
                convertView.setTag(holder);
            } else
                holder = (AssetViewHolder)convertView.getTag();

            String name = (String)items.get(position).get("name");

            // Both name and pack must match, since the same file name can appear in several packs.
            // Non-matching rows get 0, which is fully transparent, so a recycled row loses an old
            // highlight.
            if (selectedName != null && name.equals(selectedName) &&
                    selectedPack != null && packPicker.selectedPack != null &&
                    selectedPack.equals(packPicker.selectedPack))
                holder.selectedBg.setBackgroundColor(0xff314a83);
            else
                holder.selectedBg.setBackgroundColor(0);

            holder.nameLabel.setText(name);

            return convertView;
        }

    }

    private class AssetViewHolder {
        View selectedBg;
        TextView nameLabel;
    }

    /**
     * Optional: every callback site checks for null, so the dialog also works without a listener.
     */
    public void setListener (AssetLoaderListener listener) {
        this.listener = listener;
    }

}
