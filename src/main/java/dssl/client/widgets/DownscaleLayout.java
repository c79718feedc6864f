/*
 * Measures a LinearLayout so that one chosen dimension gets an exact size. That size is a
 * reference edge times a scale factor, clamped between optional minimum and maximum pixel sizes.
 * The reference edge comes from the layout's own measure spec or from the display metrics. With
 * square set, the other dimension receives the same exact spec. The settings come from XML
 * attributes, and setDownscaleFactor() can change the factor at runtime, which triggers a new
 * layout pass.
 */
package dssl.client.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import dssl.client.R;

public class DownscaleLayout extends LinearLayout {

	/**
	 * Values of the edgeTo and edgeFrom XML attributes; the two groups reuse 0 to 3 and are told
	 * apart only by which field holds them.
	 */
	private static final int EDGE_TO_SMALL = 0,
			 EDGE_TO_LARGE = 1,
			 EDGE_TO_WIDTH = 2,
			 EDGE_TO_HEIGHT = 3,
			 
			 EDGE_FROM_LAYOUT_SMALL = 0,
			 EDGE_FROM_LAYOUT_LARGE = 1,
			 EDGE_FROM_LAYOUT_WIDTH = 2,
			 EDGE_FROM_LAYOUT_HEIGHT = 3,
			 EDGE_FROM_DISPLAY_SMALL = 4,
			 EDGE_FROM_DISPLAY_LARGE = 5,
			 EDGE_FROM_DISPLAY_WIDTH = 6,
			 EDGE_FROM_DISPLAY_HEIGHT = 7;

	private int edge_to = EDGE_TO_SMALL,
				edge_from = EDGE_FROM_LAYOUT_SMALL,
				edge_scale_min = 0,
				edge_scale_max = 0;
	private float downscale = 1.f;
	private boolean square = true;
	
    public DownscaleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownscaleLayout(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is not passed to LinearLayout, and attributes are read without a default style,
        // so only the XML values or the defaults below apply.
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownscaleLayout, 0, 0);
        edge_to = a.getInteger(R.styleable.DownscaleLayout_edgeTo, EDGE_TO_SMALL);
        edge_from = a.getInteger(R.styleable.DownscaleLayout_edgeFrom, EDGE_FROM_LAYOUT_SMALL);
        edge_scale_min = a.getDimensionPixelSize(R.styleable.DownscaleLayout_scaleMin, 0);
        edge_scale_max = a.getDimensionPixelSize(R.styleable.DownscaleLayout_scaleMax, 0);
        downscale = a.getFloat(R.styleable.DownscaleLayout_downscale, 1.f);
        square = a.getBoolean(R.styleable.DownscaleLayout_square, true);
        a.recycle();
    }
    
    /**
     * Views built in code keep the field defaults: the small edge, taken from the layout's small
     * edge, factor 1, square.
     */
    public DownscaleLayout(Context context) {
    	super(context);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
        // Only the sizes are read; the incoming modes are dropped, and the chosen dimension always
        // becomes EXACTLY.
        int width = MeasureSpec.getSize(widthMeasureSpec),
			height= MeasureSpec.getSize(heightMeasureSpec);
        
        switch ( edge_to ) {
        case EDGE_TO_LARGE:
        	if ( width > height ) {
        		widthMeasureSpec = downscaleFrom( width, height);
        		if ( square )
        			heightMeasureSpec = widthMeasureSpec;
        	} else {
        		heightMeasureSpec = downscaleFrom( width, height);
        		if ( square )
        			widthMeasureSpec = heightMeasureSpec;
        	}
        	break;
        case EDGE_TO_SMALL:
        	// Example: width 1000 and height 600, with the edge taken from the layout's small side
        	// and a factor of 0.5, give height = 300 exactly; with square set, width is also 300.
        	if ( width >= height ) {
        		heightMeasureSpec = downscaleFrom( width, height);
        		if ( square )
        			widthMeasureSpec = heightMeasureSpec;
        	} else {
        		widthMeasureSpec = downscaleFrom( width, height);
        		if ( square )
        			heightMeasureSpec = widthMeasureSpec;
        	}
        	break;
        case EDGE_TO_HEIGHT:
        	heightMeasureSpec = downscaleFrom( width, height);
    		if ( square )
    			widthMeasureSpec = heightMeasureSpec;
        	break;
        case EDGE_TO_WIDTH:
        	widthMeasureSpec = downscaleFrom( width, height);
        	if ( square )
        		heightMeasureSpec = widthMeasureSpec;
        	break;
        }
    	
	    // An edge_to value outside 0 to 3 matches no case, so the original specs reach
	    // LinearLayout unchanged.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
    
    public void setDownscaleFactor(float downscale) {
    	this.downscale = downscale;
    	requestLayout();
    }
    
    private int downscaleFrom(int width, int height) {
    	
    	// An unknown edge_from leaves the edge at 0, so only a positive scaleMin can make the
    	// result nonzero.
    	int edge = 0;
        switch ( edge_from ) {
        case EDGE_FROM_LAYOUT_LARGE:
        	edge = Math.max(width, height);
        	break;
        case EDGE_FROM_LAYOUT_SMALL:
        	edge = Math.min(width, height);
        	break;
        case EDGE_FROM_LAYOUT_HEIGHT:
        	edge = height;
        	break;
        case EDGE_FROM_LAYOUT_WIDTH:
        	edge = width;
        	break;
        case EDGE_FROM_DISPLAY_HEIGHT:
        	edge = getResources().getDisplayMetrics().heightPixels;
        	break;
        case EDGE_FROM_DISPLAY_WIDTH:
        	edge = getResources().getDisplayMetrics().widthPixels;
        	break;
        case EDGE_FROM_DISPLAY_LARGE:
        	width = getResources().getDisplayMetrics().widthPixels;
        	height = getResources().getDisplayMetrics().heightPixels;
        	edge = Math.max(width, height);
        	break;
        case EDGE_FROM_DISPLAY_SMALL:
        	width = getResources().getDisplayMetrics().widthPixels;
        	height = getResources().getDisplayMetrics().heightPixels;
        	edge = Math.min(width, height);
        	break;
        }
    	
        return downscale( edge );
    }
    
    private int downscale(int edge) {
    	// The cast truncates, so 601 * 0.5 gives 300. The max clamp runs before the min clamp, so
    	// scaleMin wins when it exceeds scaleMax, and a zero value turns either clamp off.
    	edge = (int)(edge * downscale);
    	if ( edge_scale_max > 0 )
    		edge = Math.min(edge, edge_scale_max);
    	if ( edge_scale_min > 0 )
    		edge = Math.max(edge, edge_scale_min);
    	return MeasureSpec.makeMeasureSpec(edge,  MeasureSpec.EXACTLY);
    }
}
