/*
 * Builds the spot trading screen: a header with pair and last price, a row of period buttons, a
 * candlestick chart, indicator chips, an order form and order book behind a two-way tab, and a
 * risk note. setSymbol is the hub: it resets per-pair state, starts REST loads for candles, depth,
 * precision and balances, and swaps the websocket topics. onFeed then applies pushed ticker, depth
 * and kline updates. Prices and amounts are raw longs scaled by 1e8, shared with the order form
 * through lastPrice, prec, amountPrec, priceTouched and the available balances. The order and
 * depth panels must exist before setSymbol runs, because its callbacks write into their views.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 行情与交易视图
 * 结构:标题行 → 周期行 → K线 → 工具按钮 → 下单/盘口切换 → 风险提示
 * 实时:订阅 depth / kline / trade,接收 ticker / depth / kline 推送。
 */
public class TradeView extends LinearLayout implements MainActivity.Feed {

    /**
     * Current pair, such as "BTCUSDT"; setSymbol derives baseAsset from it, and REST callbacks
     * compare against it to drop stale replies.
     */
    private String symbol = "BTCUSDT";
    private String interval = "1m";
    private int prec = 2;                  // 价格小数位
    /**
     * setSymbol resets this to false. While it is false, each kline load overwrites prec with
     * guessPrec of the last close.
     */
    private boolean metaPrec = false;      // prec 已取自交易对元数据(不再按 K 线猜)
    private int amountPrec = 5;            // 数量小数位(/api/market/symbols 下发,默认5)
    private boolean sideBuy = true;        // 当前下单方向
    private boolean typeLimit = true;      // 当前委托类型(true=限价)
    private boolean stopMode = false;	// 止盈止损模式
    /**
     * Zero means no price is known yet; every autofill and direction check tests for a value above
     * zero before using it.
     */
    private long lastPrice = 0;            // 最新价(raw 1e8)
    private double lastPct = 0;            // 涨跌幅,用于盘口最新价着色
    /**
     * Set by focusing the price field or tapping a book row, and cleared by setSymbol; while true,
     * ticker and kline updates stop overwriting the price field.
     */
    private boolean priceTouched = false;  // 用户改过价格(不再自动覆盖)
    private long availUsdt = 0;            // 可用 USDT(raw)
    private long availBase = 0;            // 可用 base 资产(raw)
    private String baseAsset = "BTC";

    private TextView titleText, subtitleText, priceText, pctText;
    /**
     * The array order is the order of the period buttons; each entry is also the button's tag that
     * updatePeriodStyle matches against interval.
     */
    private final String[] INTERVALS = {"1m", "5m", "15m", "1h", "4h", "1d"};
    /**
     * Never below 1, because updateDepthMax starts its scan at 1, so the division in depthRow
     * cannot be by zero.
     */
    private double depthMax = 1;           // 盘口单档最大量,用于量条比例
    private LinearLayout periodBar;        // 周期行
    private KLineView kline;

    // 订阅 topic
    private final List<String> topics = new ArrayList<>();
    private TextView midPrice;
	/**
	 * Cached by renderDepth for the depth chart dialog; both stay null until the first REST or
	 * pushed book arrives.
	 */
	private JSONArray lastBids, lastAsks;
	private TextView mainBtn, subBtn;

    public TradeView(final Context c) {
		super(c);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);

