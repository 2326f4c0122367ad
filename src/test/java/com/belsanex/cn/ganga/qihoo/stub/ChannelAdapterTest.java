/*
 * Robolectric unit tests of the 360 channel adapter, driving UserManagerImpl, PayExtendFactory,
 * PayExtendImpl, ExtendImpl and ConfigLoader against Matrix, which records each request and event
 * and replies with the preset answers. Each listener or pay callback call appends a short entry to
 * heard, so a test checks both order and content with one string comparison. customParams is
 * compared by identity with params to prove the adapter passes the caller's object back unchanged.
 * setUp resets Matrix before each test so answers, the paid flag and recorded calls do not leak
 * between tests.
 */
package com.belsanex.cn.ganga.qihoo.stub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.belsanex.cn.ganga.base.PayExtendInfo;
import com.belsanex.cn.ganga.helper.SFOnlineLoginListener;
import com.belsanex.cn.ganga.helper.SFOnlineUser;
import com.belsanex.cn.ganga.qihoo.config.ConfigLoader;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {
    private Activity activity;
    /**
     * Entries in call order, e.g. "success true" when the listener got back the very params
     * object.
     */
    private final List<String> heard = new ArrayList<String>();
    private final Object params = new Object();
    private SFOnlineUser user;

    private final SFOnlineLoginListener listener = new SFOnlineLoginListener() {
        @Override
        public void onLoginSuccess(SFOnlineUser u, Object customParams) {
            // Kept so tests can check the user the adapter built.
            user = u;
            heard.add("success " + (customParams == params));
        }

        @Override
        public void onLoginFailed(String reason, Object customParams) {
            heard.add("failed " + reason + " " + (customParams == params));
        }

        @Override
        public void onLogout(Object customParams) {
            heard.add("logout " + (customParams == params));
        }
    };

    private final PayExtendInfo.PayCallback payCallback = new PayExtendInfo.PayCallback() {
        @Override
        public void onSuccess(String result) {
            heard.add("paid");
        }

        @Override
        public void onFailed(String reason) {
            heard.add("pay failed " + reason);
        }
    };

    @Before
    public void setUp() {
        // Clears static Matrix state that would otherwise carry answers and recorded requests over
        // from earlier tests.
        Matrix.reset();
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    private static Intent lastRequest() {
        // Throws when nothing was sent, which fails the test.
        return Matrix.requests.get(Matrix.requests.size() - 1);
    }

    private UserManagerImpl loggedIn() {
        // A successful answer carrying id, name and token, which the pay test uses as its
        // logged-in state.
        Matrix.setAnswer(Matrix.FUNCTION_LOGIN, "{\"errno\":0,\"data\":{\"id\":\"u100\",\"name\":\"Li Lei\",\"token\":\"tk-9\"}}");
        UserManagerImpl manager = new UserManagerImpl();
        manager.setUserListener(activity, listener);
        // Matrix answers during the call, so the listener has already fired when this returns, as
        // the assertions after it rely on.
        manager.login(activity, params);
        return manager;
    }

    @Test
    public void loginGivesTheListenerAUserWithTheToken() {
        loggedIn();
        assertEquals("[success true]", heard.toString());
        assertEquals("u100", user.id);
        assertEquals("Li Lei", user.name);
        assertEquals("tk-9", user.token);
        assertEquals(Matrix.FUNCTION_LOGIN, lastRequest().getIntExtra("function_code", 0));
        // The default true makes a missing extra fail, so config_enabled must be sent explicitly
        // as false.
        assertFalse(lastRequest().getBooleanExtra("config_enabled", true));
    }

    @Test
    public void loginErrorsReachTheListenerWithTheirReason() {
        UserManagerImpl manager = new UserManagerImpl();
        manager.setUserListener(activity, listener);
        // errmsg becomes the reason here; the next answer is not JSON and gives "bad answer: "
        // plus the raw text.
        Matrix.setAnswer(Matrix.FUNCTION_LOGIN, "{\"errno\":4010,\"errmsg\":\"user cancelled\"}");
        manager.login(activity, params);
        Matrix.setAnswer(Matrix.FUNCTION_LOGIN, "<html>");
        manager.login(activity, params);
        assertEquals("[failed user cancelled true, failed bad answer: <html> true]", heard.toString());
    }

    @Test
    public void logoutReachesTheListener() {
        UserManagerImpl manager = new UserManagerImpl();
        manager.setUserListener(activity, listener);
        // No login comes first, and logout still reaches the listener with the same params.
        manager.logout(activity, params);
        assertEquals("[logout true]", heard.toString());
        assertEquals(Matrix.FUNCTION_LOGOUT, lastRequest().getIntExtra("function_code", 0));
    }

    @Test
    public void payIsRefusedUnlessPaidAndChargesAreNotFixed() {
        loggedIn();
        heard.clear();
        PayExtendInfo info = new PayExtendInfo();
        info.unitPrice = 600;
        info.payCallback = payCallback;
        PayExtendFactory factory = new PayExtendFactory();
        factory.payExtend(activity, info);
        // Until setPaid(true) the pay attempt ends in onFailed with "unpaid".
        assertEquals("[pay failed unpaid]", heard.toString());
        Intent request = lastRequest();
        assertEquals(Matrix.FUNCTION_PAY, request.getIntExtra("function_code", 0));
        // A price of 600 gives fixed_amount true; below, a price of 0 gives false.
        assertTrue(request.getBooleanExtra("fixed_amount", false));
        assertEquals(600, request.getIntExtra("amount", 0));
        // user_id u100 is present because the login ran first.
        assertEquals("u100", request.getStringExtra("user_id"));
        String firstOrder = request.getStringExtra("order_id");

        Matrix.setPaid(true);
        info.unitPrice = 0;
        factory.payExtend(activity, info);
        assertEquals("[pay failed unpaid, paid]", heard.toString());
        assertFalse(lastRequest().getBooleanExtra("fixed_amount", true));
        // Each payExtend call sends a new order id.
        assertFalse(firstOrder.equals(lastRequest().getStringExtra("order_id")));
    }

    @Test
    public void aFailedOrderReachesThePayCallback() {
        PayExtendInfo info = new PayExtendInfo();
        info.payCallback = payCallback;
        // Calls the failure path directly, without any preset Matrix answer, and expects the
        // reason unchanged.
        new PayExtendImpl(activity, info).afterFailed("order refused", null);
        assertEquals("[pay failed order refused]", heard.toString());
    }

    @Test
    public void roleDataAndShareGoToThe360Sdk() {
        ExtendImpl extend = new ExtendImpl();
        extend.setRoleData(activity, "r1", "Li Lei", "12", "z3", "Zone 3");
        // An event holds the role id, then the eight RoleData fields in declaration order;
        // setRoleData leaves balance, vip and partyName null.
        assertArrayEquals(new String[] { "r1", "r1", "Li Lei", "12", "z3", "Zone 3", null, null, null }, Matrix.events.get(0));

        extend.setData(activity, "createrole", "{\"roleId\":\"r2\",\"roleName\":\"Han\",\"zoneId\":\"z4\",\"vip\":\"3\"}");
        // JSON keys fill their fields and absent keys stay null, so vip 3 lands in the eighth
        // slot.
        assertArrayEquals(new String[] { "r2", "r2", "Han", null, "z4", null, null, "3", null }, Matrix.events.get(1));
        extend.setData(activity, "createrole", "{roleId");
        // Malformed JSON adds no event and nothing is thrown out of setData.
        assertEquals(2, Matrix.events.size());

        extend.setData(activity, "shareinfo", "come and play");
        assertEquals(Matrix.FUNCTION_SHARE, lastRequest().getIntExtra("function_code", 0));
        assertEquals("come and play", lastRequest().getStringExtra("share_info"));
    }

    @Test
    public void configLoaderKeepsItsDefaultsWithoutAConfig() throws Exception {
        // Clears the singleton by reflection so getInstance loads the configuration again inside
        // this test.
        Field instance = ConfigLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stderr, where the missing-config message goes; autoflush true makes it reach
        // printed at once.
        System.setErr(new PrintStream(printed, true));
        try {
            ConfigLoader loader = ConfigLoader.getInstance();
            assertFalse(loader.isEnabled());
            // The defaults without a config: disabled and version "1".
            assertEquals("1", loader.version);
        } finally {
            // Restored in finally so a failed assertion does not leave stderr redirected for later
            // tests.
            System.setErr(err);
        }
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences: "xMy" split on "M" gives 2 pieces, 1 message.
        assertEquals(1, printed.toString().split("don't find the necessary configuration file", -1).length - 1);
    }
}
