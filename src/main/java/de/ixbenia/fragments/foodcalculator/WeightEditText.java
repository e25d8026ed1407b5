package de.ixbenia.fragments.foodcalculator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Number field for a weight that draws a unit (e.g. "kg") right after the typed digits. The unit
 * is only drawn, not part of the text, so the text stays a plain number.
 */
public class WeightEditText extends EditText {

    private static final String TAG = "WeightEditText";

    private String mSuffix = "";

    public WeightEditText(Context context) {
        super(context);
        init();
    }

    public WeightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void setSuffix(String suffix) {
        // null becomes "", so onDraw can test the length without a null check.
        mSuffix = suffix != null ? suffix : "";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Layout layout = getLayout();
        // Nothing is drawn without a unit, before the first layout pass, or on an empty field,
        // where the unit would otherwise stand at the very start next to the hint.
        if (mSuffix.length() == 0 || layout == null || length() == 0) {
            return;
        }
        Paint paint = getPaint();
        // The text's own paint and current colour are used, so the unit matches the digits in size
        // and state.
        paint.setColor(getCurrentTextColor());
        // One space width between the number and the unit.
        float x = getCompoundPaddingLeft() + layout.getLineRight(0) + paint.measureText(" ");
        // getLineBounds returns the first line's baseline, so the unit sits on the same baseline
        // as the digits.
        float baseline = getLineBounds(0, null);
        canvas.drawText(mSuffix, x, baseline, paint);
    }
}
