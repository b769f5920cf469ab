// Seed data of the exchange backend stand-in: the one plain place for its starting state (listed in the README).
// Not real data. Each area appends to its own section.
package stub;

public final class Seed {

    // ==== accounts ====
    /** uid, email, password, nickname, trade PIN, phone ("" = none; set = verified), kycStatus, 2FA secret (Base32 TOTP, "" = off) */
    public static final String[][] USERS = {
        {"UQDAA3HRX", "alice@example.com", "alice123", "Alice", "123456", "13800138000", "verified", ""},
        {"UBK7M2QZP", "bob@example.com", "bob12345", "Bob", "654321", "", "none", "JBSWY3DPEHPK3PXP"},
        {"UMC4TR8WN", "wang@example.com", "wang1234", "老王商行", "112233", "13900139000", "verified", ""},
        {"UMC9LX3VE", "lily@example.com", "lily1234", "Lily OTC", "445566", "13700137000", "verified", ""},
    };

    // ==== market ====
    /** symbol, base, start price (USDT), pricePrecision (as the app guesses from the price: 2 from 1000, 3 from 10, 4 from 0.1), amountPrecision (≥ 1: the app keeps its default 5 for 0), 24h volume (base units), tags */
    public static final String[][] SYMBOLS = {
        {"BTCUSDT", "BTC", "65000", "2", "5", "1800", "major"},
        {"ETHUSDT", "ETH", "3200", "2", "4", "26000", "major l1"},
        {"BNBUSDT", "BNB", "580", "3", "3", "90000", "major l1"},
        {"SOLUSDT", "SOL", "150", "3", "2", "600000", "hot l1"},
        {"TRXUSDT", "TRX", "0.12", "4", "1", "300000000", "l1"},
        {"DOGEUSDT", "DOGE", "0.16", "4", "1", "900000000", "meme hot"},
    };
    /** 价格走势的随机种子：每次 reset 得到同样的历史 */
    public static final long PRICE_SEED = 20240601L;
    /** 1 USD = rate */
    public static final String[][] FX = {{"USD", "1"}, {"CNY", "7.18"}, {"HKD", "7.81"}};

    // ==== wallet ====
    /** email, asset, available */
    public static final String[][] BALANCES = {
        {"alice@example.com", "USDT", "10000"},
        {"alice@example.com", "BTC", "0.5"},
        {"alice@example.com", "ETH", "3"},
        {"bob@example.com", "USDT", "2500"},
        {"bob@example.com", "DOGE", "20000"},
        {"wang@example.com", "USDT", "50000"},
        {"lily@example.com", "USDT", "30000"},
    };
    /** 充值渠道（平台开放的币种 × 网络）：asset, chain, 单笔最小充值 */
    public static final String[][] DEPOSIT_CHANNELS = {
        {"USDT", "TRC20", "10"}, {"USDT", "ERC20", "20"}, {"USDT", "BEP20", "10"},
        {"BTC", "ERC20", "0.0005"}, {"BTC", "BEP20", "0.0002"},
        {"ETH", "ERC20", "0.01"}, {"ETH", "BEP20", "0.005"},
        {"BNB", "BEP20", "0.01"},
        {"SOL", "BEP20", "0.1"},
        {"TRX", "TRC20", "10"}, {"TRX", "BEP20", "50"},
        {"DOGE", "BEP20", "50"},
    };
    /** 冷钱包地址：email, chain, address, label, status, 默认 */
    public static final String[][] ADDRESSES = {
        {"alice@example.com", "TRC20", "TJ7hhYhVhaxNx6BPyq7yFpqZrQULL3JSdb", "冷钱包 1", "approved", "true"},
        {"wang@example.com", "BEP20", "0x8894e0a0c962cb723c1976a4421c95949be2d4e3", "商户冷钱包", "approved", "true"},
    };
    /** 站内转账单日转出上限（折合 USDT） */
    public static final String TRANSFER_DAILY_CAP = "200000";
    /** 闪兑手续费率（从换得的币里扣） */
    public static final String CONVERT_FEE_RATE = "0.001";
    /** 余币宝产品：asset, 年化 % */
    public static final String[][] EARN_PRODUCTS = {
        {"USDT", "5.2"}, {"BTC", "1.5"}, {"ETH", "2.8"}, {"BNB", "3.5"}, {"SOL", "6"}, {"TRX", "4"}, {"DOGE", "2"},
    };

