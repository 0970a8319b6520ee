package com.bellera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bellera.buyer.MainActivity;
import com.bellera.buyer.MyApp;
import com.bellera.buyer.R;
import com.bellera.buyer.SplashActivity;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.response.BaseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void wcfDateReachesTheModel() {
        BaseResponse.GetMyMoneyInfoResponseModel reply = GsonHelper.fromJson(
                "{\"S\":0,\"M\":236,\"C\":{\"VBL\":1.5,\"FBL\":2.5,\"CYR\":\"USD\",\"HBL\":[{\"ID\":1,"
                        + "\"DT\":\"/Date(1700000000000+0200)/\",\"TYP\":\"Transfer\",\"SUM\":1.5}]}}",
                BaseResponse.GetMyMoneyInfoResponseModel.class);
        assertEquals(1700000000000L, reply.Context.BalanceHistory.get(0).DateTransaction.getTime());
    }

    @Test
    public void storedUserLandsOnMainWithTheCurrentCause() {
        MyApp.getInstance().getClient().setClientUid("0123456789abcdef0123456789abcdef0123");
        MyApp.getInstance().getClient().setPromoCurrent("cause-1");
        MyApp.getInstance().getClient().setPromoTitleCurrent("Clean water");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Clean water", ((TextView) main.findViewById(R.id.tvCurrentCauseTitle)).getText().toString());
    }
}