		// ── 标题行 ──
        LinearLayout head = Ui.row(c);
        head.setPadding(Ui.dpI(c, 14), Ui.dpI(c, 10), Ui.dpI(c, 14), Ui.dpI(c, 8));
        LinearLayout titleCol = Ui.col(c);
        titleText = Ui.tvBold(c, "BTC/USDT", 15, 0xFF11161C);
        LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        titleText.setCompoundDrawablePadding(Ui.dpI(c, 4));
        subtitleText = Ui.tv(c, "现货", 10, 0xFF8F98A3);
        titleCol.addView(titleText);
        titleCol.addView(subtitleText, subtitleLp);
        // Tapping the pair name or its subtitle opens the fixed pair list.
        titleCol.setOnClickListener(v -> showSymbolPicker());
        head.addView(titleCol, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        LinearLayout priceCol = Ui.col(c);
        priceCol.setGravity(Gravity.END);
        priceText = Ui.tvNum(c, "—", 18, 0xFF11161C);
        priceText.setGravity(Gravity.END);
        pctText = Ui.tvBold(c, "0.00%", 11, 0xFF5D6673);
        pctText.setGravity(Gravity.END);
        priceCol.addView(priceText);
        priceCol.addView(pctText);
        head.addView(priceCol, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // 右:提醒 + 委托
        final TextView alertBtn = Ui.tv(c, "提醒", 11.5f, 0xFFB8860B);
        alertBtn.setGravity(Gravity.CENTER);
        alertBtn.setBackground(Ui.stroke(0, Ui.alpha(0xFFB8860B, 100), c, 6, 1));
        alertBtn.setPadding(Ui.dpI(c, 10), Ui.dpI(c, 6), Ui.dpI(c, 10), Ui.dpI(c, 6));
        // Alerts and order history need an account, so the sheet is created only inside the
        // requireLogin callback. Nothing happens when the activity instance is absent.
        alertBtn.setOnClickListener(v -> {
            if (MainActivity.inst == null) return;
            MainActivity.inst.requireLogin(() -> new AlertSheet(c).show());
        });
        head.addView(alertBtn);
        head.addView(Ui.hSpace(c, 6));
        final TextView orderBtn = Ui.tv(c, "委托", 11.5f, 0xFF11161C);
        orderBtn.setGravity(Gravity.CENTER);
        orderBtn.setBackground(Ui.stroke(0, 0x1F000000, c, 6, 1));
        orderBtn.setPadding(Ui.dpI(c, 10), Ui.dpI(c, 6), Ui.dpI(c, 10), Ui.dpI(c, 6));
        orderBtn.setOnClickListener(v -> {
            if (MainActivity.inst == null) return;
            MainActivity.inst.requireLogin(() -> new OrderSheet(c).show());
        });
        head.addView(orderBtn);
        addView(head);

		// ── 周期行,放在标题行与 K线之间 ──
    	periodBar = Ui.row(c);
    	periodBar.setPadding(Ui.dpI(c, 10), 0, Ui.dpI(c, 10), Ui.dpI(c, 6));
		// Each button captures its own interval string. A click saves the choice, restyles the
		// row, refetches candles and swaps the kline topic. Replies for the previous interval are
		// discarded by loadKline's stale check.
		for (final String iv : INTERVALS) {
			final TextView b = periodBtn(c, iv);
			b.setOnClickListener(v -> {
				interval = iv;
				Store.setInterval(iv);
				updatePeriodStyle();
				loadKline();		// REST 拉取当前周期 K 线
				resubscribe();		// 按新周期重新订阅 kline
			});
			periodBar.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		}
		addView(periodBar);

		// ── K线 ──
		kline = new KLineView(c);
		LinearLayout.LayoutParams klParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(c, 236));
		klParams.leftMargin = Ui.dpI(c, 6);
		klParams.rightMargin = Ui.dpI(c, 6);
		addView(kline, klParams);

		// ── 工具按钮:指标 MA/BOLL / 副图 量/MACD/RSI / 深度图 / 计算器 ──
		LinearLayout toolBar = Ui.row(c);
		toolBar.setPadding(Ui.dpI(c, 10), Ui.dpI(c, 4), Ui.dpI(c, 10), 0);
		mainBtn = toolChip(c, "指标 MA");
		mainBtn.setOnClickListener(v -> {
			// Toggles the main overlay between mode 0 (MA) and mode 1 (BOLL), then reads the mode
			// back so the label and colour always match the chart.
			kline.setMainMode(kline.mainMode() == 0 ? 1 : 0);
			mainBtn.setText(kline.mainMode() == 0 ? "指标 MA" : "指标 BOLL");
			mainBtn.setTextColor(kline.mainMode() == 0 ? 0xFF5D6673 : 0xFFB8860B);
		});
		toolBar.addView(mainBtn);
		subBtn = toolChip(c, "副图 量");
		subBtn.setOnClickListener(v -> {
			// Cycles the sub-chart through three modes with modulo, so mode 2 wraps to (2+1)%3 =
			// 0; any value other than SUB_VOL or SUB_MACD is labelled RSI.
			int m = (kline.subMode() + 1) % 3;
			kline.setSubMode(m);
			subBtn.setText(m == KLineView.SUB_VOL ? "副图 量" : (m == KLineView.SUB_MACD ? "副图 MACD" : "副图 RSI"));
			subBtn.setTextColor(m == KLineView.SUB_VOL ? 0xFF5D6673 : 0xFFB8860B);
		});
		LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		btnLp.leftMargin = Ui.dpI(c, 6);
		toolBar.addView(subBtn, btnLp);
		TextView depthChartBtn = toolChip(c, "深度图");
		LinearLayout.LayoutParams depthChartLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		depthChartLp.leftMargin = Ui.dpI(c, 6);
		depthChartBtn.setOnClickListener(v -> showDepthChart());
		toolBar.addView(depthChartBtn, depthChartLp);
		final TextView calcBtn = toolChip(c, "计算器");
		LinearLayout.LayoutParams calcLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		calcLp.leftMargin = Ui.dpI(c, 6);
		calcBtn.setOnClickListener(v -> new CalcSheet(c).show());
		toolBar.addView(calcBtn, calcLp);
		addView(toolBar);

		// ── 下单 / 盘口 切换 ──
    	final LinearLayout orderBox = buildOrderPanel(c);
    	final LinearLayout depthBox = buildDepthPanel(c);
    	LinearLayout tabBar = Ui.row(c);
    	tabBar.setPadding(Ui.dpI(c, 10), Ui.dpI(c, 8), Ui.dpI(c, 10), Ui.dpI(c, 8));
    	final TextView tabOrder = segTab(c, "下单", true);
    	final TextView tabDepth = segTab(c, "盘口", false);
    	tabBar.addView(tabOrder, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    	LinearLayout.LayoutParams tdP = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    	tdP.leftMargin = Ui.dpI(c, 8);
    	tabBar.addView(tabDepth, tdP);
    	addView(tabBar);
    	// The flag sits in a one-element array because lambdas can only capture effectively final
    	// locals. Both tabs share applySeg, so exactly one of the two panels is visible at a time.
    	final boolean[] showDepth = new boolean[]{false};
    	final Runnable applySeg = () -> {
    		styleSegTab(tabOrder, !showDepth[0]);
    		styleSegTab(tabDepth, showDepth[0]);
    		orderBox.setVisibility(showDepth[0] ? GONE : VISIBLE);
    		depthBox.setVisibility(showDepth[0] ? VISIBLE : GONE);
    	};
    	tabOrder.setOnClickListener(v -> { showDepth[0] = false; applySeg.run(); });
    	tabDepth.setOnClickListener(v -> { showDepth[0] = true; applySeg.run(); });

    	// 同屏:下单+盘口→填满剩余高度,超出则滚动
	    ScrollView sv = new ScrollView(c);
	    sv.setFillViewport(true);
    	LinearLayout body = Ui.col(c);
    	body.setPadding(Ui.dpI(c, 10), 0, Ui.dpI(c, 10), Ui.dpI(c, 14));
    	body.addView(orderBox, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    	LinearLayout.LayoutParams depthLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    	depthLp.topMargin = Ui.dpI(c, 10);
    	body.addView(depthBox, depthLp);
    	// Hidden at start to match the order tab, which segTab drew as active.
    	depthBox.setVisibility(GONE);
    	sv.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    	addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    	// ── 底部提示声明 ──
	    addView(Ui.bottomNote(c, I18n.t(c,
	            "数字资产价格波动较大，请自行评估风险并谨慎决策。",
	            "Crypto assets are volatile. Assess the risk and trade carefully.")),
	            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		// interval must be restored before setSymbol, because setSymbol's loadKline and
		// resubscribe read it to build the request path and the kline topic.
		interval = Store.interval();
		updatePeriodStyle();
		setSymbol(Store.symbol());
        // Registers for websocket pushes; without a running activity instance this view gets no
        // onFeed calls.
        if (MainActivity.inst != null) MainActivity.inst.addFeed(this);
	}

    // ════════════════════════════ 分段切换样式 ════════════════════════════
    private TextView segTab(Context c, String text, boolean active) {
		TextView b = Ui.tv(c, text, 13, active ? Color.WHITE : 0xFF5D6673);
		b.setGravity(Gravity.CENTER);
		b.setTypeface(active ? Ui.FONT_BOLD : Ui.FONT);
		b.setMinimumHeight(Ui.dpI(c, 40));
		b.setBackground(active ? Ui.round(0xFF11161C, c, 10) : Ui.stroke(0xFFEFF1F4, 0x0A000000, c, 10, 0.5f));
		return b;
	}

	private void styleSegTab(TextView b, boolean active) {
		b.setTextColor(active ? Color.WHITE : 0xFF5D6673);
		b.setTypeface(active ? Ui.FONT_BOLD : Ui.FONT);
		b.setBackground(active ? Ui.round(0xFF11161C, getContext(), 10) : Ui.stroke(0xFFEFF1F4, 0x0A000000, getContext(), 10, 0.5f));
	}

	/** 周期按钮:仅文字,setTag 记录周期,选中样式见 updatePeriodStyle */
	private TextView periodBtn(Context c, String text) {
		TextView b = Ui.tv(c, text, 11, 0xFF8F98A3);
		b.setGravity(Gravity.CENTER);
		b.setPadding(0, Ui.dpI(c, 6), 0, Ui.dpI(c, 6));
		// The tag holds the interval text, which updatePeriodStyle compares with interval to pick
		// the highlighted button.
		b.setTag(text);
		return b;
	}

	/** 工具按钮:细边框 */
	private TextView toolChip(Context c, String text) {
		TextView b = Ui.tv(c, text, 10.5f, 0xFF5D6673);
		b.setGravity(Gravity.CENTER);
		b.setPadding(Ui.dpI(c, 9), Ui.dpI(c, 5), Ui.dpI(c, 9), Ui.dpI(c, 5));
		b.setBackground(Ui.stroke(0, 0x1F000000, c, 5, 1));
		return b;
	}

	/** 深度图弹窗(底部) */
	private void showDepthChart() {
		final Context c = getContext();
		// The chart needs a cached book, so it refuses to open until renderDepth has stored both
		// sides.
		if (lastBids == null || lastAsks == null) {
			Toast.makeText(c, "盘口数据加载中，请稍后", Toast.LENGTH_SHORT).show();
			return;
		}
		// The window is made transparent, full width and 300dp tall, and pinned to the bottom so
		// the rounded card looks like a bottom sheet.
		Dialog d = new Dialog(c, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		Window w = d.getWindow();
		if (w != null) {
			w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.width = MATCH_PARENT;
			lp.height = Ui.dpI(c, 300);
			lp.gravity = Gravity.BOTTOM;
			w.setAttributes(lp);
		}
		LinearLayout box = Ui.col(c);
		box.setBackground(Ui.card(c, 16, 0xFFF7F8FA));
		box.setPadding(Ui.dpI(c, 12), Ui.dpI(c, 10), Ui.dpI(c, 12), Ui.dpI(c, 10));
		LinearLayout top = Ui.row(c);
		top.addView(Ui.tvBold(c, baseAsset + "/USDT 深度", 14, 0xFF11161C));
		top.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
		TextView close = Ui.tv(c, "×", 20, 0xFF8F98A3);
		close.setPadding(Ui.dpI(c, 14), 0, 0, 0);
		close.setOnClickListener(v -> d.dismiss());
		top.addView(close);
		box.addView(top);
		DepthView dv = new DepthView(c);
		// The chart receives the book once, as cached when it opens; later depth pushes only
		// rebuild the panel rows.
		dv.setData(lastBids, lastAsks, prec, amountPrec, lastPrice);
		LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
		dlp.topMargin = Ui.dpI(c, 6);
		box.addView(dv, dlp);
		box.addView(Ui.tv(c,
			"横轴价格、纵轴累计挂单量；点盘口任意一档可回填价格与数量。",
			9.5f, 0xFF8F98A3));
		d.setContentView(box);
		d.show();
	}

	private void updatePeriodStyle() {
		// Casts every child of periodBar to TextView and compares its tag. String.valueOf turns a
		// missing tag into "null", which matches no interval.
		for (int i = 0; i < periodBar.getChildCount(); i++) {
			TextView b = (TextView) periodBar.getChildAt(i);
			boolean active = String.valueOf(b.getTag()).equals(interval);
			b.setTextColor(active ? 0xFF16C784 : 0xFF8F98A3);
			b.setTypeface(active ? Ui.FONT_BOLD : Ui.FONT);
		}
	}

	// ════════════════════════════ 下单面板 ════════════════════════════
	private TextView buyTab, sellTab, limitTab, marketTab, stopTab;
	private EditText priceInput, amountInput, triggerInput;
	private TextView submit, availText;

	/**
	 * Builds the form top to bottom: side tabs, type tabs, trigger, price, amount, percent chips,
	 * balance line and submit. Every field it assigns is later read by the side/type setters and
	 * by realSubmit.
	 */
	private LinearLayout buildOrderPanel(Context c) {
		LinearLayout box = Ui.col(c);
		box.setBackground(Ui.card(c, 14, 0xFFF7F8FA));
		box.setPadding(Ui.dpI(c, 14), Ui.dpI(c, 12), Ui.dpI(c, 14), Ui.dpI(c, 14));

		// 买卖切换
		LinearLayout sideRow = Ui.row(c);
		buyTab = Ui.tvBold(c, "买入", 14.5f, Color.WHITE);
		buyTab.setGravity(Gravity.CENTER);
		buyTab.setMinimumHeight(Ui.dpI(c, 42));
		sellTab = Ui.tvBold(c, "卖出", 14.5f, 0xFF5D6673);
		sellTab.setGravity(Gravity.CENTER);
		sellTab.setMinimumHeight(Ui.dpI(c, 42));
		sideRow.addView(buyTab, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		sideRow.addView(sellTab, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		box.addView(sideRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		buyTab.setOnClickListener(v -> setSide(true));
		sellTab.setOnClickListener(v -> setSide(false));

		// 限价/市价/止盈止损
		LinearLayout typeRow = Ui.row(c);
		limitTab = Ui.tvBold(c, "限价", 12.5f, 0xFF0ECB81);
		marketTab = Ui.tv(c, "市价", 12.5f, 0xFF8F98A3);
		stopTab = Ui.tv(c, "止盈止损", 12.5f, 0xFF8F98A3);
		typeRow.addView(limitTab);
		typeRow.addView(Ui.hSpace(c, 14));
		typeRow.addView(marketTab);
		typeRow.addView(Ui.hSpace(c, 14));
		typeRow.addView(stopTab);
		box.addView(typeRow, topMargin(Ui.dpI(c, 10)));
		limitTab.setOnClickListener(v -> setType(true));
		marketTab.setOnClickListener(v -> setType(false));
		stopTab.setOnClickListener(v -> setStopMode());

		// The trigger field exists in every mode but is shown only by setStopMode and hidden again
		// by setType.
		triggerInput = Ui.input(c, "触发价 (USDT)：到价后按市价成交", 12.5f);
		triggerInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		triggerInput.setVisibility(View.GONE);	// 仅止盈止损模式显示
		LinearLayout.LayoutParams trLp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(c, 46));
		trLp.topMargin = Ui.dpI(c, 10);
		box.addView(triggerInput, trLp);

		priceInput = Ui.input(c, "价格 (USDT)", 12.5f);
		priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		LinearLayout.LayoutParams prLp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(c, 46));
		prLp.topMargin = Ui.dpI(c, 10);
		box.addView(priceInput, prLp);
		// Gaining focus alone marks the price as touched, even if the text is never edited, so
		// incoming prices stop overwriting it.
		priceInput.setOnFocusChangeListener((fv, has) -> {
			if (has) priceTouched = true;
		});

		amountInput = Ui.input(c, "数量", 12.5f);
		amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		LinearLayout.LayoutParams amLp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(c, 46));
		amLp.topMargin = Ui.dpI(c, 8);
		box.addView(amountInput, amLp);

		// 百分比快捷仓位
		LinearLayout pctRow = Ui.row(c);
		// Creates four chips for 25, 50, 75 and 100 percent; only the first has no left margin.
		for (int i = 1; i <= 4; i++) {
			final int pct = i * 25;
			TextView b = Ui.tvNum(c, pct + "%", 11.5f, 0xFF5D6673);
			b.setGravity(Gravity.CENTER);
			b.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, c, 8, 0.5f));
			b.setPadding(0, Ui.dpI(c, 8), 0, Ui.dpI(c, 8));
			b.setOnClickListener(v -> fillByPct(pct));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
			if (i > 1) lp.leftMargin = Ui.dpI(c, 6);
			pctRow.addView(b, lp);
		}
		box.addView(pctRow, topMargin(Ui.dpI(c, 8)));

		// 可用余额
		availText = Ui.tv(c, "可用 —", 11.5f, 0xFF8F98A3);
		box.addView(availText, topMargin(Ui.dpI(c, 8)));

		// 交易按钮
		submit = Ui.button(c, "买入 BTC", 0xFF11161C, Color.WHITE, 48, 15);
		LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(c, 48));
		sbLp.topMargin = Ui.dpI(c, 14);
		box.addView(submit, sbLp);
		submit.setOnClickListener(v -> doSubmit());

		// These calls run last because both setters write to submit, the tabs, priceInput and
		// availText, which must all exist by then.
		setSide(true);		// 应用初始状态(样式+标签)
		setType(true);
		return box;
	}

	/** 买入/卖出切换:仅改状态与样式,不改价格 */
	private void setSide(boolean buy) {
		sideBuy = buy;
		Context c = getContext();
		buyTab.setBackground(buy ? Ui.round(0xFF0ECB81, c, 10) : Ui.round(0, c, 10));
		buyTab.setTextColor(buy ? 0xFF04110C : 0xFF5D6673);
		sellTab.setBackground(!buy ? Ui.round(0xFFF6465D, c, 10) : Ui.round(0, c, 10));
		sellTab.setTextColor(!buy ? Color.WHITE : 0xFF5D6673);
		// Keeps the stop suffix when the side changes while stop mode is on, so the label still
		// shows the order kind.
		submit.setText((buy ? I18n.t(getContext(), "买入 ", "Buy ") : I18n.t(getContext(), "卖出 ", "Sell ")) + baseAsset + (stopMode ? I18n.t(getContext(), " · 止损", " · SL") : ""));
		submit.setBackground(Ui.round(buy ? 0xFF0ECB81 : 0xFFF6465D, c, 10));
		submit.setTextColor(buy ? 0xFF04110C : Color.WHITE);
		updateAvail();
	}

	/** 限价/市价切换(互斥,关止盈止损):市价禁用价格输入 */
	private void setType(boolean limit) {
		typeLimit = limit;
		stopMode = false;
		limitTab.setTextColor(limit ? 0xFF0ECB81 : 0xFF8F98A3);
		limitTab.setTypeface(limit ? Ui.FONT_BOLD : Ui.FONT);
		marketTab.setTextColor(limit ? 0xFF8F98A3 : 0xFF0ECB81);
		marketTab.setTypeface(limit ? Ui.FONT : Ui.FONT_BOLD);
		if (stopTab != null) stopTab.setTextColor(0xFF8F98A3);
		if (triggerInput != null) triggerInput.setVisibility(GONE);
		priceInput.setEnabled(limit);
		priceInput.setAlpha(limit ? 1f : 0.45f);
		// 回限价:若用户未改过,把当前价填入
		if (limit && !priceTouched && lastPrice > 0) priceInput.setText(Fmt.amount(lastPrice, prec));
		// Rewrites the label without the stop suffix, since stop mode was just cleared above.
		submit.setText((sideBuy ? I18n.t(getContext(), "买入 ", "Buy ") : I18n.t(getContext(), "卖出 ", "Sell ")) + baseAsset);
		updateAvail();
	}

	/** 止盈止损:填触发价,到价后按市价成交 */
	private void setStopMode() {
		// Stop orders execute at market, so the limit price field is disabled and the trigger
		// field takes its place.
		stopMode = true;
		typeLimit = false;
		Context c = getContext();
		limitTab.setTextColor(0xFF8F98A3);
		marketTab.setTextColor(0xFF8F98A3);
		stopTab.setTextColor(0xFF16C784);
		triggerInput.setVisibility(VISIBLE);
		priceInput.setEnabled(false);
		priceInput.setAlpha(0.45f);
		// Prefills the trigger with the last price only when the field is empty, so an entered
		// trigger survives mode toggles.
		if (triggerInput.getText().toString().trim().isEmpty() && lastPrice > 0) triggerInput.setText(Fmt.amount(lastPrice, prec));
		submit.setText((sideBuy ? I18n.t(getContext(), "买入 ", "Buy ") : I18n.t(getContext(), "卖出 ", "Sell ")) + baseAsset + I18n.t(getContext(), " · 止损", " · SL"));
		Toast.makeText(c, "填触发价即可；到价后按市价成交，方向需与现价相反", Toast.LENGTH_SHORT).show();
		updateAvail();
	}

	/** 百分比仓位:买入按 USDT×%÷价 算'数量',卖出按 base×% 算'数量';仅做输入快捷,不自动下单 */
	private void fillByPct(int pct) {
		// In stop mode the price field is disabled, so the last price is used. Otherwise the typed
		// price is parsed, falling back to the last price when it is missing or not above zero.
		long price = stopMode ? lastPrice : Fmt.parse(priceInput.getText().toString());
		if (price <= 0) price = lastPrice;
		if (price <= 0) {
			Toast.makeText(getContext(), "先输入价格", Toast.LENGTH_SHORT).show();
			return;
		}
		if (sideBuy) {
			if (availUsdt <= 0) {
				Toast.makeText(getContext(), "可用 USDT 不足", Toast.LENGTH_SHORT).show();
				return;
			}
			// Worked case: 1000 USDT available is raw 100000000000; at 25% that is 25000000000. At
			// a price of 50000 (raw 5000000000000), amount = 25000000000×1e8÷5e12 = 500000 raw,
			// i.e. 0.005, which matches 250÷50000. The division truncates any remainder.
			long usdt = availUsdt * pct / 100;          // 按百分比取可用 USDT
			// raw × 1e8 / raw = 数量;用 BigInteger 避免乘法溢出
			long amount = BigInteger.valueOf(usdt).multiply(BigInteger.valueOf(100000000L))
					.divide(BigInteger.valueOf(price)).longValue();
			amountInput.setText(Fmt.amount(amount, amountPrec));
		} else {
			if (availBase <= 0) {
				Toast.makeText(getContext(), I18n.t(getContext(), "可用 ", "Avail. ") + baseAsset + I18n.t(getContext(), " 不足", " insufficient"), Toast.LENGTH_SHORT).show();
				return;
			}
			// Selling takes the percentage of the base balance directly: raw 200000000 (2 coins)
			// at 50% gives 100000000 (1 coin).
			long amount = availBase * pct / 100;
			amountInput.setText(Fmt.amount(amount, amountPrec));
		}
	}

	/**
	 * Shows only the USDT balance for buys; sells append the base balance, since that is what a
	 * sell spends.
	 */
	private void updateAvail() {
		if (!Store.loggedIn()) {
			availText.setText("登录后可查看可用余额");
			return;
		}
		availText.setText(I18n.t(getContext(), "可用 ", "Avail. ") + Fmt.money(availUsdt) + " USDT"
				+ (sideBuy ? "" : " · " + Fmt.amount(availBase, amountPrec) + " " + baseAsset));
	}

	/** 登录后再校验参数并提交 POST /api/order */
	private void doSubmit() {
		if (MainActivity.inst == null) return;
		MainActivity.inst.requireLogin(this::realSubmit);
	}

	/**
	 * Validates in order: the trigger and its direction in stop mode, or the price format for
	 * limit orders, then the amount. Only after all pass does it send the order.
	 */
	private void realSubmit() {
		final Context c = getContext();
		String pStr = priceInput.getText().toString().trim();
		String aStr = amountInput.getText().toString().trim();
		String tStr = triggerInput.getText().toString().trim();
		if (stopMode) {
			if (!Fmt.isValidNumber(tStr) || Fmt.parse(tStr) <= 0) { Toast.makeText(c, "请输入有效触发价", Toast.LENGTH_SHORT).show(); return; }
			// 条件:买=突破(触发价>=现价),卖(止损)=触发价<=现价
			long trig = Fmt.parse(tStr);
			// The direction check is skipped when no price is known yet, letting the server judge
			// the trigger.
			if (lastPrice > 0) {
				if (!sideBuy && trig > lastPrice) { Toast.makeText(c, "止损卖出：触发价要低于现价 " + Fmt.amount(lastPrice, prec), Toast.LENGTH_SHORT).show(); return; }
				if (sideBuy && trig < lastPrice) { Toast.makeText(c, "突破买入：触发价要高于现价 " + Fmt.amount(lastPrice, prec), Toast.LENGTH_SHORT).show(); return; }
			}
		} else if (typeLimit && !Fmt.isValidNumber(pStr)) { Toast.makeText(c, "请输入有效价格", Toast.LENGTH_SHORT).show(); return; }
		if (!Fmt.isValidNumber(aStr) || Fmt.parse(aStr) <= 0) { Toast.makeText(c, "请输入有效数量", Toast.LENGTH_SHORT).show(); return; }

		// Fields are sent as the trimmed text the user typed, not the parsed raw longs. price goes
		// only with limit orders and stopPrice only with stop orders.
		JSONObject body = new JSONObject();
		try {
			body.put("symbol", symbol);
			body.put("side", sideBuy ? "buy" : "sell");
			body.put("type", stopMode ? "stop_market" : (typeLimit ? "limit" : "market"));
			if (typeLimit && !stopMode) body.put("price", pStr);
			if (stopMode) body.put("stopPrice", tStr);
			body.put("amount", aStr);
		} catch (Exception ignore) {}

		// Disabled while the request is in flight so repeated taps cannot send duplicates; both
		// callbacks re-enable it.
		submit.setEnabled(false);
		submit.setAlpha(0.6f);
	    Http.post("/api/order", body, new Http.Cb() {
	        @Override
	        public void ok(Object data) {
				submit.setEnabled(true);
	            submit.setAlpha(1f);
				// stopMode and sideBuy are read when the reply arrives, so the message reflects
				// the form's state at that moment.
				Toast.makeText(c, stopMode ? (sideBuy ? "突破买入" : "止损卖出") + "已提交，到价自动触发" : (sideBuy ? "买入委托已提交" : "卖出委托已提交"), Toast.LENGTH_SHORT).show();
	            amountInput.setText("");
	            if (stopMode) triggerInput.getText().clear();
	            // Refetches balances so the available line and the percent chips reflect funds the
	            // new order has taken.
	            loadBalances();
	        }
	        @Override
	        public void err(String code, String msg, int http) {
				submit.setEnabled(true);
	            submit.setAlpha(1f);
				Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
	        }
	    });
	}

	private LinearLayout.LayoutParams topMargin(int px) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		lp.topMargin = px;
		return lp;
	}

