/*
 * Runs the main editing screen of the music app. It measures layout sizes into AppConfig, starts
 * the SoundEngine singleton, builds the reusable dialogs and wires every view's listeners. It then
 * shows either the arrangement view or one of three section editors (piano roll, drum sequencer,
 * envelope) by switching layout visibility. Most editing state lives on the engine: selectedNote,
 * selectedEvent, activeTrack and selectedDrum. This activity sets those fields before it opens a
 * dialog or menu that acts on them. Slow work runs on plain threads behind one shared progress
 * dialog, and results reach the UI through runOnUiThread or View.post. Pro-only actions check a
 * stored boolean and show a purchase prompt when it is unset.
 */
package com.tormero.midimaker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.tormero.midimaker.engine.Note;
import com.tormero.midimaker.engine.NoteEvent;
import com.tormero.midimaker.engine.NotePart;
import com.tormero.midimaker.engine.NoteTrack;
import com.tormero.midimaker.engine.SampleInstrument;
import com.tormero.midimaker.engine.SampleMixer;
import com.tormero.midimaker.engine.SampleVoice;
import com.tormero.midimaker.engine.Segment;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.SoundFontInstrument;
import com.tormero.midimaker.engine.Track;
import com.tormero.midimaker.engine.Instrument;
import com.tormero.midimaker.engine.AudioFileClip;
import com.tormero.midimaker.engine.MidiTrack;
import com.tormero.midimaker.view.ArrangeRulerScrollView;
import com.tormero.midimaker.view.ArrangeRulerView;
import com.tormero.midimaker.view.CanvasGroup;
import com.tormero.midimaker.view.DrumButtonGroup;
import com.tormero.midimaker.view.EnvelopeEditView;
import com.tormero.midimaker.view.PianoRollView;
import com.tormero.midimaker.view.PlayheadView;
import com.tormero.midimaker.view.RulerView;
import com.tormero.midimaker.view.SequenceGroup;
import com.tormero.midimaker.view.SequenceView;
import com.tormero.midimaker.view.SideKeyboard;
import com.tormero.midimaker.view.TrackGroup;
import com.tormero.midimaker.widget.CustomHorizontalScrollView;
import com.tormero.midimaker.widget.CustomVerticalScrollView;
import com.tormero.midimaker.widget.ImageToggle;
import com.tormero.midimaker.widget.SegmentControl;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;

import dialogs.AssetLoaderDialog;
import dialogs.ExportPanel;
import dialogs.FileBrowserDialog;
import dialogs.FxDialog;
import dialogs.LoginDialog;
import dialogs.SourceSelectorDialog;
import dialogs.TempoDialog;
import dialogs.TrackCreatorDialog;
import dialogs.TrackSettingDialog;
import dialogs.VolumePanelDialog;
import project.AppPaths;
import project.ErrorCallback;
import project.ProjectStore;
import project.SoundPacks;
import account.Account;

/**
 * Acts as the single listener for the engine, the arrangement canvases, the drum buttons, the
 * piano roll, the sequencer, the side keyboard, the track list and several dialogs, so most
 * interaction with the program passes through the callbacks below.
 */
