/*
 * Tile that shows a pattern's number and exposes two extra drawable states, preselected and
 * highlighted, that its background can react to. The constructor built from code inflates the
 * pattern layout, writes the number with the template prefix removed and sets the background; the
 * attribute-based constructors do none of this. Changing either flag refreshes the drawable state,
 * which onCreateDrawableState rebuilds from both flags.
 */
package dssl.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import dssl.client.R;

public class PatternView extends FrameLayout {

	private static final int[] STATE_PRESELECTED = { R.attr.state_preselected };
    private static final int[] STATE_HIGHLIGHTED = { R.attr.state_highlight };

	private String template_id;
	private boolean preselected = false;
	private boolean highlighted = false;

	public PatternView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public PatternView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	public PatternView(Context context, String template_mask, String pattern_id) {
		super(context);
		
		template_id = template_mask;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pattern_view, this);
		
		setPatternId(pattern_id);
		
		setBackgroundResource(R.drawable.preview_pattern_background);
	}
	
	private void setPatternId(String pattern_id) {
		// Every occurrence of the template id followed by an underscore is removed, so template T
		// and pattern T_12 show 12.
		pattern_id = pattern_id.replace(template_id + "_", "");
		TextView number = (TextView) findViewById(R.id.TemplateNumber);
		number.setText(pattern_id);
		
	}

    public void setPreselected(boolean preselect)
    {
        preselected = preselect;
        refreshDrawableState();
    }

    public boolean isPreselected()
    {
        return preselected;
    }

    public void setHighlight(boolean draw_highlight) {
        this.highlighted = draw_highlight;
        refreshDrawableState();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // Two extra slots are reserved so that both custom states fit when they are merged into
        // the base state array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (preselected)
        {
            mergeDrawableStates(drawableState, STATE_PRESELECTED);
        }
        if (highlighted)
        {
            mergeDrawableStates(drawableState, STATE_HIGHLIGHTED);
        }
        return drawableState;
    }
}
