/*
 * Checks that LoginProvider reports failure without saving anything. A direct parse of a reply is
 * rejected, and a full JsonLoader round trip against a LocalServer backend ends with a published
 * LoginState of LOGIN_FAIL and a fixed message.
 */
package com.draterex.monkey.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.app.framework.notification.NotificationCenter;
import com.app.framework.notification.Subscriber;
import com.app.framework.util.PrefsUtils;
import com.draterex.base.http.JsonLoader;
import com.draterex.monkey.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginProviderTest {

    @Test
    public void failuresPublishLoginFailWithAMessageAndStoreNothing() throws Exception {
        LoginProvider provider = new LoginProvider("un1", 2, Map.of("openid", "op1"));
        // Even with errcode 0 and a login_state, this reply does not give the success code 0.
        assertNotEquals(0, provider.parse(new JSONObject("{\"errcode\":0,\"login_state\":\"st\"}")));
        // The openid passed in the extras map is not written to preferences when parsing fails.
        assertNull(PrefsUtils.loadPrefString(RuntimeEnvironment.getApplication(), "OPEN_ID"));

        List<LoginState> states = new ArrayList<>();
        Subscriber<LoginState> subscriber = states::add;
        // Every LoginState published through the default NotificationCenter is collected into
        // states.
        NotificationCenter.defaultCenter().subscribe(LoginState.class, subscriber);
        LocalServer server = new LocalServer().asBackend();
        try {
            new JsonLoader(new LoginProvider("un1", 2, null)).load();
            // load completes asynchronously, so this waits until the first state has been
            // published.
            LocalServer.idleUntil(() -> !states.isEmpty());
        } finally {
            server.stop();
            NotificationCenter.defaultCenter().unsubscribe(LoginState.class, subscriber);
        }
        assertEquals(LoginState.LOGIN_FAIL, states.get(0).status);
        assertEquals("登录失败，请检查网络", states.get(0).errMsg);
    }
}
