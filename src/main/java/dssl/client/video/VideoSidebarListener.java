/*
 * Callbacks through which TemplateItemsPanel reports that a template was selected, opened for
 * editing or removed.
 */
package dssl.client.video;

import dssl.client.restful.Template;

public interface VideoSidebarListener
{
	void onTemplateSelected( Template template );
	void onTemplateEditing(int template_id);
	void onTemplateRemoved(int template_id);
}