    // ==== p2p ====
    /** approved merchants (email) */
    public static final String[] MERCHANTS = {"wang@example.com", "lily@example.com"};
    /** 买家手续费 (bps)，商家保证金 (USDT, frozen on approval)，新账号卖币锁定 (h)，退出商家后保证金冷却 (h) */
    public static final int P2P_FEE_BPS = 10, P2P_SELL_LOCK_HOURS = 24, P2P_DEPOSIT_COOLDOWN_HOURS = 72;
    public static final String P2P_DEPOSIT = "2000";
    /** merchant email, orders before the seed, completed of them, average release time (s) */
    public static final String[][] MERCHANT_HISTORY = {
        {"wang@example.com", "1287", "1265", "180"},
        {"lily@example.com", "436", "428", "320"},
    };
    /** approved payment methods: email, kind (bank|alipay|wechat), account name, account no, bank name */
    public static final String[][] PAYMETHODS = {
        {"wang@example.com", "bank", "王大明", "6225880112345678", "招商银行"},
        {"wang@example.com", "alipay", "王大明", "wang.otc@example.com", ""},
        {"lily@example.com", "wechat", "李莉", "lily_otc", ""},
        {"lily@example.com", "bank", "李莉", "6222020200112233445", "工商银行"},
    };
    /** online ads: email, side (sell = USDT frozen in the ad; buy = a buy request), price CNY, amount USDT,
     *  minCny, maxCny, payLimitMin, kinds of the owner's payment methods the sell ad takes, bot (listed, takes no online orders) */
    public static final String[][] ADS = {
        {"wang@example.com", "sell", "7.25", "20000", "100", "50000", "15", "bank alipay", ""},
        {"lily@example.com", "sell", "7.22", "8000", "500", "20000", "15", "wechat bank", ""},
        {"wang@example.com", "buy", "7.12", "10000", "100", "30000", "15", "", ""},
        {"lily@example.com", "buy", "7.15", "5000", "200", "10000", "30", "", ""},
        {"lily@example.com", "sell", "7.30", "3000", "500", "20000", "15", "wechat bank", "bot"},
    };

    // ==== security ====

