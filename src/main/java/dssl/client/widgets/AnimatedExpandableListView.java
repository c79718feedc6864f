/*
 * Animates the children of a list group as they are first shown after it expands. onGroupExpanded
 * stores the group and the time. For the next 250 ms, getChildView starts each child of that group
 * faded out and 16 dp higher, then fades and slides it into place, with each child starting 40 ms
 * after the one above it. Views built outside that window, or for other groups, are set to full
 * opacity and no offset, because views are reused.
 */
package dssl.client.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose adapter fades and slides in the children of a group that has just been
 * expanded.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Subclasses give their children through getRealChildrenCount and getRealChildView; the
     * adapter animates the children shown right after their group expands.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        private static final long ANIMATION_DURATION = 250;
        private static final long CHILD_DELAY = 40;

        /**
         * Only the last expanded group is tracked; -1 matches no group.
         */
        private int expandedGroup = -1;
        private long expandedAt = 0;

        public abstract int getRealChildrenCount(int groupPosition);

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            // The subclass's view is used as it is and animated right away, so getRealChildView
            // must not return null.
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);

            // A recycled view may still be running the animation of another position.
            view.animate().cancel();
            // Example: child 3 of the group, built 100 ms after the expand, waits 120 ms and then
            // animates for 250 ms.
            if (groupPosition == expandedGroup
                    && SystemClock.uptimeMillis() - expandedAt < ANIMATION_DURATION) {
                view.setAlpha(0f);
                view.setTranslationY(-view.getResources().getDisplayMetrics().density * 16f);
                view.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setStartDelay(childPosition * CHILD_DELAY)
                        .setDuration(ANIMATION_DURATION)
                        .start();
            } else {
                view.setAlpha(1f);
                view.setTranslationY(0f);
            }
            return view;
        }

        /**
         * Records the time with uptimeMillis, the same clock that getChildView compares against.
         */
        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            expandedGroup = groupPosition;
            expandedAt = SystemClock.uptimeMillis();
        }
    }
}
