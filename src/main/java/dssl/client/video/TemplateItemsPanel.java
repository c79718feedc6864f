/*
 * A sliding side panel that lists the saved screen templates in natural name order. It reports
 * selection, editing and removal to a VideoSidebarListener. The adapter's refresh rebuilds the
 * list from MainActivity.settings. The adapter highlights the row whose local id equals
 * current_item_id, so methods that change that id call notifyDataSetChanged. previous_item_id
 * holds the id from before the last setCurrentItem, so selectPreviousItem can step back once.
 * onFinishInflate wires the child views and must run before any method that touches the adapter or
 * buttons. A listener must be set before clicks or menu actions arrive.
 */
package dssl.client.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Settings;
import dssl.client.restful.Template;
import dssl.client.screens.editor.ScreenTemplateEditor;
import dssl.client.util.StringUtils;
import dssl.client.widgets.PanelSlidingDrawer;

import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import timber.log.Timber;

public class TemplateItemsPanel extends PanelSlidingDrawer
{
	public boolean disable_edit_button = false;

	private VideoSidebarListener listener = null;
	private TemplateSidebarItemsAdapter itemsAdapter = null;
	private ListView templates = null;
	private Button edit_template_button = null;
	private TextView first_template_hint = null;

	/**
	 * -1 means no current template. Values are compared with Template.getLocalId.
	 */
	public int current_item_id = -1;
	public int previous_item_id = -1;

	public TemplateItemsPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCurrentItem(int new_current_item_id)
	{
		// Example: with current 3, setCurrentItem(5) leaves previous at 3 and current at 5.
		previous_item_id = current_item_id;
		current_item_id = new_current_item_id;
		itemsAdapter.notifyDataSetChanged();
	}

	public void setSelectedItem(int new_current_item_id)
	{
		// Unlike setCurrentItem, this leaves previous_item_id alone. It also rebuilds the list,
		// which updates the edit button and the empty hint.
		current_item_id = new_current_item_id;
		itemsAdapter.notifyDataSetChanged();

		refreshTemplateItems();
	}

	public void selectPreviousItem()
	{
		if (previous_item_id != -1)
			setSelectedItem(previous_item_id);
		else
			current_item_id = -1;
	}

	public void setVideoSidebarListener(VideoSidebarListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// The layout editor preview has no settings to read, so the wiring below is skipped there.
		if (isInEditMode())
			return;

		templates = findViewById(R.id.Templates);
		itemsAdapter = new TemplateSidebarItemsAdapter(getContext(), R.layout.item_template);
		templates.setAdapter(itemsAdapter);
		templates.setOnItemClickListener(itemsAdapter);

		Button add_template_button = findViewById(R.id.AddTemplateButton);
		add_template_button.setOnClickListener(new AddTemplateButtonListener());
		edit_template_button = findViewById(R.id.EditTemplateButton);
		edit_template_button.setOnClickListener(new EditTemplateButtonListener());
		first_template_hint = findViewById(R.id.EmptyTemplatesHint);
	}

	public boolean onTouchEvent(MotionEvent ev)
	{
		return super.onTouchEvent(ev);
	}

	public void addTemplate(View view)
	{

	}

	protected void onItemSelected(int item_id)
	{
		Timber.i("TemplateItemsPanel.selected");
		setCurrentItem(item_id);
		// The template is looked up by its local id, not by list position.
		listener.onTemplateSelected(MainActivity.settings.getTemplate(item_id));
	}

	protected void onItemRemoved(int item_id)
	{
		Timber.i("TemplateItemsPanel.removed");
		listener.onTemplateRemoved(item_id);
	}

	protected void onItemMenu(int item_id, int menu_item_id)
	{
		Timber.i("TemplateItemsPanel.menu");
		// Menu ids: 0 selects, 1 edits, 2 removes. Any other id calls setCurrentItem(previous);
		// for example, current 5 and previous 3 become current 3 and previous 5.
		switch (menu_item_id)
		{
			case 2:
				onItemRemoved(item_id);
				break;

			case 1:
				listener.onTemplateEditing(item_id);
				break;

			case 0:
				onItemSelected(item_id);
				break;

			default:
				setCurrentItem(previous_item_id);
				break;
		}
	}

