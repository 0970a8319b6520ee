package com.bellera;

import static com.bellera.Backend.click;
import static com.bellera.Backend.client;
import static com.bellera.Backend.next;
import static com.bellera.Backend.open;
import static com.bellera.Backend.server;
import static com.bellera.Backend.type;
import static org.junit.Assert.assertEquals;

import com.bellera.buyer.LoginActivity;
import com.bellera.buyer.MainActivity;
import com.bellera.buyer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        client().setFirstEnter(false);
    }

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        String phone = Backend.newPhone();
        String uid = server.createUser("+1", phone, "secret", "Ann Lee", null);
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.editMyCode, "+1");
        type(login, R.id.editMyNumber, phone);
        type(login, R.id.password, "secret");
        click(login, R.id.email_sign_in_button);
        next(login, MainActivity.class);
        assertEquals(uid, client().getClientUid());
    }
}
