/*
 * Draws a candlestick chart on a Canvas from bars whose prices and volumes are long integers, with
 * an MA or BOLL overlay on the upper pane and a volume, MACD or RSI pane below. setData replaces
 * the series and updateLast merges or appends live bars; both then call invalidate, and onDraw
 * recomputes the price range, layout and every indicator from the bars list on each frame.
 * onTouchEvent maps the touch x to a bar index in sel and keeps the touch y in touchY, which
 * onDraw reads to draw the crosshair and the info box. A delayed runnable clears sel after the
 * finger lifts.
 */
package top.dratemex.exchange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * K 线图 View —— 纯 Canvas 绘制。
 * <p>
 * 上方主图：K 线绘制 / 实时更新 / MA(5/10) 均线 / BOLL 布林带；
 * 下方副图：成交量 / MACD(12,26,9) / RSI(14) 三选一。
 * 触摸交互：坐标轴刻度、最新价虚线 + 价签、十字星 / 浮动信息框。
 */
public class KLineView extends View {

  /**
   * Sub-pane modes accepted by setSubMode; any other value falls back to SUB_VOL.
   */
  public static final int SUB_VOL = 0, SUB_MACD = 1, SUB_RSI = 2;

  /** 单根 K 线数据：时间 + 开高低收 + 量。 */
  public static class Bar { public long t, o, h, l, c, v; }

  /**
   * Bars are expected in ascending time order: updateLast compares against the last element and
   * drops index 0 as the oldest, and bar i is drawn in column i, as are all indicator arrays.
   */
  private final List<Bar> bars = new ArrayList<>();
  private int prec = 2;
  /**
   * Passed to Fmt.axisTime for every time label; setData substitutes "1m" for null.
   */
  private String interval = "1m";
  // 主图指标：0=MA(5/10)  1=BOLL(20,2)
  private int mainMode = 0;
  // 副图指标：0=成交量  1=MACD(12,26,9)  2=RSI(14)
  private int subMode = SUB_VOL;

  /**
   * These paints are set up once in the constructor; some draw steps change their alpha, colour,
   * size or alignment for a while and set them back.
   */
  private final Paint pGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pAxis = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pUp = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pDown = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pMa5 = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pMa10 = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pBollMid = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pBollUp = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pBollDown = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pMacdDif = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pMacdDea = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pMacdBar = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pRsi = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pRefLine = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pLast = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pCross = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pTipBg = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pTipText = new Paint(Paint.ANTI_ALIAS_FLAG);

  private int sel = -1;            // 选中的索引（-1 = 不显示十字星）
  /**
   * View-space y of the last touch; onDraw draws the horizontal crosshair and its price label only
   * when it falls inside the main pane.
   */
  private float touchY = 0f;

  // 松手后延迟隐藏十字星
  private final Runnable hideCross = () -> { sel = -1; invalidate(); };

