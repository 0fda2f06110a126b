// Stands in for the maker's image slider library (not served): a slide showing one image, loaded with Glide.
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class DefaultSliderView extends BaseSliderView {

    public DefaultSliderView(Context context) {
        super(context);
    }

    public void setUrl(String url, int errorRes, int emptyRes) {
        this.url = url;
        this.errorRes = errorRes;
        this.emptyRes = emptyRes;
    }

    public void setImage(int res) {
        image(res);
    }

    @Override
    protected View createView() {
        ImageView view = new ImageView(context);
        view.setScaleType(scaleType == ScaleType.CenterCrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        if (url != null)
            Glide.with(context).load(url).placeholder(emptyRes).error(errorRes).into(view);
        else if (imageRes != 0)
            view.setImageResource(imageRes);
        return view;
    }
}
