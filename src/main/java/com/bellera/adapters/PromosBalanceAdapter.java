/*
 * Binds a two-level list of a client's causes: a group row shows a cause's name, last support
 * date, image, expand indicator and a colored stripe, and a child row shows that cause's share,
 * edit and money details. The base adapter inflates or reuses row views and then calls the two
 * update methods, which fill them from ActionClientModel fields. Each view lookup is null-checked,
 * so a layout missing a view still binds; the Facebook share button is the one view used
 * unchecked. The Facebook callback manager is shared by all child rows, and the hosting screen has
 * to pass its activity results to onActivityResult before any share callback can run.
 */
package com.bellera.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.buyer.R;
import com.bellera.client.Client;
import com.bellera.service.model.PublishStatusEnum;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.utils.Logger;
import com.bellera.websocket.response.models.ActionClientModel;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class PromosBalanceAdapter extends SimpleExpandableListAdapter<ActionClientModel, ActionClientModel> {

    private static final String TAG = PromosBalanceAdapter.class.getSimpleName();
    private final AdapterInterface mListener;
    public final DrawableLazyDownloader downloader;
    private Context ctx;
    private Typeface font;
    /**
     * The Russian locale groups thousands with a space-like separator and uses a comma for
     * decimals, so 1234567 reads as 1 234 567 and 12.5 as 12,5.
     */
    private NumberFormat formatter = NumberFormat.getInstance(new Locale("ru"));
    /**
     * Pattern gives a two-digit month, an unpadded day and a four-digit year, separated by
     * slashes.
     */
    private SimpleDateFormat simpleTimeFormatDate = new SimpleDateFormat("MM/d/yyyy", Locale.getDefault());
    private Client mClient;
    private CallbackManager mFbCallbackManager;

    /**
     * The group and child layout ids go to the base adapter, which inflates rows with them. The
     * font is read from the app assets on each construction, and the Client is built from the same
     * context.
     */
    public PromosBalanceAdapter(Context ctx, int groupLayoutResId, int childLayoutResId, AdapterInterface listener) {
        super(ctx, groupLayoutResId, childLayoutResId);
        this.ctx = ctx;
        font = Typeface.createFromAsset(ctx.getAssets(), "helvetica.ttf");
        mFbCallbackManager = CallbackManager.Factory.create();
        this.mListener = listener;
        downloader = new DrawableLazyDownloader();
        mClient = new Client(ctx);
    }

    @Override
    protected void updateGroupView(View view, final ActionClientModel group, boolean isExpanded) {
        final View vLine = view.findViewById(R.id.vLine);
        final View imgLightness = view.findViewById(R.id.imgLightness);
        TextView tvCauseName = (TextView) view.findViewById(R.id.tvCauseName);
        TextView tvLastSupport = (TextView) view.findViewById(R.id.tvLastSupport);
        ImageView imgCause = (ImageView) view.findViewById(R.id.imgCause);
        ImageView imgIndicator = (ImageView) view.findViewById(R.id.imgIndicator);
        if (tvCauseName != null) {
            tvCauseName.setText(group.Name);
            tvCauseName.setTypeface(font);
        }
        if (tvLastSupport != null) {
            if (group.LastTransaction != null) {
                // The formatted date fills the placeholder of the last_support_on string, and the
                // label only shows while a last transaction exists.
                tvLastSupport.setText(ctx.getString(R.string.last_support_on, simpleTimeFormatDate.format(group.LastTransaction)));
                tvLastSupport.setVisibility(View.VISIBLE);
            } else {
                tvLastSupport.setVisibility(View.GONE);
            }
        }
        if (imgCause != null && StringUtils.isNotBlank(group.ImageUrl)) {
            // The download runs later from the view's UI-thread queue rather than inside this bind
            // call; group is final so the runnable can read its ImageUrl.
            imgCause.post(new Runnable() {
                public void run() {
                    downloader.loadDrawable(group.ImageUrl, imgCause, null, false);
                }
            });
        } else if (imgCause != null) {
            // A row bound before to another group drops that group's image.
            downloader.loadDrawable(null, imgCause, null, false);
        }
        if (imgIndicator != null) {
            // The indicator image is chosen from the expanded flag on every bind, since a reused
            // row may have held a group in the other state.
            imgIndicator.setImageResource(isExpanded ? R.drawable.ic_group_indicator_expand : R.drawable.ic_group_indicator_collapse);
            imgIndicator.setVisibility(View.VISIBLE);
        }
        if (imgLightness != null) {
            imgLightness.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        }
        if (vLine != null) {
            // nextInt(3) yields 0, 1 or 2: 1 gives green, 2 purple, and 0 reaches the default
            // branch for blue, so the stripe color is picked anew on every bind.
            int randInt = new Random().nextInt(3);
            switch (randInt) {
                case 1:
                    vLine.setBackgroundColor(ctx.getResources().getColor(R.color.green_line));
                    break;
                case 2:
                    vLine.setBackgroundColor(ctx.getResources().getColor(R.color.purpur_line));
                    break;
                default:
                    vLine.setBackgroundColor(ctx.getResources().getColor(R.color.blue_line));
                    break;
            }
        }
    }

    @Override
    protected void updateChildView(View view, final ActionClientModel childModel, boolean isLastChild) {
        final TextView lblDate = (TextView) view.findViewById(R.id.lblDate);
        TextView lblNeed = (TextView) view.findViewById(R.id.lblNeed);
        TextView lblHave = (TextView) view.findViewById(R.id.lblHave);
        TextView lblNeedCurrency = (TextView) view.findViewById(R.id.lblNeedCurrency);
        TextView lblHaveCurrency = (TextView) view.findViewById(R.id.lblHaveCurrency);
        TextView lblModerationDescription = (TextView) view.findViewById(R.id.lblModerationDescription);
        Button btnEditCause = (Button) view.findViewById(R.id.btnEditCause);
        ShareButton shareButton = (ShareButton) view.findViewById(R.id.btnCauseShareFb);
        // The share link is the charity_page_live string with the cause Uid appended, so a Uid of
        // abc yields that page text followed by abc.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(ctx.getString(R.string.fb_share_cause_title))
                .setContentDescription(ctx.getString(R.string.fb_share_cause_description, childModel.Name))
                .setContentUrl(Uri.parse(ctx.getString(R.string.charity_page_live) + childModel.Uid))
                .build();
        shareButton.setShareContent(content);
        // Callbacks only log the outcome; the registration goes through the shared callback
        // manager, so results arrive only when the host forwards them.
        shareButton.registerCallback(mFbCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Logger.e(TAG, "FacebookCallback", "onSuccess PostId = " + result.getPostId());
            }

            @Override
            public void onCancel() {
                Logger.e(TAG, "FacebookCallback", "onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                Logger.e(TAG, "FacebookCallback", "onError e = " + e);
            }
        });
        if (lblModerationDescription != null) {
            // A blank moderation text hides the label, as the layout has it.
            if (StringUtils.isNotBlank(childModel.ModerationDescription)) {
                lblModerationDescription.setText(childModel.ModerationDescription);
                lblModerationDescription.setVisibility(View.VISIBLE);
            } else {
                lblModerationDescription.setVisibility(View.GONE);
            }
        }
        if (btnEditCause != null) {
            // While moderation status equals the OnVerification id the edit button is hidden; any
            // other status shows it.
            if (childModel.StatusModeration == PublishStatusEnum.OnVerification.getId()) {
                btnEditCause.setVisibility(View.GONE);
            } else {
                btnEditCause.setVisibility(View.VISIBLE);
                btnEditCause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click with no listener set does nothing; otherwise the cause Uid is
                        // passed to the host.
                        if (mListener != null)
                            mListener.editCause(childModel.Uid);
                    }
                });
            }
        }
        if (lblDate != null) {
            if (childModel.DateCreate != null) {
                lblDate.setText(simpleTimeFormatDate.format(childModel.DateCreate));
            } else {
                // A missing creation date clears the label so a reused row keeps no earlier date.
                lblDate.setText("");
            }
        }
        if (lblNeed != null) {
            // SumNeeded and SumBalance go through the Russian-locale formatter set up in the field
            // above.
            lblNeed.setText(formatter.format(childModel.SumNeeded));
        }
        if (lblHave != null) {
            lblHave.setText(formatter.format(childModel.SumBalance));
        }
        if (lblNeedCurrency != null) {
            // Both currency labels show the same client currency string.
            lblNeedCurrency.setText(mClient.getClientCurrency());
        }
        if (lblHaveCurrency != null) {
            lblHaveCurrency.setText(mClient.getClientCurrency());
        }
    }

    /**
     * Facebook share results reach the registered callbacks only through this method.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Implemented by the host to open editing for the cause whose Uid is given.
     */
    public interface AdapterInterface {
        void editCause(String causeId);
    }
}
