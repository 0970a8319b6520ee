package com.bellera;

import static com.bellera.Backend.await;
import static com.bellera.Backend.click;
import static com.bellera.Backend.client;
import static com.bellera.Backend.assertDialog;
import static com.bellera.Backend.newPhone;
import static com.bellera.Backend.next;
import static com.bellera.Backend.open;
import static com.bellera.Backend.server;
import static com.bellera.Backend.toast;
import static com.bellera.Backend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bellera.buyer.BaseActivity;
import com.bellera.buyer.LoginActivity;
import com.bellera.buyer.MainActivity;
import com.bellera.buyer.MainMenuActivity;
import com.bellera.buyer.ProfileActivity;
import com.bellera.buyer.R;
import com.bellera.buyer.RecoveryActivity;
import com.bellera.buyer.RegistrationActivity;
import com.bellera.dialog.FbLoginDialog;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.service.WebSocketService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J3 to J12: logging in, registering, recovering and keeping the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        client().setFirstEnter(false);
    }

    private static LoginActivity logInWith(String phone, String password) throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.editMyCode, "+1");
        type(login, R.id.editMyNumber, phone);
        type(login, R.id.password, password);
        click(login, R.id.email_sign_in_button);
        return login;
    }

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        String phone = newPhone();
        String uid = server.createUser("+1", phone, "secret", "Ann Lee", null);
        next(logInWith(phone, "secret"), MainActivity.class);
        assertEquals(uid, client().getClientUid());
    }

    @Test
    public void loginRefusals() throws Exception {
        String phone = newPhone();
        server.createUser("+1", phone, "secret", "Ann Lee", null);
        logInWith(phone, "wrong");
        assertDialog("Wrong phone number or password");

        LoginActivity login = logInWith("", "secret");
        assertEquals(login.getString(R.string.register_error_phone), ShadowToast.getTextOfLatestToast());

        // An account made through Facebook has no password.
        System.setProperty("facebook.id", "fb-" + phone);
        String fbPhone = newPhone();
        login = open(LoginActivity.class);
        click(login, R.id.fb_login_button);
        fillFacebookDialog(login, fbPhone);
        next(login, MainActivity.class);
        logInWith(fbPhone, "anything");
        assertDialog(login.getString(R.string.error_user_from_fb));
        System.clearProperty("facebook.id");
    }

    /** Waits for the phone-and-referrer dialog, fills it with the number and referrer 888, sends it. */
    private static DialogFragment fillFacebookDialog(final LoginActivity login, String phone) throws Exception {
        await("the phone dialog", new Callable<Boolean>() {
            public Boolean call() {
                return login.getSupportFragmentManager().findFragmentByTag("FbLoginDialog") != null;
            }
        });
        DialogFragment fragment = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("FbLoginDialog");
        View dialog = fragment.getView();
        ((TextView) dialog.findViewById(R.id.editMyCode)).setText("+1");
        ((TextView) dialog.findViewById(R.id.editMyNumber)).setText(phone);
        ((TextView) dialog.findViewById(R.id.editRefNumber)).setText("888");
        ((CheckBox) dialog.findViewById(R.id.cbPolice)).setChecked(true);
        dialog.findViewById(R.id.btnOk).performClick();
        return fragment;
    }

    @Test
    public void logInWithFacebook() throws Exception {
        String phone = newPhone();
        System.setProperty("facebook.id", "fb-" + phone);
        System.setProperty("facebook.name", "Bo Chen");
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.fb_login_button);
        DialogFragment dialog = fillFacebookDialog(login, phone);
        next(login, MainActivity.class);
        assertEquals("Bo Chen", server.user("+1" + phone).fullName);
        // The dismissed dialog hears no more of the referrer lookups.
        assertFalse(Backend.listens(dialog, FbLoginDialog.class, "receiver"));
        String uid = client().getClientUid();

        // The known identity lands on Main at once.
        client().setClientUid("");
        login = open(LoginActivity.class);
        click(login, R.id.fb_login_button);
        next(login, MainActivity.class);
        assertEquals(uid, client().getClientUid());
        System.clearProperty("facebook.id");
        System.clearProperty("facebook.name");
    }

    private static RegistrationActivity fillRegistration(String phone, String referrer) throws Exception {
        RegistrationActivity reg = open(RegistrationActivity.class);
        type(reg, R.id.editMyCode, "+1");
        type(reg, R.id.editMyNumber, phone);
        type(reg, R.id.editRefCode, "+1");
        type(reg, R.id.editRefNumber, referrer);
        type(reg, R.id.reg_password, "pass1234");
        type(reg, R.id.reg_password2, "pass1234");
        type(reg, R.id.reg_email, "cy@mail.example");
        type(reg, R.id.reg_fullname, "Cy Dorn");
        ((CheckBox) reg.findViewById(R.id.cbPolice)).setChecked(true);
        ((CheckBox) reg.findViewById(R.id.cbAge)).setChecked(true);
        click(reg, R.id.email_sign_in_button);
        return reg;
    }

    /** Types the code into the SMS dialog and confirms it. */
    private static void enterSmsCode(String code) throws Exception {
        await("the code dialog", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView() != null;
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(code);
        Backend.answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void registerWithSmsConfirmation() throws Exception {
        String phone = newPhone();
        RegistrationActivity reg = fillRegistration(phone, "888");
        enterSmsCode(waitForSms(phone));
        next(reg, MainActivity.class);
        assertEquals(server.user("+1" + phone).uid, client().getClientUid());
        assertEquals("pass1234", server.user("+1" + phone).password);
    }

    private static String waitForSms(final String phone) throws Exception {
        await("the SMS", new Callable<Boolean>() {
            public Boolean call() {
                return server.lastSms("+1" + phone) != null;
            }
        });
        return server.lastSms("+1" + phone);
    }

    @Test
    public void registrationRefusals() throws Exception {
        String phone = newPhone();
        RegistrationActivity reg = fillRegistration(phone, "888");
        String code = waitForSms(phone);
        enterSmsCode(code.equals("0000") ? "1111" : "0000");
        await("the incorrect-code dialog", new Callable<Boolean>() {
            public Boolean call() {
                View title = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getCustomTitleView();
                return title != null && ((TextView) title).getText().toString().equals("Incorrect code");
            }
        });
        assertNull(server.user("+1" + phone));

        String member = newPhone();
        server.createUser("+1", member, "secret", "Di Eng", null);
        reg = fillRegistration(member, "888");
        assertDialog(reg.getString(R.string.already_exist));
        Backend.answer(AlertDialog.BUTTON_POSITIVE);
        Intent login = shadowOf(reg).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("+1" + member, login.getStringExtra("PHONE_NUMBER"));
    }

    @Test
    public void aRefusedRegistrationConfirmsAChangedNumberAnew() throws Exception {
        // The number is taken while its code is entered; another number is confirmed by SMS anew.
        String phone = newPhone();
        RegistrationActivity reg = fillRegistration(phone, "888");
        String code = waitForSms(phone);
        server.createUser("+1", phone, "secret", "Em Fu", null);
        enterSmsCode(code);
        assertDialog(reg.getString(R.string.error_203_e1, "2031"));
        String other = newPhone();
        type(reg, R.id.editMyNumber, other);
        click(reg, R.id.email_sign_in_button);
        waitForSms(other);
        assertDialog(reg.getString(R.string.enter_confirmation_code));

        // A refusal whose message is text, not a code, shows that text.
        BroadCastHelper.sendBroadCast(reg, "REGISTER_BROADCAST_ACTION ", "{\"S\":2,\"M\":203,\"MSG\":\"Phone taken\"}");
        assertDialog(reg.getString(R.string.error_response, "Phone taken"));
    }

    @Test
    public void checkAReferrer() throws Exception {
        String member = newPhone();
        server.createUser("+1", member, "secret", "Eve Fox", null);
        RegistrationActivity reg = open(RegistrationActivity.class);
        type(reg, R.id.editRefCode, "+1");
        type(reg, R.id.editRefNumber, member);
        View ref = reg.findViewById(R.id.editRefNumber);
        ref.getOnFocusChangeListener().onFocusChange(ref, false);
        assertDialog("Eve Fox");

        type(reg, R.id.editRefNumber, newPhone());
        ref.getOnFocusChangeListener().onFocusChange(ref, false);
        assertDialog(reg.getString(R.string.no_existing_member));
    }

    private static RecoveryActivity recover(String phone) throws Exception {
        RecoveryActivity recovery = open(RecoveryActivity.class);
        type(recovery, R.id.editMyCode, "+1");
        type(recovery, R.id.editMyNumber, phone);
        click(recovery, R.id.email_sign_in_button);
        return recovery;
    }

    @Test
    public void recoverAPassword() throws Exception {
        String phone = newPhone();
        server.createUser("+1", phone, "secret", "Gil Ho", null);
        RecoveryActivity recovery = recover(phone);
        assertDialog(recovery.getString(R.string.error_223_ok));
        assertEquals(server.lastSms("+1" + phone), server.user("+1" + phone).password);

        recovery = recover(newPhone());
        assertDialog("There is no account with this number");
        Backend.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(recovery).getNextStartedActivity().getComponent().getClassName());
    }

    private static ProfileActivity openProfile(final String phone) throws Exception {
        final ProfileActivity profile = open(ProfileActivity.class);
        await("the profile", new Callable<Boolean>() {
            public Boolean call() {
                return phone.equals(((TextView) profile.findViewById(R.id.editMyNumber)).getText().toString());
            }
        });
        return profile;
    }

    @Test
    public void viewAndEditTheProfile() throws Exception {
        String phone = newPhone();
        Backend.logIn(phone, "Ida Jo");
        ProfileActivity profile = openProfile(phone);
        assertEquals("Ida Jo", ((TextView) profile.findViewById(R.id.reg_fullname)).getText().toString());
        type(profile, R.id.reg_fullname, "Ida Jones");
        type(profile, R.id.reg_email, "ida@mail.example");
        click(profile, R.id.email_sign_in_button);
        assertTrue(toast().startsWith(profile.getString(R.string.profile_is_save)));
        assertEquals("Ida Jones", server.user("+1" + phone).fullName);
        assertEquals("ida@mail.example", server.user("+1" + phone).email);

        ShadowToast.reset();
        type(profile, R.id.reg_email, "ida.mail.example");
        click(profile, R.id.email_sign_in_button);
        assertEquals(profile.getString(R.string.register_error_emailinvalid), toast());

        // The menu key opens the main menu.
        profile.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(MainMenuActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aProfileWhosePasswordCameFromTheServerCanBeSaved() throws Exception {
        String phone = newPhone();
        Backend.logIn(phone, "Ivo Jay");
        ProfileActivity profile = openProfile(phone);
        // A profile reply that carries the password, base64 as the app reads it.
        BroadCastHelper.sendBroadCast(profile, "GETPROFILE_BROADCAST_ACTION ", "{\"S\":0,\"M\":210,\"C\":{"
                + "\"PHN\":\"" + phone + "\",\"PHC\":\"+1\",\"PSW\":\"c2VjcmV0\",\"FNM\":\"Ivo Jay\","
                + "\"EML\":\"ivo@mail.example\",\"LCL\":\"en\",\"CTR\":\"US\"}}");
        await("the password", () -> "secret".equals(((TextView) profile.findViewById(R.id.password)).getText().toString()));
        // Saved as it came, the password stays what it was.
        click(profile, R.id.email_sign_in_button);
        assertTrue(toast().startsWith(profile.getString(R.string.profile_is_save)));
        assertEquals("secret", server.user("+1" + phone).password);

        ShadowToast.reset();
        type(profile, R.id.password, "newer123");
        click(profile, R.id.email_sign_in_button);
        assertTrue(toast().startsWith(profile.getString(R.string.profile_is_save)));
        assertEquals("newer123", server.user("+1" + phone).password);
    }

    @Test
    public void changeThePassword() throws Exception {
        String phone = newPhone();
        Backend.logIn(phone, "Jan Kim");
        ProfileActivity profile = openProfile(phone);
        click(profile, R.id.btnUpdatePassword);
        View dialog = ((DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("com.bellera.dialog.UpdatePassDialog")).getView();
        ((TextView) dialog.findViewById(R.id.etCurrentPass)).setText("wrong");
        ((TextView) dialog.findViewById(R.id.etNewPassword)).setText("fresh123");
        ((TextView) dialog.findViewById(R.id.etConfirmPassword)).setText("fresh123");
        dialog.findViewById(R.id.btnUpdatePassword).performClick();
        assertDialog("Wrong password");

        ((TextView) dialog.findViewById(R.id.etCurrentPass)).setText("secret");
        dialog.findViewById(R.id.btnUpdatePassword).performClick();
        assertEquals(profile.getString(R.string.pass_successfully_changed), toast());
        client().setClientUid("");
        next(logInWith(phone, "fresh123"), MainActivity.class);
    }

    @Test
    public void logOutAndExitFromTheMainMenu() throws Exception {
        Backend.logIn(newPhone(), "Kai Lu");
        MainMenuActivity menu = open(MainMenuActivity.class);
        click(menu, R.id.menu_btn_logout);
        assertFalse(client().isExistClientUid());
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu = open(MainMenuActivity.class);
        click(menu, R.id.menu_btn_exit);
        assertTrue(menu.isFinishing());
        menu.onDestroy();
        Intent stopped = shadowOf(menu).getNextStoppedService();
        assertEquals(WebSocketService.class.getName(), stopped.getComponent().getClassName());
        // The gone screen hears neither the socket's state nor the server's version.
        assertFalse(Backend.listens(menu, BaseActivity.class, "receiverReconnect"));
        assertFalse(Backend.listens(menu, BaseActivity.class, "receiverGetVersion"));
    }

    @Test
    public void reconnectWhenTheServerComesBack() throws Exception {
        Backend.logIn(newPhone(), "Lu Ma");
        final MainActivity main = open(MainActivity.class);
        final int port = server.getPort();
        server.stop();
        await("the reconnect dialog", new Callable<Boolean>() {
            public Boolean call() {
                View title = ShadowDialog.getLatestDialog() == null ? null
                        : ShadowDialog.getLatestDialog().findViewById(R.id.title);
                return title != null && title.isShown()
                        && ((TextView) title).getText().toString().equals(main.getString(R.string.reconnect_not_connection));
            }
        });
        final android.app.Dialog reconnect = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) reconnect.findViewById(R.id.message)).getText().toString()
                .startsWith(main.getString(R.string.reconncet_next_sproba)));

        Backend.restart(port);
        reconnect.findViewById(R.id.btnOk).performClick();
        await("the dialog closes on reconnecting", new Callable<Boolean>() {
            public Boolean call() {
                return WebSocketService.isConnected() && !reconnect.isShowing();
            }
        });
    }
}