  /**
   * Up and down colours in pUp and pDown are reused for the volume bars; the MACD histogram and
   * the last-price tag use the same ARGB values.
   */
  public KLineView(Context ctx) {
    super(ctx);
    setBackgroundColor(0xFFFFFFFF);
    pGrid.setColor(0x1200_0000);
    pGrid.setStrokeWidth(Ui.dp(ctx, .5f));
    pAxis.setColor(0xFF8F98A3);
    pAxis.setTextSize(Ui.sp(ctx, 9.5f));
    pUp.setColor(0xFF16C784);
    pDown.setColor(0xFFF6465D);
    pMa5.setColor(0xFFB8860B); pMa5.setStrokeWidth(Ui.dp(ctx, 1.1f)); pMa5.setStyle(Paint.Style.STROKE);
    pMa10.setColor(0xFF4C8DFF); pMa10.setStrokeWidth(Ui.dp(ctx, 1.1f)); pMa10.setStyle(Paint.Style.STROKE);
    pBollMid.setColor(0xFFB8860B); pBollMid.setStrokeWidth(Ui.dp(ctx, 1.1f)); pBollMid.setStyle(Paint.Style.STROKE);
    pBollUp.setColor(0xFF4C8DFF); pBollUp.setStrokeWidth(Ui.dp(ctx, 0.9f)); pBollUp.setStyle(Paint.Style.STROKE);
    pBollDown.setColor(0xFF7B61FF); pBollDown.setStrokeWidth(Ui.dp(ctx, 0.9f)); pBollDown.setStyle(Paint.Style.STROKE);
    pMacdDif.setColor(0xFFB8860B); pMacdDif.setStrokeWidth(Ui.dp(ctx, 1f)); pMacdDif.setStyle(Paint.Style.STROKE);
    pMacdDea.setColor(0xFF4C8DFF); pMacdDea.setStrokeWidth(Ui.dp(ctx, 1f)); pMacdDea.setStyle(Paint.Style.STROKE);
    pMacdBar.setStyle(Paint.Style.FILL);
    pRsi.setColor(0xFFB8860B); pRsi.setStrokeWidth(Ui.dp(ctx, 1.1f)); pRsi.setStyle(Paint.Style.STROKE);
    pRefLine.setColor(0x33000000); pRefLine.setStrokeWidth(Ui.dp(ctx, .6f));
    pRefLine.setStyle(Paint.Style.STROKE);
    pRefLine.setPathEffect(new DashPathEffect(new float[]{Ui.dp(ctx, 2), Ui.dp(ctx, 3)}, 0));
    pLast.setColor(0xFF5D6673); pLast.setStyle(Paint.Style.STROKE);
    pLast.setStrokeWidth(Ui.dp(ctx, .9f));
    pLast.setPathEffect(new DashPathEffect(new float[]{Ui.dp(ctx, 3), Ui.dp(ctx, 3)}, 0));
    pCross.setColor(0x8C000000); pCross.setStrokeWidth(Ui.dp(ctx, .8f));
    pTipBg.setColor(0xFFF2F4F7);
    pTipText.setColor(0xFF11161C); pTipText.setTextSize(Ui.sp(ctx, 10.5f));

    // Forces a software layer, so this view is drawn through the software renderer instead of
    // hardware acceleration.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  /** 批量装载 K 线。 */
  public void setData(List<Bar> data, int pricePrec, String iv) {
    // Only the element references are copied; the Bar objects stay shared, so an in-place edit of
    // the last bar by updateLast also changes the caller's object.
    bars.clear();
    if (data != null) bars.addAll(data);
    prec = pricePrec;
    interval = iv == null ? "1m" : iv;
    // Clears the crosshair, since the old index may point at a different bar in the new data.
    sel = -1;
    invalidate();
  }

  /** 实时 K 线增量推送：相同时间戳 → 更新末根；更新时间戳 → 推进一根。 */
  public void updateLast(Bar b) {
    // Needs an existing series; a bar older than the last one matches neither branch and is
    // ignored, though the view still redraws.
    if (b == null || bars.isEmpty()) return;
    Bar last = bars.get(bars.size() - 1);
    if (b.t == last.t) {
      // Overwrites the fields of the existing last Bar instead of replacing it in the list.
      last.o = b.o; last.h = b.h; last.l = b.l; last.c = b.c; last.v = b.v;
    } else if (b.t > last.t) {
      // Stores the caller's object itself, so later same-timestamp updates modify this instance.
      bars.add(b);
      // Caps the series at 260 bars by dropping the oldest, which shifts every index left by one,
      // so the crosshair shifts with its bar (and hides if that bar was dropped).
      if (bars.size() > 260) { bars.remove(0); if (sel >= 0) sel--; }
    }
    invalidate();
  }

  public int size() { return bars.size(); }

  /**
   * Only 1 selects BOLL; any other value selects MA.
   */
  public void setMainMode(int m) { mainMode = (m == 1 ? 1 : 0); invalidate(); }
  public int mainMode() { return mainMode; }

  public void setSubMode(int m) { subMode = (m == SUB_MACD || m == SUB_RSI) ? m : SUB_VOL; invalidate(); }
  public int subMode() { return subMode; }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // With no bars only a placeholder is drawn, which also keeps the min/max scan and the division
    // by n below from running on an empty list.
    if (bars.isEmpty()) {
      canvas.drawText("暂无 K 线数据", 0, Ui.dp(getContext(), 14), pAxis);
      return;
    }
    Context ctx = getContext();
    float W = getWidth(), H = getHeight();
    float rightAxis = Ui.dp(ctx, 58);      // 右侧刻度轴宽
    float mtop = Ui.dp(ctx, 8);
    float mbot = Ui.dp(ctx, 16);           // 底部时间轴高

    float plotW = W - rightAxis;
    // A view no wider than the 58 dp axis has no plot area, so nothing is drawn.
    if (plotW <= 0) return;

    // 价格与成交量范围
    int n = bars.size();
    // maxVol starts at 1, so volume heights never divide by zero when every volume is zero.
    long min = Long.MAX_VALUE, max = Long.MIN_VALUE, maxVol = 1;
    for (Bar b : bars) {
      if (b.h > max) max = b.h;
      if (b.l < min) min = b.l;
      if (b.v > maxVol) maxVol = b.v;
    }
    // Pads the range by 6% on each side, at least 1 unit; lows of 1000 and highs of 1200 give pad
    // 12, top 1212, bot 988, range 224.
    double pad = (max - min) * 0.06;
    if (pad < 1) pad = 1;
    double top = max + pad, bot = min - pad;
    double range = Math.max(1e-9, top - bot);
    float plotH = H - mtop - mbot;
    // 64% plus 26% leaves 10% of plotH, part of which is the 10 dp gap before volTop.
    float mainH = plotH * 0.64f, volH = plotH * 0.26f;
    float mainBot = mtop + mainH;
    float volTop = mainBot + Ui.dp(ctx, 10);

    // Every bar gets an equal column of width cw centred at i*cw + cw/2, the formula shared by the
    // indicators and inverted by onTouchEvent.
    float cw = plotW / n;
    // Bodies fill 62% of a column but never less than 1.2 dp, so dense series stay visible.
    float bodyW = Math.max(Ui.dp(ctx, 1.2f), cw * 0.62f);

    // —— 主图横向网格 ——
    for (int i = 0; i <= 3; i++) {
      float y = mtop + mainH * i / 3f;
      canvas.drawLine(0, y, plotW, y, pGrid);
    }
    canvas.drawLine(0, volTop, plotW, volTop, pGrid);

    // 底部副图
    drawSub(canvas, ctx, n, volTop, volH, cw, bodyW, maxVol, plotW);

    // —— 蜡烛 ——
    for (int i = 0; i < n; i++) {
      Bar b = bars.get(i);
      float cx = i * cw + cw / 2f;
      float yHi = yFor(b.h, top, range, mtop, mainH);
      float yLo = yFor(b.l, top, range, mtop, mainH);
      float yOp = yFor(b.o, top, range, mtop, mainH);
      float yCl = yFor(b.c, top, range, mtop, mainH);
      // A bar whose close equals its open counts as up.
      boolean up = b.c >= b.o;
      Paint p = up ? pUp : pDown;
      canvas.drawLine(cx, yHi, cx, yLo, p);
      float yTop = Math.min(yOp, yCl), yBot = Math.max(yOp, yCl);
      float rl = cx - bodyW / 2f, rr = cx + bodyW / 2f;
      // A body with open equal to close would have zero height, so any body under 1 px is drawn 1
      // px tall.
      canvas.drawRect(rl, yTop, rr, yBot - yTop < 1 ? yTop + 1 : yBot, p);
    }

    // —— 主图指标 ——
    if (mainMode == 1) {
      drawBoll(canvas, 20, top, range, mtop, mainH, cw);
    } else {
      drawMa(canvas, 5, pMa5, top, range, mtop, mainH, cw);
      drawMa(canvas, 10, pMa10, top, range, mtop, mainH, cw);
    }

    // —— 最新价虚线 + 价签 ——
    long last = bars.get(n - 1).c;
    float yLast = yFor(last, top, range, mtop, mainH);
    canvas.drawLine(0, yLast, plotW, yLast, pLast);
    // Clamps the tag centre to 5 dp inside the main pane so the tag stays on screen when the last
    // price sits near an edge.
    float tagY = Math.max(mtop + Ui.dp(ctx, 5), Math.min(mainBot - Ui.dp(ctx, 5), yLast));
    Paint tagBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean lastUp = bars.get(n - 1).c >= bars.get(n - 1).o;
    tagBg.setColor(lastUp ? 0xFF16C784 : 0xFFF6465D);
    canvas.drawRect(plotW + Ui.dp(ctx, 2), tagY - Ui.dp(ctx, 8), W, tagY + Ui.dp(ctx, 8), tagBg);
    Paint tagTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
    tagTxt.setColor(0xFF000000); tagTxt.setTextSize(Ui.sp(ctx, 9)); tagTxt.setTextAlign(Paint.Align.CENTER);
    canvas.drawText(Fmt.price(last, prec), (W - plotW) / 2f + plotW, tagY + Ui.dp(ctx, 3), tagTxt);

    // —— 右侧价格轴 ——
    pAxis.setTextAlign(Paint.Align.RIGHT);
    float tx = W - Ui.dp(ctx, 2);
    for (int i = 1; i <= 3; i++) {
      float frac = i / 4f, y = mtop + mainH * frac;
      // Labels sit at the quarter heights of the main pane, with the price truncated to long.
      long p = (long) (top - frac * range);
      // Skips a label within 12 dp of the last-price tag so the two do not overlap.
      if (Math.abs(y - tagY) < Ui.dp(ctx, 12)) continue;
      canvas.drawText(Fmt.price(p, prec), tx, y + Ui.dp(ctx, 3), pAxis);
    }

    // —— 底部时间轴 ——
    pAxis.setTextAlign(Paint.Align.LEFT);
    for (int i = 0; i < 4; i++) {
      // Four evenly spaced indices; n = 10 gives 0, 3, 6 and 9, and n = 1 gives 0 four times.
      int idx = (int) ((n - 1) * ((float) i / 3));
      if (idx < 0 || idx >= n) continue;
      float cx = idx * cw + cw / 2f;
      String label = Fmt.axisTime(bars.get(idx).t, interval);
      Paint.Align al = (i == 0) ? Paint.Align.LEFT : (i == 3) ? Paint.Align.RIGHT : Paint.Align.CENTER;
      pAxis.setTextAlign(al);
      // The first label is left-aligned at 0 and the last is right-aligned at most 18 dp past its
      // bar centre, capped at plotW, so the end labels stay in the plot area.
      float x2 = (i == 0) ? 0 : (i == 3 ? Math.min(plotW, cx + Ui.dp(ctx, 18)) : cx);
      canvas.drawText(label, x2, H - Ui.dp(ctx, 4), pAxis);
    }
    pAxis.setTextAlign(Paint.Align.LEFT);

    // 副图指标标签（左上）
    String subLabel = subMode == SUB_MACD ? "MACD(12,26,9)"
      : subMode == SUB_RSI ? "RSI(14)" : "VOL";
    // Draws in a smaller size, then puts back the 9.5 sp set in the constructor.
    pAxis.setTextSize(Ui.sp(ctx, 8.5f));
    canvas.drawText(subLabel, Ui.dp(ctx, 2), volTop + Ui.dp(ctx, 9), pAxis);
    pAxis.setTextSize(Ui.sp(ctx, 9.5f));

    // —— 十字星 + 信息条 ——
    if (sel >= 0 && sel < n) {
      float cx = sel * cw + cw / 2f;
      canvas.drawLine(cx, mtop, cx, volTop + volH, pCross);
      if (touchY >= mtop && touchY <= mainBot) {
        canvas.drawLine(0, touchY, plotW, touchY, pCross);
        // Inverts yFor to turn the touch y back into a price for the label in the right axis.
        long pr = (long) (top - ((touchY - mtop) / mainH) * range);
        String ps = Fmt.price(pr, prec);
        float lRight = Math.min(W, plotW + pTipText.measureText(ps) + Ui.dp(ctx, 8));
        canvas.drawRect(plotW + Ui.dp(ctx, 3), touchY - Ui.dp(ctx, 8), lRight,
          touchY + Ui.dp(ctx, 8), pTipBg);
        canvas.drawText(ps, plotW + Ui.dp(ctx, 5), touchY + Ui.dp(ctx, 3), pTipText);
      }
      // The info box is drawn last so it sits above the candles and indicators.
      drawTip(canvas, bars.get(sel), W);
    }
  }

