/*
 * A custom View fed by setData, which stores the rows, picks the mode, sums both totals and then
 * asks for a new measure and draw. onMeasure sizes the height as two legend lines, a 16 dp gap,
 * and then either a square pie or one text line plus a bar per row. onDraw walks the same layout
 * from top to bottom with a running y, so the two methods must change together.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws usage rows either as one stacked bar (mobile, then Wi-Fi) per row with its label, or as a
 * pie of the total mobile against the total Wi-Fi. Both modes start with a legend of the totals.
 */
public class UsageChartView extends View {

    private static final int MOBILE_COLOR = Color.rgb(21, 101, 192);
    private static final int WIFI_COLOR = Color.rgb(255, 143, 0);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, read once so drawing can multiply instead of looking up the display metrics
     * each time.
     */
    private final float dp;
    private List<DailyUsage> rows = new ArrayList<>();
    private boolean pie;
    private long mobileTotal, wifiTotal;

    public UsageChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        // Text uses scaledDensity so it follows the user's font size, while gaps and bars use dp.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Rows hold the label in date, the mobile bytes and the Wi-Fi bytes.
     */
    public void setData(List<DailyUsage> rows, boolean pie) {
        // The list is kept, not copied. Changing it afterwards leaves the totals out of date until
        // setData is called again.
        this.rows = rows;
        this.pie = pie;
        mobileTotal = 0;
        wifiTotal = 0;
        for (DailyUsage row : rows) {
            mobileTotal += row.getMobileBytes();
            wifiTotal += row.getWifiBytes();
        }
        // requestLayout is needed because the height depends on the row count and the mode;
        // invalidate alone would redraw at the old size.
        requestLayout();
        invalidate();
    }

    private float lineHeight() {
        return paint.getFontSpacing();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Pie content is as tall as it is wide. Bar content is one text line plus 28 dp per row,
        // matching onDraw. For example, 3 rows at density 2 with a font spacing of 40 px need 3 *
        // (40 + 56) = 288 px.
        float content = pie ? width - getPaddingLeft() - getPaddingRight() : rows.size() * (lineHeight() + 28 * dp);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * lineHeight() + 16 * dp + content);
        // resolveSize caps the wanted height at an AT_MOST limit, or uses the given size when the
        // spec is EXACTLY.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        float y = getPaddingTop();
        y = drawLegend(canvas, MOBILE_COLOR, getContext().getString(R.string.mobile), mobileTotal, left, y);
        y = drawLegend(canvas, WIFI_COLOR, getContext().getString(R.string.wifi), wifiTotal, left, y) + 16 * dp;

        if (pie) {
            // Summed as a float so that the sweep division below is a floating-point division.
            float total = mobileTotal + wifiTotal;
            // With no traffic there is no angle to split, and 0 / 0 would give NaN, so only the
            // legends are drawn.
            if (total == 0) {
                return;
            }
            RectF oval = new RectF(left, y, left + width, y + width);
            // Starting at -90 puts the split at twelve o'clock. For example, 3 MB mobile and 1 MB
            // Wi-Fi give a 270-degree mobile sweep followed by 90 degrees of Wi-Fi.
            float mobileSweep = 360f * mobileTotal / total;
            paint.setColor(MOBILE_COLOR);
            canvas.drawArc(oval, -90, mobileSweep, true, paint);
            paint.setColor(WIFI_COLOR);
            canvas.drawArc(oval, -90 + mobileSweep, 360f - mobileSweep, true, paint);
            return;
        }

        // Every bar is scaled against the largest row total, which then fills the width.
        long max = 1;
        // Because max starts at 1, rows that are all zero still divide safely and simply draw
        // zero-width bars.
        for (DailyUsage row : rows) {
            max = Math.max(max, row.getMobileBytes() + row.getWifiBytes());
        }
        for (DailyUsage row : rows) {
            paint.setColor(Color.DKGRAY);
            y += lineHeight();
            // The text baseline sits one descent above the running y, so the text ends at y and
            // the bar begins 4 dp below it.
            canvas.drawText(row.getDate() + "  " + ByteFormatter.format(row.getMobileBytes() + row.getWifiBytes()), left, y - paint.descent(), paint);
            // Wi-Fi starts where mobile ends, so the bar is stacked. With a width of 1000 px and a
            // max of 4 MB, a row with 1 MB mobile and 1 MB Wi-Fi ends at left + 250 and left +
            // 500.
            float mobileEnd = left + width * row.getMobileBytes() / max;
            float wifiEnd = mobileEnd + width * row.getWifiBytes() / max;
            paint.setColor(MOBILE_COLOR);
            canvas.drawRect(left, y + 4 * dp, mobileEnd, y + 20 * dp, paint);
            paint.setColor(WIFI_COLOR);
            canvas.drawRect(mobileEnd, y + 4 * dp, wifiEnd, y + 20 * dp, paint);
            // The bar fills the band from 4 to 20 dp below the text, so moving down 28 dp leaves
            // an 8 dp gap; onMeasure assumes the same step.
            y += 28 * dp;
        }
    }

    /**
     * Draws one colour square and its "name: total" text, and returns the y below them.
     */
    private float drawLegend(Canvas canvas, int color, String name, long bytes, float left, float y) {
        float size = lineHeight() * 0.7f;
        // The baseline is placed so that descenders end at y + lineHeight. The square, 70 percent
        // of a line high, sits on that baseline.
        float baseline = y + lineHeight() - paint.descent();
        paint.setColor(color);
        canvas.drawRect(left, baseline - size, left + size, baseline, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(name + ": " + ByteFormatter.format(bytes), left + size + 8 * dp, baseline, paint);
        return y + lineHeight();
    }
}
