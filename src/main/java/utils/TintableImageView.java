/*
 * An image view that colours its drawable from a ColorStateList. The list comes from the tintColor
 * XML attribute or from setColorFilter(ColorStateList), and the colour matching the view's current
 * drawable state is applied as a colour filter. drawableStateChanged applies it again on each
 * state change when the list is stateful, so pressed and normal states can show different colours.
 */
package utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.taldarel.mcpeaddons.R;

public class TintableImageView extends AppCompatImageView {

    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
        if (tintList != null) {
            applyTintFilter();
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0);
        // It stays null when the attribute is not set.
        tintList = attributes.getColorStateList(R.styleable.TintableImageView_tintColor);
        attributes.recycle();
    }

    private void applyTintFilter() {
        // 0 is the fallback colour when no state in the list matches.
        int color = tintList.getColorForState(getDrawableState(), 0);
        setColorFilter(color);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful has one fixed colour, which the constructor or setter has
        // already applied.
        if (tintList != null && tintList.isStateful()) {
            applyTintFilter();
        }
    }

    public void setColorFilter(ColorStateList tintList) {
        this.tintList = tintList;
        // A null argument throws NullPointerException here. Storing the list means later state
        // changes apply it again.
        super.setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }
}