  // ---------------- 副图绘制 ----------------

  /** 按 mode 绘制副图：VOL / MACD / RSI。 */
  private void drawSub(Canvas c, Context ctx, int n, float volTop, float volH, float cw,
                       float bodyW, long maxVol, float plotW) {
    // Volume bars scale linearly against maxVol and are at least 1 px tall; alpha goes back to 255
    // afterwards because the same paints draw the candles next.
    if (subMode == SUB_VOL) {
      for (int i = 0; i < n; i++) {
        Bar b = bars.get(i);
        float cx = i * cw + cw / 2f;
        float hh = (float) ((double) b.v / maxVol) * volH;
        if (hh < 1) hh = 1;
        Paint p = b.c >= b.o ? pUp : pDown;
        p.setAlpha(140);
        c.drawRect(cx - bodyW / 2f, volTop + volH - hh, cx + bodyW / 2f, volTop + volH, p);
        p.setAlpha(255);
      }
      return;
    }
    if (subMode == SUB_MACD) {
      double[] dif = macdDif();
      double[] dea = emaOf(dif, 9);
      // top becomes the largest absolute DIF, DEA or histogram value, at least 1, so all three
      // share one scale that is symmetric around mid.
      double top = 1d;
      for (int i = 0; i < n; i++) {
        top = Math.max(top, Math.max(Math.abs(dif[i]), Math.abs(dea[i])));
        top = Math.max(top, Math.abs((dif[i] - dea[i]) * 2));
      }
      // hbase keeps 1 dp of margin so the extremes stay inside the half-pane.
      float half = volH / 2f, mid = volTop + half, hbase = half - Ui.dp(ctx, 1);
      c.drawLine(0, mid, plotW, mid, pRefLine);
      for (int i = 0; i < n; i++) {
        // The histogram is twice DIF minus DEA: positive values rise above mid in green, negative
        // ones drop below it in red, and each is at least 0.5 px tall.
        double h = (dif[i] - dea[i]) * 2;
        float hh = (float) (Math.abs(h) / top) * hbase;
        if (hh < .5f) hh = .5f;
        float cx = i * cw + cw / 2f;
        pMacdBar.setColor(h >= 0 ? 0xFF16C784 : 0xFFF6465D);
        pMacdBar.setAlpha(150);
        if (h >= 0) c.drawRect(cx - bodyW / 2f, mid - hh, cx + bodyW / 2f, mid, pMacdBar);
        else        c.drawRect(cx - bodyW / 2f, mid, cx + bodyW / 2f, mid + hh, pMacdBar);
        pMacdBar.setAlpha(255);
      }
      c.drawPath(linePath(dif, top, mid, hbase, cw, n), pMacdDif);
      c.drawPath(linePath(dea, top, mid, hbase, cw, n), pMacdDea);
      return;
    }
    // RSI(14)：刻度 30 / 70 对应副图高度的 30% / 70%
    double[] rsi = rsiSeries(14);
    float subBot = volTop + volH;
    float hi30 = subBot - 0.3f * volH, hi70 = subBot - 0.7f * volH;
    c.drawLine(0, hi30, plotW, hi30, pRefLine);
    c.drawLine(0, hi70, plotW, hi70, pRefLine);
    Path path = new Path();
    boolean first = true;
    for (int i = 0; i < n; i++) {
      // The first 14 values are skipped while the smoothing warms up; with 14 or fewer bars no
      // line is drawn.
      if (i < 14) continue;
      float cx = i * cw + cw / 2f;
      float y = subBot - (float) (rsi[i] / 100.0) * volH;
      if (first) { path.moveTo(cx, y); first = false; } else path.lineTo(cx, y);
    }
    if (!first) c.drawPath(path, pRsi);
  }

