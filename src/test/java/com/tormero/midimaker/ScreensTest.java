/*
 * Robolectric tests of the screens that MainActivity starts: the document list, the pack store,
 * the tutorial and the pro purchase. open taps a MainActivity button, confirms the leave alert,
 * checks which activity the tap started and builds it with that intent. tap clicks a list row and
 * returns the activity it started, or null. The purchase tests share Account.userId, which setUp
 * resets to 0 before each test, and buyIntent, which openBuyPro stores so paidResultUnlocksPro can
 * hand the result back to MainActivity.
 */
package com.tormero.midimaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.widget.HorizontalSlider;
import com.tormero.midimaker.widget.NoScrollViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import account.Account;
import com.base.bj.trpayjar.TrPayAcitivity;
import callback.PayCallback;
import garbelor.GarbeLorManager;
import project.AppPaths;
import project.SoundPacks;

/** The four screens MainActivity starts: projects, pack store, tutorial and the pro purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ScreensTest {
    /**
     * The bundled pack, which the store lists as installed until its folder is deleted.
     */
    private static final String PACK = "EssentialEDMSounds";
    private MainActivity main;
    /**
     * Set by openBuyPro and delivered back to MainActivity with the purchase result.
     */
    private Intent buyIntent;

    @Before
    public void setUp() {
        // Account.userId is static and outlives a test; the purchase tests treat values above 0 as
        // a registered account.
        Account.userId = 0;
    }

    @After
    public void tearDown() {
        // One test sets this property, and it is cleared so later tests get ShadowMediaPlayer's
        // default behaviour.
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        TestApp.stop();
    }

    private static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View v, int action, float x) {
        // Touches land at the view's vertical middle, at the given x.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void answer(int which) {
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(which));
    }

    /** Taps a MainActivity button, confirms leaving, and builds the screen it starts. */
    private <T extends Activity> T open(int buttonId, Class<T> screen) {
        click(main.findViewById(buttonId));
        // Leaving MainActivity first asks for confirmation; the positive button accepts.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
        return rows;
    }

    private static Intent tap(Activity screen, ListView list, int row) {
        // A real row view is built and passed, so the click handler gets the view it expects.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
        // Returns null when the tap started no activity.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static int tracks() {
        return SoundEngine.getInstance().tracks.size();
    }

    @Test
    public void savedProjectReopensFromDocuments() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit().putBoolean("ctft", true).commit();
        main = TestApp.start(null);
        click(main.findViewById(R.id.saveButton));
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)shadowOf(save).getView()).setText("Mine");
        answer(DialogInterface.BUTTON_POSITIVE);
        final File saved = new File(AppPaths.projectFolder + "Mine.json");
        // The save runs in the background, so the test waits for the JSON file to appear.
        TestApp.waitFor(saved::exists);

        DocumentActivity documents = open(R.id.projectButton, DocumentActivity.class);
        ListView list = documents.findViewById(R.id.documentList);
        Intent reopen = tap(documents, list, rows(list).indexOf("Mine"));
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("Mine", reopen.getStringExtra("Project"));
        // IsDemo defaults to true here, so only an explicit false passes.
        assertFalse(reopen.getBooleanExtra("IsDemo", true));
        assertTrue(documents.isFinishing());
        // The engine holds no tracks until the reopen intent starts MainActivity again, which
        // loads all 4.
        assertEquals(0, tracks());
        TestApp.start(reopen);
        assertEquals(4, tracks());
        // Starting from the intent records the project as "LastProject".
        assertEquals("Mine", main.getSharedPreferences("user", Context.MODE_PRIVATE).getString("LastProject", null));
    }

    @Test
    public void documentsListDemosAndSongsAndNewProject() throws Exception {
        main = TestApp.start(null);
        File song = new File(AppPaths.exportDir + "Tune.mp3");
        assertTrue(song.createNewFile());
        // A ".mid" in the export folder is not listed; only the MP3 appears as a song.
        new File(AppPaths.exportDir + "Tune.mid").createNewFile();
        // Gives the shadow MediaPlayer a 1000 ms song at that path so it can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        DocumentActivity documents = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        ListView list = documents.findViewById(R.id.documentList);
        assertEquals(Arrays.asList("New project", "EssentialEDM-Demo (demo)", "Tune (song)"), rows(list));

        // Tapping a song starts no activity and opens a player dialog instead.
        assertNull(tap(documents, list, 2));
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        // a seek drag that is cancelled ends: a later press off the knob moves nothing
        HorizontalSlider seek = player.findViewById(R.id.playSlider);
        int w = seek.getWidth(), h = seek.getHeight();
        // Drawing once into a bitmap lets the slider lay out its knob before the touches.
        seek.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        // The press at x = h/2 lands on the knob at the left end; the drag to w/2 is then
        // cancelled.
        touch(seek, MotionEvent.ACTION_DOWN, h / 2);
        touch(seek, MotionEvent.ACTION_MOVE, w / 2);
        touch(seek, MotionEvent.ACTION_CANCEL, w / 2);
        float held = seek.getValue();
        // A later press at the right edge, off the knob, followed by a move must leave the value
        // where the cancel left it.
        touch(seek, MotionEvent.ACTION_DOWN, w - 1);
        touch(seek, MotionEvent.ACTION_MOVE, w / 4);
        assertEquals(held, seek.getValue(), 0);
        player.dismiss();
        ShadowLooper.idleMainLooper();
        // an unreadable song is not played, and MediaPlayer is not driven from its idle state
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        // Setting this path as data source now throws IOException, so the song cannot be played.
        ShadowMediaPlayer.addException(DataSource.toDataSource(song.getPath()), new IOException("unreadable"));
        assertNull(tap(documents, list, 2));
        // The tap neither starts an activity nor shows the player again.
        assertFalse(player.isShowing());
        Intent demo = tap(documents, list, 1);
        assertEquals("EssentialEDM-Demo", demo.getStringExtra("Project"));
        assertTrue(demo.getBooleanExtra("IsDemo", false));
        Intent fresh = tap(documents, list, 0);
        // The "New project" row sends IsNew, and MainActivity then starts with no tracks.
        assertTrue(fresh.getBooleanExtra("IsNew", false));
        TestApp.stop();
        TestApp.start(fresh);
        assertEquals(0, tracks());
    }

    @Test
    public void storeInstallsPack() throws Exception {
        main = TestApp.start(null);
        StoreActivity store = open(R.id.storeButton, StoreActivity.class);
        // With the pack present, its only row reads "(installed)".
        assertEquals(Arrays.asList(PACK + " (installed)"), rows((ListView)store.findViewById(R.id.packList)));

        File dir = new File(AppPaths.samplesDir + PACK);
        // The pack folder is deleted so the store offers it for install.
        assertTrue(deleteTree(dir));
        store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        ListView list = store.findViewById(R.id.packList);
        assertEquals(Arrays.asList(PACK + " (tap to install)"), rows(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final StoreActivity installing = store;
        // Installing runs in the background and finishes the store when done.
        TestApp.waitFor(installing::isFinishing);
        assertTrue(installing.isFinishing());
        // The install restores the pack's manifest, lists the pack in SoundPacks.packOrder, and
        // returns to MainActivity.
        assertTrue(new File(dir, "manifest").exists());
        assertTrue(Arrays.asList(SoundPacks.packOrder()).contains(PACK));
        assertEquals(MainActivity.class.getName(),
                shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Deletes children depth first. Only the root's delete result is returned, and that fails if
     * any child could not be removed.
     */
    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        return file.delete();
    }

    @Test
    public void tutorialPagesAdvanceToDone() {
        main = TestApp.start(null);
        TutorialActivity tutorial = open(R.id.helpButton, TutorialActivity.class);
        // the finished MainActivity, once destroyed, reloads no more ads
        TestApp.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A zero next-task time means nothing is left scheduled, so no ad reload outlives the
        // activity.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        NoScrollViewPager pager = tutorial.findViewById(R.id.tutorialPager);
        Button next = tutorial.findViewById(R.id.nextButton);
        int pages = pager.getAdapter().getCount();
        assertTrue(pages > 1);
        // Every page before the last shows "Next", and each click moves the pager one page
        // forward.
        for (int page = 1; page < pages; page++) {
            assertEquals("Next", next.getText().toString());
            click(next);
            assertEquals(page, pager.getCurrentItem());
        }
        // The last page shows "Done", and clicking it finishes the tutorial and starts
        // MainActivity.
        assertEquals("Done", next.getText().toString());
        assertFalse(tutorial.isFinishing());
        click(next);
        assertTrue(tutorial.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    /** From the first start's prompt: register in the login dialog, ask again, buy; the pay page answers unpaid. */
    @Test
    public void purchaseEndsUnpaidAndStaysLocked() throws Exception {
        main = TestApp.start(null);
        // The first start shows a prompt; its negative button opens the login dialog.
        answer(DialogInterface.BUTTON_NEGATIVE);
        Dialog login = ShadowDialog.getLatestDialog();
        // The switch label puts the dialog into registration, which shows the confirm-password
        // box.
        click(login.findViewById(R.id.loginSwitchLabel));
        ((EditText)login.findViewById(R.id.mailBox)).setText("a@b.c");
        ((EditText)login.findViewById(R.id.passwordBox)).setText("pw");
        ((EditText)login.findViewById(R.id.confirmPswdBox)).setText("pw");
        click(login.findViewById(R.id.loginButton));
        // Registration completes in the background, so the test waits for userId to become
        // positive.
        TestApp.waitFor(() -> Account.userId > 0);
        assertTrue(Account.userId > 0);

        BuyProActivity buyPro = openBuyPro();
        click(buyPro.findViewById(R.id.buyButton));
        Intent pay = shadowOf(buyPro).getNextStartedActivity();
        assertEquals(TrPayAcitivity.class.getName(), pay.getComponent().getClassName());
        // Building the pay activity returns an unpaid result, so BuyProActivity shows
        // buy_pro_failed and stays open.
        Robolectric.buildActivity(TrPayAcitivity.class, pay).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(buyPro.getString(R.string.buy_pro_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(buyPro.isFinishing());
        // Pro stays off and the ad banner stays visible.
        assertFalse(main.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("ctft", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bannerContainer).getVisibility());
    }

    /** Only a paid result (made here by test code) answers RESULT_OK, which unlocks pro in MainActivity. */
    @Test
    public void paidResultUnlocksPro() throws Exception {
        main = TestApp.start(null);
        // Registers directly, so openBuyPro has an account and goes straight to BuyProActivity.
        Account.register("a@b.c", "pw");
        BuyProActivity buyPro = openBuyPro();
        click(buyPro.findViewById(R.id.buyButton));
        // Calls the pay callback with RESULT_PAID, the only result that makes BuyProActivity
        // finish with RESULT_OK.
        GarbeLorManager.getInstance(buyPro).getPayCallback().onPayResult(buyPro, PayCallback.RESULT_PAID, "");
        assertTrue(buyPro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(buyPro).getResultCode());
        // Hands RESULT_OK back to MainActivity under the stored intent, as if the purchase screen
        // had returned.
        shadowOf(main).receiveResult(buyIntent, Activity.RESULT_OK, null);
        final View banner = main.findViewById(R.id.bannerContainer);
        // Unlocking runs in the background; it hides the banner and sets "ctft" to true.
        TestApp.waitFor(() -> banner.getVisibility() == View.GONE);
        assertTrue(main.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("ctft", false));
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** A locked save asks to buy pro; with an account the purchase opens BuyProActivity for result 1. */
    private BuyProActivity openBuyPro() {
        // Save is locked, so it shows the buy prompt; the negative button is the buy choice.
        click(main.findViewById(R.id.saveButton));
        answer(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // BuyProActivity is started for result with request code 1.
        assertEquals(1, started.requestCode);
        buyIntent = started.intent;
        assertEquals(BuyProActivity.class.getName(), buyIntent.getComponent().getClassName());
        return Robolectric.buildActivity(BuyProActivity.class, buyIntent).setup().get();
    }
}