	// ════════════════════════════ 盘口:双栈(asks 卖于上 / bids 买于下) ════════════════════════════
	private LinearLayout asksBox, bidsBox;

	private LinearLayout buildDepthPanel(Context c) {
		LinearLayout box = Ui.col(c);
		box.setBackground(Ui.round(0xFFF7F8FA, c, 10));
		box.setPadding(Ui.dpI(c, 8), Ui.dpI(c, 10), Ui.dpI(c, 8), Ui.dpI(c, 10));

		// 表头
		LinearLayout head = Ui.row(c);
		TextView h1 = Ui.tv(c, "价格", 10, 0xFF8F98A3);
		TextView h2 = Ui.tv(c, "数量", 10, 0xFF8F98A3);
		h2.setGravity(Gravity.END);
		head.addView(h1, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		head.addView(h2, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		box.addView(head);

		asksBox = Ui.col(c);
		box.addView(asksBox, cellTop(Ui.dpI(c, 4)));

		// 中部:当前价行 + 分隔线
		LinearLayout cur = Ui.row(c);
		cur.setPadding(Ui.dpI(c, 2), Ui.dpI(c, 7), Ui.dpI(c, 2), Ui.dpI(c, 7));
		midPrice = Ui.tvNum(c, "—", 14, 0xFF11161C);
		cur.addView(midPrice, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		TextView lastP = Ui.tv(c, "最新价", 9.5f, 0xFF8F98A3);
		lastP.setGravity(Gravity.END);
		cur.addView(lastP);
		// The anonymous subclass sets the margins in an instance initializer, in place of separate
		// assignments after construction.
		box.addView(cur, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) {{ topMargin = Ui.dpI(c, 2); bottomMargin = Ui.dpI(c, 2); }});

		View sep = new View(c);
		sep.setBackgroundColor(0x0F000000);
		box.addView(sep, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(c, 0.5f)));

		bidsBox = Ui.col(c);
		box.addView(bidsBox, cellTop(Ui.dpI(c, 4)));
		return box;
	}

	/**
	 * Rebuilds both stacks from scratch on every call and caches the arrays for the depth chart.
	 * It reads both arrays directly, so callers pass the book's bids and asks.
	 */
	private void renderDepth(JSONArray bids, JSONArray asks) {
		Context c = getContext();
		lastBids = bids; lastAsks = asks;
		asksBox.removeAllViews();
		bidsBox.removeAllViews();
		updateDepthMax(bids, asks);
		// asks:最多 5 档,倒序排列,离最新价近的在下
		int nAsk = Math.min(5, asks.length());
		for (int i = nAsk - 1; i >= 0; i--) {
			JSONArray it = asks.optJSONArray(i);
			if (it != null) asksBox.addView(depthRow(c, it, false));
		}
		// Bids keep their order, best first, right under the separator, up to six rows.
		int nBid = Math.min(6, bids.length());
		for (int i = 0; i < nBid; i++) {
			JSONArray it = bids.optJSONArray(i);
			if (it != null) bidsBox.addView(depthRow(c, it, true));
		}
		// 已有最新价时同步中部价格
		if (midPrice != null && lastPrice > 0) {
			midPrice.setText(Fmt.price(lastPrice, prec));
			midPrice.setTextColor(Ui.upDown(lastPct));
		}
	}

	/** 盘口展示档位中的最大量,用于量条比例 */
	private void updateDepthMax(JSONArray bids, JSONArray asks) {
		// Scans the same 5 ask and 6 bid rows that renderDepth shows, so the largest visible row
		// gets the full-length bar.
		double m = 1;
		for (int i = 0; i < Math.min(5, asks.length()); i++) {
			JSONArray it = asks.optJSONArray(i); if (it != null) m = Math.max(m, it.optDouble(1, 0));
		}
		for (int i = 0; i < Math.min(6, bids.length()); i++) {
			JSONArray it = bids.optJSONArray(i); if (it != null) m = Math.max(m, it.optDouble(1, 0));
		}
		depthMax = m;
	}

	/** 一档:底部量条(靠右,按量伸长) + 价格/数量文字;点击回填价格与数量 */
	private View depthRow(Context c, JSONArray it, boolean buy) {
		double price = it.optDouble(0, 0);
		double amt = it.optDouble(1, 0);
		// Example: amount 30 with depthMax 60 gives 0.5×0.62 = 0.31. The spacer takes weight 0.69
		// and the bar 0.31, which pushes the bar to the right edge.
		double barW = Math.max(0, Math.min(1, amt / depthMax)) * 0.62;   // 最长占 0.62
		FrameLayout box = new FrameLayout(c);
		box.setPadding(Ui.dpI(c, 3), Ui.dpI(c, 3), Ui.dpI(c, 3), Ui.dpI(c, 3));
		LinearLayout barLine = new LinearLayout(c);
		barLine.setOrientation(HORIZONTAL);
		View spacer = new View(c);
		View bar = new View(c);
		bar.setBackgroundColor(Ui.alpha(buy ? 0xFF16C784 : 0xFFF6465D, 40));
		barLine.addView(spacer, new LinearLayout.LayoutParams(0, MATCH_PARENT, (float) (1 - barW)));
		barLine.addView(bar, new LinearLayout.LayoutParams(0, MATCH_PARENT, (float) barW));
		box.addView(barLine, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		LinearLayout row = Ui.row(c);
		// The book arrives as doubles holding raw values; casting to long lets the same Fmt
		// helpers format them as other raw prices.
		TextView pTv = Ui.tvNum(c, Fmt.price((long) price, prec), 11.5f, buy ? 0xFF16C784 : 0xFFF6465D);
		TextView aTv = Ui.tvNum(c, Fmt.amount((long) amt, amountPrec), 10.5f, 0xFF5D6673);
		aTv.setGravity(Gravity.END);
		row.addView(pTv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		row.addView(aTv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		box.addView(row, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dpI(c, 19)));
		// Tapping a row copies its price and amount into the form and marks the price as touched,
		// so the next tick does not overwrite it.
		box.setOnClickListener(v -> {
			priceInput.setText(Fmt.amount((long) price, prec));
			priceTouched = true;
			amountInput.setText(Fmt.amount((long) amt, amountPrec));
		});
		return box;
	}

	private LinearLayout.LayoutParams cellTop(int top) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		lp.topMargin = top;
		return lp;
	}

	// ════════════════════════════ 交易对切换 / WS 订阅 / REST ════════════════════════════
	/** 切换交易对,重新加载行情、精度、余额并重订阅 */
	public void setSymbol(String s) {
		// A null or empty pair falls back to BTCUSDT.
		if (s == null || s.isEmpty()) s = "BTCUSDT";
		symbol = s;
		// "ETHUSDT" gives "ETH"; a pair not ending in USDT keeps its full name as the base.
		baseAsset = symbol.endsWith("USDT") ? symbol.substring(0, symbol.length() - 4) : symbol;
		titleText.setText(baseAsset + "/USDT");
		if (submit != null) submit.setText((sideBuy ? I18n.t(getContext(), "买入 ", "Buy ") : I18n.t(getContext(), "卖出 ", "Sell ")) + baseAsset);
		Store.setSymbol(symbol);
		// Clears per-pair state: the new pair's price may autofill again, lastPrice stays unknown
		// until data arrives, and precision is guessed again until metadata comes back.
		priceTouched = false;
		lastPrice = 0;
		metaPrec = false;
		// These requests run concurrently and can finish in any order. The kline and depth
		// callbacks drop replies for a pair that is no longer current, and the metadata and
		// balance callbacks match against symbol and baseAsset as they are when the reply arrives.
		loadKline();			// REST 拿 K 线初值
		loadDepth();			// 盘口 REST 初值
		loadSymbolMeta();		// 价格/数量小数位
		loadBalances();
		resubscribe();
	}

	/** 拉取当前交易对的价格/数量精度 */
	private void loadSymbolMeta() {
		Http.get("/api/market/symbols", new Http.Cb() {
			@Override
			public void ok(Object data) {
				JSONArray arr = Json.arr(data);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.optJSONObject(i);
					if (o == null) continue;
					// Matches against symbol when the reply arrives, so a reply that lands after a
					// pair switch applies the new pair's precision.
					if (!symbol.equals(Json.s(o, "symbol"))) continue;
					int pp = Json.i(o, "pricePrecision", 0);
					int ap = Json.i(o, "amountPrecision", 0);
					// A missing or zero precision leaves the current value in place. Setting
					// metaPrec stops later kline loads from replacing prec with a guess.
					if (pp > 0) { prec = pp; metaPrec = true; }
					if (ap > 0) amountPrec = ap;
					// 精度变了 -> 重绘最新价
					if (lastPrice > 0) priceText.setText(Fmt.price(lastPrice, prec));
					break;
				}
			}
			@Override
			public void err(String c, String m, int h) {}
		});
	}

	/** 退订旧 → 订阅新(depth + 当前周期 kline + trade) */
	private void resubscribe() {
		// Without a socket, the topic list is left as is, so a later call still unsubscribes the
		// old topics.
		if (MainActivity.inst == null || MainActivity.inst.ws() == null) return;
		// For BTCUSDT on 1m this gives depth:BTCUSDT, kline:BTCUSDT:1m and trade:BTCUSDT.
		String[] newTopics = new String[] {
			"depth:" + symbol,
			"kline:" + symbol + ":" + interval,
			"trade:" + symbol,
		};
		if (!topics.isEmpty()) MainActivity.inst.ws().unsub(topics.toArray(new String[0]));
		topics.clear();
		for (String t : newTopics) topics.add(t);
    	MainActivity.inst.ws().sub(newTopics);
	}

	/** REST 拿 K 线初值;切周期时重拿,增量由订阅推送 */
	private void loadKline() {
		// Captures the request's pair and interval so a reply that arrives after either has
		// changed can be recognised and ignored.
		final String sym = symbol, iv = interval;
		String path = "/api/market/kline?symbol=" + symbol + "&interval=" + interval + "&limit=200";
		Http.get(path, new Http.Cb() {
			@Override
			public void ok(Object data) {
				// 请求期间已切走的交易对/周期,回包丢弃
				if (!sym.equals(symbol) || !iv.equals(interval)) return;
				JSONArray arr = Json.arr(data);
				List<KLineView.Bar> list = new ArrayList<>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject b = arr.optJSONObject(i);
					if (b == null) continue;
					KLineView.Bar bar = new KLineView.Bar();
					bar.t = Json.l(b, "t");
					bar.o = Json.l(b, "o");
					bar.h = Json.l(b, "h");
					bar.l = Json.l(b, "l");
					bar.c = Json.l(b, "c");
					bar.v = Json.l(b, "v");
					list.add(bar);
				}
				if (!list.isEmpty()) {
					// The precision is guessed from the last close only until the symbols
					// response has given the pair's own.
					if (!metaPrec) prec = guessPrec(list.get(list.size() - 1).c);
                    kline.setData(list, prec, interval);
					// The last close becomes the last price, so the header, price field and book
					// middle show a price before any ticker push.
					lastPrice = list.get(list.size() - 1).c;
	                priceText.setText(Fmt.price(lastPrice, prec));
	                if (!priceTouched && typeLimit) priceInput.setText(Fmt.amount(lastPrice, prec));
	                if (midPrice != null) midPrice.setText(Fmt.price(lastPrice, prec));
				}
			}
			@Override
			public void err(String c, String m, int h) {}
		});
	}