  /**
   * Maps each value to mid - v/max*hbase, so max lands hbase above mid and -max hbase below it.
   */
  private Path linePath(double[] v, double max, float mid, float hbase, float cw, int n) {
    Path p = new Path();
    boolean first = true;
    for (int i = 0; i < n; i++) {
      float cx = i * cw + cw / 2f;
      float y = mid - (float) (v[i] / max) * hbase;
      if (first) { p.moveTo(cx, y); first = false; } else p.lineTo(cx, y);
    }
    return p;
  }

  /** 给 d[i] 序列按 period 计算 EMA（与输入同长度）。 */
  private double[] emaOf(double[] d, int period) {
    int n = d.length;
    double[] ema = new double[n];
    if (n == 0) return ema;
    // Smoothing factor 2/(period+1), e.g. 0.2 for period 9; the series starts at d[0] instead of
    // an average, so early values lean on it.
    double k = 2d / (period + 1);
    ema[0] = d[0];
    for (int i = 1; i < n; i++) ema[i] = d[i] * k + ema[i - 1] * (1 - k);
    return ema;
  }

  /**
   * Same recurrence as emaOf, applied to close prices.
   */
  private double[] emaClose(int period) {
    int n = bars.size();
    double[] ema = new double[n];
    if (n == 0) return ema;
    double k = 2d / (period + 1);
    ema[0] = bars.get(0).c;
    for (int i = 1; i < n; i++) ema[i] = bars.get(i).c * k + ema[i - 1] * (1 - k);
    return ema;
  }