public class MainActivity extends Activity implements View.OnClickListener,
        SoundEngine.EngineCallback, CanvasGroup.CanvasGroupCallback, DrumButtonGroup.DrumButtonListener,
        PianoRollView.NoteLongClickListener, SequenceView.BeatLongClickListener, SideKeyboard.KeyListener,
        TrackGroup.Callback, AssetLoaderDialog.AssetLoaderListener, FileBrowserDialog.FileSelectListener,
        LoginDialog.LoginListener, SourceSelectorDialog.SourceListener {
    /**
     * Selects which editor the shared ruler scroller drives and how many bars setSlotScale gives
     * the ruler. viewMode starts at 0 (piano roll) as the field default, and showArrangeView
     * leaves it unchanged.
     */
    private static final int MODE_PIANO_ROLL = 0;
    private static final int MODE_SEQUENCER = 1;
    private static final int MODE_ENVELOPE = 2;

    private RulerView rulerView;
    private CustomVerticalScrollView drumButtonScroller;
    private DrumButtonGroup drumButtonGroup;
    private SequenceGroup sequenceGroup;
    private CustomVerticalScrollView sideKeyboardScroller;
    private PianoRollView pianoRollView;
    private EnvelopeEditView envelopeEditView;
    private Button resetButton;
    private Button finishButton;
    private Button addDrumButton;
    private Button importMidiButton;
    private Button exportMidiButton;
    private Button pitchRangeButton;

    private TrackCreatorDialog trackCreator;
    private AssetLoaderDialog instrumentLoader;
    private FileBrowserDialog soundImporter;
    private TrackSettingDialog trackSettingDialog;
    private VolumePanelDialog volumePanelDialog;
    private FxDialog fxDialog;
    private SourceSelectorDialog sourceSelector;
    private TempoDialog settingsDialog;
    private LoginDialog loginDialog;
    private ExportPanel audioExporter;
    private ProgressDialog progressDialog;
    private ErrorCallback toaster;
    private ProjectStore projectLoader;

    /**
     * Created with the activity on the main thread, so the Runnables it posts, including
     * bannerRefresher, run on the UI thread.
     */
    private Handler handler = new Handler();
    private SharedPreferences preferences;
    /**
     * Name of the loaded project. It is saved to the "LastProject" and "LastProjectIsDemo"
     * preferences so a later launch without intent extras can reopen it.
     */
    private String currentProject;
    private boolean currentProjectIsDemo;
    /**
     * Holds one of the three MODE_ constants and is set only by the showPianoRoll, showSequencer
     * and showEnvelope methods.
     */
    private int viewMode;

    private RelativeLayout bannerContainer;
    private BannerView bannerView;
    private View arrangeLayout;
    private View arrangeActionBar;
    private View rulerLayout;
    private View pianoRollLayout;
    private View sequencerLayout;
    private View sectionActionBar;
    private ImageButton projectButton;
    private ImageButton storeButton;
    private ImageButton helpButton;
    private ImageButton saveButton;
    private ImageButton settingButton;
    private ImageToggle playButton;
    private Button addTrackButton;
    private ArrangeRulerView arrangeRulerView;
    private TrackGroup trackGroup;
    private CanvasGroup canvasGroup;
    private PlayheadView playheadView;
    private Button exportButton;
    private Button editButton;
    private Button deleteButton;
    private ToggleButton cloneButton;
    private Button slotScaleButton;
    private CustomHorizontalScrollView rulerScroller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whole pixels per tick, so that a 16-tick slot is at least min_slot_width wide.
        AppConfig.tickWidth = (getResources().getDimensionPixelSize(R.dimen.min_slot_width) + 15) / 16;
        // Example: with a min_slot_width of 40 px, tickWidth is (40 + 15) / 16 = 3, so a 16-tick
        // slot is 48 px wide, and barWidth multiplies the 3 px by the engine's ticks per bar.
        AppConfig.barWidth = AppConfig.tickWidth * SoundEngine.TICKS_PER_BAR;
        AppConfig.keyHeight = getResources().getDimensionPixelSize(R.dimen.key_height);
        AppConfig.drumButtonHeight = getResources().getDimensionPixelSize(R.dimen.drum_button_height);
        AppConfig.cellWidth = getResources().getDimensionPixelSize(R.dimen.slot_width);
        // The drum sequence grid is a fixed 64 cells wide, whatever the zoom.
        AppConfig.sequenceWidth = AppConfig.cellWidth * 64;

        // Private preferences hold the account id and credentials, the pro flag and the last
        // project opened.
        preferences = getSharedPreferences("user", MODE_PRIVATE);
        // The engine is initialised and this activity registered as its callback target before any
        // view is wired, and well before startPlayback at the end of onCreate.
        SoundEngine.getInstance().init();
        SoundEngine.getInstance().setListener(this);

        // Each dialog is built once here and reused. setListener is called only on the ones that
        // report choices back to this activity.
        toaster = new ErrorCallback(this);
        projectLoader = new ProjectStore(this);
        trackCreator = new TrackCreatorDialog(this);
        instrumentLoader = new AssetLoaderDialog(this);
        instrumentLoader.setListener(this);
        soundImporter = new FileBrowserDialog(this);
        soundImporter.setListener(this);
        trackSettingDialog = new TrackSettingDialog(this);
        volumePanelDialog = new VolumePanelDialog(this);
        fxDialog = new FxDialog(this);
        sourceSelector = new SourceSelectorDialog(this);
        sourceSelector.setListener(this);
        settingsDialog = new TempoDialog(this);
        audioExporter = new ExportPanel(this);
        loginDialog = new LoginDialog(this, toaster);
        loginDialog.setListener(this);

        // Shared by showProgress and hideProgress. It cannot be cancelled, so the user cannot
        // dismiss it while a background thread is still working.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // Keeps the display awake while the editor is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hardware volume keys on this screen adjust the music stream the engine plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_main);
        // The banner is created only for users without the pro flag. For pro users bannerContainer
        // and bannerView stay null.
        if (!isProUnlocked()) {
            bannerContainer = (RelativeLayout)findViewById(R.id.bannerContainer);
            bannerView = new BannerView(this, ADSize.BANNER,
                    "YOUR_AD_APP_ID", "YOUR_BANNER_POS_ID");
            bannerContainer.addView(bannerView);
            // Refresh is set to 0 here, and reloading is scheduled instead by bannerRefresher
            // every 25 seconds.
            bannerView.setRefresh(0);
            bannerView.setADListener(new AbstractBannerADListener() {

                @Override
                public void onADReceiv() {
                }

                @Override
                public void onNoAD(int eCode) {
                    // A failed ad load is only logged, and the next bannerRefresher run tries
                    // again.
                    Log.e("ADREPORT", "BannerNoAD eCode=" + eCode);
                }

            });
            // A zero delay runs the first load on the next main-loop pass. bannerRefresher then
            // reposts itself.
            handler.postDelayed(bannerRefresher, 0);
        }
        arrangeLayout = findViewById(R.id.arrangeLayout);
        arrangeActionBar = findViewById(R.id.arrangeActionBar);
        rulerLayout = findViewById(R.id.rulerLayout);
        pianoRollLayout = findViewById(R.id.pianoRollLayout);
        sequencerLayout = findViewById(R.id.sequencerLayout);
        sectionActionBar = findViewById(R.id.sectionActionBar);
        playButton = (ImageToggle)findViewById(R.id.playButton);
        // Play toggles sequence playback. onSequenceEnd clears the toggle when the engine reports
        // the sequence has finished.
        playButton.setToggleListener(new ImageToggle.ToggleListener() {
            @Override
            public void onToggled(ImageToggle button, boolean enabled) {
                if (enabled) {
                    SoundEngine.getInstance().startSequence();
                } else {
                    SoundEngine.getInstance().stopSequence();
                }
            }
        });
        projectButton = (ImageButton)findViewById(R.id.projectButton);
        projectButton.setOnClickListener(this);
        storeButton = (ImageButton)findViewById(R.id.storeButton);
        storeButton.setOnClickListener(this);
        // Checks a stored account id on a worker thread. An id of 0 (never logged in) skips the
        // check entirely. When the account is no longer valid, the store icon is swapped through
        // post so the change runs on the UI thread.
        new Thread() {
            @Override
            public void run() {
                int id = preferences.getInt("id", 0);
                if (id > 0) {
                    boolean valid = Account.isValid(id);
                    if (!valid) {
                        storeButton.post(new Runnable() {
                            @Override
                            public void run() {
                                storeButton.setImageResource(R.drawable.store);
                            }
                        });
                    }
                }
            }
        }.start();
        helpButton = (ImageButton)findViewById(R.id.helpButton);
        helpButton.setOnClickListener(this);
        saveButton = (ImageButton)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        settingButton = (ImageButton)findViewById(R.id.settingButton);
        settingButton.setOnClickListener(this);
        addTrackButton = (Button)findViewById(R.id.addTrackButton);
        addTrackButton.setOnClickListener(this);
        ArrangeRulerScrollView arrangeRulerScroller = (ArrangeRulerScrollView)findViewById(R.id.arrangeRulerScroller);
        // Horizontal scrolling of the arrangement ruler is copied to the canvases and the
        // playhead. The canvas keeps its current Y, so the columns stay lined up.
        arrangeRulerScroller.setRulerScrollListener(new ArrangeRulerScrollView.ScrollListener() {
            @Override
            public void onScrolled(int scrollX, int oldScrollX) {
                canvasGroup.scrollTo(scrollX, canvasGroup.getScrollY());
                playheadView.scrollTo(scrollX, 0);
            }
        });
        arrangeRulerView = (ArrangeRulerView)findViewById(R.id.arrangeRulerView);
        // Any ruler change, such as moving the playhead or a locator, redraws the playhead
        // overlay.
        arrangeRulerView.setCallback(new ArrangeRulerView.RulerCallback() {
            @Override
            public void onChanged() {
                playheadView.postInvalidate();
            }
        });
        CustomVerticalScrollView canvasScroller = (CustomVerticalScrollView)findViewById(R.id.trackGroupScroller);
        // The track list scroller's Y is mirrored into canvasGroup so each track row stays beside
        // its canvas. The canvas keeps its X from the ruler.
        canvasScroller.setVerticalScrollListener(new CustomVerticalScrollView.VerticalScrollListener() {
            @Override
            public void onScrolled(int scrollY, int oldScrollY) {
                canvasGroup.scrollTo(canvasGroup.getScrollX(), scrollY);
            }
        });
        trackGroup = (TrackGroup)findViewById(R.id.trackGroup);
        trackGroup.setCallback(this);
        canvasGroup = (CanvasGroup)findViewById(R.id.canvasGroup);
        canvasGroup.setCallback(this);
        playheadView = (PlayheadView)findViewById(R.id.playheadView);
        exportButton = (Button)findViewById(R.id.exportButton);
        exportButton.setOnClickListener(this);
        SegmentControl rulerControl = (SegmentControl)findViewById(R.id.arrangeRulerControl);
        // Segment order gives the tool indexes: 0 is playhead, 1 is locator start and 2 is locator
        // end. The chosen index is stored in AppConfig.toolMode for the ruler to read.
        int[] rulerIcons = {R.drawable.playhead, R.drawable.locator_start, R.drawable.locator_end};
        rulerControl.setIcons(rulerIcons);
        rulerControl.setSegmentListener(new SegmentControl.SegmentListener() {
            @Override
            public void onSegmentSelected(SegmentControl control, int segmentIndex) {
                AppConfig.toolMode = segmentIndex;
            }
        });
        ImageToggle loopButton = (ImageToggle)findViewById(R.id.loopButton);
        loopButton.setToggleListener(new ImageToggle.ToggleListener() {
            @Override
            public void onToggled(ImageToggle button, boolean enabled) {
                // The loop flag is a static field on SoundEngine. The ruler is redrawn so it shows
                // the new loop state.
                SoundEngine.loopEnabled = enabled;
                arrangeRulerView.invalidate();
            }
        });
        editButton = (Button)findViewById(R.id.editButton);
        editButton.setOnClickListener(this);
        cloneButton = (ToggleButton)findViewById(R.id.cloneButton);
        cloneButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While checked, AppConfig.copyOnCreate is set, and a toast tells the user whether
                // clone mode was entered or left.
                AppConfig.copyOnCreate = isChecked;
                if (isChecked) {
                    toaster.show(R.string.enter_clone);
                } else {
                    toaster.show(R.string.quit_clone);
                }
            }
        });
        deleteButton = (Button)findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(this);
        slotScaleButton = (Button)findViewById(R.id.slotScaleButton);
        slotScaleButton.setOnClickListener(this);
        rulerScroller = (CustomHorizontalScrollView)findViewById(R.id.rulerScroller);
        // One ruler scroller serves all three editors, so viewMode picks the editor whose X
        // follows it. Each editor keeps its own Y.
        rulerScroller.setHorizontalScrollListener(new CustomHorizontalScrollView.HorizontalScrollListener() {
            @Override
            public void onScrolled(int scrollX, int oldScrollX) {
                if (viewMode == MODE_SEQUENCER) {
                    sequenceGroup.scrollTo(scrollX, sequenceGroup.getScrollY());
                } else if (viewMode == MODE_PIANO_ROLL) {
                    pianoRollView.scrollTo(scrollX, pianoRollView.getScrollY());
                } else if (viewMode == MODE_ENVELOPE) {
                    envelopeEditView.scrollTo(scrollX, envelopeEditView.getScrollY());
                }
            }
        });
        rulerView = (RulerView)findViewById(R.id.rulerView);
        drumButtonScroller = (CustomVerticalScrollView)findViewById(R.id.drumButtonScroller);
        // The drum button column's vertical scroll is mirrored into the sequence grid so each
        // button stays beside its row.
        drumButtonScroller.setVerticalScrollListener(new CustomVerticalScrollView.VerticalScrollListener() {
            @Override
            public void onScrolled(int scrollY, int oldScrollY) {
                sequenceGroup.scrollTo(sequenceGroup.getScrollX(), scrollY);
            }
        });
        drumButtonGroup = (DrumButtonGroup)findViewById(R.id.drumButtonGroup);
        drumButtonGroup.setCallback(this);
        sequenceGroup = (SequenceGroup)findViewById(R.id.sequenceGroup);
        sequenceGroup.setCallback(this);
        sideKeyboardScroller = (CustomVerticalScrollView)findViewById(R.id.sideKeyboardScroller);
        // The side keyboard's vertical scroll is mirrored into the piano roll so each key lines up
        // with its pitch row.
        sideKeyboardScroller.setVerticalScrollListener(new CustomVerticalScrollView.VerticalScrollListener() {
            @Override
            public void onScrolled(int scrollY, int oldScrollY) {
                pianoRollView.scrollTo(pianoRollView.getScrollX(), scrollY);
            }
        });
        SideKeyboard sideKeyboard = (SideKeyboard)findViewById(R.id.sideKeyboard);
        sideKeyboard.setKeyboardCallback(this);
        pianoRollView = (PianoRollView)findViewById(R.id.pianoRollView);
        pianoRollView.setCallback(this);
        envelopeEditView = (EnvelopeEditView)findViewById(R.id.envelopeEditView);
        resetButton = (Button)findViewById(R.id.resetButton);
        resetButton.setOnClickListener(this);
        addDrumButton = (Button)findViewById(R.id.addDrumButton);
        addDrumButton.setOnClickListener(this);
        importMidiButton = (Button)findViewById(R.id.importMidi);
        importMidiButton.setOnClickListener(this);
        exportMidiButton = (Button)findViewById(R.id.exportMidi);
        exportMidiButton.setOnClickListener(this);
        pitchRangeButton = (Button)findViewById(R.id.pitchRangeButton);
        pitchRangeButton.setOnClickListener(this);
        finishButton = (Button)findViewById(R.id.finishButton);
        finishButton.setOnClickListener(this);

        // The activity opens on the arrangement view with the edit, clone and delete buttons
        // matched to the current selection.
        showArrangeView();
        updateButtons();
        // Playback is started before any project is loaded. Loading happens later, either on the
        // thread below or after the permission result.
        SoundEngine.getInstance().startPlayback();
        // checkStoragePermission returns true when it had to ask for access. The pack install and
        // project load then move to onRequestPermissionsResult.
        boolean needPermission = checkStoragePermission();
        if (!needPermission) {
            AppPaths.init(this);
            showProgress(R.string.installing_pack);
            new Thread() {
                @Override
                public void run() {
                    // When install returns true, the demo project is opened, recorded as the last
                    // project, and the purchase prompt is shown.
                    boolean isDemo = SoundPacks.install("EssentialEDMSounds", getAssets());
                    SoundPacks.register("EssentialEDMSounds");
                    // The progress dialog is dismissed before the project load is posted, so the
                    // load itself runs without it.
                    hideProgress();
                    if (isDemo) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentProject = "EssentialEDM-Demo";
                                currentProjectIsDemo = true;
                                projectLoader.loadProject(currentProject, currentProjectIsDemo);
                                SharedPreferences.Editor prefEditor = preferences.edit();
                                prefEditor.putString("LastProject", currentProject);
                                prefEditor.putBoolean("LastProjectIsDemo", currentProjectIsDemo);
                                prefEditor.apply();
                                showPurchasePrompt(R.string.caution);
                            }
                        });
                    } else {
                        // Otherwise the project comes from, in order: the "Project" intent extra,
                        // then (unless "IsNew" is set) the saved last project, then the demo only
                        // when the app version changed. Example: a launch with no extras, no saved
                        // project and a stored lastVersion of 0 loads the demo. A second launch of
                        // the same version with no saved project leaves the arrangement empty.
                        currentProject = getIntent().getStringExtra("Project");
                        // A project named in the intent is also written to preferences, so it
                        // becomes the fallback for the next launch.
                        if (currentProject != null) {
                            currentProjectIsDemo = getIntent().getBooleanExtra("IsDemo", false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    projectLoader.loadProject(currentProject, currentProjectIsDemo);
                                    SharedPreferences.Editor prefEditor = preferences.edit();
                                    prefEditor.putString("LastProject", currentProject);
                                    prefEditor.putBoolean("LastProjectIsDemo", currentProjectIsDemo);
                                    prefEditor.apply();
                                }
                            });
                        } else if (!getIntent().getBooleanExtra("IsNew", false)) {
                            // A project reopened from preferences is not written back, because the
                            // stored values already match.
                            currentProject = preferences.getString("LastProject", null);
                            if (currentProject != null) {
                                currentProjectIsDemo = preferences.getBoolean("LastProjectIsDemo", false);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        projectLoader.loadProject(currentProject, currentProjectIsDemo);
                                    }
                                });
                            } else if (checkVersionChanged()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentProject = "EssentialEDM-Demo";
                                        currentProjectIsDemo = true;
                                        projectLoader.loadProject(currentProject, currentProjectIsDemo);
                                        SharedPreferences.Editor prefEditor = preferences.edit();
                                        prefEditor.putString("LastProject", currentProject);
                                        prefEditor.putBoolean("LastProjectIsDemo", currentProjectIsDemo);
                                        prefEditor.apply();
                                        showPurchasePrompt(R.string.caution);
                                    }
                                });
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Only the arrangement layouts are shown. viewMode keeps the last editor mode, so the ruler
     * scroller listener still targets that editor while it is hidden.
     */
    private void showArrangeView() {
        arrangeLayout.setVisibility(View.VISIBLE);
        arrangeActionBar.setVisibility(View.VISIBLE);
        rulerLayout.setVisibility(View.GONE);
        sequencerLayout.setVisibility(View.GONE);
        pianoRollLayout.setVisibility(View.GONE);
        envelopeEditView.setVisibility(View.GONE);
        sectionActionBar.setVisibility(View.GONE);
    }

    /**
     * The piano roll shows the MIDI import and export buttons, resets zoom to 1/4, returns every
     * scroller to the origin and reloads notes from the selected section.
     */
    private void showPianoRoll() {
        viewMode = MODE_PIANO_ROLL;
        arrangeLayout.setVisibility(View.GONE);
        arrangeActionBar.setVisibility(View.GONE);
        rulerLayout.setVisibility(View.VISIBLE);
        slotScaleButton.setVisibility(View.VISIBLE);
        sequencerLayout.setVisibility(View.GONE);
        pianoRollLayout.setVisibility(View.VISIBLE);
        envelopeEditView.setVisibility(View.GONE);
        sectionActionBar.setVisibility(View.VISIBLE);
        importMidiButton.setVisibility(View.VISIBLE);
        exportMidiButton.setVisibility(View.VISIBLE);
        pitchRangeButton.setVisibility(View.GONE);
        addDrumButton.setVisibility(View.GONE);

        setSlotScale(1);
        rulerScroller.scrollTo(0, 0);
        sideKeyboardScroller.scrollTo(0, 0);
        pianoRollView.scrollTo(0, 0);
        pianoRollView.reloadNotes();

    }

    /**
     * The drum sequencer shows the add-drum button, resets zoom and scroll, and rebuilds its rows
     * from the selected section's parts.
     */
    private void showSequencer() {
        viewMode = MODE_SEQUENCER;
        arrangeLayout.setVisibility(View.GONE);
        arrangeActionBar.setVisibility(View.GONE);
        rulerLayout.setVisibility(View.VISIBLE);
        slotScaleButton.setVisibility(View.VISIBLE);
        sequencerLayout.setVisibility(View.VISIBLE);
        pianoRollLayout.setVisibility(View.GONE);
        envelopeEditView.setVisibility(View.GONE);
        sectionActionBar.setVisibility(View.VISIBLE);
        importMidiButton.setVisibility(View.GONE);
        exportMidiButton.setVisibility(View.GONE);
        pitchRangeButton.setVisibility(View.GONE);
        addDrumButton.setVisibility(View.VISIBLE);

        setSlotScale(1);
        rulerScroller.scrollTo(0, 0);
        drumButtonScroller.scrollTo(0, 0);
        sequenceGroup.scrollTo(0, 0);
        refreshSequencer();
    }

    /**
     * Called from the edit button only when selectedEvent is set, so selectedEvent.instrument is
     * read without a null check. The pitch range button appears only for TYPE_INSTRUMENT, which
     * matches the SoundFontInstrument cast in its click handler.
     */
    private void showEnvelope() {
        viewMode = MODE_ENVELOPE;
        arrangeLayout.setVisibility(View.GONE);
        arrangeActionBar.setVisibility(View.GONE);
        rulerLayout.setVisibility(View.VISIBLE);
        slotScaleButton.setVisibility(View.GONE);
        sequencerLayout.setVisibility(View.GONE);
        pianoRollLayout.setVisibility(View.GONE);
        envelopeEditView.setVisibility(View.VISIBLE);
        sectionActionBar.setVisibility(View.VISIBLE);
        importMidiButton.setVisibility(View.GONE);
        exportMidiButton.setVisibility(View.GONE);
        addDrumButton.setVisibility(View.GONE);

        if (SoundEngine.getInstance().selectedEvent.instrument.type == Instrument.TYPE_INSTRUMENT) {
            pitchRangeButton.setVisibility(View.VISIBLE);
        } else {
            pitchRangeButton.setVisibility(View.GONE);
        }
        setSlotScale(1);
        rulerScroller.scrollTo(0, 0);
        envelopeEditView.scrollTo(0, 0);
        envelopeEditView.refresh();
    }

    /**
     * Rebuilds the drum button column and the sequence grid together, one button and one row per
     * part in the same order, so row i always belongs to button i. selectedNote is cast to
     * NoteTrack, so a drum section must be selected.
     */
    private void refreshSequencer() {
        drumButtonGroup.clearButtons();
        sequenceGroup.clearViews();

        NoteTrack section = (NoteTrack)SoundEngine.getInstance().selectedNote;
        for (NotePart sequence : section.parts) {
            drumButtonGroup.addButton(sequence.source, this);
            sequenceGroup.addSequence(sequence);
        }
    }

    /**
     * Shows or hides the edit, clone and delete buttons for the current selection. A selected
     * section takes priority over a selected clip. An audio section can only be deleted, and with
     * nothing selected all three buttons are hidden.
     */
    public void updateButtons() {
        Track section = SoundEngine.getInstance().selectedNote;
        Segment clip = SoundEngine.getInstance().selectedEvent;
        if (section != null) {
            if (section.instrument.type != Instrument.TYPE_AUDIO) {
                editButton.setVisibility(View.VISIBLE);
                cloneButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
                cloneButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
            }
        } else if (clip != null) {
            editButton.setVisibility(View.VISIBLE);
            cloneButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
            cloneButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * The zoom value z labels the button "1/" + 4z, so 1, 2 and 4 read 1/4, 1/8 and 1/16. The
     * ruler gets 64 bars in the piano roll and envelope editors and 16 in the sequencer, so
     * callers set viewMode before calling.
     */
    private void setSlotScale(int zoom) {
        AppConfig.gridZoom = zoom;
        slotScaleButton.setText("1/" + zoom * 4);
        if (viewMode == MODE_PIANO_ROLL || viewMode == MODE_ENVELOPE) {
            rulerView.setBars(64);
        } else {
            rulerView.setBars(16);
        }
        // Only the piano roll reloads here, because its note layout depends on AppConfig.gridZoom.
        if (viewMode == MODE_PIANO_ROLL) {
            pianoRollView.reloadNotes();
        }
    }

    /**
     * Compares the installed versionCode with "lastVersion" in the default preferences, which are
     * separate from the "user" preferences. It stores the new code when they differ, so it returns
     * true once per version. If the package lookup fails it returns true and stores nothing.
     */
    private boolean checkVersionChanged() {
        boolean isUpdated = true;
        try {
            PackageManager packageManager = getPackageManager();
            int versionCode = packageManager.getPackageInfo(getPackageName(), 0)
                    .versionCode;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            int lastVersion = pref.getInt("lastVersion", 0);
            if (versionCode != lastVersion) {
                isUpdated = true;
                pref.edit().putInt("lastVersion", versionCode)
                        .apply();
            } else {
                isUpdated = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Registers a new track with the engine first, then adds its track button and canvas, then
     * opens a chooser so the user can pick a sound for it. A type outside the four cases creates
     * nothing.
     */
    public void addTrack(int type) {
        Instrument track = null;
        // 0: instrument, 1: drum kit, 2: sampler, 3: audio clip
        switch (type) {
            case Instrument.TYPE_INSTRUMENT:
                track = new SoundFontInstrument();
                break;
            case Instrument.TYPE_DRUM:
                track = new SampleMixer();
                break;
            case Instrument.TYPE_SAMPLE:
                track = new SampleInstrument();
                break;
            case Instrument.TYPE_AUDIO:
                track = new AudioFileClip();
                break;
        }
        if (track != null) {
            SoundEngine.getInstance().addTrack(track);
            trackGroup.addTrack(track, this);
            canvasGroup.addSectionCanvas(track);

            // Non-drum tracks become activeTrack so the source selector or asset loader acts on
            // them. Sample and audio tracks get the source selector, which can offer external
            // files, and instruments get the loader in mode 0.
            if (track.type != Instrument.TYPE_DRUM) {
                SoundEngine.getInstance().activeTrack = track;
                if (track.type == Instrument.TYPE_SAMPLE
                        || track.type == Instrument.TYPE_AUDIO) {
                    sourceSelector.show(0);
                } else {
                    instrumentLoader.open(0);
                }
            } else {
                // Load the first drum immediately
                SampleVoice firstDrum = new SampleVoice();
                ((SampleMixer)track).addVoice(firstDrum);
                // A drum track starts with one empty voice set as selectedDrum, so loader mode 1
                // assigns the chosen sample to that voice.
                SoundEngine.getInstance().selectedDrum = firstDrum;
                instrumentLoader.open(1);
            }
        }
    }

    /**
     * Adds only the track button and canvas, without calling SoundEngine.addTrack, for instruments
     * the engine already holds.
     */
    public void addInstrumentView(Instrument track) {
        trackGroup.addTrack(track, this);
        canvasGroup.addSectionCanvas(track);
    }

    /**
     * Pro-only sound replacement for activeTrack, which the caller sets first. It routes sample
     * and audio tracks to the source selector and other types to the loader, the same way addTrack
     * does.
     */
    public void loadInstrument() {
        if (isProUnlocked()) {
            Instrument track = SoundEngine.getInstance().activeTrack;
            if (track.type == Instrument.TYPE_SAMPLE || track.type == Instrument.TYPE_AUDIO) {
                sourceSelector.show(0);
            } else {
                instrumentLoader.open(0);
            }
        } else {
            showPurchasePrompt(R.string.load_instrument_sound);
        }
    }

    /**
     * Rejects an empty name with a toast. Otherwise it hides the export panel and, on a worker
     * thread, stops playback, encodes at 320 kbps for high quality or 192 kbps for normal, then
     * resets the tracks and restarts playback whether or not the export succeeded.
     */
    public void exportAudio(final String name, final boolean highQuality) {
        if ("".equals(name)) {
            toaster.show(R.string.request_name);
        } else {
            audioExporter.hide();
            showProgress(R.string.exporting);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SoundEngine.getInstance().stopPlayback();
                    int bitrate = highQuality ? 320 : 192;
                    final boolean success = SoundEngine.getInstance().exportMp3(name, bitrate);
                    SoundEngine.getInstance().resetTracks();
                    SoundEngine.getInstance().startPlayback();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                toaster.show(R.string.export_success);
                            } else {
                                toaster.show(R.string.export_failed);
                            }
                        }
                    });
                    // The progress dialog is dismissed after the result toast is posted.
                    hideProgress();
                }
            }).start();
        }
    }

    /**
     * Sets the message and shows the shared dialog. A second call while it is showing only
     * replaces the text.
     */
    public void showProgress(int resId) {
        progressDialog.setMessage(getString(resId));
        progressDialog.show();
    }

    public void hideProgress() {
        progressDialog.dismiss();
    }

    /**
     * Returns true only on API 23 or later when write storage access is missing. In that case it
     * asks for storage and phone-state permissions with request code 0, which
     * onRequestPermissionsResult handles. Below API 23 it always returns false.
     */
    private boolean checkStoragePermission() {
        boolean needAllow = false;
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                needAllow = true;
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE}, 0);
            }
        }
        return needAllow;
    }

    public void openFxDialog(int channelIndex) {
        fxDialog.open(channelIndex);
    }

    /**
     * The BPM change runs on a worker thread behind the progress dialog.
     */
    public void setTempo(final int tempo) {
        showProgress(R.string.processing);
        new Thread() {
            @Override
            public void run() {
                SoundEngine.getInstance().setBpm(tempo);
                hideProgress();
            }
        }.start();
    }

    /**
     * Reads the pro flag from the "user" preferences. It is false when never set, and is set by
     * onProUnlocked or a verified login.
     */
    private boolean isProUnlocked() {
        return preferences.getBoolean("ctft", false);
    }

    /**
     * After Account.sync it stores the pro flag, then hides the banner and cancels bannerRefresher
     * on the UI thread so no further ads load this session.
     */
    public void onProUnlocked() {
        showProgress(R.string.processing);
        new Thread() {
            @Override
            public void run() {
                Account.sync();

                SharedPreferences.Editor pref = preferences.edit();
                pref.putBoolean("ctft", true);
                pref.apply();
                pref.commit();
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerContainer.setVisibility(View.GONE);
                        handler.removeCallbacks(bannerRefresher);
                    }
                });
            }
        }.start();
    }

    /**
     * Uses a non-cancelable warning whose "reboot" button stops the engine, clears its tracks,
     * finishes the activity and ends the process.
     */
    private void showRebootDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.caution)
                .setMessage(getString(R.string.caution_msg))
                .setPositiveButton(R.string.known, null)
                .setNegativeButton(R.string.reboot_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SoundEngine.getInstance().stopPlayback();
                        SoundEngine.getInstance().clearTracks();
                        dialog.dismiss();
                        finish();
                        System.exit(0);
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Uses the given title above the pro message. The purchase button opens BuyProActivity with
     * request code 1 for a logged-in user (Account.userId > 0) and the login dialog otherwise.
     */
    private void showPurchasePrompt(int titleResId) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setMessage(getString(R.string.pro_prompt))
                .setPositiveButton(R.string.known, null)
                .setNegativeButton(R.string.purchase_pro_version, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (Account.userId > 0) {
                            Intent intent = new Intent(MainActivity.this, BuyProActivity.class);
                            startActivityForResult(intent, 1);
                        } else {
                            loginDialog.show();
                        }
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Reposts itself before loading, so the 25-second cycle continues until onDestroy or
     * onProUnlocked removes it.
     */
    private Runnable bannerRefresher = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 25000);
            bannerView.loadAD();
        }
    };

    @Override
    protected void onDestroy() {
        // Drops any pending banner reload so the handler does not run it after the activity is
        // gone.
        handler.removeCallbacks(bannerRefresher);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from showPurchasePrompt. A successful purchase result unlocks pro
        // in the same way as the login flow.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            onProUnlocked();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request code 0 comes from checkStoragePermission, and only the first result (write
        // storage) is checked. On grant it installs the pack as onCreate does but always opens the
        // demo, ignoring install's return value and the intent extras.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppPaths.init(this);
                showProgress(R.string.installing_pack);
                new Thread() {
                    @Override
                    public void run() {
                        SoundPacks.install("EssentialEDMSounds", getAssets());
                        SoundPacks.register("EssentialEDMSounds");
                        hideProgress();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentProject = "EssentialEDM-Demo";
                                currentProjectIsDemo = true;
                                projectLoader.loadProject(currentProject, currentProjectIsDemo);
                                SharedPreferences.Editor prefEditor = preferences.edit();
                                prefEditor.putString("LastProject", currentProject);
                                prefEditor.putBoolean("LastProjectIsDemo", currentProjectIsDemo);
                                prefEditor.apply();
                                showPurchasePrompt(R.string.caution);
                            }
                        });
                    }
                }.start();
            } else {
                // Without storage access the pack is never installed and no project is loaded, so
                // only a warning is shown.
                toaster.show(R.string.no_permission_warning);
            }
        }
    }

    /**
     * The menu items depend on the long-pressed view: a track button offers deletion, and a drum
     * button offers volume or channel deletion.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.trackButton) {
            menu.add(R.string.delete_track);
        } else if (v.getId() == R.id.drumButton) {
            menu.add(R.string.change_volume);
            menu.add(R.string.delete_channel);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are matched by their title text, so the three string resources must stay distinct.
        String selectedItem = item.getTitle().toString();
        if (selectedItem.equals(getString(R.string.delete_track))) {
            // activeTrack was set by onTrackLongClicked before the menu opened. The track is
            // removed from the views first, then from the engine.
            trackGroup.removeTrack(SoundEngine.getInstance().activeTrack, this);
            canvasGroup.removeTrackCanvases(SoundEngine.getInstance().activeTrack);
            SoundEngine.getInstance().removeTrack(SoundEngine.getInstance().activeTrack);
            updateButtons();
        } else if (selectedItem.equals(getString(R.string.change_volume))) {
            // selectedDrum was set by onDrumLongClick before the menu opened.
            volumePanelDialog.showVoice(SoundEngine.getInstance().selectedDrum);
        } else if (selectedItem.equals(getString(R.string.delete_channel))) {
            drumButtonGroup.removeButton(SoundEngine.getInstance().selectedDrum);
            // The voice's button and row are removed, then the voice itself is removed from the
            // selected section's SampleMixer, which assumes a drum section is selected.
            sequenceGroup.removeSequence(SoundEngine.getInstance().selectedDrum);
            ((SampleMixer)SoundEngine.getInstance().selectedNote.instrument)
                    .removeVoice(SoundEngine.getInstance().selectedDrum);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Back asks for confirmation. It then stops the engine, clears its tracks and ends the process
     * instead of returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(MainActivity.this)
            .setTitle(R.string.quit)
            .setMessage(getString(R.string.quit_warning))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SoundEngine.getInstance().stopPlayback();
                    SoundEngine.getInstance().clearTracks();
                    dialog.dismiss();
                    finish();
                    System.exit(0);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create().show();
    }

    /**
     * Tapping a drum selects it and opens the loader in drum mode (1) to replace its sample.
     */
    @Override
    public void onDrumClick(SampleVoice drum, View button) {
        SoundEngine.getInstance().selectedDrum = drum;
        instrumentLoader.open(1);
    }

    @Override
    public void onDrumLongClick(SampleVoice drum, View button) {
        // A long press selects the drum first so the context menu items act on it.
        SoundEngine.getInstance().selectedDrum = drum;
        openContextMenu(button);
    }

    @Override
    public void onInstrumentSelected(final int bank) {
        // The chosen bank number is passed to the track list to set the icon of the track being
        // edited.
        trackGroup.setTrackIcon(bank);
    }

    @Override
    public void onAudioSelected(final int index) {
        drumButtonGroup.updateIcon(index);
    }

    /**
     * Prepares activeTrack, cast to AudioFileClip, on a worker thread behind the progress dialog.
     */
    @Override
    public void onDismissed() {
        showProgress(R.string.processing);
        new Thread() {
            @Override
            public void run() {
                ((AudioFileClip)SoundEngine.getInstance().activeTrack).prepare();
                hideProgress();
            }
        }.start();
    }

    /**
     * Dispatches on the identity of the clicked view against the stored button fields.
     */
    @Override
    public void onClick(View v) {
        if (v == projectButton) {
            // Leaving for another screen asks for confirmation, then stops the engine and clears
            // its tracks before the new activity starts. This one finishes but the process keeps
            // running.
            new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.going_project)
                .setMessage(getString(R.string.quit_warning))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SoundEngine.getInstance().stopPlayback();
                        SoundEngine.getInstance().clearTracks();
                        Intent intent = new Intent(MainActivity.this, DocumentActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
        } else if (v == storeButton) {
            new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.going_store)
                .setMessage(getString(R.string.quit_warning))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SoundEngine.getInstance().stopPlayback();
                        SoundEngine.getInstance().clearTracks();
                        Intent intent = new Intent(MainActivity.this, StoreActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
        } else if (v == helpButton) {
            new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.going_tutorial)
                .setMessage(getString(R.string.quit_warning))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SoundEngine.getInstance().stopPlayback();
                        SoundEngine.getInstance().clearTracks();
                        Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
        } else if (v == saveButton) {
            // Save is pro-only. The name box is prefilled with the current project name, and the
            // name is read on a worker thread. An empty name hides the progress dialog and posts a
            // toast to the UI thread.
            if (isProUnlocked()) {
                final EditText nameInput = new EditText(this);
                if (currentProject != null) {
                    nameInput.setText(currentProject);
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.save_project)
                        .setView(nameInput)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgress(R.string.processing);
                                new Thread() {
                                    @Override
                                    public void run() {
                                        final String name = nameInput.getText().toString();
                                        if (!name.equals("")) {
                                            projectLoader.saveProject(name);
                                            hideProgress();
                                        } else {
                                            hideProgress();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    toaster.show(R.string.request_name);
                                                }
                                            });
                                        }
                                    }
                                }.start();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            } else {
                showPurchasePrompt(R.string.save_project);
            }
        } else if (v == settingButton) {
            settingsDialog.show();
        } else if (v == finishButton) {
            showArrangeView();
        } else if (v == addDrumButton) {
            // Adds a voice to the selected section's SampleMixer and makes it selectedDrum. Its
            // grid row uses section.lastPart(), the part expected to belong to the new voice, and
            // the loader opens in drum mode to pick its sample.
            NoteTrack section = (NoteTrack)SoundEngine.getInstance().selectedNote;
            SampleMixer sampler = (SampleMixer)section.instrument;
            SampleVoice newDrum = new SampleVoice();
            sampler.addVoice(newDrum);
            SoundEngine.getInstance().selectedDrum = newDrum;
            drumButtonGroup.addButton(newDrum, this);
            sequenceGroup.addSequence(section.lastPart());
            instrumentLoader.open(1);
        } else if (v == importMidiButton) {
            // MIDI import goes through the source selector in mode 2. onMidiSelected later reloads
            // the piano roll.
            sourceSelector.show(2);
        } else if (v == exportMidiButton) {
            if (isProUnlocked()) {
                final EditText nameInput = new EditText(this);
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.export_midi)
                        .setView(nameInput)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = nameInput.getText().toString();
                                if (!name.equals("")) {
                                    // selectedNote is cast to MidiTrack and written to exportDir +
                                    // name + ".mid". Only a failure is reported, and a null
                                    // selection does nothing.
                                    MidiTrack midi = (MidiTrack)SoundEngine.getInstance()
                                            .selectedNote;
                                    if (midi != null && !midi.save(AppPaths.exportDir + name + ".mid")) {
                                        toaster.show(R.string.export_failed);
                                    }
                                } else {
                                    toaster.show(R.string.request_name);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            } else {
                showPurchasePrompt(R.string.export_midi);
            }
        } else if (v == slotScaleButton) {
            // Zoom cycles only in the piano roll, 1 → 2 → 4 → 1, with labels 1/4 → 1/8 → 1/16 →
            // 1/4. In the sequencer the button is visible but ignored.
            if (viewMode == MODE_PIANO_ROLL) {
                switch (AppConfig.gridZoom) {
                case 1:
                    setSlotScale(2);
                    break;
                case 2:
                    setSlotScale(4);
                    break;
                case 4:
                    setSlotScale(1);
                    break;
                }
            }
        } else if (v == exportButton) {
            if (isProUnlocked()) {
                // Export is refused while the sequence is playing, since exportAudio stops and
                // restarts playback itself.
                if (SoundEngine.sequencing) {
                    toaster.show(R.string.request_stop_playing);
                } else {
                    audioExporter.show();
                }
            } else {
                showPurchasePrompt(R.string.export);
            }
        } else if (v == editButton) {
            // A selected section opens the piano roll for instrument or sample tracks and the
            // sequencer for drum tracks. Any other section type opens nothing. A selected clip
            // opens the envelope editor.
            if (SoundEngine.getInstance().selectedNote != null) {
                Instrument trackInfo = SoundEngine.getInstance().selectedNote.instrument;
                if (trackInfo.type == Instrument.TYPE_INSTRUMENT
                        || trackInfo.type == Instrument.TYPE_SAMPLE) {
                    showPianoRoll();
                } else if (trackInfo.type == Instrument.TYPE_DRUM) {
                    showSequencer();
                }
            } else if (SoundEngine.getInstance().selectedEvent != null) {
                showEnvelope();
            }
        } else if (v == deleteButton) {
            new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.delete_section)
                .setMessage(R.string.warning_norevert)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The canvas group removes the selection, with a section taking priority
                        // over a clip. The buttons are then refreshed.
                        Track section = SoundEngine.getInstance().selectedNote;
                        Segment clip = SoundEngine.getInstance().selectedEvent;
                        if (section != null) {
                            canvasGroup.removeSection(SoundEngine.getInstance().selectedNote);
                        } else if (clip != null) {
                            canvasGroup.removeClip(SoundEngine.getInstance().selectedEvent);
                        }
                        updateButtons();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
        } else if (v == resetButton) {
            new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.reset)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset clears the selected section's notes or the clip's envelope points,
                        // then redraws whichever editor is showing them.
                        Track section = SoundEngine.getInstance().selectedNote;
                        Segment clip = SoundEngine.getInstance().selectedEvent;
                        if (section != null) {
                            section.clearNotes();
                            if (viewMode == MODE_SEQUENCER) {
                                refreshSequencer();
                            } else if (viewMode == MODE_PIANO_ROLL) {
                                pianoRollView.reloadNotes();
                            }
                        } else if (clip != null) {
                            clip.resetPoints();
                            envelopeEditView.refresh();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
        } else if (v == addTrackButton) {
            trackCreator.show();
        } else if (v == pitchRangeButton) {
            // The button is visible only for TYPE_INSTRUMENT clips, so this cast matches the type
            // checked in showEnvelope.
            volumePanelDialog.showInstrument((SoundFontInstrument)SoundEngine.getInstance().selectedEvent.instrument);
        }
    }

    @Override
    public void onNoteLongClick(Note note) {
        // A long press on a note or a sequencer beat opens the volume panel for that single event.
        volumePanelDialog.showNote(note);
    }

    @Override
    public void onBeatLongClick(NoteEvent beat) {
        volumePanelDialog.showNoteEvent(beat);
    }

    /**
     * Keys are offset by 48 with full velocity 127. Example: key 12 plays MIDI note 60. Other
     * track types make no sound.
     */
    @Override
    public void onKeyPressed(int pitch) {
        Instrument instrumentInfo = SoundEngine.getInstance().selectedNote.instrument;
        if (instrumentInfo.type == Instrument.TYPE_INSTRUMENT) {
            ((SoundFontInstrument)instrumentInfo)
                    .noteOn(pitch + 48, 127);
        } else if (instrumentInfo.type == Instrument.TYPE_SAMPLE) {
            ((SampleInstrument)instrumentInfo)
                    .noteOn(pitch + 48, 127);
        }
    }

    /**
     * Uses the same +48 offset as onKeyPressed, so the release stops the note that the press
     * started.
     */
    @Override
    public void onKeyReleased(int pitch) {
        Instrument instrumentInfo = SoundEngine.getInstance().selectedNote.instrument;
        if (instrumentInfo.type == Instrument.TYPE_INSTRUMENT) {
            ((SoundFontInstrument)instrumentInfo)
                    .noteOff(pitch + 48);
        } else if (instrumentInfo.type == Instrument.TYPE_SAMPLE) {
            ((SampleInstrument)instrumentInfo)
                    .noteOff(pitch + 48);
        }
    }

    @Override
    public void onMidiSelected() {
        pianoRollView.reloadNotes();
    }

    /**
     * Uses postInvalidate, which can be called from any thread, to move the playhead and ruler as
     * playback advances.
     */
    @Override
    public void onSequenceSlot() {
        playheadView.postInvalidate();
        arrangeRulerView.postInvalidate();
    }

    @Override
    public void onSequenceEnd() {
        // Switches to the UI thread before clearing the play toggle.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setChecked(false);
            }
        });
    }

    /**
     * The selection can change when a canvas scroll starts or ends, so the buttons are refreshed
     * at both points.
     */
    @Override
    public void onScrollBegin() {
        updateButtons();
    }

    @Override
    public void onScrollEnd() {
        updateButtons();
    }

    @Override
    public void onTrackClicked(Instrument track) {
        // A tap makes the track active so the settings dialog edits it.
        SoundEngine.getInstance().activeTrack = track;
        trackSettingDialog.show();
    }

    @Override
    public void onTrackLongClicked(Instrument track, View trackButton) {
        // A long press makes the track active before the menu opens, because "delete track" acts
        // on activeTrack.
        SoundEngine.getInstance().activeTrack = track;
        openContextMenu(trackButton);
    }

    @Override
    public void onEnvelopeChanged(Instrument trackInfo) {
        // The track's envelope canvas is redrawn, and the buttons are refreshed since the selected
        // clip may have changed.
        canvasGroup.refreshEnvelope(trackInfo);
        updateButtons();
    }

    @Override
    public void onEnvelopeShown(Instrument trackInfo) {
        // Showing or hiding a track's envelope adds or removes its envelope canvas in the
        // arrangement.
        canvasGroup.addEnvelopeCanvas(trackInfo);
    }

    @Override
    public void onEnvelopeHidden(Instrument trackInfo) {
        canvasGroup.removeEnvelopeCanvas(trackInfo);
    }

    @Override
    public void onFilePicked(final String path) {
        showProgress(R.string.processing);
        new Thread() {
            @Override
            public void run() {
                // The picked file is loaded into activeTrack, cast to AudioFileClip, on a worker
                // thread, and the result is toasted on the UI thread.
                final boolean loaded = ((AudioFileClip)SoundEngine.getInstance().activeTrack)
                        .loadFile(path);
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toaster.show(loaded ? R.string.import_success : R.string.import_failed);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onPackChanged() {
        // Switching packs needs the store screen, so the same confirm, stop and clear sequence as
        // the store button runs first.
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.going_store)
                .setMessage(getString(R.string.quit_warning))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SoundEngine.getInstance().stopPlayback();
                        SoundEngine.getInstance().clearTracks();
                        Intent intent = new Intent(MainActivity.this, StoreActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    @Override
    public void onSoundPackChosen(int soundType) {
        // A pack source opens the asset loader in the requested mode for every user. A device
        // source is pro-only.
        instrumentLoader.open(soundType);
    }

    @Override
    public void onExternalChosen(int soundType) {
        if (isProUnlocked()) {
            soundImporter.open(soundType);
        } else {
            showPurchasePrompt(R.string.import_from_device);
        }
    }

    /**
     * Logs in on a worker thread. A positive Account.userId counts as success, and the id, email
     * and password are then stored. A verified account also sets the pro flag, but the banner
     * stays until the next onCreate reads it.
     */
    @Override
    public void onLogin(final String email, final String password) {
        showProgress(R.string.processing);
        new Thread() {
            @Override
            public void run() {
                Account.login(email, password);
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Account.userId > 0) {
                            SharedPreferences.Editor pref = preferences.edit();
                            pref.putInt("id", Account.userId);
                            pref.putString("email", email);
                            pref.putString("password", password);
                            pref.apply();
                            toaster.show(R.string.login_success);
                        } else {
                            toaster.show(R.string.login_failed);
                        }
                        if (Account.verified) {
                            SharedPreferences.Editor pref = preferences.edit();
                            pref.putBoolean("ctft", true);
                            pref.apply();
                            pref.commit();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Works like onLogin but without the verified check, so registering never sets the pro flag.
     */
    @Override
    public void onRegister(final String email, final String password) {
        showProgress(R.string.processing);
        new Thread() {
            @Override
            public void run() {
                Account.register(email, password);
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Account.userId > 0) {
                            SharedPreferences.Editor pref = preferences.edit();
                            pref.putInt("id", Account.userId);
                            pref.putString("email", email);
                            pref.putString("password", password);
                            pref.apply();
                            pref.commit();
                            toaster.show(R.string.login_success);
                        } else {
                            toaster.show(R.string.login_failed);
                        }
                    }
                });
            }
        }.start();
    }

}
