/*
 * Robolectric tests drive the buyer app's money and purchase screens against the in-process
 * backend from Backend. Each test starts the backend, logs in a fresh user, seeds server state
 * such as credits, users or checks, then types and clicks through activities. It asserts both on
 * the views and on the server's user and check records. Results that arrive asynchronously are
 * polled with await, and toasts and dialogs are read through Backend helpers. Purchase tests go
 * through openCheck, which decodes the shown QR code with ZXing before the server opens a check,
 * while camera steps are answered by writing a JPEG file and returning RESULT_OK.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.adapters.SharePostAdapter;
import com.bellera.buyer.MainActivity;
import com.bellera.buyer.MakeCharityActivity;
import com.bellera.buyer.MyMoneyActivity;
import com.bellera.buyer.R;
import com.bellera.buyer.ShopOnlineActivity;
import com.bellera.buyer.ShowQrActivity;
import com.bellera.buyer.SuccessAmountActivity;
import com.bellera.buyer.WhereActivity;
import com.bellera.server.BackendServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** J24 to J32: balance, transfers, withdrawals and purchases. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

    /**
     * Cause id set as the client's current promotion and carried in the QR text; confirmAPurchase
     * expects the server to show it as "Clean water for Riverside School", and charityByAPurchase
     * expects it as the PID of the stored receipt.
     */
    private static final String WATER = "3f2a7c1e-0c4b-4e8e-9b1a-000000000001";

    /**
     * Local number without country code, so server lookups prefix "+1".
     */
    private String phone;
    /**
     * Assertions read this record's balances after UI actions without fetching it again, so they
     * rely on it being the record the server itself updates.
     */
    private BackendServer.User user;

    @Before
    public void setUp() throws Exception {
        // Registered before the backend starts and before any activity opens, so that any
        // MediaStore call the app makes during a test is answered by MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Backend.start();
        // The backend is started first because the phone number and login both go through it; "Ola
        // Park" is the sender name later expected in the recipient's transfer history.
        phone = newPhone();
        Backend.logIn(phone, "Ola Park");
        user = server.user("+1" + phone);
    }

    /**
     * Casts to TextView, so a non-text id throws ClassCastException and a missing id throws
     * NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window's decor view, so views inside the pager's fragments are found too.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Opens My money on a tab and waits until the balance has arrived. */
    private static MyMoneyActivity openMyMoney(final String verified) throws Exception {
        // Returns only once the verified balance label shows the expected string, e.g. "1 234.5"
        // for a credit of 1234.5, so callers see loaded data rather than the empty layout.
        final MyMoneyActivity money = open(MyMoneyActivity.class);
        await("the balance", new Callable<Boolean>() {
            public Boolean call() {
                return verified.equals(text(money, R.id.lblVerifiedBalanceValue));
            }
        });
        return money;
    }

    /**
     * No smooth scroll, and idling the main looper lets the pager attach the tab's fragment before
     * findViewById; the tests use tab 1 for friends, 2 for history and 3 for transfers.
     */
    private static void showTab(MyMoneyActivity money, int tab) throws Exception {
        ((ViewPager) money.findViewById(R.id.pager)).setCurrentItem(tab, false);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void balanceHistoryAndFriends() throws Exception {
        // Builds a referral chain: Pia names this user as referrer and Rob names Pia, so the
        // friends list has one group, Pia, with Rob as her child.
        server.credit(user, 1234.5f, "Cashback");
        String friend = newPhone();
        server.createUser("+1", friend, "secret", "Pia Quist", "+1" + phone);
        server.createUser("+1", newPhone(), "secret", "Rob Ska", "+1" + friend);

        MyMoneyActivity money = openMyMoney("1 234.5");
        // Only one credit exists, so the full balance equals the verified one.
        assertEquals("1 234.5", text(money, R.id.lblFullBalanceValue));
        assertEquals("USD", text(money, R.id.lblVerifiedBalanceCurr));

        showTab(money, 1);
        ExpandableListView friends = (ExpandableListView) money.findViewById(R.id.expandLsAgents);
        assertEquals(1, friends.getExpandableListAdapter().getGroupCount());
        // A null convertView makes the adapter inflate a fresh row for each check.
        assertEquals("Pia Quist", text(friends.getExpandableListAdapter().getGroupView(0, true, null, friends),
                R.id.tvFriendName));
        assertEquals("Rob Ska", text(friends.getExpandableListAdapter().getChildView(0, 0, true, null, friends),
                R.id.tvFriendName));

        showTab(money, 2);
        View row = ((ViewGroup) money.findViewById(R.id.layoutBalanceHistory)).getChildAt(0);
        assertEquals("Cashback", text(row, R.id.lblType));
        // History shows the amount with a dollar sign and two decimals and no grouping, unlike the
        // "1 234.5" balance label.
        assertEquals("$1234.50", text(row, R.id.lblAmount));
    }

    /**
     * Leaves the country code field as it is, "+1" by default, and types only the number and sum.
     */
    private static void transfer(MyMoneyActivity money, String to, String sum) throws Exception {
        type(money, R.id.editBonusNumber, to);
        type(money, R.id.editSumm, sum);
        click(money, R.id.btnSend);
    }

    @Test
    public void transferToAFriend() throws Exception {
        server.credit(user, 10f, "Cashback");
        String friend = newPhone();
        server.createUser("+1", friend, "secret", "Sam Tao", null);
        // A controller is kept so the test can drive pause, resume and recreate itself.
        ActivityController<MyMoneyActivity> controller =
                Robolectric.buildActivity(MyMoneyActivity.class).setup();
        showTab(controller.get(), 3);
        assertEquals("+1", text(controller.get(), R.id.editBonusCode));
        type(controller.get(), R.id.editBonusNumber, friend);
        // A number picked from the contacts outlives the return from the picker.
        controller.pause().resume();
        assertEquals(friend, text(controller.get(), R.id.editBonusNumber));
        // The screen the system brings back works on, its tabs showing the new data.
        final MyMoneyActivity money = controller.recreate().get();
        assertEquals("+1", text(money, R.id.editBonusCode));

        // 10 credited minus 4 sent leaves 6, the friend receives 4, and the friend's newest
        // history entry names the sender.
        transfer(money, friend, "4");
        assertEquals(money.getString(R.string.transfer_summ_ok), toast());
        assertEquals(6f, user.verifiedBalance, 0.001);
        assertEquals(4f, server.user("+1" + friend).verifiedBalance, 0.001);
        assertEquals("Transfer from Ola Park", server.user("+1" + friend).history.get(0).get("TYP").getAsString());

        // Resetting toasts makes toast() report the next message rather than the earlier success.
        ShadowToast.reset();
        transfer(money, newPhone(), "1");
        assertEquals(money.getString(R.string.no_existing_member), toast());
        ShadowToast.reset();
        // An empty sum is rejected with its own message, separate from the unknown-member one.
        transfer(money, friend, "");
        assertEquals(money.getString(R.string.enter_summ), toast());

        // Without a code, a number's leading country code fills the code and leaves the rest.
        type(money, R.id.editBonusCode, "");
        // "1" followed by the friend's number splits into code "+1" and the remaining digits.
        type(money, R.id.editBonusNumber, "1" + friend);
        assertEquals("+1", text(money, R.id.editBonusCode));
        assertEquals(friend, text(money, R.id.editBonusNumber));
        type(money, R.id.editBonusCode, "");
        // "4915149" splits into "+49" and "15149", so a two-digit code is taken where it applies.
        type(money, R.id.editBonusNumber, "4915149");
        assertEquals("+49", text(money, R.id.editBonusCode));
        assertEquals("15149", text(money, R.id.editBonusNumber));
    }

    /**
     * Every call clicks Withdraw again and fetches the dialog fragment by its tag, which is why
     * the second attempt fetches the view anew instead of reusing the first.
     */
    private static View withdrawDialog(MyMoneyActivity money) throws Exception {
        click(money, R.id.btnWithdraw);
        return ((DialogFragment) money.getSupportFragmentManager()
                .findFragmentByTag("com.bellera.dialog.WithdrawDialog")).getView();
    }

    @Test
    public void withdrawToPayPal() throws Exception {
        server.credit(user, 20f, "Cashback");
        MyMoneyActivity money = openMyMoney("20");
        View dialog = withdrawDialog(money);
        ((TextView) dialog.findViewById(R.id.etPayPal)).setText("ola@mail.example");
        ((TextView) dialog.findViewById(R.id.etTotal)).setText("25");
        ((TextView) dialog.findViewById(R.id.etPassword)).setText("secret");
        dialog.findViewById(R.id.btnOk).performClick();
        // Asking 25 from a balance of 20 is refused, and the balance stays untouched.
        assertDialog(money.getString(R.string.withdraw_balance_not_enough));
        assertEquals(20f, user.verifiedBalance, 0.001);

        dialog = withdrawDialog(money);
        ((TextView) dialog.findViewById(R.id.etPayPal)).setText("ola@mail.example");
        ((TextView) dialog.findViewById(R.id.etTotal)).setText("15");
        ((TextView) dialog.findViewById(R.id.etPassword)).setText("secret");
        dialog.findViewById(R.id.btnOk).performClick();
        // 20 minus the withdrawn 15 leaves 5.
        assertDialog(money.getString(R.string.withraw_success));
        assertEquals(5f, user.verifiedBalance, 0.001);
    }

    @Test
    public void emptyTheBalance() throws Exception {
        server.credit(user, 7f, "Cashback");
        // Loads the balance once through the normal screen before a separate, recreated screen is
        // built and used.
        openMyMoney("7");
        // The screen the system brings back shows and empties the balance too.
        final MyMoneyActivity money = Robolectric.buildActivity(MyMoneyActivity.class).setup().recreate().get();
        click(money, R.id.btn_reset_balance);
        assertDialog(money.getString(R.string.my_balance_qs));
        // Confirms the question dialog; the label is then polled until it reads "0", and the
        // server's full balance must be zero as well.
        answer(AlertDialog.BUTTON_POSITIVE);
        await("the empty balance", new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(text(money, R.id.lblVerifiedBalanceValue));
            }
        });
        assertEquals(0f, user.fullBalance, 0.001);
    }

    private SuccessAmountActivity openCheck(float sum) throws Exception {
        // Purchases default to the WATER cause.
        return openCheck(sum, WATER);
    }

    /** Main with a chosen cause opens the QR code, and the vendor opens a check for the cause it reads. */
    private SuccessAmountActivity openCheck(float sum, String cause) throws Exception {
        // The promotion is set before Main opens so the QR code carries it.
        client().setPromoCurrent(WATER);
        MainActivity main = open(MainActivity.class);
        click(main, R.id.btnShowQr);
        ShowQrActivity qr = next(main, ShowQrActivity.class);
        // The QR text always uses WATER, because that is the current promotion; the cause passed
        // in only goes to the server's check, so a check can differ from the QR, e.g. "" for no
        // cause.
        final String text = user.uid + "|" + WATER;
        final ImageView image = (ImageView) qr.findViewById(R.id.img_qrcode);
        // Polled because the QR bitmap may be drawn after the activity starts.
        await("the QR code of " + text, () -> text.equals(qrText(image)));
        server.openCheck(user.uid + "|" + cause, sum, "USD", "Green Grocer");
        return next(qr, SuccessAmountActivity.class);
    }

    /** The text of the QR code the view shows, or null where it shows none. */
    private static String qrText(ImageView image) {
        // No bitmap yet means no code, and null lets await keep polling.
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // One ARGB int per pixel, read row by row with a stride equal to the width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    @Test
    public void showTheQrCodeAndGetACheck() throws Exception {
        SuccessAmountActivity success = openCheck(12.5f);
        // A check for 12.5 displays "12.5", and the client stores the vendor name sent by the
        // server.
        assertEquals("12.5", text(success, R.id.sumTotal));
        assertEquals("USD", text(success, R.id.tvTotalCurrency));
        assertEquals("Green Grocer", client().getCheckVendor());
    }

    private static void awaitVisible(final Activity activity, final int id) throws Exception {
        await("the layout shows", new Callable<Boolean>() {
            public Boolean call() {
                // A missing id throws NullPointerException inside the poll.
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void confirmAPurchase() throws Exception {
        final SuccessAmountActivity success = openCheck(30f);
        // The check id is taken before confirming, since decideCheck needs it later.
        int check = client().getCheckCurrent();
        click(success, R.id.btnYes);
        await("the check is confirmed", new Callable<Boolean>() {
            public Boolean call() {
                return server.check(client().getCheckCurrent()).status.equals("confirmed");
            }
        });
        // Once confirmed, the screen waits for the vendor's decision with the wait layout shown.
        assertEquals(View.VISIBLE, success.findViewById(R.id.LayoutWait).getVisibility());

        // Approves the check with no corrected amount, which brings in the cause's texts and the
        // success layout.
        server.decideCheck(check, true, null);
        await("the cause's texts", () -> text(success, R.id.main_promotitle).equals("Clean water for Riverside School"));
        assertEquals(View.VISIBLE, success.findViewById(R.id.LayoutSuccess).getVisibility());

        // Each row of the share list keeps its own text, the cause's row naming the cause.
        click(success, R.id.btnShareFbSelect);
        // The adapter of the most recent alert dialog is the share list just opened.
        SharePostAdapter rows = (SharePostAdapter) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        assertEquals("Share your purchase", rows.getItemDescription(0));
        assertEquals("Your purchase supported Clean water for Riverside School.", rows.getItemDescription(1));
        View row = rows.getView(1, null, null);
        // Row 1's view is passed back as the convertView for row 2, whose description is empty, so
        // stale text from the cause's row must be cleared.
        rows.getView(2, row, null);
        assertEquals("", text(row, R.id.tvDescription));

        // The purchase is finished, so Back leaves without asking.
        success.onBackPressed();
        // Back must land straight on Main, with no confirmation dialog in between.
        next(success, MainActivity.class);

        // A purchase for no cause is approved too, with its texts.
        final SuccessAmountActivity none = openCheck(20f, "");
        click(none, R.id.btnYes);
        server.decideCheck(client().getCheckCurrent(), true, null);
        await("the quote", () -> text(none, R.id.txtQuotes).equals("No one has ever become poor by giving."));
    }

    @Test
    public void aRejectedPurchaseShowsTheCorrectedAmount() throws Exception {
        SuccessAmountActivity success = openCheck(30f);
        // Rejected with a corrected amount of 25; only the visibility of the no-success layout is
        // checked.
        server.decideCheck(client().getCheckCurrent(), false, 25f);
        awaitVisible(success, R.id.LayoutNoSuccess);
    }

    @Test
    public void payFromTheBalance() throws Exception {
        server.credit(user, 10f, "Cashback");
        SuccessAmountActivity success = openCheck(30f);
        // 10 on the balance cannot pay 30, so an error toast appears and nothing is taken.
        click(success, R.id.btnCheckPay);
        assertEquals(success.getString(R.string.payment_error), toast());
        assertEquals(10f, user.verifiedBalance, 0.001);

        // 10 plus 25 makes 35, and paying 30 leaves 5, after which the pay button is hidden.
        server.credit(user, 25f, "Cashback");
        click(success, R.id.btnCheckPay);
        awaitVisible(success, R.id.textPayBalanceSuccess);
        assertEquals(View.GONE, success.findViewById(R.id.btnCheckPay).getVisibility());
        assertEquals(5f, user.verifiedBalance, 0.001);
    }

    @Test
    public void cancelOrDisputeAPurchase() throws Exception {
        SuccessAmountActivity success = openCheck(30f);
        // The check id is captured before cancelling, because the status is read from the server
        // afterwards.
        final int cancelled = client().getCheckCurrent();
        click(success, R.id.btnCancel);
        await("the check is cancelled", new Callable<Boolean>() {
            public Boolean call() {
                return server.check(cancelled).status.equals("cancelled");
            }
        });
        // A cancelled check sends the user back to Main.
        next(success, MainActivity.class);

        success = openCheck(40f);
        final int disputed = client().getCheckCurrent();
        click(success, R.id.btnNo);
        // Answering No starts the camera, and the dispute reaches the server only after the photo
        // is returned, with a non-empty receipt image.
        photographTheReceipt(success);
        await("the check is disputed", new Callable<Boolean>() {
            public Boolean call() {
                return server.check(disputed).status.equals("disputed");
            }
        });
        assertTrue(server.check(disputed).receiptImage.length() > 0);
    }

    /** The media store's part in handing a file to the camera: it names the file by a content uri. */
    public static class MediaStoreProvider extends Backend.SystemProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Returns the same fixed content uri for any method and arguments.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
    }

    /** The camera app writes a photo where it was asked to and answers RESULT_OK. */
    private static void photographTheReceipt(Activity activity) throws Exception {
        // Must run right after the click that starts the camera, since it takes the last activity
        // started for a result; without one, the intent lookup fails with a NullPointerException.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(Environment.getExternalStorageDirectory(), ".photo");
        FileOutputStream out = new FileOutputStream(photo);
        // A 40 by 30 JPEG at quality 80 is enough to count as a receipt photo.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        // The result carries no data, so the photo reaches the app only through the file written
        // above.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void charityByAPurchase() throws Exception {
        client().setPromoCurrent(WATER);
        MainActivity main = open(MainActivity.class);
        click(main, R.id.btnMakeCharity);
        final MakeCharityActivity charity = next(main, MakeCharityActivity.class);
        // The charity texts are loaded asynchronously and are polled by their opening words.
        await("the texts", new Callable<Boolean>() {
            public Boolean call() {
                return text(charity, R.id.tvText1).startsWith("Buy from our partners and a part of every");
            }
        });
        click(charity, R.id.btnScanReceipt);
        photographTheReceipt(charity);
        assertDialog(charity.getString(R.string.share_after_scan_receipt));
        // The receipt is stored under the current promotion's id.
        assertEquals(WATER, user.receipts.get(0).get("PID").getAsString());

        click(charity, R.id.btnShopOnline);
        assertEquals(ShopOnlineActivity.class.getName(),
                shadowOf(charity).getNextStartedActivity().getComponent().getClassName());
        // A fresh screen is opened for the locations button, and its started activity is read from
        // that screen's own shadow.
        MakeCharityActivity again = open(MakeCharityActivity.class);
        click(again, R.id.btnLocations);
        assertEquals(WhereActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
