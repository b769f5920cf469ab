/*
 * Runs the real market page and the real registration dialog against the stub. The market test
 * waits until every seeded symbol shows the price that Market.last gives, formatted with the
 * seed's precision. It then records a BTC trade 10% above the last price and waits for the new
 * value to replace the old one. The registration test signs up from the assets tab and checks that
 * the stub's user record and the app's stored user JSON agree on uid and nickname.
 */
package top.dratemex.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import stub.Db;
import stub.Market;
import stub.Seed;
import stub.Stub;

/** 启动后的行情页与注册：都走真实的 MainActivity、页面与登录框，对着桩后端。 */
public class MarketStubTest extends AppTest {

    /** 行情行里的价格：名称列的兄弟，右侧价格列的第一行 */
    private String shownPrice(String base) {
        View name = findText(base + "/USDT");
        if (name == null) return "";
        // A row is the grandparent of its name label. The second-to-last child is the price
        // column, and the last child is the star.
        ViewGroup row = (ViewGroup) name.getParent().getParent();
        ViewGroup right = (ViewGroup) row.getChildAt(row.getChildCount() - 2);
        return ((TextView) right.getChildAt(0)).getText().toString();
    }

    private static String price(String symbol, int pp) {
        return Fmt.price(Market.last(symbol), pp);
    }

    @Test
    public void marketListsTickersAndFollowsPushes() {
        launch();
        for (String[] s : Seed.SYMBOLS) {
            // Seed rows are read as [0] symbol, [1] base asset and [3] price precision.
            int pp = Integer.parseInt(s[3]);
            waitFor(() -> shownPrice(s[1]).equals(price(s[0], pp)));
        }
        String before = shownPrice("BTC");
        // Multiplying before dividing keeps the 10% rise in integer arithmetic: last * 11 / 10
        // truncates only the final division.
        Market.trade("BTCUSDT", Market.last("BTCUSDT") * 11 / 10, 100_000_000L);
        // Both conditions are needed. The text must differ from the earlier reading and also equal
        // the stub's new price at 2 decimals, so a stale or intermediate value does not pass.
        waitFor(() -> !shownPrice("BTC").equals(before) && shownPrice("BTC").equals(price("BTCUSDT", 2)));
    }

    @Test
    public void registerFromAssetsTabLogsInAndOpensAssets() throws Exception {
        launch();
        tapTab("资产");
        waitFor(() -> findText("注册") != null);
        click(findText("注册"));
        type(findHint("邮箱地址"), "carol@example.com");
        type(findHint("密码"), "carol123");
        type(findHint("昵称（可不填）"), "Carol");
        click(findText("注册并登录"));
        // Success shows as a visible AssetsView, meaning the dialog logged in and moved on to the
        // assets page.
        waitFor(() -> !all(v -> v instanceof AssetsView).isEmpty());
        assertTrue(Store.loggedIn());
        Db.User u;
        synchronized (Stub.LOCK) { u = Db.byEmail("carol@example.com"); }
        assertNotNull(u);
        assertEquals("Carol", u.nickname);
        // The uid in the app's stored user JSON must be the one the stub assigned to the new
        // account.
        assertEquals(u.uid, new JSONObject(Store.userJson()).getString("uid"));
    }
}
