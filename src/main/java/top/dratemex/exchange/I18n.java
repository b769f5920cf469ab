/*
 * Holds two static lookups: a Chinese-to-English text dictionary, and a conversion of USDT
 * base-unit amounts into a chosen display currency. Labels are written in Chinese and passed
 * through tr. tr returns the English entry only when the cached language is "en" and the whole
 * string matches a key; otherwise the input comes back unchanged. The language is read once from
 * Prefs and kept until reset is called, so a new stored language only takes effect after reset.
 * Exchange rates start from built-in defaults and can be overwritten by the loadRates callback.
 * fiat reads the preferred currency, turns base units into whole USDT, applies the current rate
 * and formats the result with two decimals and thousands separators.
 */
package top.dratemex.exchange;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 国际化 + 法币换算。用一份中文->英文的字典：界面文案在代码里写中文原文，开英文时按字典
 * 替换，字典里没有的保持中文原样。
 */
public final class I18n {
    /** 缓存的当前语言；reset 后下次按 Prefs 读 */
    private static String cachedLang;

    /**
     * Keys are the exact Chinese strings passed to tr, including spaces and punctuation, and
     * lookup is by whole-string equality, so a substring or a variant with other spacing falls
     * back to the Chinese. The map is filled only by the static block at the end of the class.
     * Java runs static initializers in textual order, so this declaration must stay above that
     * block or addTranslation would hit a null map during class initialization. A repeated key
     * keeps the value of its last addTranslation call.
     */
    private static final Map<String, String> DICT = new HashMap<>(512);
    /** 1 USD = X 法币。内置默认值，loadRates 成功后用远程数据覆盖 */
    private static final Map<String, Double> RATES = new HashMap<>(4);
    static { RATES.put("USD", 1.0); RATES.put("CNY", 7.2); RATES.put("HKD", 7.8); }
    /**
     * Set to true by the loadRates callback once the response was parsed without an exception,
     * even if it carried no usable list. It is volatile, so a write from whichever thread runs the
     * callback is visible to readers on other threads. It stays false while no response has
     * parsed.
     */
    private static volatile boolean ratesLoaded = false;

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private I18n() {}

    /** 当前语言：从 Prefs 读，首次调用后缓存 */
    public static String lang(Context c) {
        // Prefs is read only while the cache is empty, so later changes to the stored language are
        // ignored until reset clears it. If Prefs returns null, the cache stays empty and Prefs is
        // read again on the next call.
        if (cachedLang == null) cachedLang = Prefs.lang(c);
        return cachedLang;
    }
    /**
     * Only the exact value "en" selects English; any other language code, including null, gives
     * the Chinese text.
     */
    public static boolean en(Context c) { return "en".equals(lang(c)); }
    /** 清掉缓存，下次 lang() 重新读 Prefs */
    public static void reset() { cachedLang = null; }
    /** 局部切换：按当前语言返回 cn/en */
    public static String t(Context c, String cn, String en) { return en(c) ? en : cn; }

    /** 英文模式下按字典翻译，查不到则原样返回 */
    public static CharSequence tr(Context c, CharSequence s) {
        // A null input is returned as null. In Chinese mode the very same object comes back, so
        // styled text keeps its spans.
        if (s == null || !en(c)) return s;
        // The lookup works on the plain string form, so a translated result is a plain String
        // without any styling of the input.
        String key = s.toString();
        String en = DICT.get(key);
        // When no entry exists, the original object is returned, not its string copy. For example,
        // in English mode tr(c, "交易") gives "Trade", while "交易 " with a trailing space comes back
        // unchanged.
        return en != null ? en : s;
    }

