/*
 * Writes the sound engine's global settings and every track to a JSON project file, and rebuilds
 * them from such a file. saveProject walks the engine's track list and records each track's mix
 * settings, its non-bypassed effectors, its type-specific content and three envelopes, then hands
 * the finished object to JsonFiles.save. loadProject builds a path and starts LoadTask, which
 * parses the file on a worker thread, builds each track, adds it to the engine and publishes it so
 * the activity can add its view on the UI thread. The key names written by saveProject must match
 * the ones doInBackground reads, and the "version" field selects how audio tracks are read back.
 */
package project;

import android.os.AsyncTask;

import com.tormero.midimaker.MainActivity;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.AudioFileClip;
import com.tormero.midimaker.engine.MidiTrack;
import com.tormero.midimaker.engine.Note;
import com.tormero.midimaker.engine.NoteEvent;
import com.tormero.midimaker.engine.NotePart;
import com.tormero.midimaker.engine.NoteTrack;
import com.tormero.midimaker.engine.Point;
import com.tormero.midimaker.engine.SampleInstrument;
import com.tormero.midimaker.engine.SampleMixer;
import com.tormero.midimaker.engine.SampleVoice;
import com.tormero.midimaker.engine.Segment;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.SoundFontInstrument;
import com.tormero.midimaker.engine.Track;
import com.tormero.midimaker.engine.Instrument;

import audio.filters.AudioFilter;

import util.JsonFiles;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the activity reference; all project data is read from and written to SoundEngine's
 * static fields and its track list.
 */
public class ProjectStore {

  // -------------------------------------------------------------------------
  // ================== Private Fields

  // --- Private Properties

  // -- Main Context
  private MainActivity activity;

  // ---------------------------------------------------------------------------
  // ================== Constructor Method

  public ProjectStore(MainActivity activity) {
    // The activity is used only by LoadTask callbacks, to show and hide the progress indicator and
    // to add a view for each loaded track.
    this.activity = activity;
  }

  // ---------------------------------------------------------------------------
  // ================== Public Methods