    // ==== services ====
    /** 费率等级：level, name, 30 天成交额门槛 (USDT), maker %, taker %, 邀请返佣 % */
    public static final String[][] VIP_TIERS = {
        {"0", "Lv0", "0", "0.100", "0.100", "20"},
        {"1", "Lv1", "50000", "0.080", "0.090", "25"},
        {"2", "Lv2", "500000", "0.060", "0.080", "30"},
        {"3", "Lv3", "2000000", "0.040", "0.060", "35"},
        {"4", "Lv4", "10000000", "0.020", "0.050", "40"},
        {"5", "Lv5", "50000000", "0.010", "0.040", "50"},
    };
    /** 播种的现货成交额（周赛与费率等级用）：email, USDT, 几天前 */
    public static final String[][] TURNOVER = {
        {"wang@example.com", "620000", "2"},
        {"lily@example.com", "88000", "1"},
        {"lily@example.com", "30000", "12"},
    };
    /** 观察钱包背后的「链上」余额表：chain, address, asset, units（最小单位整数）, dec；表里没有的地址即无代币 */
    public static final String[][] CHAIN = {
        {"ETH", "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed", "ETH", "1250000000000000000", "18"},
        {"ETH", "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed", "USDT", "3520450000", "6"},
        {"BSC", "0xfB6916095ca1df60bB79Ce92cE3Ea74c37c5d359", "BNB", "4200000000000000000", "18"},
        {"BSC", "0xfB6916095ca1df60bB79Ce92cE3Ea74c37c5d359", "USDT", "980000000000000000000", "18"},
        {"TRON", "TXYZabcdefghijkmnopqrstuvwxyz12345", "TRX", "15000000000", "6"},
        {"TRON", "TXYZabcdefghijkmnopqrstuvwxyz12345", "USDT", "2600000000", "6"},
    };
    /** 连续签到 7 天一轮，每天的奖励 (USDT) */
    public static final String[] CHECKIN_LADDER = {"0.1", "0.2", "0.3", "0.5", "0.5", "0.8", "1.5"};
    /** 任务：code, 名称, 说明, 奖励 (USDT), 需要的次数 */
    public static final String[][] TASKS = {
        {"kyc", "完成实名认证", "提交身份信息并通过审核", "2", "1"},
        {"phone", "绑定手机号", "绑定并验证手机号", "1", "1"},
        {"deposit", "首次充值", "任意币种充值到账一次", "3", "1"},
        {"trade", "首笔现货交易", "在现货市场成交一笔", "5", "1"},
        {"streak7", "连续签到 7 天", "不间断签到满 7 天", "2", "7"},
    };
    public static final String CONTEST_NOTE = "按本周（周一 00:00 起，UTC+8）现货成交额排名，每周重新开始";
    /** 常驻活动：title, subtitle, badge, rewardDesc, cta */
    public static final String[][] BUILTIN = {
        {"每日签到", "每天签到一次，连续 7 天奖励递增", "每日", "0.1 ~ 1.5 USDT / 天", "我的 → 签到与任务"},
        {"新手任务", "实名、绑手机、首充、首笔交易，各领一份奖励", "新人", "最高 13 USDT", "我的 → 签到与任务"},
        {"本周交易赛", "按本周现货成交额排名", "周赛", "", "我的 → 签到与任务"},
    };
    /** 限时活动：id, title, badge, subtitle, 开始（距现在小时，负为已开始）, 结束（距现在小时，0 = 长期）, rewardDesc, rules, 奖励 (USDT), 报名后需成交额 (USDT) */
    public static final String[][] PROMOS = {
        {"1", "报名有礼", "限时", "报名即得体验金", "-24", "0", "1 USDT", "报名后立即发放，每人一次", "1", "0"},
        {"2", "现货冲刺周", "热门", "报名后现货成交满 1000 USDT", "-48", "120", "10 USDT", "报名后的现货成交额累计满 1000 USDT 即发放", "10", "1000"},
        {"3", "下周新币节", "预告", "新币上线交易赛", "72", "240", "50 USDT", "开始后可报名", "50", "500"},
        {"4", "春季回馈", "", "老用户回馈，报名即得", "-720", "-360", "5 USDT", "", "5", "0"},
    };
    /** 客服会话开头的消息：sender, body */
    public static final String[][] SUPPORT_WELCOME = {
        {"system", "会话已建立。请勿向任何人透露私钥、助记词或验证码。"},
        {"admin", "您好，我是客服小助手，请描述您遇到的问题，我们会尽快回复。"},
    };
    /** 公告：title, body, 置顶 1/0, 几小时前发布 */
    public static final String[][] ANNOUNCEMENTS = {
        {"关于防范电信诈骗的提醒", "平台工作人员不会以任何理由索要您的密码、验证码或私钥，也不会要求您向个人账户转账。遇到可疑情况请通过在线客服核实。", "1", "240"},
        {"SOL/USDT 现货交易已开放", "SOL/USDT 交易对已上线，手续费按费率等级收取，详情见「我的 → 费率等级」。", "0", "30"},
        {"系统维护通知", "为提升服务质量，平台将于本周日 02:00–04:00（UTC+8）进行系统维护，期间充值提现暂停，交易不受影响。", "0", "6"},
        {"签到与任务上线", "每日签到领取 USDT，完成新手任务再得奖励，入口在「我的 → 签到与任务」。", "0", "72"},
    };

    // ==== update ====
    /** 发布的版本（版本号、说明、是否强制、安装包大小）在这个文件里；系统属性 stub.release 可换 */
    public static final String RELEASE = "stubs/release.properties";
}
