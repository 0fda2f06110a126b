// Stands in for the maker's image slider library (not served): the dots under the slides.
package pt.aldalor.imageslider.Indicators;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** One dot per slide; the dot of the current slide is opaque. */
public class PagerIndicator extends LinearLayout {

    public enum Unit { DP, Px }

    public enum IndicatorVisibility { Visible, Invisible }

    private float selectedWidth, selectedHeight, unselectedWidth, unselectedHeight;
    private int count;
    private int selected;

    public PagerIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        selectedWidth = selectedHeight = toPx(8, Unit.DP);
        unselectedWidth = unselectedHeight = toPx(6, Unit.DP);
    }

    public void setDefaultSelectedIndicatorSize(float width, float height, Unit unit) {
        selectedWidth = toPx(width, unit);
        selectedHeight = toPx(height, unit);
        redraw();
    }

    public void setDefaultUnselectedIndicatorSize(float width, float height, Unit unit) {
        unselectedWidth = toPx(width, unit);
        unselectedHeight = toPx(height, unit);
        redraw();
    }

    /** Called by SliderLayout when slides are added or removed and when the page changes. */
    public void show(int count, int selected) {
        this.count = count;
        this.selected = selected;
        redraw();
    }

    private void redraw() {
        removeAllViews();
        int margin = (int) toPx(3, Unit.DP);
        for (int i = 0; i < count; i++) {
            boolean current = i == selected;
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(current ? 0xFFFFFFFF : 0x88FFFFFF);
            View v = new View(getContext());
            v.setBackground(dot);
            LayoutParams lp = new LayoutParams((int) (current ? selectedWidth : unselectedWidth),
                    (int) (current ? selectedHeight : unselectedHeight));
            lp.setMargins(margin, 0, margin, 0);
            addView(v, lp);
        }
    }

    private float toPx(float value, Unit unit) {
        return unit == Unit.DP ? value * getResources().getDisplayMetrics().density : value;
    }
}
