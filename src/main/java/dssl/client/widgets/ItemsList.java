/*
 * RadioGroup whose items may wrap their radio buttons inside other layouts. Each child added
 * through addView is registered by its id, then its subtree is searched for Checkable views, which
 * get a click handler calling setChecked. setChecked marks the matching item selected, checks it
 * in the group and reports the checked id to the listener stored here. setSelected does the same
 * marking without notifying.
 */
package dssl.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * This class needs for manages of RadioGroup containers
 * When you attach any children it parses children and look for buttons
 * which triggers either of there children
 */
public class ItemsList extends RadioGroup {

    private RadioGroup.OnCheckedChangeListener listener;
    /**
     * Items keyed by view id, where parent is the child that was added and button is the Checkable
     * found for it.
     */
    private SparseArray<CheckableItem> mCheckables = new SparseArray<CheckableItem>();

    private class CheckableItem
    {
        public View button;
        public View parent;
    }

    public ItemsList(Context context)
    {
        super(context);
    }

    public ItemsList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params)
    {
        super.addView(child, params);
        CheckableItem item = new CheckableItem();
        item.parent = child;
        mCheckables.put(child.getId(), item);
        parseChild(child);
    }

    @Override
    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener)
    {
        // The listener is kept here instead of being passed to RadioGroup, so it is notified only
        // from setChecked.
        this.listener = listener;
    }

    public View getItemCheckable(int id)
    {
        CheckableItem item = mCheckables.get(id);
        if (item == null)
            return null;
        return item.button;
    }

    public void setChecked(int id)
    {
        for (int i = 0; i < mCheckables.size(); i++)
        {
            int item_id = mCheckables.keyAt(i);
            CheckableItem item = mCheckables.get(item_id);
            // Example: for items 5 and 7, setChecked(7) deselects item 5's parent, selects item
            // 7's parent, checks 7 and reports the group's checked id to the listener.
            boolean is_selected = item_id == id;
            if (item.parent instanceof ViewGroup) {
                item.parent.setSelected(is_selected);
            }

            if (is_selected)
            {
                check(item_id);
                onCheckedChanged(getCheckedRadioButtonId());
            }
        }
    }

    public void setSelected(int id)
    {
        for (int i = 0; i < mCheckables.size(); i++)
        {
            int item_id = mCheckables.keyAt(i);
            CheckableItem item = mCheckables.get(item_id);
            boolean is_selected = item_id == id;
            if (item.parent instanceof ViewGroup) {
                item.parent.setSelected(is_selected);
            }
            // Each item is expected to have a RadioButton recorded as its button, since it is cast
            // and checked directly.
            RadioButton  button = (RadioButton) item.button;
                         button.setChecked(is_selected);
        }
    }

    public void parseChild(final View child)
    {
        if (child instanceof Checkable)
        {
            // The Checkable is recorded on the entry registered under its own id. Clicking it
            // calls setChecked with that id.
            mCheckables.get(child.getId()).button = child;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setChecked(view.getId());
                }
            });
        } else if (child instanceof ViewGroup)
        {
            parseChildren((ViewGroup) child);
        }
    }

    public void parseChildren(ViewGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            parseChild(group.getChildAt(i));
        }
    }

    private void onCheckedChanged(int id)
    {
        listener.onCheckedChanged(this, id);
    }
}
