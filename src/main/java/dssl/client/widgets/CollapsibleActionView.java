package dssl.client.widgets;

/**
 * When a MenuItem is collapsible, this view will be notified via
 * its {@link CollapsibleActionView#onActionViewExpanded()} and
 * {@link CollapsibleActionView#onActionViewCollapsed()} methods.
 */
public interface CollapsibleActionView {
    /**
     * Called when the menu item's action view is expanded.
     */
    void onActionViewExpanded();
    /**
     * Called when the menu item's action view is collapsed.
     */
    void onActionViewCollapsed();
}