	private void loadDepth() {
		final String sym = symbol;
		// Asks for 8 levels per side; renderDepth shows at most 5 asks and 6 bids of them.
		String path = "/api/market/depth?symbol=" + symbol + "&limit=8";
		Http.get(path, new Http.Cb() {
			@Override
			public void ok(Object data) {
				// 已切走的交易对,回包丢弃
				if (!sym.equals(symbol)) return;
				JSONObject obj = Json.obj(data);
				renderDepth(obj.optJSONArray("bids"), obj.optJSONArray("asks"));
			}
			@Override
			public void err(String c, String m, int h) {}
		});
	}

	public void loadBalances() {
		// Logged out, both balances drop to zero and the line shows the login prompt in place of a
		// request.
		if (!Store.loggedIn()) {
			availUsdt = 0; availBase = 0;
			updateAvail();
			return;
		}
		Http.get("/api/account/balances", new Http.Cb() {
			@Override
			public void ok(Object data) {
				JSONArray arr = Json.arr(data);
				// Zeroed first, so an asset missing from the reply counts as zero and does not
				// keep the previous pair's balance.
				availUsdt = 0; availBase = 0;
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.optJSONObject(i); if (o == null) continue;
					String a = Json.s(o, "asset");
					if ("USDT".equals(a)) availUsdt = Json.l(o, "available");
					if (baseAsset.equals(a)) availBase = Json.l(o, "available");
				}
				updateAvail();
			}
			@Override
			public void err(String c, String m, int h) {}
		});
	}

	/** 登录状态变化后刷新余额 */
	public void onLoginChanged() { loadBalances(); }

	/** 交易对选择器(固定常见交易对) */
	private void showSymbolPicker() {
		final Context c = getContext();
		Dialog d = new Dialog(c, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		LinearLayout box = Ui.col(c);
		box.setBackground(Ui.card(c, 14, 0xFFF7F8FA));
		box.setPadding(Ui.dpI(c, 14), Ui.dpI(c, 12), Ui.dpI(c, 14), Ui.dpI(c, 10));
		box.addView(Ui.tvBold(c, "选择交易对", 14, 0xFF11161C));
		// Every entry ends with USDT, which the substring below strips to get the base for the
		// badge and label.
		String[] syms = new String[] {"BTCUSDT", "ETHUSDT", "BNBUSDT", "SOLUSDT", "TRXUSDT", "DOGEUSDT"};
		for (final String s : syms) {
			LinearLayout row = Ui.row(c);
			row.setPadding(0, Ui.dpI(c, 12), 0, Ui.dpI(c, 12));
			String base = s.substring(0, s.length() - 4);
			row.addView(Ui.coinBadge(c, base, 24));
			row.addView(Ui.hSpace(c, 10));
			row.addView(Ui.tvBold(c, base + "/USDT", 13.5f, 0xFF11161C), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
			// The row of the current base is marked, and all other rows get an empty label.
			row.addView(Ui.tv(c, base.equals(baseAsset) ? "当前" : "", 11, 0xFF16C784));
			row.setOnClickListener(v -> {
				// The dialog closes before setSymbol starts the reloads for the chosen pair.
				d.dismiss();
				setSymbol(s);
			});
			box.addView(row);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.gravity = Gravity.BOTTOM;
		d.setContentView(box, lp);
		d.show();
	}

	/** WS 推送分发:ticker / depth / kline 更新到 UI,重连后重新加载并订阅 */
	@Override public void onFeed(String ch, JSONObject obj) {
		switch (ch) {
			case "ticker": {
				// A ticker push carries many pairs; only the entry for the current pair is
				// applied.
				JSONArray data = obj.optJSONArray("data");
				if (data == null) return;
				for (int i = 0; i < data.length(); i++) {
					JSONObject t = data.optJSONObject(i); if (t == null) continue;
					if (!symbol.equals(Json.s(t, "symbol"))) continue;
					long last = Json.l(t, "last"); double pct = Json.d(t, "changePercent");
					// A last price of zero or below leaves the shown price untouched, but the
					// change percent is still updated.
					if (last > 0) {
						lastPrice = last;
						priceText.setText(Fmt.price(last, prec));
						if (!priceTouched && typeLimit) priceInput.setText(Fmt.amount(last, prec));
					}
					lastPct = pct;
					pctText.setText(Fmt.pct(pct));
					pctText.setTextColor(Ui.upDown(pct));
					// 中部价同步
					if (midPrice != null && last > 0) {
						midPrice.setText(Fmt.price(last, prec));
						midPrice.setTextColor(Ui.upDown(pct));
					}
				}
			} break;
			case "depth": {
                // Books for other pairs are ignored, so a late push after a switch cannot
                // overwrite the new pair's book.
                if (!symbol.equals(obj.optString("symbol"))) return;
				JSONObject d = obj.optJSONObject("data");
				if (d != null) renderDepth(d.optJSONArray("bids"), d.optJSONArray("asks"));
				} break;
			case "kline": case "kline_snapshot": {
                // A push is dropped unless it names the current pair and interval. Only the last
                // bar in the array is applied, through updateLast.
                if (obj.optString("symbol").isEmpty() || !symbol.equals(obj.optString("symbol"))) return;
                if (!interval.equals(obj.optString("interval"))) return;
				Object d = obj.opt("data");
				JSONArray arr = d instanceof JSONArray ? (JSONArray) d : null;
				if (arr == null) return;
	    		if (arr.length() < 1) return;
				JSONObject b = arr.optJSONObject(arr.length() - 1); if (b == null) return;
				KLineView.Bar bar = new KLineView.Bar();
				bar.t = Json.l(b, "t");
				bar.o = Json.l(b, "o");
				bar.h = Json.l(b, "h");
				bar.l = Json.l(b, "l");
				bar.c = Json.l(b, "c");
				bar.v = Json.l(b, "v");
				kline.updateLast(bar);
        } break;
        // On connection up, the REST snapshots are reloaded and the topics subscribed again.
        case "conn:up": loadDepth(); loadKline(); resubscribe(); break;
        }
    }

    /**
     * Picks decimals from the price size: raw 6500000000000 is 65000, giving 2; raw 25000000 is
     * 0.25, giving 4; anything under 0.001 gives 6.
     */
    private int guessPrec(long raw) {
        double p = raw / 1e8;
        if (p >= 1000) return 2;
        if (p >= 10) return 3;
        if (p >= 0.1) return 4;
        if (p >= 0.001) return 5;
        return 6;
    }
}
