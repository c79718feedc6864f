/*
 * Turns a ViewFlipper into a carousel that moves one item at a time, using back and forward arrow
 * buttons or horizontal swipes anywhere on the view. The constructor inflates the arrows and the
 * flipper into this layout, and any later child views are routed into the flipper as carousel
 * items. showNext() and showPrevious() animate the flip, record its direction for repeatFlip() and
 * notify the listener. setSelectedIndex() jumps straight to an item, wrapping out-of-range
 * positions to one of the ends.
 */
package dssl.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import dssl.client.R;

public class CarouselSelectorView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    public interface OnSelectedIndexChangeListener {
        /**
         * Receives the sender and the index that was displayed before the change, not the new one;
         * read selectedIndex() on the sender to get the new position.
         */
        public void onSelectedIndexChange(View sender, int index);
    }

    private Context mContext;
    private ImageView  arrowBack    = null,
                       arrowForward = null;
    private ViewFlipper flipper     = null;
    private float fromPosition;
    private OnSelectedIndexChangeListener onSelectedIndexChangeListener = null;
    private static enum Flip {
        NO_FLIP,
        FLIP_FORWARD,
        FLIP_BACK
    }
    /**
     * Direction of the most recent arrow, swipe or showNext()/showPrevious() call, replayed by
     * repeatFlip(); setSelectedIndex() does not change it.
     */
    private Flip last_flip = Flip.NO_FLIP;

    public CarouselSelectorView (Context context) {
        this(context, null);
    }
    
    public CarouselSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CarouselSelectorView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        mContext = context;
        initializeView();
    }

    private void initializeView() {
    	
    	// In the layout editor nothing is inflated, so flipper stays null and the accessors return
    	// -1, 0 or null.
    	if ( isInEditMode() )
    		return;
    	
        // Inflating with this view as root makes the inflater call addView() while flipper is
        // still null, so the arrows and flipper land in this LinearLayout itself.
        CarouselSelectorView view = (CarouselSelectorView) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.carousel_selector, this );

        arrowBack = (ImageView)view.findViewById(R.id.carousel_selector_back);
        arrowBack.setOnClickListener(this);
        arrowForward = (ImageView)view.findViewById(R.id.carousel_selector_forward);
        arrowForward.setOnClickListener(this);

        flipper = (ViewFlipper)view.findViewById(R.id.carousel_selector_flipper);
        setArrowsVisibility();
        
        this.setOnTouchListener(this);
    }

    private void setArrowsVisibility() {
    	// Both arrows hide when the flipper holds fewer than two items; while there is no flipper
    	// they stay visible.
    	int visibility = (flipper != null && flipper.getChildCount() < 2) ? View.INVISIBLE : View.VISIBLE;
    	if ( arrowForward != null )
    		arrowForward.setVisibility(visibility);
    	if ( arrowBack != null )
    		arrowBack.setVisibility(visibility);
    }
    
    public void showNext() {
    	
    	// With one item or none there is nothing to flip to, so no animation runs and the listener
    	// is not called.
    	if ( itemsCount() < 2 )
    		return;
    	
    	int old_value = selectedIndex();
    	
    	flipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.go_next_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.go_next_out));
    	flipper.showNext();
    	
    	last_flip = Flip.FLIP_FORWARD;
    	
        if ( onSelectedIndexChangeListener != null )
        	onSelectedIndexChangeListener.onSelectedIndexChange(this, old_value);
    }
 
    public void showPrevious() {
    	
    	if ( itemsCount() < 2 )
    		return;
    	
    	int old_value = selectedIndex();
    	
    	flipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.go_prev_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.go_prev_out));
    	flipper.showPrevious();
    	
    	last_flip = Flip.FLIP_BACK;
    	
        if ( onSelectedIndexChangeListener != null )
        	onSelectedIndexChangeListener.onSelectedIndexChange(this, old_value);    	
    }
    
    public void repeatFlip() {
    	switch ( last_flip ) {
    	case FLIP_FORWARD:
    		showNext();
    		break;
    	case FLIP_BACK:
    		showPrevious();
    		break;
    	case NO_FLIP:
    		break;
    	}
    }
    
    public int selectedIndex() {
    	return flipper == null ? -1 : flipper.getDisplayedChild();
    }
    
    public void setSelectedIndex(int position) {
    	
    	if ( flipper == null )
    		return;
    	
    	// Out-of-range positions snap to an end instead of wrapping by modulo: with 3 items, 3 or
    	// 10 becomes 0, and -1 or -7 becomes 2.
    	position = (position >= itemsCount()) ? 0 : (position < 0) ? (itemsCount() - 1) : position;
    	
    	int old_value = selectedIndex();
    	// Selecting the item that is already shown returns early and does not notify the listener.
    	if ( old_value == position )
    		return;
    	
    	flipper.setDisplayedChild(position);
    	
        if ( onSelectedIndexChangeListener != null )
        	onSelectedIndexChangeListener.onSelectedIndexChange(this, old_value);    	
    	
    }
    
    public View selectedItem() {
    	return flipper == null ? null : flipper.getCurrentView();
    }
    
    public View findItemById(int id) {
    	return flipper == null ? null : flipper.findViewById(id);
    }
    
    public int itemsCount() {
    	return flipper == null ? 0 : flipper.getChildCount();
    }
    
    public void setOnSelectedIndexChangeListener(OnSelectedIndexChangeListener listener) {
        this.onSelectedIndexChangeListener = listener;
    }    
    
    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
    	// Once inflation is done, children go into the flipper and the arrows are re-evaluated, so
    	// views declared inside this view in XML become carousel items.
    	if ( flipper == null )
    		super.addView(view, index, params);
    	else {
    		flipper.addView(view,  index, params);
    		setArrowsVisibility();
    	}
    }
    
	@Override
	public void onClick(View view) {
		
		if ( !isEnabled() )
			return;
		
		if ( view == arrowBack )
			showPrevious();
		else if ( view == arrowForward )
			showNext();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Returning true here and at the end consumes every touch, so this view gets the whole
		// gesture even when it cannot flip.
		if ( itemsCount() < 2 )
			return true;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Kept until the matching ACTION_UP; moves in between are ignored, so only the net
			// horizontal distance counts.
			fromPosition = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			float toPosition = event.getX();
			// For example, with a slop of 16 px, a press at x=300 released at x=250 gives 50 > 16
			// and shows the next item.
			int touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
			// A leftward swipe shows the next item and a rightward one the previous. A release
			// within the touch slop of the press flips nothing.
			if ( fromPosition - toPosition > touchSlop )
				showNext();
			else if ( toPosition - fromPosition > touchSlop )
				showPrevious();
			break;
		}
		
		return true;
	}	
}
