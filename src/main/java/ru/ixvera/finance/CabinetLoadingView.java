/*
 * Builds the full-screen placeholder shown over the cabinet while it loads, entirely in code: a
 * title, a status message, a grey skeleton of four summary cards and a chart card, and a retry
 * button. The constructor picks every colour from the dark flag, stacks the views in a vertical
 * column, and ends in the loading state. The owner then switches between showLoading and
 * showIssue; the retry button only calls back into the Runnable it was given and never changes the
 * view's own state.
 */
package ru.ixvera.finance;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class CabinetLoadingView extends ScrollView {
    private final LinearLayout content;
    private final LinearLayout placeholders;
    private final TextView message;
    private final Button retry;
    /**
     * Kept as fields because skeletonCard and line run after the constructor has chosen the theme
     * colours.
     */
    private final int cardColor;
    private final int lineColor;

    CabinetLoadingView(Context context, boolean dark, Runnable retryLoading) {
        super(context);
        int primary = Color.parseColor(dark ? "#f2f4f6" : "#171b20");
        int secondary = Color.parseColor(dark ? "#b5c0ca" : "#515c68");
        cardColor = Color.parseColor(dark ? "#2a3036" : "#ffffff");
        lineColor = Color.parseColor(dark ? "#424c55" : "#e0e7ef");

        setBackgroundColor(Color.parseColor(dark ? "#212428" : "#e9edf1"));
        // A clickable root consumes touches, so taps on the overlay never reach any view stacked
        // beneath it in the same FrameLayout.
        setClickable(true);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);

        content = column();
        content.setPadding(dp(16), dp(24), dp(16), dp(24));
        addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(context);
        title.setText("Финансы Орион");
        title.setTextColor(primary);
        title.setTextSize(23f);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(title);

        message = new TextView(context);
        message.setTextColor(secondary);
        message.setTextSize(15f);
        // Marked as a polite live region, so accessibility services read each new status text
        // aloud when showLoading or showIssue changes it.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addBelow(content, message, 8);

        placeholders = column();
        // The skeleton carries no information, so it and its bars are hidden from accessibility
        // services.
        placeholders.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        addBelow(content, placeholders, 20);
        // Two rows of two cards; the second row gets a 10dp gap above it and the first none.
        for (int r = 0; r < 2; r++) {
            LinearLayout row = new LinearLayout(context);
            addBelow(placeholders, row, r == 0 ? 0 : 10);
            for (int c = 0; c < 2; c++) {
                LinearLayout card = skeletonCard();
                // Zero width with weight 1 splits each row evenly between its two cards, whatever
                // the screen width.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(91), 1f);
                p.setMarginStart(c == 0 ? 0 : dp(10));
                row.addView(card, p);
                line(card, 67, 8, 0);
                line(card, 91, 13, 10);
            }
        }
        LinearLayout chart = skeletonCard();
        addBelow(placeholders, chart, 12);
        line(chart, 108, 11, 0);
        line(chart, 160, 8, 16);
        line(chart, 120, 8, 12);

        retry = new Button(context);
        retry.setText("Повторить");
        retry.setAllCaps(false);
        retry.setMinimumHeight(dp(44));
        retry.setTextColor(dark ? primary : Color.WHITE);
        retry.setBackground(rounded(Color.parseColor(dark ? "#365b7b" : "#09589b"), 10));
        retry.setOnClickListener(view -> retryLoading.run());
        addBelow(content, retry, 16);
        // Sets the initial text, shows the skeleton and hides the retry button.
        showLoading();
    }

    void showLoading() {
        message.setText("Загружаем отчёт…");
        placeholders.setVisibility(VISIBLE);
        retry.setVisibility(GONE);
    }

    /**
     * A slow start keeps the skeleton visible because loading may still finish; a failed start
     * hides it. Both cases show the retry button.
     */
    void showIssue(boolean slow) {
        message.setText(slow ? "Кабинет загружается дольше обычного." : "Не удалось загрузить кабинет. Проверьте подключение и повторите.");
        placeholders.setVisibility(slow ? VISIBLE : GONE);
        retry.setVisibility(VISIBLE);
    }

    private LinearLayout column() {
        LinearLayout v = new LinearLayout(getContext());
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    private LinearLayout skeletonCard() {
        LinearLayout card = column();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(13), dp(15), dp(13), dp(15));
        card.setBackground(rounded(cardColor, 14));
        return card;
    }

    /**
     * Adds a rounded bar of fixed dp width and height; width does not follow the card, so on a
     * narrow card a long bar can be clipped.
     */
    private void line(LinearLayout parent, int width, int height, int topMargin) {
        View bar = new View(getContext());
        bar.setBackground(rounded(lineColor, 6));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(width), dp(height));
        p.topMargin = dp(topMargin);
        parent.addView(bar, p);
    }

    /**
     * Full width, height from content, with a top margin given in dp.
     */
    private void addBelow(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        p.topMargin = dp(topDp);
        parent.addView(child, p);
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    /**
     * Converts dp to pixels and rounds: 16dp at density 2.625 gives 16 × 2.625 = 42 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
