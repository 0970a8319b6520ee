/*
 * Lets the user donate to one cause and optionally add two support options, showing the donation,
 * the PayPal commission and the total, then passing the total to showPayPal. The cause's name,
 * logo and uid come from intent extras. Each recipient adds DONATION_AMOUNT, and the commission
 * rises with the recipient count. The two checkbox listeners therefore recompute mTotalDonation
 * from both boxes and write the amount and commission to the client preferences on every change.
 * Submit stores the cause uid and both box states before starting payment. A payment result other
 * than OK leaves the screen.
 */
package com.bellera.buyer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.dialog.HelpDialogFragment;
import com.bellera.utils.DrawableLazyDownloader;

import org.apache.commons.lang3.StringUtils;

/**
 * UI. This activity allows to make a donation to a cause.
 */
public class DonateActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DonateActivity.class.getSimpleName();
    /**
     * Share per recipient: the cause always counts, and each checked support box adds one more.
     */
    private static final float DONATION_AMOUNT = 0.25F;
    public static boolean isDoNotDestroyService = true;
    public static final String CAUSE_NAME_EXTRA = "CAUSE_NAME_EXTRA";
    public static final String CAUSE_LOGO_EXTRA = "CAUSE_LOGO_EXTRA";
    public static final String CAUSE_UID_EXTRA = "CAUSE_UID_EXTRA";

    /**
     * Commission by recipient count: _1 for one recipient, _2 for two, _3 for three.
     */
    private static final float PAYPAL_COMISSION_1 = 0.07F;
    private static final float PAYPAL_COMISSION_2 = 0.08F;
    private static final float PAYPAL_COMISSION_3 = 0.10F;

    private String mCauseName;
    private String mCauseLogo;
    private String mCauseUid;
    private DrawableLazyDownloader downloader;

    /**
     * Starts at the cause-only total, 0.25 + 0.07 = 0.32, matching the labels set in onCreate.
     */
    private float mTotalDonation = DONATION_AMOUNT + PAYPAL_COMISSION_1;

    private TextView tvSupportQuarterBack, tvSupportBelleRa, tvMakingDonation, tvCauseName,
            tvDonation, tvPayPalComission, tvPayTotal;
    private ImageView imgCauseImage;
    private CheckBox cbSupportBelleRa, cbSupportQuarterBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_donate);
        mActionBar.setDisplayOptions(com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        Intent intent = getIntent();
        // The name extra gates the rest: logo and uid are optional and stay null when absent.
        // Without a name, onBackPressed is called, while the rest of onCreate still runs.
        if (intent != null && intent.hasExtra(CAUSE_NAME_EXTRA)) {
            mCauseName = intent.getStringExtra(CAUSE_NAME_EXTRA);
            if (intent.hasExtra(CAUSE_LOGO_EXTRA)) {
                mCauseLogo = intent.getStringExtra(CAUSE_LOGO_EXTRA);
            }
            if (intent.hasExtra(CAUSE_UID_EXTRA)) {
                mCauseUid = intent.getStringExtra(CAUSE_UID_EXTRA);
            }
        } else {
            onBackPressed();
        }
        tvSupportQuarterBack = (TextView) findViewById(R.id.tvSupportQuarterBack);
        tvSupportBelleRa = (TextView) findViewById(R.id.tvSupportBelleRa);
        tvMakingDonation = (TextView) findViewById(R.id.tvMakingDonation);
        tvCauseName = (TextView) findViewById(R.id.tvCauseName);
        imgCauseImage = (ImageView) findViewById(R.id.imgCauseImage);
        tvDonation = (TextView) findViewById(R.id.tvDonation);
        tvPayPalComission = (TextView) findViewById(R.id.tvPayPalComission);
        tvPayTotal = (TextView) findViewById(R.id.tvPayTotal);
        cbSupportBelleRa = (CheckBox) findViewById(R.id.cbSupportBelleRa);
        cbSupportQuarterBack = (CheckBox) findViewById(R.id.cbSupportQuarterBack);
        // Recipient count is 1 plus the checked boxes. With this box checked: both boxes give 0.25
        // * 3 + 0.10 = 0.85, this one alone gives 0.25 * 2 + 0.08 = 0.58. Unchecked: the other box
        // alone gives 0.58, and the cause alone gives 0.25 + 0.07 = 0.32.
        cbSupportBelleRa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isSupportQuarterBack = cbSupportQuarterBack.isChecked();
                if (isChecked) {
                    mTotalDonation = DONATION_AMOUNT * (isSupportQuarterBack ? 3 : 2)
                            + (isSupportQuarterBack ? PAYPAL_COMISSION_3 : PAYPAL_COMISSION_2);
                    tvDonation.setText(String.format("$%.2f", DONATION_AMOUNT
                            * (isSupportQuarterBack ? 3 : 2)));
                    tvPayPalComission.setText(String.format("$%.2f",
                            isSupportQuarterBack ? PAYPAL_COMISSION_3 : PAYPAL_COMISSION_2));
                    tvPayTotal.setText(String.format("$%.2f", mTotalDonation));
                    // Preferences keep amount and commission separately and are updated on each
                    // toggle, so they always match the displayed figures.
                    mClientPreferences.LastDonatePrice(DONATION_AMOUNT
                            * (isSupportQuarterBack ? 3 : 2));
                    mClientPreferences.LastDonateComission(isSupportQuarterBack ? PAYPAL_COMISSION_3
                            : PAYPAL_COMISSION_2);
                } else {
                    mTotalDonation = DONATION_AMOUNT * (isSupportQuarterBack ? 2 : 1)
                            + (isSupportQuarterBack ? PAYPAL_COMISSION_2 : PAYPAL_COMISSION_1);
                    tvDonation.setText(String.format("$%.2f", DONATION_AMOUNT
                            * (isSupportQuarterBack ? 2 : 1)));
                    tvPayPalComission.setText(String.format("$%.2f",
                            isSupportQuarterBack ? PAYPAL_COMISSION_2 : PAYPAL_COMISSION_1));
                    tvPayTotal.setText(String.format("$%.2f", mTotalDonation));
                    mClientPreferences.LastDonatePrice(DONATION_AMOUNT
                            * (isSupportQuarterBack ? 2 : 1));
                    mClientPreferences.LastDonateComission(isSupportQuarterBack ? PAYPAL_COMISSION_2
                            : PAYPAL_COMISSION_1);
                }
            }
        });
        // Mirrors the listener above with the two boxes swapped; both must stay in step so the
        // total is the same whichever box changed last.
        cbSupportQuarterBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isSupportBelleRa = cbSupportBelleRa.isChecked();
                if (isChecked) {
                    mTotalDonation = DONATION_AMOUNT * (isSupportBelleRa ? 3 : 2)
                            + (isSupportBelleRa ? PAYPAL_COMISSION_3 : PAYPAL_COMISSION_2);
                    tvDonation.setText(String.format("$%.2f", DONATION_AMOUNT
                            * (isSupportBelleRa ? 3 : 2)));
                    tvPayPalComission.setText(String.format("$%.2f",
                            isSupportBelleRa ? PAYPAL_COMISSION_3 : PAYPAL_COMISSION_2));
                    tvPayTotal.setText(String.format("$%.2f", mTotalDonation));
                    mClientPreferences.LastDonatePrice(DONATION_AMOUNT
                            * (isSupportBelleRa ? 3 : 2));
                    mClientPreferences.LastDonateComission(isSupportBelleRa ? PAYPAL_COMISSION_3
                            : PAYPAL_COMISSION_2);
                } else {
                    mTotalDonation = DONATION_AMOUNT * (isSupportBelleRa ? 2 : 1)
                            + (isSupportBelleRa ? PAYPAL_COMISSION_2 : PAYPAL_COMISSION_1);
                    tvDonation.setText(String.format("$%.2f", DONATION_AMOUNT
                            * (isSupportBelleRa ? 2 : 1)));
                    tvPayPalComission.setText(String.format("$%.2f",
                            isSupportBelleRa ? PAYPAL_COMISSION_2 : PAYPAL_COMISSION_1));
                    tvPayTotal.setText(String.format("$%.2f", mTotalDonation));
                    mClientPreferences.LastDonatePrice(DONATION_AMOUNT
                            * (isSupportBelleRa ? 2 : 1));
                    mClientPreferences.LastDonateComission(isSupportBelleRa ? PAYPAL_COMISSION_2
                            : PAYPAL_COMISSION_1);
                }
            }
        });

        // The logo is loaded only for a non-blank URL; otherwise the image view keeps its layout
        // default.
        if (StringUtils.isNotBlank(mCauseLogo)) {
            downloader = new DrawableLazyDownloader();
            downloader.loadDrawable(mCauseLogo, imgCauseImage, null, false);
        }
        tvCauseName.setText(getString(R.string.support_template, mCauseName));
        tvMakingDonation.setText(getString(R.string.making_donation_to, mCauseName));
        // The defaults describe the cause-only case and are written to preferences before the
        // checkbox call below may change them.
        tvDonation.setText(String.format("$%.2f", DONATION_AMOUNT));
        tvPayPalComission.setText(String.format("$%.2f", PAYPAL_COMISSION_1));
        tvPayTotal.setText(String.format("$%.2f", mTotalDonation));
        mClientPreferences.LastDonatePrice(DONATION_AMOUNT);
        mClientPreferences.LastDonateComission(PAYPAL_COMISSION_1);

        // The listeners are already attached, so if the box was unchecked this call fires its
        // listener and switches display and preferences to the two-recipient figures (0.50 + 0.08
        // = 0.58).
        cbSupportQuarterBack.setChecked(true);
        // Underlined italic label, with the recommendation joined to the option name by a
        // non-breaking space.
        tvSupportQuarterBack.setText(Html.fromHtml("<u><i>"
                + getString(R.string.suppor_quarter_back) + "&nbsp;" + getString(R.string.recommended)
                + "</i></u>"));
        tvSupportBelleRa.setText(Html.fromHtml("<u><i>"
                + getString(R.string.suppor_bellera) + "</i></u>"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSupportQuarterBack:
                // Both labels open the same dialog class; the second constructor argument selects
                // which help variant it shows.
                HelpDialogFragment helpDialogQuarterBack = new HelpDialogFragment(DonateActivity.this,
                        HelpDialogFragment.HELP_DIALOG_QUARTER_BACK);
                helpDialogQuarterBack.show(getSupportFragmentManager(),
                        HelpDialogFragment.class.getSimpleName());
                break;
            case R.id.tvSupportBelleRa:
                HelpDialogFragment helpDialogBelleRa = new HelpDialogFragment(DonateActivity.this,
                        HelpDialogFragment.HELP_DIALOG_BELLERA);
                helpDialogBelleRa.show(getSupportFragmentManager(),
                        HelpDialogFragment.class.getSimpleName());
                break;
            case R.id.btnSubmit:
                // With the amount and commission already stored by the listeners, preferences now
                // hold the whole chosen donation when showPayPal starts payment with the current
                // total.
                mClientPreferences.LastDonateCause(mCauseUid);
                mClientPreferences.LastQuarterBackState(cbSupportQuarterBack.isChecked());
                mClientPreferences.LastBelleRaState(cbSupportBelleRa.isChecked());
                showPayPal(mTotalDonation, mCauseName);
                break;
            case R.id.absBtnMainMenu:
                // Set before finishing so the socket service is kept for the menu screen.
                isDoNotDestroyService = true;
                Intent intentMenu = new Intent(this, MainMenuActivity.class);
                startActivity(intentMenu);
                finish();
                break;

            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PAYMENT && resultCode != RESULT_OK) {
            // A payment that did not go through leaves the screen; a paid one stays for the
            // share question BaseActivity asks.
            onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike the other screens, the pre-Eclair back path here sets the flag to true; the menu
        // key opens MainMenuActivity and returns true, so the key is consumed.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            isDoNotDestroyService = true;
            onBackPressed(); // Call on Back Pressed Function.
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            isDoNotDestroyService = true;
            Intent intent = new Intent(this, MainMenuActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
