// Stands in for the maker's image slider library (not served): a view that pages through slides, with dots
// and a shade at the bottom (id gradient), turning the page by itself until stopAutoCycle().
package pt.aldalor.imageslider;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.imageslider.Indicators.PagerIndicator;
import pt.aldalor.imageslider.SliderTypes.BaseSliderView;
import pt.aldalor.imageslider.Tricks.ViewPagerEx;

public class SliderLayout extends FrameLayout {

    private static final long CYCLE_MILLIS = 4000;

    private final List<BaseSliderView> slides = new ArrayList<>();
    private final ViewPagerEx pager;
    private final PagerIndicator indicator;
    private PagerIndicator.IndicatorVisibility indicatorVisibility = PagerIndicator.IndicatorVisibility.Visible;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean cycling = true;
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            if (slides.size() > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % slides.size(), true);
            handler.postDelayed(this, CYCLE_MILLIS);
        }
    };

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = slides.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    };

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;

        pager = new ViewPagerEx(context);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.show(slides.size(), position);
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        View gradient = new View(context);
        gradient.setId(pt.aldalor.apic.R.id.gradient);
        gradient.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x99000000, 0}));
        addView(gradient, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * dp), Gravity.BOTTOM));

        indicator = new PagerIndicator(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = (int) (8 * dp);
        addView(indicator, lp);
    }

    public PagerIndicator getPagerIndicator() {
        return indicator;
    }

    public void addSlider(BaseSliderView slider) {
        slides.add(slider);
        changed();
    }

    public void removeAllSliders() {
        slides.clear();
        changed();
    }

    public int getSliderCount() {
        return slides.size();
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        indicatorVisibility = visibility;
        indicator.setVisibility(visibility == PagerIndicator.IndicatorVisibility.Visible ? VISIBLE : INVISIBLE);
    }

    public PagerIndicator.IndicatorVisibility getIndicatorVisibility() {
        return indicatorVisibility;
    }

    /** The slides can no longer be swiped; taps still reach them. */
    public void disableInteractions() {
        pager.setInteractive(false);
    }

    /** The slides can be swiped again. */
    public void enableInteractions() {
        pager.setInteractive(true);
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    public void stopAutoCycle() {
        cycling = false;
        handler.removeCallbacks(cycle);
    }

    private void changed() {
        adapter.notifyDataSetChanged();
        indicator.show(slides.size(), pager.getCurrentItem());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(cycle);
        if (cycling) handler.postDelayed(cycle, CYCLE_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }
}