	public void onClick(View v)
	{
		Timber.i("TemplateItemsPanel.click");
		// The clicked view's own id is taken as the template id.
		setCurrentItem(v.getId());
		listener.onTemplateEditing(v.getId());
	}

	public void refreshTemplateItems()
	{
		itemsAdapter.refresh();
		boolean has_templates = templates.getAdapter().getCount() > 0;
		// The edit button shows only when templates exist and the current id is positive. The hint
		// uses INVISIBLE rather than GONE, so it keeps its layout space.
		edit_template_button.setVisibility(has_templates && current_item_id > 0 ? View.VISIBLE : View.GONE);
		first_template_hint.setVisibility(has_templates ? View.INVISIBLE : View.VISIBLE);
	}

	private class TemplateSidebarItemsAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener
	{
		private ArrayList<Template> sortedTemplateList = null;
		private LayoutInflater inflater = null;

		public TemplateSidebarItemsAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
			sortedTemplateList = new ArrayList<Template>();
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			refresh();
		}

		public void refresh()
		{
			sortedTemplateList.clear();
			// Keyed by name, so templates that share a name collapse to the one visited last.
			final SortedMap<String, Template> sorted_name_templates = new TreeMap<String, Template>(new StringUtils.NaturalOrderComparator());

			MainActivity.settings.enumerateTemplates(new Settings.Visitor()
			{
				@Override
				public void look(Template template)
				{
					sorted_name_templates.put(template.getName(), template);
				}
			});

			for (Map.Entry<String, Template> sorted_template_entry : sorted_name_templates.entrySet())
			{
				sortedTemplateList.add(sorted_template_entry.getValue());
			}

			notifyDataSetChanged();
		}

		public Template getTemplate(int position)
		{
			return sortedTemplateList.get(position);
		}

		public int getTemplatePosition(int template_id)
		{
			for (int i = 0; i < sortedTemplateList.size(); i++)
			{
				if (sortedTemplateList.get(i).getLocalId() == template_id)
					return i;
			}

			// An id not in the list returns 0, the first row, not -1.
			return 0;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId)
		{
			Timber.i("TemplateItemsPanel.selected");
			Template template = getTemplate(position);

			// Set directly, so a tap does not update previous_item_id.
			current_item_id = template.getLocalId();
			// An id of zero or less hides the edit button.
			edit_template_button.setVisibility(current_item_id <= 0 ? View.GONE : View.VISIBLE);
			itemsAdapter.notifyDataSetChanged();
			listener.onTemplateSelected(template);
		}

		@Override
		public int getCount()
		{
			// The count comes from sortedTemplateList. The ArrayAdapter's own item storage is
			// never filled.
			return sortedTemplateList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// Recycled rows are reused. Both branches below set the background, so a reused row
			// never keeps a stale highlight.
			if (view == null)
				view = inflater.inflate(R.layout.item_template, null);

			ImageView icon = view.findViewById(R.id.template_item_icon);

			Template template = getTemplate(position);
			// The drawable is found by the name getPattern returns, looked up each time a row is
			// bound.
			icon.setImageResource(MainActivity.context.getResources().getIdentifier(template.getPattern(), "drawable",
			        MainActivity.context.getPackageName()));

			TextView info = view.findViewById(R.id.template_item_text);
			info.setText(template.getName());

			if (template.getLocalId() == current_item_id)
			{
				// Scrolls the list to the highlighted row whenever that row is bound.
				templates.setSelection(position);
				view.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
			}
			else
			{
				view.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
			}
			return view;
		}
	}

	private class AddTemplateButtonListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Timber.i("ScreenReview.panel_add_template_button.click");
			ScreenTemplateEditor.createTemplate();
		}
	}

	private class EditTemplateButtonListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Timber.i("ScreenReview.panel_edit_template_button.click ");
			// Looked up by current_item_id. The button is only visible for positive ids.
			Template template = MainActivity.settings.getTemplate(current_item_id);
			ScreenTemplateEditor.editTemplate(template);
		}
	}
}
