/*
 * Robolectric tests that drive the buyer app's cause screens end to end against the in-process
 * backend: the cause list and its filter, a cause's detail, sharing, comments, PayPal donations,
 * achievements, and creating, editing, starting and stopping the member's own causes. Each test
 * starts the shared backend and signs in a new member, then opens activities, types, clicks and
 * follows started intents through Backend's helpers, checking both what the screens show and what
 * the server recorded. The private helpers build on one another: openCauseList feeds filter and
 * openDetail, fillCause and pickPhoto feed createCause, and myCauses waits for the expandable list
 * before reading names. The server lives for the whole run, so tests keep to distinct cause titles
 * and to the new member's own causes.
 */
package com.bellera;

import static com.bellera.Backend.answer;
import static com.bellera.Backend.assertDialog;
import static com.bellera.Backend.await;
import static com.bellera.Backend.click;
import static com.bellera.Backend.client;
import static com.bellera.Backend.newPhone;
import static com.bellera.Backend.next;
import static com.bellera.Backend.open;
import static com.bellera.Backend.server;
import static com.bellera.Backend.toast;
import static com.bellera.Backend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellera.buyer.ActionDetailActivity;
import com.bellera.buyer.ActionListActivity;
import com.bellera.buyer.CauseCommentsActivity;
import com.bellera.buyer.CreateCauseActivity;
import com.bellera.buyer.DonateActivity;
import com.bellera.buyer.MainActivity;
import com.bellera.buyer.MyAchievementsActivity;
import com.bellera.buyer.MyCausesActivity;
import com.bellera.buyer.R;
import com.bellera.buyer.UpdateCauseActivity;
import com.bellera.server.BackendServer;
import com.bellera.websocket.response.models.ActionClientModel;
import com.bellera.websocket.response.models.CommentResponseModel;
import com.facebook.share.widget.ShareDialog;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** J13 to J23: causes, comments, donations and the user's own causes. */
@RunWith(RobolectricTestRunner.class)
public class CauseJobsTest {

    /**
     * Uid of the cause titled "Clean water for Riverside School" that the server already holds;
     * the shared link and the raised sum are checked against it.
     */
    private static final String WATER = "3f2a7c1e-0c4b-4e8e-9b1a-000000000001";
    /**
     * Uid of "Books for the city library", which choosing that cause must make the client's
     * current cause.
     */
    private static final String BOOKS = "3f2a7c1e-0c4b-4e8e-9b1a-000000000002";
    /** The width of a user's photo, which no seed image has. */
    private static final int PHOTO_WIDTH = 60;

    /**
     * A new number for every test, so each test's member starts with no causes of its own, as
     * createACauseAndSeeItInMyCauses checks.
     */
    private String phone;

    @Before
    public void setUp() throws Exception {
        // Must run before logIn, which creates the member through the server that start provides.
        Backend.start();
        phone = newPhone();
        Backend.logIn(phone, "Mo Ng");
    }

    @After
    public void tearDown() {
        // Clears the static payment switch that donate sets, so a paid answer from one test does
        // not carry over to the next.
        PaymentActivity.setPaidForTests(false);
    }