  public void saveProject(String title) {
    // The whole project is built in memory before any write, so an exception while filling it
    // returns before JsonFiles.save and leaves the existing file untouched.
    JSONObject object = new JSONObject();
    JSONArray trackList = new JSONArray();
    try {
      // Version 2 marks the layout in which audio tracks carry "isExternal"; the loader reads any
      // file with a lower version through the older sound-pack-only audio path.
      object.put("version", 2);
      // The loader reads this back with getInt, so a fractional tempo is truncated to a whole
      // number.
      object.put("tempo", SoundEngine.bpm);
      object.put("masterVolume", SoundEngine.masterVolume);
      object.put("locatorStart", SoundEngine.loopStart);
      object.put("locatorEnd", SoundEngine.loopEnd);
      // Tracks are written in list order, and the loader adds them back to the engine in that same
      // order.
      for (Instrument track : SoundEngine.getInstance().tracks) {
        JSONObject savedTrack = new JSONObject();
        savedTrack.put("type", track.type);
        savedTrack.put("volume", track.volume);
        savedTrack.put("pan", track.pan);
        savedTrack.put("muteState", track.muteState);
        savedTrack.put("solo", track.soloed);
        // colorIndex is stored under "style"; the loader reads it with optInt and falls back to
        // the new track's own colorIndex when the key is absent.
        savedTrack.put("style", track.colorIndex);
        // Save Effectors
        JSONArray effectors = new JSONArray();
        // Only effectors that are not bypassed are written, each tagged with its slot index. On
        // load each listed slot is configured and un-bypassed, and unlisted slots keep whatever
        // state a new track gives them. Every slot up to FILTER_COUNT must hold a non-null filter
        // here.
        for (int e = 0; e < Instrument.FILTER_COUNT; e++) {
          AudioFilter f = track.effects[e];
          if (f.isBypassed()) continue;
          JSONObject effector = new JSONObject();
          effector.put("index", e);
          effector.put("mix", f.getMix());
          // paramX and paramY hold whatever getSize and getDamp return. For a Reverb, getSize
          // recovers room size from comb feedback as (feedback - 0.7) / 0.28, so feedback 0.896
          // gives 0.7 and setSize on load restores 0.896.
          effector.put("paramX", f.getSize());
          effector.put("paramY", f.getDamp());
          effectors.put(effector);
        }
        savedTrack.put("effectors", effectors);
        // Save Midi Tracks
        if (track.type == Instrument.TYPE_INSTRUMENT) {
          SoundFontInstrument midi = (SoundFontInstrument)track;
          // Sound-font identity and bank are written only for a loaded instrument; the loader
          // checks "loaded" before reading these keys.
          if (midi.loaded) {
            savedTrack.put("soundPackName", midi.folder);
            savedTrack.put("fileName", midi.fileName);
            savedTrack.put("category", midi.bank);
          }
          savedTrack.put("loaded", midi.loaded);
          JSONArray segmentList = new JSONArray();
          // Each segment is cast to MidiTrack to reach its note list; position and length are in
          // bars.
          for (Track segment : midi.notes) {
            JSONObject savedSegment = new JSONObject();
            savedSegment.put("position", segment.startBar);
            savedSegment.put("length", segment.barCount);
            JSONArray noteList = new JSONArray();
            for (Note note : ((MidiTrack)segment).notes) {
              JSONObject savedNote = new JSONObject();
              // Field names change on disk: startTick becomes startSlot, duration becomes
              // lengthSlot, key becomes note and velocity becomes volume.
              savedNote.put("startSlot", note.startTick);
              savedNote.put("lengthSlot", note.duration);
              savedNote.put("note", note.key);
              savedNote.put("volume", note.velocity);
              noteList.put(savedNote);
            }
            savedSegment.put("notes", noteList);
            segmentList.put(savedSegment);
          }
          savedTrack.put("sections", segmentList);
        }
        // Save Step Tracks
        else if (track.type == Instrument.TYPE_DRUM) {
          SampleMixer sampler = (SampleMixer)track;
          // Save Samples
          JSONArray samples = new JSONArray();
          // One entry is written per voice, loaded or not, so array positions stay equal to voice
          // indices; the loader relies on that when pairing sequences with voices by index.
          for (SampleVoice voice : sampler.voices) {
            JSONObject savedSample = new JSONObject();
            if (voice.loaded) {
              savedSample.put("soundPackName", voice.folder);
              savedSample.put("audioName", voice.fileName);
              savedSample.put("category", voice.category);
              savedSample.put("volume", voice.volume);
            }
            savedSample.put("loaded", voice.loaded);
            samples.put(savedSample);
          }
          savedTrack.put("channels", samples);
          // Save Segments
          JSONArray segmentList = new JSONArray();
          for (Track segment : sampler.notes) {
            JSONObject savedSegment = new JSONObject();
            savedSegment.put("position", segment.startBar);
            savedSegment.put("length", segment.barCount);
            JSONArray chains = new JSONArray();
            // Parts are written in list order with no reference to their voice; on load part l is
            // attached to sampler.voices.get(l), so part order must follow voice order.
            for (NotePart part : ((NoteTrack)segment).parts) {
              JSONArray beatList = new JSONArray();
              // Each beat stores only its tick and velocity; the beat list of a part is a bare
              // array with no wrapping object.
              for (NoteEvent beat : part.notes) {
                JSONObject savedBeat = new JSONObject();
                savedBeat.put("positionSlot", beat.tick);
                savedBeat.put("volume", beat.velocity);
                beatList.put(savedBeat);
              }
              chains.put(beatList);
            }
            savedSegment.put("sequences", chains);
            segmentList.put(savedSegment);
          }
          savedTrack.put("sections", segmentList);
        }
        // Save Sample Instrument Tracks
        else if (track.type == Instrument.TYPE_SAMPLE) {
          SampleInstrument sample = (SampleInstrument)track;
          // For a loaded sample, isExternal records fromFile and chooses between storing a file
          // path and storing a sound-pack folder plus file name.
          if (sample.loaded) {
            savedTrack.put("isExternal", sample.fromFile);
            if (sample.fromFile) {
              savedTrack.put("filePath", sample.filePath);
            }
            else {
              savedTrack.put("soundPackName", sample.folder);
              savedTrack.put("fileName", sample.fileName);
            }
          }
          savedTrack.put("loaded", sample.loaded);
          JSONArray segmentList = new JSONArray();
          // Sample instrument segments use the same MidiTrack note layout as sound-font tracks,
          // and the loader parses both identically.
          for (Track segment : sample.notes) {
            JSONObject savedSegment = new JSONObject();
            savedSegment.put("position", segment.startBar);
            savedSegment.put("length", segment.barCount);
            JSONArray noteList = new JSONArray();
            for (Note note : ((MidiTrack)segment).notes) {
              JSONObject savedNote = new JSONObject();
              savedNote.put("startSlot", note.startTick);
              savedNote.put("lengthSlot", note.duration);
              savedNote.put("note", note.key);
              savedNote.put("volume", note.velocity);
              noteList.put(savedNote);
            }
            savedSegment.put("notes", noteList);
            segmentList.put(savedSegment);
          }
          savedTrack.put("sections", segmentList);
        }
        // Save Audio Tracks
        else if (track.type == Instrument.TYPE_AUDIO) {
          AudioFileClip audio = (AudioFileClip)track;
          // isExternal stores audio.decoded; a decoded clip records only its source path, while a
          // sound-pack clip also records the loop parameters described below.
          if (audio.ready) {
            savedTrack.put("isExternal", audio.decoded);
            if (audio.decoded) {
              savedTrack.put("audioPath", audio.sourcePath);
            }
            else {
              savedTrack.put("soundPackName", audio.folder);
              savedTrack.put("audioName", audio.fileName);
              // This track-level "tempo" holds audio.tempo and is separate from the top-level
              // bpm "tempo". It, "lengthBar" and "isLoop" are passed back to audio.load in that
              // order.
              savedTrack.put("tempo", audio.tempo);
              savedTrack.put("lengthBar", audio.loopBars);
              savedTrack.put("isLoop", audio.loop);
            }
          }
          savedTrack.put("loaded", audio.ready);
          JSONArray segmentList = new JSONArray();
          // Audio segments keep only their position and length in bars; no note data is written
          // for them.
          for (Track segment : audio.notes) {
            JSONObject savedSegment = new JSONObject();
            savedSegment.put("position", segment.startBar);
            savedSegment.put("length", segment.barCount);
            segmentList.put(savedSegment);
          }
          savedTrack.put("sections", segmentList);
        }
        // Save Volume Envelope
        JSONObject linearCurve = new JSONObject();
        // The volume, pitch and pan envelopes share one layout: an enabled "state", then clips
        // with bar position, bar length and nodes of tick position and value.
        linearCurve.put("state", track.linearCurve.enabled);
        JSONArray volumeClips = new JSONArray();
        for (Segment clip : track.linearCurve.points) {
          JSONObject savedClip = new JSONObject();
          savedClip.put("position", clip.startBar);
          savedClip.put("length", clip.barCount);
          JSONArray envelopeNodeList = new JSONArray();
          for (Point node : clip.points) {
            JSONObject envelopeNode = new JSONObject();
            envelopeNode.put("position", node.tick);
            envelopeNode.put("value", node.value);
            envelopeNodeList.put(envelopeNode);
          }
          savedClip.put("nodes", envelopeNodeList);
          volumeClips.put(savedClip);
        }
        linearCurve.put("clips", volumeClips);
        savedTrack.put("volumeEnvelope", linearCurve);
        // Save Pitch Envelope
        JSONObject pitchCurve = new JSONObject();
        // The pitch envelope is taken from curveUp, and the loader restores it into curveUp.
        pitchCurve.put("state", track.curveUp.enabled);
        JSONArray pitchClips = new JSONArray();
        for (Segment clip : track.curveUp.points) {
          JSONObject savedClip = new JSONObject();
          savedClip.put("position", clip.startBar);
          savedClip.put("length", clip.barCount);
          JSONArray pitchNodeList = new JSONArray();
          for (Point node : clip.points) {
            JSONObject envelopeNode = new JSONObject();
            envelopeNode.put("position", node.tick);
            envelopeNode.put("value", node.value);
            pitchNodeList.put(envelopeNode);
          }
          savedClip.put("nodes", pitchNodeList);
          pitchClips.put(savedClip);
        }
        pitchCurve.put("clips", pitchClips);
        savedTrack.put("pitchEnvelope", pitchCurve);
        // Save Pan Envelope
        JSONObject panCurve = new JSONObject();
        // The pan envelope is taken from curveDown, and the loader restores it into curveDown.
        panCurve.put("state", track.curveDown.enabled);
        JSONArray panClips = new JSONArray();
        for (Segment clip : track.curveDown.points) {
          JSONObject savedClip = new JSONObject();
          savedClip.put("position", clip.startBar);
          savedClip.put("length", clip.barCount);
          JSONArray panNodeList = new JSONArray();
          for (Point node : clip.points) {
            JSONObject envelopeNode = new JSONObject();
            envelopeNode.put("position", node.tick);
            envelopeNode.put("value", node.value);
            panNodeList.put(envelopeNode);
          }
          savedClip.put("nodes", panNodeList);
          panClips.put(savedClip);
        }
        panCurve.put("clips", panClips);
        savedTrack.put("panEnvelope", panCurve);

        trackList.put(savedTrack);
      }
      object.put("tracks", trackList);
    }
    catch (Exception e) {
      // The exception is only printed, and the file is left as it was.
      e.printStackTrace();
      return;
    }
    // Saving always targets the project folder, whereas loading can also read from the external
    // folder; the title must not carry the extension, since it is appended here.
    JsonFiles.save(object, AppPaths.projectFolder + title + AppPaths.projectExtension);
  }