    /** 拉远程汇率（失败时保持内置默认）；后端接口：/api/fx/rates */
    public static void loadRates() {
        // New rates arrive only through the ok callback; until it has run, rate() answers from the
        // built-in defaults or from data stored by an earlier load.
        Http.get("/api/fx/rates", new Http.Cb() {
            @Override public void ok(Object r) {
                try {
                    // A response that is not a JSONObject is replaced by an empty one, which has
                    // no list, so no rate changes but ratesLoaded still becomes true.
                    JSONObject o = r instanceof JSONObject ? (JSONObject) r : new JSONObject();
                    // Expects a shape like {"list":[{"code":"CNY","rate":7.2}]}; optJSONArray
                    // gives null when list is missing or not an array.
                    JSONArray list = o.optJSONArray("list");
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject x = list.optJSONObject(i);
                            // Items that are not objects are skipped one by one instead of failing
                            // the whole update.
                            if (x == null) continue;
                            String code = x.optString("code", "");
                            // optDouble falls back to 0 when the rate is missing or not numeric,
                            // and the check below then rejects the entry.
                            double rate = x.optDouble("rate", 0);
                            // Only non-empty codes with a positive rate are kept: 0, negatives and
                            // NaN all fail rate > 0. A valid entry overwrites a default, e.g.
                            // {code:"CNY", rate:7.1} replaces 7.2, and codes not yet present are
                            // added. Codes are stored as received, while rate() looks them up
                            // upper-cased.
                            if (!code.isEmpty() && rate > 0) RATES.put(code, rate);
                        }
                    }
                    // This runs after the loop even when list was null, so the flag means a
                    // response was parsed, not that any rate changed.
                    ratesLoaded = true;
                } catch (Exception ignored) {}
            }
            // Errors are ignored: the map keeps its current values and ratesLoaded is left as it
            // was.
            @Override public void err(String code, String message, int status) {}
        });
    }
    /**
     * This only reports whether a rate response has been parsed. The built-in defaults keep rate()
     * usable either way.
     */
    public static boolean ratesLoaded() { return ratesLoaded; }

    /** 1 USD = X 法币；缺省返回 1 */
    public static double rate(String code) { Double r = RATES.get(code == null ? "" : code.toUpperCase()); return r == null ? 1.0 : r; }
    /**
     * The value "USDT" makes fiat skip conversion; any other value is used as the code for rate
     * and fiatSymbol.
     */
    public static String fiatCode(Context c) { return Prefs.fiat(c); }
    /** 货币符号 */
    public static String fiatSymbol(String code) {
        // Matching is exact and case-sensitive; only the three built-in currencies get their own
        // symbols.
        if ("CNY".equals(code)) return "¥";
        if ("HKD".equals(code)) return "HK$";
        if ("USD".equals(code)) return "$";
        // Any other code, including USDT, null or a code added only by loadRates, gets this
        // symbol.
        return "₮";
    }
    /** USDT 基础量（"1e8" 缩放）→ 显示串。法币模式：USD->"$1,234.56 USD"、CNY->"¥1,234.56 CNY"；USDT 模式不变 */
    public static String fiat(long usdt, Context c) {
        String code = fiatCode(c);
        // In USDT mode no rate is applied: formatting of the raw base-unit amount is left to
        // Fmt.money, and the unit is appended.
        if ("USDT".equals(code)) return Fmt.money(usdt) + " USDT";
        // Base units are divided by 1e8 to get whole USDT, which is treated as USD and multiplied
        // by the "1 USD = X" rate. Example: usdt = 123456000000 is 1234.56 USDT, and with CNY at
        // 7.2 that is 8888.832. A code with no entry in RATES uses rate 1.0.
        double amt = (usdt / 1e8) * rate(code);
        // Continuing the example, group2 rounds 8888.832 to "8,888.83", giving "¥8,888.83 CNY".
        // For a code like EUR with no rate or symbol, the text is "₮", then the unconverted USD
        // value, then " EUR".
        return fiatSymbol(code) + group2(amt) + " " + code;
    }
    /** 1234567.891 → "1,234,567.89" */
    private static String group2(double v) {
        // Rounds the absolute value half-up to two decimals, so the sign is added back separately
        // at the end. BigDecimal.valueOf goes through Double.toString, so 1234567.891 keeps its
        // printed digits and becomes 1234567.89. A NaN or infinite input would throw
        // NumberFormatException here.
        BigDecimal bd = BigDecimal.valueOf(Math.abs(v)).setScale(2, RoundingMode.HALF_UP);
        // toPlainString avoids exponent notation for large values. After setScale(2) the string
        // has a dot, but the dot < 0 branch below still handles a string without one.
        String s = bd.toPlainString(); int dot = s.indexOf('.');
        // Splits "1234567.89" into ip = "1234567" and fp = ".89"; the fraction keeps its dot.
        String ip = dot < 0 ? s : s.substring(0, dot); String fp = dot < 0 ? "" : s.substring(dot);
        StringBuilder sb = new StringBuilder();
        // Inserts a comma before each digit whose distance to the end of the integer part is a
        // multiple of three, never before the first digit. For ip = "1234567" (length 7), commas
        // go before index 1 and index 4, giving "1,234,567"; for "123" none is added.
        for (int i = 0; i < ip.length(); i++) { if (i > 0 && (ip.length() - i) % 3 == 0) sb.append(','); sb.append(ip.charAt(i)); }
        // The minus sign is taken from the unrounded input, e.g. -1234.5 gives "-1,234.50".
        return (v < 0 ? "-" : "") + sb + fp;
    }

    // 写字典：中文原文 -> 英文
    private static void addTranslation(String cn, String en) { DICT.put(cn, en); }

    static {
        // 底部 tab
        addTranslation("行情", "Markets");
        addTranslation("交易", "Trade");
        // The English here is "P2P", not a word-for-word rendering, so any other place showing
        // exactly this key also shows P2P.
        addTranslation("法币", "P2P");
        addTranslation("资产", "Assets");
        addTranslation("我的", "Me");

        addTranslation("现货交易 · 原生客户端", "Spot trading · native app");
        // 头像选图提示
        addTranslation("选择头像", "Choose avatar");
        addTranslation("选择图片", "Choose image");
        addTranslation("无法打开相册", "Cannot open gallery");
        addTranslation("已取消", "Cancelled");

        // 行情
        addTranslation("现货 · USDT 计价", "Spot · USDT");
        // The leading ● and the single space after it are part of both key and value, so status
        // text must be passed with the bullet exactly as written here.
        addTranslation("● 连接中", "● Connecting");
        addTranslation("● 已连接", "● Connected");
        addTranslation("● 重连中", "● Reconnecting");
        addTranslation("● 离线", "● Offline");
        addTranslation("24h 成交额", "24h turnover");
        addTranslation("交易对", "Pairs");
        addTranslation("涨跌家数", "Movers");
        addTranslation("全部", "All");
        addTranslation("自选", "Watchlist");
        addTranslation("主流", "Major");
        addTranslation("热门", "Hot");
        addTranslation("公链", "L1");
        addTranslation("涨幅", "Gainers");
        addTranslation("跌幅", "Losers");
        addTranslation("登录后可查看自选", "Sign in to see your watchlist");
        addTranslation("还没有自选交易对，点列表右侧的 ☆ 添加", "No favourites yet — tap ☆ on the right to add one");
        addTranslation("这个分组暂时没有交易对", "No pairs in this group yet");
        addTranslation("暂无行情", "No market data");
        addTranslation("页面未就绪", "Page not ready");
        addTranslation("已加入自选", "Added to watchlist");
        addTranslation("已移出自选", "Removed from watchlist");

        // KLine 图页
        addTranslation("现货", "Spot");
        addTranslation("提醒", "Alerts");
        addTranslation("委托", "Orders");
        // These five chart labels are added again further down, and the later calls win. Only the
        // volume label actually changes, from "Volume" here to "Vol".
        addTranslation("指标 MA", "MA");
        addTranslation("指标 BOLL", "BOLL");
        addTranslation("副图 量", "Volume");
        addTranslation("副图 MACD", "MACD");
        addTranslation("副图 RSI", "RSI");
        addTranslation("深度图", "Depth");
        addTranslation("计算器", "Calculator");
        addTranslation("盘口数据加载中，请稍后", "Loading order book…");
        addTranslation("横轴价格、纵轴累计挂单量；点盘口任意一档可回填价格与数量。", "X axis: price, Y axis: cumulative size. Tap a level to fill price and amount.");

        // 交易
        addTranslation("买入", "Buy");
        addTranslation("卖出", "Sell");
        addTranslation("限价", "Limit");
        addTranslation("市价", "Market");
        addTranslation("止盈止损", "TP / SL");
        addTranslation("触发价 (USDT)：到价后按市价成交", "Trigger price (USDT): fills at market when hit");
        addTranslation("价格 (USDT)", "Price (USDT)");
        addTranslation("数量", "Amount");
        // Key and value both end with a space, so the lookup string must keep that trailing space.
        // Text appended after the result stays separated by it.
        addTranslation("止损卖出：触发价要低于现价 ", "Stop-loss: trigger must be below the last price ");
        addTranslation("突破买入：触发价要高于现价 ", "Breakout: trigger must be above the last price ");
        addTranslation("填触发价即可；到价后按市价成交，方向需与现价相反", "Just fill the trigger price; it fills at market, direction must oppose the current price");
        addTranslation("先输入价格", "Enter a price first");
        addTranslation("可用 USDT 不足", "Not enough USDT");
        addTranslation("登录后可查看可用余额", "Sign in to see available balance");
        addTranslation("请输入有效触发价", "Enter a valid trigger price");
        addTranslation("请输入有效价格", "Enter a valid price");
        addTranslation("请输入有效数量", "Enter a valid amount");
        addTranslation("突破买入", "Breakout buy");
        addTranslation("止损卖出", "Stop-loss sell");
        addTranslation("已提交，到价自动触发", "Submitted — triggers when the price is hit");
        addTranslation("买入委托已提交", "Buy order submitted");
        addTranslation("卖出委托已提交", "Sell order submitted");
        addTranslation("最新价", "Last price");
        addTranslation("选择交易对", "Choose a pair");

        // 资产
        addTranslation("提现", "Withdraw");
        addTranslation("转账", "Transfer");
        addTranslation("流水", "History");
        addTranslation("币种", "Coin");
        addTranslation("折合 USDT", "≈ USDT");
        addTranslation("暂无资产", "No assets");
        addTranslation("登录后查看资产", "Sign in to see your assets");

        // 我的
        addTranslation("登录 / 注册", "Sign in / Sign up");
        addTranslation("未登录", "Not signed in");
        addTranslation("点击登录 / 注册", "Tap to sign in / sign up");
        addTranslation("UID 已复制", "UID copied");
        addTranslation("未实名", "Unverified");
        addTranslation("实名认证", "Identity verification");
        addTranslation("邀请码", "Referral code");
        addTranslation("账号安全", "Account security");
        addTranslation("正常", "Normal");
        addTranslation("登录密码建议定期更换，勿与他人共享验证码", "Rotate your password regularly and never share your 2FA codes");
        addTranslation("资产与交易", "Assets & trading");
        addTranslation("闪兑", "Convert");
        addTranslation("一键换币 · 0.1%", "One-tap swap · 0.1%");
        addTranslation("余币宝", "Yield");
        addTranslation("活期理财 · 按年化计息", "Flexible savings · APY accrual");
        addTranslation("站内转账", "Internal transfer");
        addTranslation("按用户号转", "Transfer by UID");
        addTranslation("账户与安全", "Account & security");
        addTranslation("手机号绑定", "Phone binding");
        addTranslation("2FA / 设备 / 密码", "2FA / devices / password");
        addTranslation("费率等级", "Fee tier");
        addTranslation("VIP · 成交越多费率越低", "VIP · the more you trade, the lower the fee");
        addTranslation("观察钱包", "Watch-only wallet");
        addTranslation("只读 · 填公开地址", "Read-only · public address");
        addTranslation("更多服务", "More services");
        addTranslation("活动中心", "Campaigns");
        addTranslation("限时活动 · 我的奖励", "Campaigns · my rewards");
        addTranslation("签到与任务", "Check-in & tasks");
        addTranslation("每日签到领 USDT · 周交易赛", "Daily check-in USDT · weekly trading race");
        addTranslation("在线客服", "Support");
        addTranslation("咨询 / 留言", "Chat / leave a message");
        addTranslation("公告", "Announcements");
        addTranslation("平台通知", "Platform notices");
        addTranslation("设置", "Settings");
        addTranslation("头像 / 地址 / 版本", "Avatar / addresses / version");
        addTranslation("我的 UID", "My UID");
        addTranslation("复制", "Copy");
        addTranslation("请先登录后再复制 UID", "Sign in before copying your UID");
        addTranslation("未绑定", "Not bound");
        addTranslation("未认证", "Unverified");
        addTranslation("审核中", "Under review");
        addTranslation("已认证", "Verified");
        // Two different keys share the value "Verified". The map only goes from Chinese to
        // English, so duplicate values cause no conflict.
        addTranslation("已实名", "Verified");
        addTranslation("头像已更新", "Avatar updated");
        addTranslation("退出登录", "Sign out");
        addTranslation("确定要退出当前账号吗？", "Sign out of this account?");
        addTranslation("退出", "Sign out");
        addTranslation("取消", "Cancel");
        addTranslation("暂无邀请码", "No referral code");
        addTranslation("我的邀请码", "My referral code");
        addTranslation("知道了", "Got it");
        addTranslation("绑定手机号", "Bind phone number");
        addTranslation("手机号", "Phone number");
        addTranslation("6 位验证码", "6-digit code");
        addTranslation("获取验证码", "Send code");
        addTranslation("验证码已发送", "Code sent");
        addTranslation("确认绑定", "Confirm");
        addTranslation("请输入 11 位手机号", "Enter an 11-digit phone number");
        addTranslation("请输入验证码", "Enter the code");
        addTranslation("手机号绑定成功", "Phone number bound");
        addTranslation("真实姓名", "Legal name");
        addTranslation("身份证号", "ID number");
        addTranslation("提交认证", "Submit");
        addTranslation("请填写真实姓名", "Enter your legal name");
        addTranslation("请填写证件号码", "Enter your ID number");
        addTranslation("实名信息已提交", "Verification submitted");
        addTranslation("更换头像", "Change avatar");

        // 冷钱包地址 / 价格提醒 / 更新 / 关于
        addTranslation("冷钱包地址", "Cold wallet address");
        addTranslation("绑定 / 管理", "Bind / manage");
        addTranslation("价格提醒", "Price alerts");
        addTranslation("到价推送", "Push at target price");
        addTranslation("检查更新", "Check for updates");
        addTranslation("关于 drateMex", "About drateMex");

        // 设置：语言 / 法币
        addTranslation("语言", "Language");
        addTranslation("计价货币", "Display currency");
        // Each language name maps to itself, so it stays in its own script whatever mode is
        // active. The result is the same as the missing-key fallback would give.
        addTranslation("简体中文", "简体中文");
        addTranslation("English", "English");
        addTranslation("已切换语言", "Language switched");
        addTranslation("已切换计价货币", "Display currency switched");

        // 子页面（观察钱包 / 基金 / 登录 / 流水 / 公告 …）
        addTranslation("观察钱包（只读）", "Watch-only wallet");
        addTranslation("链", "Chain");
        addTranslation("公开地址", "Public address");
        addTranslation("添加观察地址", "Add watch address");
        addTranslation("我的观察地址", "My watch addresses");
        addTranslation("以太坊 ETH", "Ethereum");
        addTranslation("波场 TRON", "TRON");
        addTranslation("读取中…", "Reading…");
        addTranslation("删除", "Delete");
        addTranslation("申购", "Subscribe");
        addTranslation("申购数量", "Amount");
        addTranslation("我的持仓", "My positions");
        addTranslation("请输入申购数量", "Enter an amount");
        addTranslation("赎回", "Redeem");
        // Single-character keys translate only when the whole string is that character, since tr
        // never matches inside longer text.
        addTranslation("从", "From");
        addTranslation("到", "To");
        addTranslation("输入数量", "Enter amount");
        addTranslation("立即兑换", "Convert now");
        // The key ends with a full-width colon and the value with a space, for a label followed by
        // further text.
        addTranslation("兑换成功：", "Converted: ");
        addTranslation("还没有兑换记录", "No conversions yet");
        addTranslation("当前委托", "Open orders");
        addTranslation("全部撤销", "Cancel all");
        addTranslation("加载中…", "Loading…");
        addTranslation("暂无未完成委托", "No open orders");
        addTranslation("撤单", "Cancel");
        addTranslation("已撤单", "Order cancelled");

        // Same key and value as the earlier profile-menu entry, so the second put just stores the
        // same value again.
        addTranslation("活动中心", "Campaigns");
        addTranslation("长期有效", "Long-running");
        addTranslation("已结束", "Ended");
        addTranslation("我的奖励", "My rewards");
        addTranslation("进行中", "Active");
        addTranslation("未开始", "Not started");
        addTranslation("已报名", "Joined");
        addTranslation("立即报名", "Join now");
        // Matching is whole-string only: this key alone becomes "Join", while the longer 立即报名 uses
        // its own entry just above.
        addTranslation("立即", "Join");

        addTranslation("登录 drateMex", "Sign in to drateMex");
        addTranslation("登录", "Sign in");
        addTranslation("注册", "Sign up");
        addTranslation("邮箱地址", "Email");
        addTranslation("密码", "Password");
        addTranslation("昵称（可不填）", "Nickname (optional)");
        addTranslation("注册并登录", "Sign up & sign in");
        addTranslation("请填写正确的邮箱地址", "Enter a valid email address");
        addTranslation("密码至少 6 位", "Password must be at least 6 characters");
        addTranslation("处理中…", "Working…");
        addTranslation("登录失败，请重试", "Sign-in failed, please retry");
        addTranslation("返回数据异常", "Unexpected response");

        addTranslation("资金流水", "Ledger");
        addTranslation("暂无流水", "No entries");
        addTranslation("资金变动", "Balance change");
        addTranslation("充值", "Deposit");
        addTranslation("手续费", "Fee");
        addTranslation("冻结", "Freeze");
        addTranslation("解冻", "Unfreeze");
        addTranslation("划转", "Transfer");
        addTranslation("退回", "Refund");

        addTranslation("暂无公告", "No announcements");
        addTranslation("置顶", "Pinned");
        addTranslation("展开全文", "Read more");
        addTranslation("收起", "Collapse");

        addTranslation("签到与任务", "Check-in & tasks");
        addTranslation("今日已签到", "Checked in today");
        addTranslation("每日签到", "Daily check-in");
        addTranslation("明天再来", "Come back tomorrow");
        addTranslation("任务中心", "Tasks");
        addTranslation("本周交易赛", "Weekly trading race");
        addTranslation("已领取", "Claimed");

        addTranslation("费率等级", "Fee tier");
        addTranslation("近 30 天成交额", "30-day turnover");
        addTranslation("挂单费率 maker", "Maker fee");
        addTranslation("吃单费率 taker", "Taker fee");
        addTranslation("阶梯费率", "Fee ladder");

        addTranslation("在线客服", "Support");
        addTranslation("发送", "Send");
        addTranslation("系统消息", "System");
        addTranslation("客服小助手", "Support bot");
        addTranslation("我", "Me");

        addTranslation("价格提醒", "Price alerts");
        addTranslation("涨破", "Crosses above");
        addTranslation("跌破", "Falls below");
        addTranslation("目标价 (USDT)", "Target price (USDT)");
        addTranslation("添加", "Add");
        addTranslation("监控中", "Monitoring");
        addTranslation("已触发", "Triggered");
        addTranslation("提醒已设置", "Alert created");

        addTranslation("交易计算器", "Trade calculator");
        addTranslation("做多（买入）", "Long (buy)");
        addTranslation("做空（卖出）", "Short (sell)");
        addTranslation("开仓价 (USDT)", "Entry price (USDT)");
        addTranslation("平仓价 (USDT)", "Exit price (USDT)");
        addTranslation("费率", "Fee rate");
        addTranslation("计算", "Calculate");

        addTranslation("买盘", "Bids");
        addTranslation("卖盘", "Asks");
        addTranslation("暂无深度数据", "No depth data");
        addTranslation("总资产估值 (USDT)", "Total value (USDT)");
        addTranslation("现货账户", "Spot account");
        addTranslation("指标 MA", "MA");
        addTranslation("指标 BOLL", "BOLL");
        // Overrides the "Volume" set for this key earlier, so English mode shows "Vol". The other
        // four chart labels here repeat their earlier values.
        addTranslation("副图 量", "Vol");
        addTranslation("副图 MACD", "MACD");
        addTranslation("副图 RSI", "RSI");
        addTranslation("盘口已加载", "Order book loaded");
        addTranslation("K 线加载中", "Loading chart");

        // ===== P2P 法币交易 =====
        addTranslation("我的订单", "My orders");
        addTranslation("账单", "Statement");
        addTranslation("今日成交", "24h volume");
        addTranslation("最低单价", "Lowest price");
        addTranslation("认证商家", "Verified merchants");
        addTranslation("买家手续费 0.1% · 商家保证金可退", "Buyer fee 0.1% · merchant deposit refundable");
        addTranslation("我要买", "Buy");
        addTranslation("我要卖", "Sell");
        addTranslation("发布求购", "Post buy ad");
        addTranslation("查询", "Search");
        addTranslation("商家入驻", "Merchant onboarding");
        addTranslation("收款方式", "Payment methods");
        addTranslation("交易密码", "Trading password");
        addTranslation("我的广告", "My ads");
        addTranslation("银行卡", "Bank card");
        addTranslation("支付宝", "Alipay");
        addTranslation("微信", "WeChat");
        addTranslation("暂无参考价", "No reference price");
        addTranslation("参考价", "Reference price");
        addTranslation("免手续费", "Fee free");
        addTranslation("买家求购", "Buyer request");
        addTranslation("出售", "Sell");
        addTranslation("购买", "Buy");
        addTranslation("单价 / USDT", "Price / USDT");
        // The ¥ sign is part of the key and kept in the value, so the label text must include it
        // exactly.
        addTranslation("限额 ¥", "Limit ¥");
        addTranslation("可用", "Available");
        addTranslation("P2P 交易暂未开放，请稍后再试", "P2P is not open yet, please try later");
        // The value uses escaped double quotes around the button name, while the key uses corner
        // brackets.
        addTranslation("还没有求购单，点上方「发布求购」自己挂一条", "No buy ads yet — tap \"Post buy ad\" above to create one");
        addTranslation("暂无在售广告，稍后再来看看", "No ads on sale — check back later");
        addTranslation("该商家暂不接受在线下单，请选择其他商家", "This merchant is not accepting online orders");
        addTranslation("查看图片", "View image");

        // ===== 交易密码 =====
        addTranslation("请输入 6 位交易密码", "Enter the 6-digit trading password");
        addTranslation("确认", "Confirm");
        addTranslation("登录密码", "Login password");
        addTranslation("原交易密码（首次设置可留空）", "Current trading password (blank on first setup)");
        addTranslation("新交易密码（6 位数字）", "New trading password (6 digits)");
        addTranslation("确认新交易密码", "Confirm new trading password");
        addTranslation("保存交易密码", "Save trading password");
        addTranslation("已设置交易密码，修改后立即生效。", "Trading password set; changes apply immediately.");
        addTranslation("首次设置：需要输入登录密码验证身份。", "First setup: enter your login password to verify identity.");
        addTranslation("请输入登录密码", "Enter your login password");
        addTranslation("新交易密码需为 6 位数字", "The new trading password must be 6 digits");
        addTranslation("两次输入不一致", "The two entries do not match");
        addTranslation("交易密码已设置", "Trading password set");

        // ===== 商家入驻 / 收款方式 =====
        addTranslation("收款方式需平台审核通过后，才能用于挂单或交易。", "Payment methods need platform approval before posting ads or trading.");
        addTranslation("添加收款方式", "Add payment method");
        addTranslation("还没有收款方式，先添加一个", "No payment method yet — add one first");
        // This key and the later 未通过原因： both map to "Reason: ", which ends with a space for the
        // text that follows.
        addTranslation("驳回原因：", "Reason: ");
        addTranslation("已删除", "Deleted");
        addTranslation("开户人真实姓名", "Account holder name");
        addTranslation("开户银行（如 招商银行）", "Bank name (e.g. CMB)");
        addTranslation("银行卡号（10-25 位数字）", "Card number (10-25 digits)");
        addTranslation("支付宝账号（手机号或邮箱）", "Alipay account (phone or email)");
        addTranslation("微信号", "WeChat ID");
        addTranslation("收款二维码（选填，支付宝 / 微信收款码建议上传）", "Payment QR code (optional, recommended)");
        addTranslation("提交后由平台审核，审核通过才可用于挂单与收款。姓名需与账号实名一致。", "Reviewed by the platform before use. Name must match your verified identity.");
        addTranslation("提交审核", "Submit for review");
        addTranslation("上传收款二维码照片", "Upload payment QR photo");
        addTranslation("已选择收款码", "QR code selected");
        addTranslation("暂时无法打开相册，请重试", "Cannot open gallery, please retry");
        addTranslation("选择收款二维码", "Choose payment QR code");
        addTranslation("请填写开户人姓名", "Enter the account holder name");
        addTranslation("请填写收款账号", "Enter the payment account");
        addTranslation("请填写开户银行", "Enter the bank name");
        addTranslation("已提交，等待平台审核", "Submitted, awaiting review");
        addTranslation("如还有进行中的订单或争议，请先处理完再退出。", "Finish open orders or disputes before leaving.");
        addTranslation("确认退出", "Confirm exit");
        addTranslation("已提交退出，保证金 72 小时后解冻", "Exit submitted; deposit unfreezes in 72 hours");
        addTranslation("未入驻", "Not onboarded");
        addTranslation("退出冷却中", "Exit cooling down");
        addTranslation("未通过", "Rejected");
        // This value is replaced by "Signed out" further down; the comment there says how each
        // caller gets its text.
        addTranslation("已退出", "Exited");
        addTranslation("保证金", "Deposit");
        addTranslation("我的可用 USDT", "My available USDT");
        addTranslation("商家昵称", "Merchant nickname");
        addTranslation("商家简介", "Merchant intro");
        addTranslation("驳回原因", "Rejection reason");
        addTranslation("入驻条件", "Onboarding requirements");
        addTranslation("手机号已验证", "Phone verified");
        addTranslation("至少 1 个收款方式审核通过", "At least one approved payment method");
        addTranslation("发布挂单 / 管理广告", "Post ad / manage ads");
        addTranslation("退出商家（72 小时后解冻保证金）", "Leave merchant (deposit unfreezes in 72h)");
        addTranslation("撤销退出，继续经营", "Cancel exit and keep trading");
        addTranslation("已撤销退出，商家状态恢复", "Exit cancelled, merchant status restored");
        addTranslation("撤回申请（解冻保证金）", "Withdraw application (unfreeze deposit)");
        addTranslation("已撤回申请", "Application withdrawn");
        addTranslation("申请成为商家", "Apply to be a merchant");
        addTranslation("请填写商家名称", "Enter the merchant name");
        addTranslation("申请已提交，等待平台审核", "Application submitted, awaiting review");

        // ===== 我的广告 =====
        addTranslation("我的挂单", "My ads");
        addTranslation("发布新挂单（卖出 USDT）", "New ad (sell USDT)");
        addTranslation("发布求购（买入 USDT）", "New buy ad (buy USDT)");
        addTranslation("还没有挂单，点下方按钮发布", "No ads yet — use the button below");
        addTranslation("改价", "Reprice");
        addTranslation("修改单价", "Edit price");
        addTranslation("新的单价（¥/USDT）", "New price (¥/USDT)");
        addTranslation("价格已更新", "Price updated");
        addTranslation("下架", "Delist");
        addTranslation("上架", "List");
        addTranslation("已下架，余量已解冻", "Delisted, remaining amount unfrozen");
        addTranslation("已重新上架，数量已冻结", "Relisted, amount frozen");
        addTranslation("发布卖单", "Post sell ad");
        addTranslation("单价（¥/USDT，如 7.25）", "Price (¥/USDT, e.g. 7.25)");
        addTranslation("卖出数量（USDT，至少 1）", "Amount (USDT, min 1)");
        addTranslation("付款时限（分钟，5-120，默认 15）", "Pay window (min, 5-120, default 15)");
        addTranslation("交易条款（可选，如「只收同名转账」）", "Terms (optional, e.g. same-name transfer only)");
        addTranslation("选择收款方式（已审核通过的才会显示）", "Payment method (approved only)");
        addTranslation("确认发布", "Post");
        addTranslation("没有已通过审核的收款方式", "No approved payment method");
        addTranslation("请填写有效单价", "Enter a valid price");
        addTranslation("卖出数量至少 1 USDT", "Amount must be at least 1 USDT");
        addTranslation("请选择至少一个收款方式", "Choose at least one payment method");
        addTranslation("挂单已发布", "Ad posted");
        addTranslation("求购单价（¥/USDT，如 7.20）", "Buy price (¥/USDT, e.g. 7.20)");
        addTranslation("求购数量（USDT，至少 1）", "Amount (USDT, min 1)");
        addTranslation("备注（可选，如「只接受同名转账」）", "Note (optional)");
        addTranslation("确认发布求购", "Post buy ad");
        addTranslation("求购数量至少 1 USDT", "Amount must be at least 1 USDT");
        addTranslation("求购已发布，等待卖家接单", "Buy ad posted, waiting for a seller");

        // ===== 我的订单 =====
        addTranslation("我的 P2P 订单", "My P2P orders");
        addTranslation("我买入", "I buy");
        addTranslation("我卖出", "I sell");
        addTranslation("已完成", "Completed");
        addTranslation("暂无订单", "No orders");
        addTranslation("买入 USDT", "Buy USDT");
        addTranslation("卖出 USDT", "Sell USDT");
        addTranslation("还没有已完成的 P2P 订单", "No completed P2P orders yet");
        addTranslation("请输入内容", "Enter a message");
        addTranslation("请填写说明（不超过 200 字）", "Describe it (max 200 characters)");
        addTranslation("提交", "Submit");
        addTranslation("请至少填写 2 个字", "Enter at least 2 characters");

        // ===== 冷钱包地址管理 =====
        addTranslation("添加冷钱包地址", "Add cold wallet address");
        addTranslation("默认", "Default");
        addTranslation("已通过", "Approved");
        addTranslation("已驳回", "Rejected");
        addTranslation("未通过原因：", "Reason: ");
        addTranslation("平台审核中，通过后可直接用于提现", "Under review; usable for withdrawal once approved");
        addTranslation("设为默认", "Set as default");
        addTranslation("已设为默认", "Default set");
        addTranslation("删除地址", "Delete address");
        addTranslation("删除后提现将不能再用它自动填入。", "It will no longer auto-fill for withdrawals.");
        addTranslation("钱包地址（T 开头，34 位）", "Wallet address (T, 34 chars)");
        addTranslation("钱包地址（0x 开头，42 位）", "Wallet address (0x, 42 chars)");
        addTranslation("备注（可选，如「冷钱包 1」）", "Note (optional, e.g. Cold wallet 1)");
        addTranslation("保存地址", "Save address");
        addTranslation("请填写钱包地址", "Enter the wallet address");
        addTranslation("已提交审核，通过后即可用于提现", "Submitted for review");

        // ===== 站内转账 =====
        addTranslation("对方用户号 UID（如 UQDAA3HRX）", "Recipient UID (e.g. UQDAA3HRX)");
        addTranslation("转账数量", "Amount");
        addTranslation("备注（可选）", "Note (optional)");
        addTranslation("交易密码（6 位数字）", "Trading password (6 digits)");
        addTranslation("确认转账", "Confirm transfer");
        addTranslation("请填写对方用户号 UID", "Enter the recipient UID");
        addTranslation("请输入 6 位数字交易密码", "Enter the 6-digit trading password");
        addTranslation("转账成功", "Transfer complete");

        // ===== 充值 / 提现 =====
        addTranslation("充值申请", "Deposit request");
        addTranslation("提现申请", "Withdrawal request");
        addTranslation("提现由运营人工审核后出款，需完成实名认证；到账时间以链上确认为准。", "Withdrawals are reviewed manually and need verification; arrival depends on chain confirmation.");
        addTranslation("我的转出地址（可选，便于对账）", "My sending address (optional)");
        addTranslation("提现地址（默认自动填入已绑定地址）", "Withdrawal address (auto-filled from your bound one)");
        addTranslation("在「我的 → 冷钱包地址」绑定并通过审核后，提现会自动填入默认地址。", "Bind and get approval under Me - Cold wallet address to auto-fill.");
        addTranslation("交易哈希 txid", "Transaction hash");
        addTranslation("提交充值申请", "Submit deposit request");
        addTranslation("提交提现申请", "Submit withdrawal request");
        addTranslation("复制地址", "Copy address");
        addTranslation("收款地址已复制", "Address copied");
        addTranslation("你绑定的冷钱包地址正在审核中，通过后才会自动填入；本次请手动填写地址。", "Your bound address is under review; enter it manually this time.");
        addTranslation("请填写提现地址", "Enter the withdrawal address");
        addTranslation("请填写交易哈希", "Enter the transaction hash");
        addTranslation("充值申请已提交，等待审核", "Deposit request submitted");
        addTranslation("提现申请已提交，等待审核", "Withdrawal request submitted");

        // ===== 当前委托卡 =====
        addTranslation("全部撤销", "Cancel all");

        addTranslation("止损", "Stop-loss");
        addTranslation("长期活动", "Long-running");
        addTranslation("长期", "Long");
        addTranslation("常驻活动", "Standing campaigns");
        addTranslation("每天可参与，奖励自动入账", "Join daily; rewards credited automatically");
        addTranslation("限时活动", "Limited-time campaigns");
        addTranslation("暂时没有限时活动，先做常驻任务，奖励一样到账", "No limited-time campaigns; standing tasks pay out too");
        addTranslation("报名成功，按规则完成即可获得奖励", "Joined; complete the rules to earn rewards");
        addTranslation("累计已领", "Total claimed");
        addTranslation("还没有奖励记录，去签到或做任务试试", "No rewards yet - check in or do a task");

        addTranslation("6 位动态码 / 备用恢复码", "6-digit code / backup code");
        addTranslation("登录即表示同意平台服务条款；提现需完成实名认证。", "Signing in means you accept the terms; withdrawals need verification.");
        addTranslation("忘记密码？用邮箱验证码重置", "Forgot password? Reset with an email code");
        addTranslation("验证会话异常，请重新登录", "Session expired, please sign in again");
        addTranslation("验证并登录", "Verify and sign in");
        addTranslation("请输入验证器上的 6 位动态码", "Enter the 6-digit code from your authenticator");
        addTranslation("5 分钟内有效；超过时间请返回到登录页重新输密码。", "Valid for 5 minutes; if expired, go back and re-enter your password.");
        addTranslation("验证中…", "Verifying…");
        addTranslation("验证失败，请重试", "Verification failed, please retry");
        addTranslation("申请调级", "Request upgrade");
        addTranslation("按近 30 天成交额自动评定，成交越多费率越低；不做手工调级。", "Tiered by 30-day turnover; no manual upgrades.");
        // Repeats the 读取中… entry from the sub-page section with an identical value.
        addTranslation("读取中…", "Reading…");
        addTranslation("数据为空", "No data");
        addTranslation("邀请返佣（返给邀请人）", "Referral rebate (to the inviter)");
        addTranslation("已达到最高等级 Lv5，挂单 0.010% / 吃单 0.040%", "Top tier Lv5 reached: maker 0.010% / taker 0.040%");

        addTranslation("不影响提现固定手续费。等级由成交额自动评定，无人可手工调整。", "Does not affect the fixed withdrawal fee. Tiers are computed from turnover only.");
        addTranslation("本周还没有人成交，第一笔就是你的", "No trades this week yet - be the first");
        // The key includes the trailing +, so only this exact prefix is translated; any amount
        // shown after it is outside the lookup.
        addTranslation("签到成功，+", "Checked in, +");
        addTranslation("签到成功", "Checked in");

        addTranslation("奖励已到账", "Rewards credited");
        addTranslation("充值没到账怎么办？", "Deposit not credited?");
        addTranslation("提现多久到账？", "How long do withdrawals take?");
        addTranslation("实名认证需要什么材料？", "What do I need for verification?");
        addTranslation("交易手续费是多少？", "What are the trading fees?");
        addTranslation("账号被盗/异常登录怎么办？", "Account hacked / unusual login?");

        addTranslation("● 在线", "● Online");
        addTranslation("请勿发送私钥、助记词或短信验证码。", "Never share your private key, seed phrase or SMS code.");
        addTranslation("描述你的问题，客服会尽快回复", "Describe your issue; support will reply soon");
        addTranslation("● 会话已结束，可继续留言", "● Session ended; you can still leave a message");
        addTranslation("还没有消息，直接提问即可", "No messages yet - just ask");
        addTranslation("请输入要咨询的问题", "Enter your question");
        addTranslation("单条消息最多 1000 字", "Up to 1000 characters per message");

        addTranslation("现货成交", "Spot trade");
        addTranslation("版本更新", "Release");

        // Repeats keys added earlier in this block with identical values. Because put keeps the
        // last value, removing either copy changes nothing as long as one remains.
        addTranslation("观察钱包（只读）", "Watch-only wallet");
        addTranslation("链", "Chain");
        addTranslation("公开地址", "Public address");
        addTranslation("备注（选填，如 我的冷钱包）", "Note (optional, e.g. My cold wallet)");
        addTranslation("请先填公开地址", "Enter the public address first");
        addTranslation("查询链上余额…", "Reading on-chain balance…");
        addTranslation("已添加，余额已从链上读取", "Added; balance read on-chain");
        addTranslation("添加失败，请稍后重试", "Add failed, please retry");
        addTranslation("登录状态已失效，请重新登录", "Session expired, please sign in again");
        addTranslation("暂时无法读取观察钱包，请稍后重试", "Cannot read the watch wallet now, please retry");
        addTranslation("网络连接不稳定，请稍后重试", "Network unstable, please retry");
        addTranslation("还没有观察地址。填一个公开地址即可读余额", "No watch address yet - add a public address");
        addTranslation("余额：链上查询失败或暂无数据，稍后下拉重试", "Balance: on-chain query failed or no data");
        addTranslation("删除失败，请稍后重试", "Delete failed, please retry");

        // The zero is part of the key, so this entry only matches the literal text with 0; other
        // amounts fall back to Chinese.
        addTranslation("可用 0", "Available 0");
        addTranslation("申购成功，已开始计息", "Subscribed, interest started");
        addTranslation("还没有持仓。选币种、填数量后点「申购」", "No positions yet - pick a coin and subscribe");
        addTranslation("本金", "Principal");
        addTranslation("利息", "Interest");
        addTranslation("赎回成功：", "Redeemed: ");
        addTranslation("已回到可用", "returned to available");

        // The dash is part of the key, so the same label with a number in the dash's place is not
        // matched.
        addTranslation("参考价 —", "Reference price —");
        addTranslation("最近兑换", "Recent conversions");
        addTranslation("请选择两个不同的币种", "Choose two different coins");
        addTranslation("请输入兑换数量", "Enter an amount");

        addTranslation("登录保护", "Sign-in protection");
        addTranslation("二步验证（2FA）", "Two-factor auth (2FA)");
        addTranslation("关闭", "Disable");
        addTranslation("开启", "Enable");
        addTranslation("关闭二步验证", "Disable 2FA");
        addTranslation("输入验证器上的 6 位码，或用备用恢复码", "Enter the 6-digit code or a backup code");
        addTranslation("已关闭二步验证", "2FA disabled");
        addTranslation("防钓鱼码", "Anti-phishing code");
        addTranslation("未设置（设置后可辨别邮件真伪）", "Not set (helps spot fake emails)");
        // The value ends with a space, matching the full-width colon at the end of the key.
        addTranslation("已设置：", "Set: ");
        addTranslation("修改", "Change");
        addTranslation("4-8 位字母或数字，会显示在平台安全邮件里", "4-8 letters or digits, shown in platform security emails");
        addTranslation("保存", "Save");
        addTranslation("已清除防钓鱼码", "Anti-phishing code cleared");
        addTranslation("防钓鱼码已保存", "Anti-phishing code saved");

        addTranslation("交易与提币限制", "Trading & withdrawal limits");
        addTranslation("正常交易", "Normal trading");
        addTranslation("仅可卖出平仓", "Close-only");
        addTranslation("已禁止交易", "Trading disabled");
        addTranslation("交易权限", "Trading permission");
        addTranslation("调整", "Adjust");
        addTranslation("恢复正常交易", "Restore normal trading");
        addTranslation("禁止一切交易", "Disable all trading");
        addTranslation("交易权限已更新", "Trading permission updated");

        addTranslation("交易冷却", "Trading cooldown");
        addTranslation("交易冷却（期间不能下单）", "Trading cooldown (no orders)");
        addTranslation("关闭冷却", "End cooldown");
        addTranslation("冷却 1 天", "Cooldown 1 day");
        addTranslation("冷却 3 天", "Cooldown 3 days");
        addTranslation("冷却 7 天", "Cooldown 7 days");
        addTranslation("冷却 30 天", "Cooldown 30 days");
        addTranslation("已关闭交易冷却", "Cooldown ended");

        addTranslation("提币地址白名单", "Withdrawal address whitelist");
        addTranslation("未开启（可提到任意地址）", "Off (any address allowed)");
        addTranslation("先到「冷钱包地址」添加一条地址并通过审核，再开启白名单", "Add an approved address under Cold wallet first");
        addTranslation("已关闭白名单", "Whitelist off");
        addTranslation("已开启白名单：只能提到已审核地址", "Whitelist on: approved addresses only");

        addTranslation("通过邮箱验证码重置，重置后所有设备下线", "Reset via email code; all devices sign out");
        addTranslation("重置", "Reset");

        addTranslation("交易密码（6 位）", "Trading password (6 digits)");
        addTranslation("P2P 下单、站内互转用；不记得可用邮箱验证码重设", "Used for P2P orders and internal transfers; reset via email");

        addTranslation("登录设备", "Sign-in devices");
        addTranslation("暂无设备记录", "No devices yet");
        addTranslation("退出其他所有设备", "Sign out all other devices");
        addTranslation("退出其他设备", "Sign out other devices");
        // This key was already mapped to "Exited" for the merchant status. HashMap.put keeps the
        // last value, so the dictionary gives "Signed out" (the devices'); the merchant status
        // passes its own English through I18n.t.
        addTranslation("已退出", "Signed out");
        addTranslation("踢出", "Kick out");
        addTranslation("已踢出该设备", "Device kicked out");

        addTranslation("获取中…", "Fetching…");
        addTranslation("复制密钥", "Copy secret");
        addTranslation("2. 输入验证器上显示的 6 位数字确认：", "2. Enter the 6-digit code shown in your authenticator:");
        addTranslation("6 位动态码", "6-digit code");
        addTranslation("确认开启", "Enable");
        addTranslation("密钥已复制", "Secret copied");
        addTranslation("获取密钥失败", "Failed to get the secret");
        addTranslation("请输入 6 位数字", "Enter the 6-digit code");

        addTranslation("复制全部", "Copy all");
        addTranslation("已复制，请尽快存到安全的地方", "Copied - store it somewhere safe");
        addTranslation("我已保存", "I saved it");

        addTranslation("重置登录密码", "Reset login password");
        addTranslation("邮箱验证码", "Email code");
        addTranslation("发送验证码到邮箱", "Send code to email");
        addTranslation("新密码（至少 8 位）", "New password (min 8 characters)");
        addTranslation("确认重置", "Confirm reset");
        addTranslation("验证码已发送，请查收邮箱（含垃圾箱）", "Code sent, check your inbox (and spam)");
        addTranslation("请输入 6 位验证码", "Enter the 6-digit code");
        addTranslation("密码至少 8 位", "Password must be at least 8 characters");
        addTranslation("密码已重置，请用新密码重新登录", "Password reset, please sign in again");
        addTranslation("交易密码必须是 6 位数字", "The trading password must be 6 digits");
        addTranslation("交易密码已重置", "Trading password reset");

        // ===== 通用标签 =====
        addTranslation("价格", "Price");
        // Like 可用 0, this is a placeholder form with the dash built into the key; it is translated
        // only while exactly that text is shown.
        addTranslation("可用 —", "Avail. —");
        addTranslation("法币交易", "P2P trading");
        addTranslation("USDT 参考汇率（CNY）", "USDT reference rate (CNY)");
        addTranslation("我要买（¥）", "Buy (¥)");
        addTranslation("我要卖（按 ¥ 筛求购单）", "Sell (filter buy ads by ¥)");
        addTranslation("24h 成交均价", "24h average price");

    }
}