    /** The texts of every view with one of the ids under the root, in layout order. */
    private static List<String> texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        // Each listed id is checked against the same view, so passing an id twice would add that
        // view's text twice.
        for (int id : ids) {
            // A matching view is cast to TextView, so ids must name text views; hidden matches are
            // skipped, though their children are still visited below.
            if (root.getId() == id && root.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) root).getText().toString());
            }
        }
        // The view comes before its children, depth first, which keeps the texts in layout order.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i), ids));
            }
        }
        return texts;
    }

    private static List<String> shownCauses(Activity list) {
        // A row may carry its title under either id, so reading both catches it whichever one it
        // shows.
        return texts(list.findViewById(R.id.vCausesContainer), R.id.itm_title, R.id.itm_title2);
    }

    private static ActionListActivity openCauseList() throws Exception {
        MainActivity main = open(MainActivity.class);
        // The list is reached as a user reaches it, through main's choose-cause button, so next
        // also checks that main starts it.
        click(main, R.id.btnChooseCause);
        final ActionListActivity list = next(main, ActionListActivity.class);
        // Rows are read only once the list view is visible, so the assertions do not run against a
        // list that has not loaded.
        await("the causes", new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewById(R.id.vCauseList).getVisibility() == View.VISIBLE;
            }
        });
        return list;
    }

    private static void filter(ActionListActivity list, String name, int typePosition) throws Exception {
        // The button is pressed both before and after name and type are set; the results the tests
        // read come after the second press.
        click(list, R.id.btnFilter);
        type(list, R.id.etName, name);
        ((Spinner) list.findViewById(R.id.spType)).setSelection(typePosition);
        click(list, R.id.btnFilter);
    }

    @Test
    public void browseAndFilterCauses() throws Exception {
        ActionListActivity list = openCauseList();
        assertTrue(shownCauses(list).contains("Clean water for Riverside School"));
        // Sums show a space between thousands, so a total of 1500 reads "1 500".
        assertTrue(texts(list.findViewById(R.id.vCausesContainer), R.id.itm_sumneed).contains("1 500"));

        // Upper-case "BOOKS" still finds "Books for the city library", so the name match ignores
        // case; type position 0 is used wherever only the name should narrow the list.
        filter(list, "BOOKS", 0);
        assertEquals(1, shownCauses(list).size());
        assertEquals("Books for the city library", shownCauses(list).get(0));

        // An empty name with type position 3 leaves only the dog shelter, so the type alone
        // narrows the list.
        filter(list, "", 3);
        assertEquals("Shelter for stray dogs", shownCauses(list).get(0));
        assertEquals(1, shownCauses(list).size());

        // With nothing matching, no rows are left and the empty notice shows instead.
        filter(list, "no such cause", 0);
        assertTrue(shownCauses(list).isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvNoCauses).getVisibility());
    }

    /** Opens the cause's detail from the list, as a tap on its row does. */
    private static ActionDetailActivity openDetail(String title) throws Exception {
        ActionListActivity list = openCauseList();
        filter(list, title, 0);
        // The filter leaves the wanted cause as the container's first child, whose promo button
        // opens the detail.
        View row = list.findViewById(R.id.vCausesContainer);
        ((ViewGroup) row).getChildAt(0).findViewById(R.id.btnPromoItem).performClick();
        return next(list, ActionDetailActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void causeDetailThenChooseIt() throws Exception {
        ActionDetailActivity detail = openDetail("Books for the city library");
        assertEquals("Books for the city library", text(detail, R.id.itm_title));
        assertEquals("800", text(detail, R.id.itm_promo_sumneed));
        assertEquals("New children's books for the reading room.", text(detail, R.id.itm_promo_detail));
        // No test comments on this cause, so its count is zero on every run.
        assertEquals("0", text(detail, R.id.tvCommentsCount));
        // Images 1 and 2 of the cause, a page each.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.view_pager)).getAdapter().getCount());

        // Choosing returns to main and stores the uid as the client's current cause, which main
        // then shows as its title.
        click(detail, R.id.itm_promo_select);
        MainActivity main = next(detail, MainActivity.class);
        assertEquals(BOOKS, client().getPromoCurrent());
        assertEquals("Books for the city library", text(main, R.id.tvCurrentCauseTitle));
    }

    @Test
    public void shareACauseFromItsDetail() throws Exception {
        ActionDetailActivity detail = openDetail("Clean water");
        click(detail, R.id.btnShareFb);
        // The share is checked through what is logged under the share dialog's tag; the newest
        // entry must be the page string followed by the cause's uid.
        List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag(ShareDialog.TAG);
        assertEquals(detail.getString(R.string.charity_page_live) + WATER, shared.get(shared.size() - 1).msg);
    }

    /** Main's current cause opens its detail, which then leads to the comments. */
    private static CauseCommentsActivity openComments(String causeUid) throws Exception {
        // Set before main opens, so main's current-cause view already shows this cause and leads
        // to its detail.
        client().setPromoCurrent(causeUid);
        MainActivity main = open(MainActivity.class);
        click(main, R.id.vCurrentCause);
        ActionDetailActivity detail = next(main, ActionDetailActivity.class);
        // Opened from main's current cause, the select button shows the OK text.
        assertEquals(detail.getString(R.string.btn_ok), text(detail, R.id.itm_promo_select));
        click(detail, R.id.btnViewComments);
        return next(detail, CauseCommentsActivity.class);
    }

    @Test
    public void commentOnACause() throws Exception {
        // A second member exists on the server, and the comment must still carry the signed-in
        // member's name.
        server.createUser("+1", newPhone(), "secret", "Nia Oh", null);
        final CauseCommentsActivity comments = openComments(WATER);
        // A blank message is sent first; the server must record nothing for it, as the last
        // assertion checks.
        type(comments, R.id.editMessage, "   ");
        click(comments, R.id.btnSend);
        type(comments, R.id.editMessage, "Good luck!");
        click(comments, R.id.btnSend);
        // Waits for the adapter to hold at least one comment, since the list fills only after the
        // server answers.
        await("the comment is listed", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) comments.findViewById(R.id.lsMessages);
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        ListView list = (ListView) comments.findViewById(R.id.lsMessages);
        // The newest comment is the last item; it must be marked as the member's own and carry the
        // name given at login.
        CommentResponseModel last = (CommentResponseModel) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("Good luck!", last.Text);
        assertTrue(last.isMy);
        assertEquals("Mo Ng", last.Name);
        // Exactly one stored copy, so a single send does not record the comment twice.
        assertEquals(1, countComments(WATER, "Good luck!"));
        assertEquals(0, countComments(WATER, "   "));
    }

    private static int countComments(String causeUid, String text) {
        int count = 0;
        // Compares stored texts exactly, so a whitespace-only comment would match only the same
        // whitespace.
        for (com.google.gson.JsonObject c : server.cause(causeUid).comments) {
            count += c.get("text").getAsString().equals(text) ? 1 : 0;
        }
        return count;
    }

    /** Donates to the cause from its detail, with BelleRa ticked too; the payment answers paid or not. */
    private static DonateActivity donate(String title, boolean paid) throws Exception {
        ActionDetailActivity detail = openDetail(title);
        click(detail, R.id.btnPayPal);
        DonateActivity donate = next(detail, DonateActivity.class);
        // Ticking the box adds to both lines: the total goes from $0.58 to $0.85, ten cents over
        // the $0.75 donation.
        assertEquals("$0.58", text(donate, R.id.tvPayTotal));
        ((CheckBox) donate.findViewById(R.id.cbSupportBelleRa)).setChecked(true);
        assertEquals("$0.75", text(donate, R.id.tvDonation));
        assertEquals("$0.85", text(donate, R.id.tvPayTotal));
        click(donate, R.id.btnSubmit);

        // The device plays the packaged sound of a payment.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(donate, Uri.parse(
                "android.resource://" + donate.getPackageName() + "/" + R.raw.success_payment)),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        // The donate screen started PayPal for a result; its intent is taken so the payment screen
        // can be built from it.
        Intent pay = shadowOf(donate).getNextStartedActivityForResult().intent;
        // Must be set before the payment activity is built, since its result code and intent are
        // read right after setup.
        PaymentActivity.setPaidForTests(paid);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        // Hands the payment's result back to the donate screen, as if PayPal had returned.
        shadowOf(donate).receiveResult(pay, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        return donate;
    }

    @Test
    public void donateThroughPayPal() throws Exception {
        final BackendServer.Cause water = server.cause(WATER);
        // The server's own cause object changes in place, so comparing against this starting value
        // shows whether a donation was recorded.
        final float before = water.sumExist;
        DonateActivity donate = donate("Clean water", false);
        // An unpaid answer closes the donate screen and leaves the server's sum exactly as it was.
        assertTrue(donate.isFinishing());
        assertEquals(before, water.sumExist, 0.001);

        donate = donate("Clean water", true);
        await("the donation is recorded", new Callable<Boolean>() {
            public Boolean call() {
                return water.sumExist > before;
            }
        });
        // A paid donation raises the cause's sum by 0.25, not by the $0.75 shown on the donate
        // screen.
        assertEquals(before + 0.25f, water.sumExist, 0.001);
        assertDialog(donate.getString(R.string.success_25c_payment));
        // After success the screen stays open to show its dialog.
        assertFalse(donate.isFinishing());

        MyAchievementsActivity achievements = open(MyAchievementsActivity.class);
        assertAchievements(achievements, "Clean water for Riverside School");
    }

    private static void assertAchievements(final MyAchievementsActivity achievements, String title) throws Exception {
        await("the achievements", new Callable<Boolean>() {
            public Boolean call() {
                return ((LinearLayout) achievements.findViewById(R.id.lvMyCausesAchiev)).getChildCount() > 0;
            }
        });
        View row = ((LinearLayout) achievements.findViewById(R.id.lvMyCausesAchiev)).getChildAt(0);
        assertEquals(title, ((TextView) row.findViewById(R.id.tvCauseName)).getText().toString());
        // Only the prefix is checked, since the date that follows is the time of the donation.
        assertTrue(((TextView) row.findViewById(R.id.tvLastSupport)).getText().toString().startsWith("Last support on "));
        assertTrue(text(achievements, R.id.tvAchievements).contains("Mo Ng"));
        // The summary names the member and one supported cause, as each test's member donates to a
        // single cause.
        assertTrue(text(achievements, R.id.tvAchievements).contains("1 cause"));
    }

    @Test
    public void myAchievements() throws Exception {
        // The filter "Books" matches only "Books for the city library".
        donate("Books", true);
        assertAchievements(open(MyAchievementsActivity.class), "Books for the city library");
    }

    /** Creates a cause, with a photo from the gallery, through the form that My causes opens. */
    private static CreateCauseActivity createCause(String name) throws Exception {
        CreateCauseActivity create = fillCause(name);
        pickPhoto(create);
        click(create, R.id.create_button);
        return create;
    }

    /** The width of the picture the view shows, or 0 where it shows no picture. */
    private static int pictureWidth(View view) {
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    /** Opens the form from My causes and fills all but the photos. */
    private static CreateCauseActivity fillCause(String name) throws Exception {
        // The form is reached through My causes' create button, so next also checks that this
        // screen starts it.
        MyCausesActivity causes = open(MyCausesActivity.class);
        click(causes, R.id.btnCreateCause);
        CreateCauseActivity create = next(causes, CreateCauseActivity.class);
        type(create, R.id.etName, name);
        type(create, R.id.etAddress, "1 Main St");
        type(create, R.id.etCity, "Springfield");
        type(create, R.id.etZip, "12345");
        type(create, R.id.etAdministratorEmail, "admin@mail.example");
        type(create, R.id.editMyCode, "+1");
        type(create, R.id.editMyNumber, "5550100");
        type(create, R.id.createpromo_sumneeded, "900");
        // editACause later reads this description back from the edit form.
        type(create, R.id.etDescription, "A new roof");
        ((Spinner) create.findViewById(R.id.spType)).setSelection(2);
        ((CheckBox) create.findViewById(R.id.cbPolice)).setChecked(true);
        return create;
    }

    /** Picks a photo of the user's from the gallery for the form's first slot. */
    private static void pickPhoto(CreateCauseActivity create) throws Exception {
        // A real JPEG on external storage, so the app reads it from a file uri as it would a
        // gallery pick.
        File photo = new File(Environment.getExternalStorageDirectory(), "roof.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // Only the width is checked later; any height would do.
        Bitmap.createBitmap(PHOTO_WIDTH, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The device has a camera, so the form offers the camera or the gallery.
        ResolveInfo camera = new ResolveInfo();
        // Registering any activity for ACTION_IMAGE_CAPTURE makes the camera intent resolve, so
        // the form offers a choice.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        shadowOf(create.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(create, R.id.btnPhotoPromo1);
        // Item 1 of that choice is the gallery; the action check below fails if the order differs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // RESULT_OK with the file's uri as data plays the gallery's answer to the form.
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        final View button = create.findViewById(R.id.btnPhotoPromo1);
        // The picture may appear only after later looper work, so the test waits until the button
        // shows a bitmap exactly PHOTO_WIDTH wide.
        await("the photo is read", () -> pictureWidth(button) == PHOTO_WIDTH);
    }

    @Test
    public void theUploadedPhotoShowsInTheCauseDetail() throws Exception {
        createCause("Chapel roof");
        UpdateCauseActivity update = editMyCause();
        // A new cause starts stopped, so this press starts it and puts it in the public list where
        // openDetail can find it.
        click(update, R.id.stop_button);
        assertDialog(update.getString(R.string.start_promo_success));

        final ViewPager pager = (ViewPager) openDetail("Chapel roof").findViewById(R.id.view_pager);
        // The detail's first page must hold the uploaded image itself, told apart from the others
        // by its width.
        await("the photo in the detail", () -> pictureWidth(pager.getChildAt(0)) == PHOTO_WIDTH);
    }

    private static List<String> myCauses(final MyCausesActivity causes) throws Exception {
        // Ready once the list has groups or the empty notice shows, so a member with no causes
        // does not time out.
        await("my causes", new Callable<Boolean>() {
            public Boolean call() {
                return ((ExpandableListView) causes.findViewById(R.id.expandLsAgents)).getExpandableListAdapter()
                        .getGroupCount() > 0 || causes.findViewById(R.id.tvEmptyCauses).getVisibility() == View.VISIBLE;
            }
        });
        ExpandableListView view = (ExpandableListView) causes.findViewById(R.id.expandLsAgents);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getExpandableListAdapter().getGroupCount(); i++) {
            // Group views are built straight from the adapter with no recycled view, since the
            // list itself may not have laid them out.
            names.addAll(texts(view.getExpandableListAdapter().getGroupView(i, false, null, view), R.id.tvCauseName));
        }
        return names;
    }

    @Test
    public void createACauseAndSeeItInMyCauses() throws Exception {
        MyCausesActivity none = open(MyCausesActivity.class);
        assertTrue(myCauses(none).isEmpty());
        assertEquals(View.VISIBLE, none.findViewById(R.id.tvEmptyCauses).getVisibility());

        // A cause needs a photo, and a number for its total.
        CreateCauseActivity create = fillCause("Church roof");
        // Without a photo the form refuses, and the toast says why.
        click(create, R.id.create_button);
        assertEquals(create.getString(R.string.error_createpromo_lbl_photo), toast());
        pickPhoto(create);
        // A lone dot is not a number, so the total is refused even though a photo is now present.
        type(create, R.id.createpromo_sumneeded, ".");
        // Clears the earlier photo toast, which would otherwise satisfy toast() at once.
        ShadowToast.reset();
        click(create, R.id.create_button);
        assertEquals(create.getString(R.string.error_createpromo_lbl_sumneeded), toast());

        type(create, R.id.createpromo_sumneeded, "900");
        click(create, R.id.create_button);
        assertDialog(create.getString(R.string.createpromo_success));
        // Counts every alert shown during the test, so a dialog that appeared twice fails here.
        assertEquals(1, shownDialogs(create.getString(R.string.createpromo_success)));
        // The negative button leads back to main, which next checks.
        answer(AlertDialog.BUTTON_NEGATIVE);
        next(create, MainActivity.class);
        assertEquals(java.util.Collections.singletonList("Church roof"), myCauses(open(MyCausesActivity.class)));

        // A full form with a photo but an empty name, so the only thing to refuse is the name.
        create = createCause("");
        assertEquals(create.getString(R.string.promo_name_error), toast());
    }

    /** How many dialogs have shown the message. */
    private static int shownDialogs(String message) {
        int count = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs count too, matched by their exact message.
            count += dialog instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aReboundRowShowsTheLastSupportOfItsCause() throws Exception {
        // Waits for creation to finish before My causes is opened.
        assertDialog(createCause("Soup kitchen").getString(R.string.createpromo_success));
        MyCausesActivity causes = open(MyCausesActivity.class);
        myCauses(causes);
        ExpandableListView list = (ExpandableListView) causes.findViewById(R.id.expandLsAgents);
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        // A cause that was never supported hides its last-support line.
        assertEquals(View.GONE, row.findViewById(R.id.tvLastSupport).getVisibility());

        // Someone supports the cause; the row that showed it unsupported shows it again.
        server.cause(((ActionClientModel) list.getExpandableListAdapter().getGroup(0)).Uid).lastTransaction =
                System.currentTimeMillis();
        // The change made on the server object shows only once My causes is opened again and
        // reloads.
        causes = open(MyCausesActivity.class);
        myCauses(causes);
        list = (ExpandableListView) causes.findViewById(R.id.expandLsAgents);
        // The old row is passed back as the reused view, so the adapter must make the line visible
        // again rather than keep it hidden.
        row = list.getExpandableListAdapter().getGroupView(0, false, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvLastSupport).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.tvLastSupport)).getText().toString().startsWith("Last support on "));

        // Its detail row, shown while the cause was checked, shows it editable and with no note.
        BackendServer.Cause cause = server.cause(((ActionClientModel) list.getExpandableListAdapter().getGroup(0)).Uid);
        // With this moderation value and a note, the detail row hides the edit button and shows
        // the note.
        cause.moderation = 2;
        cause.moderationText = "The photo is being checked";
        causes = open(MyCausesActivity.class);
        myCauses(causes);
        list = (ExpandableListView) causes.findViewById(R.id.expandLsAgents);
        View detail = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals(View.GONE, detail.findViewById(R.id.btnEditCause).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lblModerationDescription).getVisibility());
        // This value with an empty note must bring the edit button back and hide the note.
        cause.moderation = 5;
        cause.moderationText = "";
        causes = open(MyCausesActivity.class);
        myCauses(causes);
        list = (ExpandableListView) causes.findViewById(R.id.expandLsAgents);
        // The detail that showed the note is passed back as the reused view, so both the button
        // and the note must be switched over.
        detail = list.getExpandableListAdapter().getChildView(0, 0, true, detail, list);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnEditCause).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.lblModerationDescription).getVisibility());
    }

    /** Opens the edit form of the user's only cause from My causes. */
    private static UpdateCauseActivity editMyCause() throws Exception {
        MyCausesActivity causes = open(MyCausesActivity.class);
        myCauses(causes);
        ExpandableListView view = (ExpandableListView) causes.findViewById(R.id.expandLsAgents);
        // The edit button sits in the first group's child view, built straight from the adapter
        // and clicked without being attached to the list.
        view.getExpandableListAdapter().getChildView(0, 0, true, null, view).findViewById(R.id.btnEditCause).performClick();
        final UpdateCauseActivity update = next(causes, UpdateCauseActivity.class);
        // The form fills from the server after it opens; a non-empty name shows the cause has
        // loaded.
        await("the form", new Callable<Boolean>() {
            public Boolean call() {
                return text(update, R.id.etName).length() > 0;
            }
        });
        return update;
    }

    @Test
    public void editACause() throws Exception {
        createCause("Park benches");
        UpdateCauseActivity update = editMyCause();
        assertEquals("Park benches", text(update, R.id.etName));
        assertEquals("A new roof", text(update, R.id.etDescription));
        type(update, R.id.etName, "Park benches and bins");
        click(update, R.id.update_button);
        assertDialog(update.getString(R.string.update_promo_success));
        answer(AlertDialog.BUTTON_POSITIVE);
        // The renamed cause is the member's only one, so the list holds exactly the new name.
        assertEquals(java.util.Collections.singletonList("Park benches and bins"), myCauses(open(MyCausesActivity.class)));

        // Any one photo will do; a cause with none asks for one.
        BackendServer.Cause cause = server.cause(update.getIntent().getStringExtra("UPDATE_CAUSE_UID_EXTRA"));
        // Moves the only photo to slots 2 and 3 and empties slot 1; the update must still succeed.
        cause.image2 = cause.image1;
        cause.image3 = cause.image1;
        cause.image1 = null;
        update = editMyCause();
        click(update, R.id.update_button);
        assertDialog(update.getString(R.string.update_promo_success));
        answer(AlertDialog.BUTTON_POSITIVE);
        // With all three slots empty the update is refused with the photo toast.
        cause.image2 = null;
        cause.image3 = null;
        update = editMyCause();
        // Clears earlier toasts so the one awaited below comes from this press.
        ShadowToast.reset();
        click(update, R.id.update_button);
        assertEquals(update.getString(R.string.error_createpromo_lbl_photo), toast());
    }

    @Test
    public void stopAndRestartACause() throws Exception {
        createCause("Food bank");
        UpdateCauseActivity update = editMyCause();
        // A stopped cause shows the start label, since the same button both starts and stops it.
        assertEquals(update.getString(R.string.btn_text_start), text(update, R.id.stop_button));
        click(update, R.id.stop_button);
        assertDialog(update.getString(R.string.start_promo_success));
        // A started cause appears in the public list, and after stopping it does not.
        assertTrue(publishedCause("Food bank"));

        update = editMyCause();
        click(update, R.id.stop_button);
        assertDialog(update.getString(R.string.stop_promo_success));
        assertFalse(publishedCause("Food bank"));

        // A cause that did not load can't be stopped.
        ShadowToast.reset();
        // An edit form for a uid the server does not have.
        update = Robolectric.buildActivity(UpdateCauseActivity.class,
                new Intent().putExtra("UPDATE_CAUSE_UID_EXTRA", "no-such-cause")).setup().get();
        // Waits for the toast that shows when the cause fails to load, before the button is
        // pressed.
        toast();
        click(update, R.id.stop_button);
        assertDialog(update.getString(R.string.msg_services_connection_error));
    }

    private static boolean publishedCause(String title) throws Exception {
        // Opens a new list each time, so the answer reflects the server's state after the latest
        // start or stop.
        ActionListActivity list = openCauseList();
        return shownCauses(list).contains(title);
    }
}
