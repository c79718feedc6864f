/*
 * Makes a Preference keep a single row view, so changes made to that view directly persist between
 * adapter refreshes. Title and summary colors and an after-load callback that arrive before the
 * view exists are queued as Runnables and run once, when getView() first builds the view.
 * setChildrenEnabled() enables or disables every descendant of the row separately from the
 * preference itself. It does this by flagging a rebind and calling notifyChanged(), so the next
 * getView() re-runs onBindView() on the cached view.
 */
package dssl.client.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import timber.log.Timber;

public class CustomPreference extends Preference {
	
	private Runnable mAfterLoadTask;
	private View mRootView;
	private BaseAdapter mRootAdapter;
	/**
	 * Set by willBeInvalidate() and consumed by the next getView() on the cached view, which then
	 * rebinds it once.
	 */
	private boolean invalidateRequest = false;
	private Runnable mSetTitleTextColorTask;
	private Runnable mSetSummaryTextColorTask;
	private boolean mChildrenEnabled = true;
	
	public CustomPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
		loadPreferenceAttributes(attrs, defStyle, defStyleRes);
	}

	public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadPreferenceAttributes(attrs, defStyle, 0);
	}
	
	public CustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadPreferenceAttributes(attrs, 0, 0);
	}

	public CustomPreference(Context context) {
		super(context);
	}
    
    @Override
    public View getView(View convertView, ViewGroup parent) {
 
    	// The row is built on the first call and returned on every later call, ignoring
    	// convertView.
    	if ( mRootView == null ) {
    		mRootView = super.getView( convertView, parent );
    		// Colors set before the view existed run now, summary first, then title, then the
    		// after-load task; each is cleared so it runs only once.
    		if ( mSetSummaryTextColorTask != null ) {
    			mSetSummaryTextColorTask.run();
    			mSetSummaryTextColorTask = null;
    		}
    		if ( mSetTitleTextColorTask != null ) {
    			mSetTitleTextColorTask.run();
    			mSetTitleTextColorTask = null;
    		}
    		if ( mAfterLoadTask != null ) {
    			mAfterLoadTask.run();
    			mAfterLoadTask = null;
    		}
		} else if ( invalidateRequest ) {
			invalidateRequest = false;
			Timber.d(this.getClass().getSimpleName(), "invalidateRequest");
			onBindView(mRootView);
		}
    	
    	return mRootView;
    }
	
    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);
    	// Children get mChildrenEnabled only while the preference itself is enabled; otherwise
    	// they keep whatever state the superclass binding gave them.
    	if ( isEnabled() && view instanceof ViewGroup )
    		setEnabledStateOnChildViews((ViewGroup) view, mChildrenEnabled);
    }
	
	protected void loadPreferenceAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
	}
	
	public void addAfterLoadTask(Runnable afterLoadTask) {
		// Only one pending task is held, so a second call made before the view exists replaces the
		// first one.
		mAfterLoadTask = afterLoadTask;
		if ( mRootView != null && mAfterLoadTask != null ) {
			mAfterLoadTask.run();
			mAfterLoadTask = null;
		}
	}
	
	public void willBeInvalidate() {
		invalidateRequest = true;
	}
	
	public void notifyDataSetChanged() {
		
		if ( mRootAdapter == null )
			return;
		
		mRootAdapter.notifyDataSetChanged();
	}
	
	public void notifyDataSetInvalidated() {
		
		if ( mRootAdapter == null )
			return;
		
		Timber.d(this.getClass().getSimpleName(), "notifyDataSetInvalidated");
	}
	
	public void setRootAdapter(BaseAdapter rootAdapter) {
		mRootAdapter = rootAdapter;
	}
	
	/**
	 * A registered click listener replaces the default handling; onClick() runs only when no
	 * listener is set.
	 */
	public void performClick() {
		OnPreferenceClickListener listener = getOnPreferenceClickListener();
		if ( listener != null )
			listener.onPreferenceClick(this);
		else
			onClick();
	}
	
	public void setTitleTextColor(int color) {
		if ( mRootView != null ) {
			TextView title = (TextView) mRootView.findViewById(android.R.id.title);
			if ( title != null )
				title.setTextColor(color);
		} else {
			// Only the latest color is queued; when the task runs, mRootView is already set, so
			// the call takes the branch above.
			mSetTitleTextColorTask = new SetTitleTextColorTask(color);
		}
	}
	
	public void setSummaryTextColor(int color) {
		if ( mRootView != null ) {
			TextView title = (TextView) mRootView.findViewById(android.R.id.summary);
			if ( title != null )
				title.setTextColor(color);
		} else {
			mSetSummaryTextColorTask = new SetSummaryTextColorTask(color);
		}
	}

	public void setChildrenEnabled(boolean childrenEnabled) {
		// Repeating the current value does nothing. A new value flags a rebind, and
		// notifyChanged() leads to getView(), which applies it to the cached view.
		if ( mChildrenEnabled != childrenEnabled ) {
			mChildrenEnabled = childrenEnabled;
			willBeInvalidate();
			notifyChanged();
		}
	}
	
    private void setEnabledStateOnChildViews(ViewGroup v, boolean enabled) {
        // Walks the entire subtree depth-first, so nested groups such as a widget frame are
        // switched as well.
        for ( int i = v.getChildCount() - 1; i >= 0; i-- ) {
            View child = v.getChildAt(i);
            child.setEnabled(enabled);
            if ( child instanceof ViewGroup )
            	setEnabledStateOnChildViews((ViewGroup) child, enabled);
        }
    }
	
	private class SetTitleTextColorTask implements Runnable {
		private int mTitleTextColor;

		public SetTitleTextColorTask(int titleTextColor) {
			mTitleTextColor = titleTextColor;
		}

		@Override
		public void run() {
			setTitleTextColor(mTitleTextColor);
		}
		
	}
	
	private class SetSummaryTextColorTask implements Runnable {
		private int mSummaryTextColor;

		public SetSummaryTextColorTask(int summaryTextColor) {
			mSummaryTextColor = summaryTextColor;
		}

		@Override
		public void run() {
			setSummaryTextColor(mSummaryTextColor);
		}
		
	}
}
