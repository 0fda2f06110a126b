// Stands in for the maker's image slider library (not served): a slide of a SliderLayout.
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;

public abstract class BaseSliderView {

    public enum ScaleType { CenterCrop, CenterInside }

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    protected final Context context;
    protected ScaleType scaleType = ScaleType.CenterCrop;
    protected String url;
    protected int imageRes;
    protected int errorRes;
    protected int emptyRes;
    private OnSliderClickListener listener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public BaseSliderView image(int res) {
        url = null;
        imageRes = res;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public void setOnSliderClickListener(OnSliderClickListener listener) {
        this.listener = listener;
    }

    /** A new view showing this slide; a tap on it goes to the click listener, if any. */
    public View getView() {
        View view = createView();
        if (listener != null) view.setOnClickListener(v -> listener.onSliderClick(this));
        return view;
    }

    protected abstract View createView();
}