  // ---

  public void loadProject(String title, boolean isExternal) {
    // isExternal only picks the folder; both paths append the same project extension to the title.
    String path = isExternal ? AppPaths.externalFolder + title + AppPaths.projectExtension : AppPaths.projectFolder + title + AppPaths.projectExtension;
    // execute returns at once, so no track exists yet when loadProject returns; tracks appear one
    // by one as the task publishes them.
    new LoadTask().execute(path);
  }

  // ---------------------------------------------------------------------------
  // ================== Load Task Class

  private class LoadTask extends AsyncTask<String, Instrument, Void> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Runs on the UI thread before the background work starts; the matching hideProgress is in
      // onPostExecute.
      ProjectStore.this.activity.showProgress(R.string.loading_project);
    }

    @Override
    protected Void doInBackground(String ... args) {
      // Any exception ends the whole load; tracks already added to the engine and published to the
      // activity remain, so a failure midway leaves a partial project.
      try {
        JSONObject object = JsonFiles.load(args[0]);
        int version = object.getInt("version");
        // Tempo is read with getInt, and updateSlotSize is called only after bpm has been
        // assigned.
        SoundEngine.bpm = object.getInt("tempo");
        // Refresh slot size
        SoundEngine.getInstance().updateSlotSize();
        SoundEngine.masterVolume = (float)object.getDouble("masterVolume");
        SoundEngine.loopStart = object.getInt("locatorStart");
        SoundEngine.loopEnd = object.getInt("locatorEnd");
        JSONArray trackList = object.getJSONArray("tracks");
        for (int i = 0; i < trackList.length(); i++) {
          JSONObject savedTrack = trackList.getJSONObject(i);
          // The type chooses which branch builds the track; an unknown type leaves track null, and
          // the null check below skips that entry without reading its remaining keys.
          int type = savedTrack.getInt("type");
          Instrument track = null;
          // Load Midi Tracks
          if (type == Instrument.TYPE_INSTRUMENT) {
            SoundFontInstrument midi = new SoundFontInstrument();
            // Font name, file name and bank are read only when "loaded" is true, mirroring how
            // saveProject writes them.
            if (savedTrack.getBoolean("loaded")) {
              midi.loadFont(savedTrack.getString("soundPackName"), savedTrack.getString("fileName"));
              midi.bank = savedTrack.getInt("category");
            }
            JSONArray segmentList = savedTrack.getJSONArray("sections");
            for (int j = 0; j < segmentList.length(); j++) {
              MidiTrack segment = new MidiTrack();
              JSONObject savedSegment = segmentList.getJSONObject(j);
              segment.startBar = savedSegment.getInt("position");
              segment.barCount = savedSegment.getInt("length");
              JSONArray noteList = savedSegment.getJSONArray("notes");
              for (int k = 0; k < noteList.length(); k++) {
                JSONObject savedNote = noteList.getJSONObject(k);
                int startSlot = savedNote.getInt("startSlot");
                int lengthSlot = savedNote.getInt("lengthSlot");
                int noteValue = savedNote.getInt("note");
                float volume = (float)savedNote.getDouble("volume");
                // The Note constructor takes start, length and key; velocity is assigned
                // afterwards, narrowed from double to float.
                Note note = new Note(startSlot, lengthSlot, noteValue);
                note.velocity = volume;
                segment.notes.add(note);
              }
              // updateBars is called only after all notes of the segment have been added, and
              // before the segment is handed to the instrument.
              segment.updateBars();
              midi.addNote(segment);
            }
            track = midi;
          }
          // Load Step Tracks
          else if (type == Instrument.TYPE_DRUM) {
            SampleMixer sampler = new SampleMixer();
            // Load Samples
            JSONArray channelList = savedTrack.getJSONArray("channels");
            // Voices are added in file order, so channel j becomes voice j, which the sequence
            // loop below depends on.
            for (int j = 0; j < channelList.length(); j++) {
              JSONObject savedChannel = channelList.getJSONObject(j);
              SampleVoice voice = new SampleVoice();
              if (savedChannel.getBoolean("loaded")) {
                voice.load(savedChannel.getString("soundPackName"), savedChannel.getString("audioName"));
                voice.category = savedChannel.getInt("category");
                voice.volume = (float)savedChannel.getDouble("volume");
              }
              sampler.addVoice(voice);
            }
            // Load Segments
            JSONArray segmentList = savedTrack.getJSONArray("sections");
            for (int k = 0; k < segmentList.length(); k++) {
              NoteTrack segment = new NoteTrack();
              JSONObject savedSegment = segmentList.getJSONObject(k);
              segment.startBar = savedSegment.getInt("position");
              segment.barCount = savedSegment.getInt("length");
              JSONArray chains = savedSegment.getJSONArray("sequences");
              for (int l = 0; l < chains.length(); l++) {
                // Chain l is paired with voice l by index; a file with more chains than channels
                // throws here and stops the rest of the load.
                NotePart part = new NotePart(sampler.voices.get(l));
                JSONArray beatList = chains.getJSONArray(l);
                for (int m = 0; m < beatList.length(); m++) {
                  JSONObject savedBeat = beatList.getJSONObject(m);
                  int positionSlot = savedBeat.getInt("positionSlot");
                  float volume = (float)savedBeat.getDouble("volume");
                  NoteEvent beat = new NoteEvent(positionSlot);
                  beat.velocity = volume;
                  part.notes.add(beat);
                }
                segment.parts.add(part);
                // This call sits inside the part loop, so it runs once per added part, and a
                // segment with no parts never calls it.
                segment.updateBars();
              }
              sampler.addNote(segment);
            }
            track = sampler;
          }
          // Load Sample Instrument Tracks
          else if (type == Instrument.TYPE_SAMPLE) {
            SampleInstrument sample = new SampleInstrument();
            if (savedTrack.getBoolean("loaded")) {
              // isExternal is read only for loaded samples, matching the save side, which writes
              // it only in that case.
              if (savedTrack.getBoolean("isExternal")) {
                sample.loadFile(savedTrack.getString("filePath"));
              }
              else {
                sample.loadSample(savedTrack.getString("soundPackName"), savedTrack.getString("fileName"));
              }
            }
            JSONArray segmentList = savedTrack.getJSONArray("sections");
            for (int j = 0; j < segmentList.length(); j++) {
              MidiTrack segment = new MidiTrack();
              JSONObject savedSegment = segmentList.getJSONObject(j);
              segment.startBar = savedSegment.getInt("position");
              segment.barCount = savedSegment.getInt("length");
              JSONArray noteList = savedSegment.getJSONArray("notes");
              for (int k = 0; k < noteList.length(); k++) {
                JSONObject savedNote = noteList.getJSONObject(k);
                int startSlot = savedNote.getInt("startSlot");
                int lengthSlot = savedNote.getInt("lengthSlot");
                int noteValue = savedNote.getInt("note");
                float volume = (float)savedNote.getDouble("volume");
                Note note = new Note(startSlot, lengthSlot, noteValue);
                note.velocity = volume;
                segment.notes.add(note);
              }
              segment.updateBars();
              sample.addNote(segment);
            }
            track = sample;
          }
          // Load Audio Tracks
          else if (type == Instrument.TYPE_AUDIO) {
            AudioFileClip audio = new AudioFileClip();
            if (savedTrack.getBoolean("loaded")) {
              // Files older than version 2 have no "isExternal" key for audio, so every loaded
              // clip in them goes through the sound-pack loader with stored tempo, bar length and
              // loop flag.
              if (version < 2) {
                audio.load(savedTrack.getString("soundPackName"), savedTrack.getString("audioName"), savedTrack.getInt("tempo"), savedTrack.getInt("lengthBar"), savedTrack.getBoolean("isLoop"));
                // Stretches the clip to the project tempo, as dismissing the loader does.
                audio.prepare();
              }
              else {
                if (savedTrack.getBoolean("isExternal")) {
                  // An external clip is loaded from its path alone and does not get the prepare
                  // call that sound-pack clips receive.
                  audio.loadFile(savedTrack.getString("audioPath"));
                }
                else {
                  audio.load(savedTrack.getString("soundPackName"), savedTrack.getString("audioName"), savedTrack.getInt("tempo"), savedTrack.getInt("lengthBar"), savedTrack.getBoolean("isLoop"));
                  audio.prepare();
                }
              }
            }
            JSONArray segmentList = savedTrack.getJSONArray("sections");
            for (int m = 0; m < segmentList.length(); m++) {
              // Audio segments are built as plain MidiTrack objects that carry only a start bar
              // and a bar count.
              Track segment = new MidiTrack();
              JSONObject savedSegment = segmentList.getJSONObject(m);
              segment.startBar = savedSegment.getInt("position");
              segment.barCount = savedSegment.getInt("length");
              audio.addNote(segment);
            }
            track = audio;
          }
          // Setup Track
          if (track != null) {
            // Volume and pan must be present; muteState, solo and style use opt reads with
            // defaults, so files without them still load.
            track.volume = (float)savedTrack.getDouble("volume");
            track.pan = (float)savedTrack.getDouble("pan");
            // Read back before publishProgress, because the track row draws from these fields.
            track.muteState = savedTrack.optInt("muteState", 0);
            track.soloed = savedTrack.optBoolean("solo");
            // Passing the current colorIndex as the default keeps the new track's color when
            // "style" is missing.
            track.colorIndex = savedTrack.optInt("style", track.colorIndex);
            // Setup Effectors
            JSONArray effectors = savedTrack.getJSONArray("effectors");
            // Each listed effector must have an index from 0 up to FILTER_COUNT - 1; mix and both
            // parameters are set before the slot is un-bypassed.
            for (int n = 0; n < effectors.length(); n++) {
              JSONObject effector = effectors.getJSONObject(n);
              int e = effector.getInt("index");
              track.effects[e].setMix((float)effector.getDouble("mix"));
              // For a Reverb, setSize goes through setRoomSize, mapping 0.7 to feedback 0.7 * 0.28
              // + 0.7 = 0.896 and recomputing the comb coefficients.
              track.effects[e].setSize((float)effector.getDouble("paramX"));
              track.effects[e].setDamp((float)effector.getDouble("paramY"));
              track.effects[e].setBypassed(false);
            }
            // Setup Volume Envelope
            JSONObject linearCurve = savedTrack.getJSONObject("volumeEnvelope");
            // Each envelope clip gets back-references to its track and envelope settings before
            // its nodes are read, then updateBars runs once all nodes are in place.
            track.linearCurve.enabled = linearCurve.getBoolean("state");
            JSONArray volumeClips = linearCurve.getJSONArray("clips");
            for (int p = 0; p < volumeClips.length(); p++) {
              JSONObject savedClip = volumeClips.getJSONObject(p);
              int startBar = savedClip.getInt("position");
              int barLength = savedClip.getInt("length");
              Segment clip = new Segment(startBar, barLength);
              clip.instrument = track;
              clip.settings = track.linearCurve;
              JSONArray envelopeNodeList = savedClip.getJSONArray("nodes");
              for (int q = 0; q < envelopeNodeList.length(); q++) {
                JSONObject savedNode = envelopeNodeList.getJSONObject(q);
                int position = savedNode.getInt("position");
                float value = (float)savedNode.getDouble("value");
                Point envelopeNode = new Point(position, value);
                clip.points.add(envelopeNode);
              }
              clip.updateBars();
              // Clips are appended in file order, on top of any clips the new track already holds.
              track.linearCurve.points.add(clip);
            }
            // Setup Pitch Envelope
            JSONObject pitchCurve = savedTrack.getJSONObject("pitchEnvelope");
            // Pitch envelope data goes back into curveUp, matching where saveProject read it from.
            track.curveUp.enabled = pitchCurve.getBoolean("state");
            JSONArray pitchClips = pitchCurve.getJSONArray("clips");
            for (int l = 0; l < pitchClips.length(); l++) {
              JSONObject savedClip = pitchClips.getJSONObject(l);
              int startBar = savedClip.getInt("position");
              int barLength = savedClip.getInt("length");
              Segment clip = new Segment(startBar, barLength);
              clip.instrument = track;
              clip.settings = track.curveUp;
              JSONArray pitchNodeList = savedClip.getJSONArray("nodes");
              for (int m = 0; m < pitchNodeList.length(); m++) {
                JSONObject savedNode = pitchNodeList.getJSONObject(m);
                int position = savedNode.getInt("position");
                float value = (float)savedNode.getDouble("value");
                Point envelopeNode = new Point(position, value);
                clip.points.add(envelopeNode);
              }
              clip.updateBars();
              track.curveUp.points.add(clip);
            }
            // Setup Pan Envelope
            JSONObject panCurve = savedTrack.getJSONObject("panEnvelope");
            // Pan envelope data goes back into curveDown, matching where saveProject read it from.
            track.curveDown.enabled = panCurve.getBoolean("state");
            JSONArray panClips = panCurve.getJSONArray("clips");
            for (int r = 0; r < panClips.length(); r++) {
              JSONObject savedClip = panClips.getJSONObject(r);
              int startBar = savedClip.getInt("position");
              int barLength = savedClip.getInt("length");
              Segment clip = new Segment(startBar, barLength);
              clip.instrument = track;
              clip.settings = track.curveDown;
              JSONArray panNodeList = savedClip.getJSONArray("nodes");
              for (int s = 0; s < panNodeList.length(); s++) {
                JSONObject savedNode = panNodeList.getJSONObject(s);
                int position = savedNode.getInt("position");
                float value = (float)savedNode.getDouble("value");
                Point envelopeNode = new Point(position, value);
                clip.points.add(envelopeNode);
              }
              clip.updateBars();
              track.curveDown.points.add(clip);
            }
            // Add track to sound engine
            SoundEngine.getInstance().addTrack(track);
            // Exactly one track is published per call, and onProgressUpdate reads only args[0].
            publishProgress(track);
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      // Returns null whether or not loading succeeded, so onPostExecute hides the progress
      // indicator even after a failure.
      return null;
    }

    @Override
    protected void onProgressUpdate(Instrument ... args) {
      super.onProgressUpdate(args);
      // Runs on the UI thread, once for each track published by doInBackground, in load order.
      ProjectStore.this.activity.addInstrumentView(args[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
      // Runs on the UI thread after doInBackground returns, closing the indicator opened in
      // onPreExecute.
      ProjectStore.this.activity.hideProgress();
    }

  }

}
