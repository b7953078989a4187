package is.obderen.toknow.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import is.obderen.toknow.R;

/**
 * A TextView whose font attribute (R.styleable.CustomFont) names a font in the assets, for
 * example "fonts/RobotoSlab-Regular.ttf".
 */
public class ToKnowTextView extends TextView {

	public ToKnowTextView(Context context) {
		super(context);
	}

	public ToKnowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
		String font = a.getString(R.styleable.CustomFont_font);
		a.recycle();
		if (font != null) {
			setTypeface(FontCache.get(font, context));
		}
	}
}