  /** MACD DIF = EMA12 - EMA26，用于副图 MACD 模式。 */
  private double[] macdDif() {
    int n = bars.size();
    double[] ema12 = emaClose(12);
    double[] ema26 = emaClose(26);
    double[] dif = new double[n];
    for (int i = 0; i < n; i++) dif[i] = ema12[i] - ema26[i];
    return dif;
  }

  /** RSI(period)：Wilder 平滑。返回值 0~100。 */
  private double[] rsiSeries(int period) {
    int n = bars.size();
    double[] rsi = new double[n];
    if (n == 0) return rsi;
    // The first bar has no previous close, so it reads as the neutral 50.
    rsi[0] = 50;
    double gain = 0, loss = 0;
    for (int i = 1; i < n; i++) {
      double diff = bars.get(i).c - bars.get(i - 1).c;
      double g = diff > 0 ? diff : 0, l = diff < 0 ? -diff : 0;
      // Averages start at zero; with period 14 each step keeps 13/14 of the previous average and
      // adds 1/14 of the new move.
      gain = (gain * (period - 1) + g) / period;
      loss = (loss * (period - 1) + l) / period;
      // With no average loss the value is 100, and the next line resets it to 50 when both
      // averages are zero; gain 3 and loss 1 give 100 - 100/4 = 75.
      double r = loss == 0 ? 100 : (100 - 100 / (1 + gain / loss));
      rsi[i] = r;
      if (loss == 0 && gain == 0) rsi[i] = 50;
    }
    return rsi;
  }

