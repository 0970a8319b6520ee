/*
 * Drives the buyer app through its map, online stores, support chat, info pages, terms links, push
 * messages, deep links, and background jobs, using Robolectric. Each test first logs in a fresh
 * phone number against the test backend. It then opens screens through the main menu or directly,
 * and checks both the views and the server-side user record that the app's requests changed.
 * Server answers arrive asynchronously, so assertions on them wait with await. Timers in the app
 * are run by idling the main looper for a set time.
 */
package com.bellera;

import static com.bellera.Backend.assertDialog;
import static com.bellera.Backend.await;
import static com.bellera.Backend.click;
import static com.bellera.Backend.client;
import static com.bellera.Backend.newPhone;
import static com.bellera.Backend.next;
import static com.bellera.Backend.open;
import static com.bellera.Backend.server;
import static com.bellera.Backend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellera.buyer.AboutUsActivity;
import com.bellera.buyer.ActionDetailActivity;
import com.bellera.buyer.AndroidNotification;
import com.bellera.buyer.ContactsActivity;
import com.bellera.buyer.CreateCauseActivity;
import com.bellera.buyer.LoginActivity;
import com.bellera.buyer.MainActivity;
import com.bellera.buyer.MainMenuActivity;
import com.bellera.buyer.MyMoneyActivity;
import com.bellera.buyer.R;
import com.bellera.buyer.RegistrationActivity;
import com.bellera.buyer.ShopOnlineActivity;
import com.bellera.buyer.SplashActivity;
import com.bellera.buyer.SupportActivity;
import com.bellera.buyer.UpdateCauseActivity;
import com.bellera.buyer.WhereActivity;
import com.bellera.client.ClientPref;
import com.bellera.dialog.HelpDialogFragment;
import com.bellera.dialog.FbLoginDialog;
import com.bellera.gcm.GcmMessageHandler;
import com.bellera.gcm.PushDialogActivity;
import com.bellera.server.BackendServer;
import com.bellera.websocket.response.models.OnlineStoreModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** J33 to J42: the map, stores, support, info pages, terms and what runs in the background. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

    /**
     * Cause uid that the test server resolves to the cause titled "Clean water for Riverside
     * School", as webLinkToACause asserts; it is passed both as the update-cause extra and inside
     * the web link.
     */
    private static final String WATER = "3f2a7c1e-0c4b-4e8e-9b1a-000000000001";

    /**
     * A new number for every test, so server records from one test never carry into another.
     */
    private String phone;
    /**
     * The server's record for the logged-in user; tests read it to see what the app sent
     * (messages, delivered count, push id, phone book) and write to it to reset those checks.
     */
    private BackendServer.User user;

    @Before
    public void setUp() throws Exception {
        // The backend must be running before logIn, and the user can only be looked up after logIn
        // has registered the number.
        Backend.start();
        phone = newPhone();
        Backend.logIn(phone, "Uma Vo");
        // The server keys users by the number with the +1 prefix, so every lookup in this class
        // adds it.
        user = server.user("+1" + phone);
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // activity has no such view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T fromMenu(int button, Class<T> screen) throws Exception {
        // Every menu test starts from a newly opened main menu, clicks the given button, and
        // returns the screen that the click started, typed as the expected class.
        MainMenuActivity menu = open(MainMenuActivity.class);
        click(menu, button);
        return next(menu, screen);
    }

    @Test
    public void vendorsOnTheMap() throws Exception {
        final WhereActivity where = fromMenu(R.id.menu_btn_where, WhereActivity.class);
        final GoogleMap map = ((SupportMapFragment) where.getSupportFragmentManager()
                .findFragmentById(R.id.mapview)).getMap();
        // The map is filled only after the vendor list comes back from the server, so the marker
        // count is awaited rather than read at once.
        await("the vendors", () -> map.getMarkers().size() == 4);
        assertEquals(where.getString(R.string.coming_soon), map.getMarkers().get(0).getTitle());
        // The camera is fitted to the vendors, so its bounds come from their positions; the 0.0001
        // tolerance absorbs rounding of the coordinates.
        assertEquals(37.7599, map.getCamera().bounds.southwest.latitude, 0.0001);
        assertEquals(-122.3937, map.getCamera().bounds.northeast.longitude, 0.0001);

        // The category spinner lives inside the vendors panel, which only becomes visible once the
        // categories have loaded.
        await("the categories", () -> where.findViewById(R.id.vVendors).getVisibility() == View.VISIBLE);
        Spinner categories = (Spinner) where.findViewById(R.id.spType);
        assertEquals("Food", categories.getItemAtPosition(0));
        categories.setSelection(0);
        // Position 0 is "Food"; choosing it filters the map from 4 markers down to the 2 food
        // vendors.
        await("the food vendors", () -> map.getMarkers().size() == 2);

        // Position 3 is expected to lead to the error dialog instead of a filtered map.
        categories.setSelection(3);
        assertDialog(where.getString(R.string.action_where_errorpoint));
    }

    @Test
    public void onlineStores() throws Exception {
        ShopOnlineActivity shops = fromMenu(R.id.menu_btn_stores_online, ShopOnlineActivity.class);
        final ListView list = (ListView) shops.findViewById(R.id.lvShopOnline);
        // Both server stores have to be in the adapter before a row can be built from it.
        await("the stores", () -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Book Corner Online", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("5% to your cause", ((TextView) row.findViewById(R.id.tvBonus)).getText().toString());
        // The end-date text is expected to carry the year of the store's end date.
        assertTrue(((TextView) row.findViewById(R.id.tvEndDate)).getText().toString().contains("2027"));

        // The row, reused for a store with no bonus, end date or logo, keeps nothing of the first.
        final ImageView logo = (ImageView) row.findViewById(R.id.imgLogo);
        // Waits until the logo loaded from the store's link has replaced the ic_info placeholder;
        // without this wait, the later ic_info check would pass even if reuse kept the old image.
        await("the logo", () -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.ic_info);
        // getItem hands back the model the adapter renders, so clearing its fields changes what
        // the next getView draws.
        OnlineStoreModel bare = (OnlineStoreModel) list.getAdapter().getItem(1);
        bare.Bonus = null;
        bare.BonusToDate = null;
        bare.LogoLink = null;
        // Passing the first row as the convertView makes the adapter reuse it, which is the case
        // under test.
        list.getAdapter().getView(1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.tvBonus)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.tvEndDate)).getText().toString());
        assertEquals(R.drawable.ic_info, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    private static int messages(Activity support) {
        // Counts rows in the message list adapter, so it includes both the user's messages and the
        // server's.
        return ((ListView) support.findViewById(R.id.lsMessages)).getAdapter().getCount();
    }

    @Test
    public void supportChat() throws Exception {
        // Seeded before the screen opens, so the history that is loaded on open holds exactly one
        // message.
        server.supportMessage("+1" + phone, "Welcome to Bellera");
        final SupportActivity support = fromMenu(R.id.menu_btn_support, SupportActivity.class);
        await("the history", () -> messages(support) == 1);

        // A whitespace-only message must be dropped: the counts below stop at 3 (welcome,
        // question, awaited answer), and would be 4 if it had been sent.
        type(support, R.id.editMessage, "  ");
        click(support, R.id.btnSend);
        type(support, R.id.editMessage, "Where is my cashback?");
        click(support, R.id.btnSend);
        await("the answer", () -> messages(support) == 3);
        assertEquals(3, user.messages.size());

        server.supportMessage("+1" + phone, "It is on its way");
        // Idling ten seconds lets the chat's poll timer fire, and that poll pulls in the new
        // server message, taking the list from 3 to 4.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        await("the poll", () -> messages(support) == 4);
        // A further poll must not add the same message again: the server counts 4 delivered while
        // the list stays at 4.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        await("another poll", () -> user.deliveredMessages == 4);
        assertEquals(4, messages(support));
    }

    @Test
    public void contactsThenSupport() throws Exception {
        ContactsActivity contacts = fromMenu(R.id.menu_btn_contact, ContactsActivity.class);
        // The contacts screen shows the app's version name.
        assertEquals("1.0", text(contacts, R.id.versText));
        click(contacts, R.id.btnSendMessage);
        // next fails unless the send-message button started the support screen.
        next(contacts, SupportActivity.class);
    }

    @Test
    public void aboutUs() throws Exception {
        AboutUsActivity about = fromMenu(R.id.menu_btn_about, AboutUsActivity.class);
        // The about screen prefixes the version name with "Version ".
        assertEquals("Version 1.0", text(about, R.id.versText));
        assertTrue(text(about, R.id.tvLink).contains("https://appservice.example/"));
    }

    private static void assertOpensTerms(Activity activity) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call checks the browser
        // launch caused by the latest click only.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.terms_condition_link), browser.getDataString());
    }

    @Test
    public void termsOpenInTheBrowser() throws Exception {
        RegistrationActivity registration = open(RegistrationActivity.class);
        click(registration, R.id.txtPolice);
        assertOpensTerms(registration);

        CreateCauseActivity create = open(CreateCauseActivity.class);
        click(create, R.id.txtPolice);
        assertOpensTerms(create);

        // The update screen needs the cause uid extra, so it is built with its own intent instead
        // of through open.
        UpdateCauseActivity update = Robolectric.buildActivity(UpdateCauseActivity.class,
                new Intent().putExtra("UPDATE_CAUSE_UID_EXTRA", WATER)).setup().get();
        click(update, R.id.txtPolice);
        assertOpensTerms(update);

        AboutUsActivity about = open(AboutUsActivity.class);
        click(about, R.id.btnTerms);
        assertOpensTerms(about);

        LoginActivity login = open(LoginActivity.class);
        new FbLoginDialog().show(login.getSupportFragmentManager(), "FbLoginDialog");
        // Idling commits the dialog's fragment transaction; before that, findFragmentByTag finds
        // nothing and the dialog has no view.
        ShadowLooper.idleMainLooper();
        ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("FbLoginDialog")).getView()
                .findViewById(R.id.txtPolice).performClick();
        // The terms link in the dialog starts the browser from its host activity, which is why the
        // login activity's started intents are checked.
        assertOpensTerms(login);
    }

    /** The system delivers a push to the app's receiver, which hands it to the push handler. */
    private static Notification push(String type, String text) throws Exception {
        // The push is broadcast to this package only, with its kind in "type", the title in
        // "text", and the long form in "dscr", which PushDialogActivity shows as its long content.
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .putExtra("type", type).putExtra("text", text).putExtra("dscr", text + " in full");
        app.sendBroadcast(push);
        // Broadcasts are delivered on the main looper, so the receiver runs only after this idle.
        ShadowLooper.idleMainLooper();
        Intent handler;
        // Skips any other started services until the handler's intent is found; if the handler
        // never started, getNextStartedService yields null and the loop fails with a
        // NullPointerException.
        do {
            handler = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!handler.getComponent().getClassName().equals(GcmMessageHandler.class.getName()));
        // Runs the handler synchronously, so the notification is already posted when it returns.
        Robolectric.buildIntentService(GcmMessageHandler.class, handler).create().handleIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification title must be the pushed text.
        assertEquals(text, shadowOf(notification).getContentTitle());
        return notification;
    }

    private static Intent opened(Notification notification) {
        // The intent the notification's content PendingIntent would start when it is tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** AndroidNotification handles the intent, then the app starts over at Splash and goes on to Main. */
    private static MainActivity restartToMain(Intent intent) throws Exception {
        Activity notification = Robolectric.buildActivity(AndroidNotification.class, intent).setup().get();
        // AndroidNotification finishes itself at once, after handing control to the splash screen.
        assertTrue(notification.isFinishing());
        SplashActivity splash = next(notification, SplashActivity.class);
        return next(splash, MainActivity.class);
    }

    @Test
    public void pushMessages() throws Exception {
        // A type "1" push opens AndroidNotification, which restarts the app to the main screen and
        // stops there.
        Intent main = opened(push("1", "News"));
        assertEquals(AndroidNotification.class.getName(), main.getComponent().getClassName());
        restartToMain(main);

        MainActivity home = restartToMain(opened(push("2", "You got $5")));
        // A type "2" push makes the main screen go on to MyMoney, opened on page index 2.
        MyMoneyActivity money = next(home, MyMoneyActivity.class);
        assertEquals(2, ((ViewPager) money.findViewById(R.id.pager)).getCurrentItem());
        // The balance-history flag is false by the time MyMoney has opened.
        assertFalse(client().getShowBalanceHistory());

        // A type "3" push opens the push dialog, showing the short text and its long form.
        Intent dialog = opened(push("3", "Sale today"));
        ActivityController<PushDialogActivity> controller = Robolectric.buildActivity(PushDialogActivity.class, dialog).setup();
        PushDialogActivity ad = controller.get();
        assertEquals("Sale today", text(ad, R.id.tvDialogContentShort));
        assertEquals("Sale today in full", text(ad, R.id.tvDialogContentLong));
        click(ad, R.id.btnFirstButton);
        assertTrue(ad.isFinishing());
        // Once the dialog is gone, the lock screen is back.
        controller.destroy();
        KeyguardManager keyguard = (KeyguardManager) ad.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
    }

    @Test
    public void webLinkToACause() throws Exception {
        // An ACTION_VIEW link whose last path segment is the cause uid.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appservice.example/cause/" + WATER));
        MainActivity main = restartToMain(link);
        // Main forwards the link's cause to its detail screen, whose title comes from the server.
        ActionDetailActivity detail = next(main, ActionDetailActivity.class);
        assertEquals("Clean water for Riverside School", text(detail, R.id.itm_title));
        // The stored donate-cause uid is left empty once the detail screen is shown.
        assertEquals("", client().getDonateCauseUid());
    }

    @Test
    public void pushIdAfterLoginEveryMinute() throws Exception {
        open(MainActivity.class);
        // The first registration after login sends the push id to the server; the APA91 prefix is
        // what the test registration id is expected to start with.
        await("the push id", () -> user.pushId != null && user.pushId.startsWith("APA91"));
        assertEquals(client().getGcmRegId(), user.pushId);
        user.pushId = null;
        // After the server copy is cleared, a minute of looper time must be enough for the app to
        // send the stored id again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await("the push id again", () -> client().getGcmRegId().equals(user.pushId));
    }

    /** The phone's contacts, as the contacts provider answers them. */
    public static class ContactsProvider extends Backend.SystemProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's projection, so each row must have exactly as many
            // values as the app's query asks for columns; MatrixCursor.addRow throws
            // IllegalArgumentException when the counts differ.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Phone queries get id, name and number; every other uri, such as the email query,
            // gets the same contact id and an address.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                cursor.addRow(new Object[]{"7", "Wen Xu", "+1 555 0107"});
            } else {
                cursor.addRow(new Object[]{"7", "wen@mail.example"});
            }
            return cursor;
        }
    }

    @Test
    public void phoneBookOnceAfterLogin() throws Exception {
        // Registering under ContactsContract.AUTHORITY sends the app's contact queries to
        // ContactsProvider above.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        open(MainActivity.class);
        await("the phone book", () -> user.phoneBook != null);
        // The server receives each contact as JSON, with the name under "NM" and the emails as an
        // "EML" array.
        assertEquals("Wen Xu", user.phoneBook.get(0).getAsJsonObject().get("NM").getAsString());
        assertEquals("wen@mail.example", user.phoneBook.get(0).getAsJsonObject().getAsJsonArray("EML").get(0).getAsString());
        // The need-send-contacts flag is cleared once the upload succeeds.
        assertFalse(client().isNeedSendContacts());

        user.phoneBook = null;
        // A second main screen must not upload again: with the flag cleared, the server copy stays
        // null after the looper has idled.
        open(MainActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(user.phoneBook);
    }

    @Test
    public void theHelpDialogClosesWithItsCloseButton() throws Exception {
        MainActivity main = open(MainActivity.class);
        // The main screen shows this help dialog by itself on open, under the tag
        // "HelpDialogFragment".
        DialogFragment help = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("HelpDialogFragment");
        assertNotNull(help);
        help.getView().findViewById(R.id.btnClose).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(help.isAdded());
        // Closing the dialog leaves the main screen running.
        assertTrue(main.isOnline());
    }

    @Test
    public void theHelpDialogTheSystemBringsBackSavesTheTick() throws Exception {
        // recreate mimics the system rebuilding the activity, so the help dialog found below is
        // the fragment the system restored, not one the app created anew.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        for (android.support.v4.app.Fragment help : main.getSupportFragmentManager().getFragments()) {
            if (help instanceof HelpDialogFragment) {
                ((CheckBox) help.getView().findViewById(R.id.cbDoNotShowAgain)).setChecked(true);
            }
        }
        // Ticking "do not show again" on the restored dialog stores the choice, so the preference
        // for this dialog reads false.
        assertFalse(new ClientPref(main).HelpDialog(HelpDialogFragment.HELP_DIALOG_MAKE_MONEY_BY_DOING_CHARITY));
    }
}
