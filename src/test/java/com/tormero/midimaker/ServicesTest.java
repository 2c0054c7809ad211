/*
 * Drives MainActivity under Robolectric to check how the ad banner, the login dialog and the pro
 * purchase respond to the "ctft" preference and to the static Account fields. Each test starts the
 * activity through TestApp.start. It then clicks views, delivers activity results or advances the
 * main looper, and reads back the "user" shared preferences. The helpers chain together: openLogin
 * calls purchasePro and takes the dialog that follows, and submit fills that dialog and waits for
 * the toast it answers with. tearDown stops the engine so no track or render thread reaches the
 * next test.
 */
package com.tormero.midimaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.base.bj.trpayjar.TrPayAcitivity;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;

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

import java.time.Duration;

import account.Account;

/** The ad banner, sign-in and pay stand-ins as MainActivity uses them, behind the pro lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ServicesTest {
    private MainActivity main;
    /**
     * The "user" preferences file; the tests seed and assert on its keys "ctft", "id", "email" and
     * "password".
     */
    private SharedPreferences prefs;
    /**
     * Counts banner ads received through the listener in bannerShowsAndRefreshesUntilPaid; JUnit
     * builds a new instance per test, so it starts at 0.
     */
    private int ads;

    @Before
    public void setUp() {
        // Account.userId is static and so outlives a test within the JVM; resetting it puts every
        // test in the signed-out state.
        Account.userId = 0;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /**
     * While not pro, child 0 of this container is the BannerView; with "ctft" set before start it
     * has no children.
     */
    private ViewGroup banner() {
        return (ViewGroup) main.findViewById(R.id.bannerContainer);
    }

    private void refresh() {
        // Moves the main looper's clock 25 seconds ahead so any scheduled banner refresh in that
        // window fires; bannerShowsAndRefreshesUntilPaid expects exactly one ad per window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
    }

    /** Opens the purchase prompt from the locked save button and answers "purchase pro". */
    private void purchasePro() {
        // The save button is locked without pro, so this click opens the purchase prompt instead
        // of saving.
        main.findViewById(R.id.saveButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Lets the work posted by the answer run, which is the login dialog when signed out or the
        // BuyProActivity start when signed in.
        ShadowLooper.idleMainLooper();
    }

    /** Fills the login dialog (switchMode: login <-> register first) and submits it; waits for the toast that answers. */
    private String submit(Dialog login, boolean switchMode, String mail, String password, String confirm) throws Exception {
        if (switchMode) login.findViewById(R.id.loginSwitchLabel).performClick();
        ((EditText) login.findViewById(R.id.mailBox)).setText(mail);
        ((EditText) login.findViewById(R.id.passwordBox)).setText(password);
        ((EditText) login.findViewById(R.id.confirmPswdBox)).setText(confirm);
        // The toast count is taken before the click so that a repeated message, such as two
        // field_empty answers in a row, still counts as a new toast.
        final int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.loginButton).performClick();
        // waitFor polls at most 200 times, 50 ms apart; if no toast appears the previous toast's
        // text is returned.
        TestApp.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    private Dialog openLogin() {
        purchasePro();
        // The login dialog is whatever dialog purchasePro leaves on top.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void bannerShowsAndRefreshesUntilPaid() throws Exception {
        main = TestApp.start(null);
        BannerView view = (BannerView) banner().getChildAt(0);
        assertEquals(View.VISIBLE, banner().getVisibility());
        view.setADListener(new AbstractBannerADListener() {
            public void onADReceiv() { ads++; }
            public void onNoAD(int errorCode) { }
        });
        refresh();
        assertEquals(1, ads);
        // Request code 1 with RESULT_OK is the paid result; MainActivity then hides the banner and
        // sets "ctft".
        shadowOf(main).callOnActivityResult(1, Activity.RESULT_OK, null);
        TestApp.waitFor(() -> banner().getVisibility() == View.GONE);
        assertTrue(prefs.getBoolean("ctft", false));
        assertEquals(View.GONE, banner().getVisibility());
        // A second 25-second window brings no new ad, so the count stays at 1 once the banner is
        // gone.
        refresh();
        assertEquals(1, ads);
    }

    @Test
    public void noBannerWhenPro() {
        // commit writes synchronously, so onCreate already sees the flag and never adds a banner
        // view.
        prefs.edit().putBoolean("ctft", true).commit();
        main = TestApp.start(null);
        assertEquals(0, banner().getChildCount());
    }

    @Test
    public void loginDialogRefusesThenRegisterAndLoginStoreTheId() throws Exception {
        main = TestApp.start(null);
        Dialog login = openLogin();
        // Empty password, then empty mail, both give field_empty; switching to register with "pw1"
        // against "pw2" gives confirm_password_failed.
        assertEquals(main.getString(R.string.field_empty), submit(login, false, "a@b.c", "", ""));
        assertEquals(main.getString(R.string.field_empty), submit(login, false, "", "pw1", ""));
        assertEquals(main.getString(R.string.confirm_password_failed), submit(login, true, "a@b.c", "pw1", "pw2"));
        assertTrue(login.isShowing());
        // Every refusal keeps the same dialog open, with no new dialog and no user id.
        assertSame(login, ShadowDialog.getLatestDialog());
        assertEquals(0, Account.userId);
        // The earlier switch left the dialog in register mode, so switchMode is false here;
        // registering stores id, email and password.
        assertEquals(main.getString(R.string.login_success), submit(login, false, "a@b.c", "pw1", "pw1")); // registers: the mode stays
        int id = prefs.getInt("id", 0);
        assertTrue(id > 0);
        assertEquals("a@b.c", prefs.getString("email", null));
        assertEquals("pw1", prefs.getString("password", null));
        // Clearing the id and preferences signs out, so openLogin shows a new dialog in login
        // mode.
        Account.userId = 0;
        prefs.edit().clear().commit();
        // A wrong password fails and stores nothing.
        assertEquals(main.getString(R.string.login_failed), submit(openLogin(), false, "a@b.c", "pw2", ""));
        assertEquals(0, Account.userId);
        assertEquals(0, prefs.getInt("id", 0));
        // The right password signs in again under the same id that registration stored.
        assertEquals(main.getString(R.string.login_success), submit(openLogin(), false, "a@b.c", "pw1", ""));
        assertEquals(id, prefs.getInt("id", 0));
        // Signing in alone grants no pro: neither Account.verified nor "ctft" changes.
        assertFalse(Account.verified);
        assertFalse(prefs.getBoolean("ctft", false));
    }

    @Test
    public void registerThenBuyProEndsUnpaid() throws Exception {
        main = TestApp.start(null);
        // Registering first makes the next purchasePro start BuyProActivity for a result instead
        // of showing the login dialog.
        submit(openLogin(), true, "a@b.c", "pw1", "pw1");
        purchasePro();
        ShadowActivity.IntentForResult offer = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BuyProActivity.class.getName(), offer.intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the offer and the pay activity are
        // built by hand from the captured intents.
        BuyProActivity buy = Robolectric.buildActivity(BuyProActivity.class, offer.intent).setup().get();
        buy.findViewById(R.id.buyButton).performClick();
        Intent pay = shadowOf(buy).getNextStartedActivity();
        assertEquals(TrPayAcitivity.class.getName(), pay.getComponent().getClassName());
        Robolectric.buildActivity(TrPayAcitivity.class, pay).setup();
        ShadowLooper.idleMainLooper();
        // The offer stays open while the pay activity runs.
        assertFalse(buy.isFinishing());
        buy.onBackPressed();
        // Backing out sets the offer's result code, which is handed back to MainActivity with the
        // original intent; the user stays unpaid and the banner stays visible.
        shadowOf(main).receiveResult(offer.intent, shadowOf(buy).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        assertFalse(Account.verified);
        assertFalse(prefs.getBoolean("ctft", false));
        assertEquals(View.VISIBLE, banner().getVisibility());
    }
}