  /** BOLL(period, mult=2)：stdev 用总体方差。 */
  private void drawBoll(Canvas c, int period, double top, double range, float mtop, float mainH, float cw) {
    int n = bars.size();
    // Needs at least period bars; the first band point is at index period-1.
    if (n < period) return;
    Path mpath = new Path(), up = new Path(), dn = new Path();
    boolean first = true;
    for (int i = period - 1; i < n; i++) {
      double sum = 0;
      for (int j = 0; j < period; j++) sum += bars.get(i - j).c;
      double m = sum / period, ss = 0;
      for (int j = 0; j < period; j++) {
        double d = bars.get(i - j).c - m;
        ss += d * d;
      }
      // Divides by period, not period-1, for a population deviation; the bands sit 2 deviations
      // either side of the mean.
      double sd = Math.sqrt(ss / period);
      float cx = i * cw + cw / 2f;
      float ym = yFor((long) m, top, range, mtop, mainH);
      float yu = yFor((long) (m + 2 * sd), top, range, mtop, mainH);
      float yd = yFor((long) (m - 2 * sd), top, range, mtop, mainH);
      if (first) { mpath.moveTo(cx, ym); up.moveTo(cx, yu); dn.moveTo(cx, yd); first = false; }
      else { mpath.lineTo(cx, ym); up.lineTo(cx, yu); dn.lineTo(cx, yd); }
    }
    if (first) return;
    // Lower band, then upper, then middle, so the middle line ends up on top.
    c.drawPath(dn, pBollDown);
    c.drawPath(up, pBollUp);
    c.drawPath(mpath, pBollMid);
  }

