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
    /** symbol, base, start price (USDT), pricePrecision, amountPrecision (≥ 1: the app keeps its default 5 for 0), 24h volume (base units), tags */
    public static final String[][] SYMBOLS = {
        {"BTCUSDT", "BTC", "65000", "2", "5", "1800", "major"},
        {"ETHUSDT", "ETH", "3200", "2", "4", "26000", "major l1"},
        {"BNBUSDT", "BNB", "580", "2", "3", "90000", "major l1"},
        {"SOLUSDT", "SOL", "150", "2", "2", "600000", "hot l1"},
        {"TRXUSDT", "TRX", "0.12", "5", "1", "300000000", "l1"},
        {"DOGEUSDT", "DOGE", "0.16", "5", "1", "900000000", "meme hot"},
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

    // ==== update ====
    /** 发布的版本（版本号、说明、是否强制、安装包大小）在这个文件里；系统属性 stub.release 可换 */
    public static final String RELEASE = "stubs/release.properties";
}