  /**
   * Draws a two-line box at the top left with the bar's time, OHLC and volume, as wide as the
   * longer line but ending at least 6 dp before the right edge.
   */
  private void drawTip(Canvas canvas, Bar b, float W) {
    Context ctx = getContext();
    String l1 = Fmt.axisTime(b.t, interval)
      + "   开 " + Fmt.price(b.o, prec)
      + "   高 " + Fmt.price(b.h, prec);
    String l2 = "低 " + Fmt.price(b.l, prec)
      + "   收 " + Fmt.price(b.c, prec)
      + "   量 " + Fmt.amount(b.v, 2);
    // The size is not restored, so from here on onDraw also measures the crosshair price label at
    // 9.5 sp instead of the constructor's 10.5 sp.
    pTipText.setTextSize(Ui.sp(ctx, 9.5f));
    float lh = Ui.dp(ctx, 12);
    float right = Math.min(W - Ui.dp(ctx, 6),
      Ui.dp(ctx, 6) + Math.max(pTipText.measureText(l1), pTipText.measureText(l2)) + Ui.dp(ctx, 10));
    canvas.drawRect(Ui.dp(ctx, 6), Ui.dp(ctx, 2), right, Ui.dp(ctx, 4) + lh * 2.4f, pTipBg);
    canvas.drawText(l1, Ui.dp(ctx, 11), Ui.dp(ctx, 2) + lh, pTipText);
    canvas.drawText(l2, Ui.dp(ctx, 11), Ui.dp(ctx, 2) + lh * 2.1f, pTipText);
  }

  /**
   * Simple average of closes over period bars, starting at index period-1; period 5 first plots at
   * bar 4.
   */
  private void drawMa(Canvas canvas, int period, Paint p, double top, double range,
                      float mtop, float mainH, float cw) {
    int n = bars.size();
    if (n < period) return;
    Path path = new Path();
    boolean first = true;
    for (int i = period - 1; i < n; i++) {
      double sum = 0;
      for (int j = 0; j < period; j++) sum += bars.get(i - j).c;
      float cx = i * cw + cw / 2f;
      float y = yFor((long) (sum / period), top, range, mtop, mainH);
      if (first) { path.moveTo(cx, y); first = false; } else path.lineTo(cx, y);
    }
    if (!first) canvas.drawPath(path, p);
  }

  /**
   * Linear map where top lands at mtop and top - range at mtop + mainH, so higher prices are drawn
   * higher.
   */
  private float yFor(long v, double top, double range, float mtop, float mainH) {
    return mtop + (float) ((top - v) / range) * mainH;
  }

  // ---------------- 触摸：十字星 + 信息条 ----------------

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    // With no bars the event gets default handling and no crosshair appears.
    if (bars.isEmpty()) return super.onTouchEvent(e);
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        float W = getWidth();
        // Must match onDraw's 58 dp right axis so the computed index is the bar drawn under the
        // finger.
        float plotW = W - Ui.dp(getContext(), 58);
        int n = bars.size();
        // Inverts the column centre formula: plotW 600 with 60 bars gives 10 px columns, so x 125
        // selects bar 12; touches over the right axis clamp to the last bar.
        int idx = (int) (e.getX() / (plotW / n));
        if (idx < 0) idx = 0;
        if (idx > n - 1) idx = n - 1;
        if (idx != sel || e.getActionMasked() == MotionEvent.ACTION_DOWN) {
          // Stops a scrolling parent from taking over the gesture, so drags move the crosshair.
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        sel = idx;
        touchY = e.getY();
        // 触摸中保持显示
        removeCallbacks(hideCross);
        invalidate();
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        getParent().requestDisallowInterceptTouchEvent(false);
        // Keeps the crosshair for 2.5 s after release, then hideCross clears sel and redraws.
        postDelayed(hideCross, 2500);
        return true;
    }
    return super.onTouchEvent(e);
  }
}
