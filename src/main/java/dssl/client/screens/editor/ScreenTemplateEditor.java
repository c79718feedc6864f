/*
 * Edits a copy of a template that the screen holds, so settings change only when commitChanges
 * runs. onCreate builds the copy, either from the stored template or as a new one with a default
 * name and empty slots. TemplatePreferences shows the entries. TemplateChangeListener, set each
 * time that child fragment attaches, reads and writes the copy. Slots come from the layout ids of
 * the chosen pattern, so changing the pattern clears the channels and rebuilds the slot entries.
 */
package dssl.client.screens.editor;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;
import dssl.client.restful.Template;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.screens.Screen;
import dssl.client.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates or edits a review template: its name, its pattern (the layout) and the channel of each
 * slot of the pattern. The template is saved when the editor is left after a change.
 */
public class ScreenTemplateEditor extends Screen {

    /**
     * Holds the stored template's local id, or -1 for a new template; onCreate also falls back to
     * -1 when the argument is absent.
     */
    private static final String ARG_TEMPLATE_ID = "template_id";
    /**
     * Slot entries get this prefix in front of the slot id; onPreferenceChange strips it again to
     * find the slot.
     */
    private static final String KEY_CHANNEL_PREFIX = "preference_key_template_channel_";
    private static final String EMPTY_SLOT_ENTRY = "\u2014";

    /**
     * The working copy: a new object, filled from the stored template when there is one.
     */
    private Template template;

    public ScreenTemplateEditor() {
        setSectionId(R.layout.screen_template_editor);
    }

    public static void createTemplate() {
        open(-1);
    }

    public static void editTemplate(Template template) {
        if (template != null)
            open(template.getLocalId());
    }

    private static void open(int templateId) {
        ScreenTemplateEditor editor = new ScreenTemplateEditor();
        editor.getArguments().putInt(ARG_TEMPLATE_ID, templateId);
        editor.placeInclusive();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored template is edited as a copy, which replaces it when saved
        Template stored = MainActivity.settings.getTemplate(getArguments().getInt(ARG_TEMPLATE_ID, -1));
        template = new Template();
        if (stored != null) {
            stored.copyTo(template);
        } else {
            // Numbered from the stored template count plus one: with three templates stored, the
            // format gets 4.
            template.setName(getString(R.string.template_default_name, MainActivity.settings.getTemplateCount() + 1));
            fillEmptySlots();
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Also runs for a child restored after re-creation, so the listener, which works on this
        // screen's template, is set on every attach.
        if (childFragment instanceof TemplatePreferences)
            ((TemplatePreferences) childFragment).changeListener = new TemplateChangeListener();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After re-creation the fragment manager restores the preferences fragment, so a new one
        // is added only when none exists.
        if (getChildFragmentManager().findFragmentById(R.id.template_preferences) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.template_preferences, new TemplatePreferences())
                    .commit();
        }
    }

    @Override
    public String getScreenTitle() {
        // template is null before onCreate has run; an empty name also falls back to the section
        // title.
        return template == null || template.getName().isEmpty() ? getString(R.string.title_section_review) : template.getName();
    }

    /**
     * The slot ids of a pattern's layout: pattern_1, pattern_2, ... as far as they exist.
     */
    private List<String> slotsOf(String pattern) {
        Context context = requireContext();
        Resources resources = context.getResources();
        List<String> slots = new ArrayList<>();
        // getIdentifier returns 0 for a missing id, so counting stops at the first gap. With P_1
        // to P_4 present and P_5 absent, the pattern has four slots; a missing P_3 would hide P_4
        // as well.
        for (int i = 1; resources.getIdentifier(pattern + "_" + i, "id", context.getPackageName()) != 0; i++)
            slots.add(pattern + "_" + i);
        return slots;
    }

    private void fillEmptySlots() {
        // Clears every channel first, so no slot of an earlier pattern remains, then puts an empty
        // ChannelId in each slot.
        template.clear();
        for (String slot : slotsOf(template.getPattern()))
            template.addChannelToPosition(slot, new ChannelId());
    }

    /**
     * The saved channels of the enabled servers and the cloud cameras, by name.
     */
    private static List<Channel> availableChannels() {
        final List<Channel> channels = new ArrayList<>();
        Settings.Visitor visitor = new Settings.Visitor() {
            @Override
            public void look(Server server) {
                // A server passes the same visitor on to its channels, which the second method
                // adds to the list.
                server.enumerateChannels(this);
            }

            @Override
            public void look(Channel channel) {
                channels.add(channel);
            }
        };
        MainActivity.settings.enumerateServers(visitor, false);
        Cloud.getInstance().enumerateChannels(visitor);

        final StringUtils.NaturalOrderComparator naturalOrder = new StringUtils.NaturalOrderComparator();
        Collections.sort(channels, (a, b) -> naturalOrder.compare(a.name, b.name));
        return channels;
    }

    /**
     * Binds the entries of TemplatePreferences to the edited template; the handlers are found by
     * the entries' keys.
     */
    public class TemplateChangeListener extends BasePreferenceScreen.InvokedChangeListener {

        /**
         * The one-argument handler fills the entry from the template; the two-argument handler of
         * the same name takes the user's new value.
         */
        public void template_name(Preference preference) {
            ((EditTextPreference) preference).setText(template.getName());
        }

        public Object template_name(Preference preference, Object value) {
            // The name is stored trimmed, and the trimmed name is the handler's result.
            template.setName(((String) value).trim());
            updateScreenTitle();
            return template.getName();
        }

        public void template_pattern(Preference preference) {
            ((ListPreference) preference).setValue(template.getPattern());
        }

        /**
         * Choosing the same pattern changes nothing. A different pattern has different slot ids,
         * so every channel choice is dropped and the slot entries are rebuilt.
         */
        public Object template_pattern(Preference preference, Object value) {
            String pattern = (String) value;
            ((ListPreference) preference).setValue(pattern);
            if (!pattern.equals(template.getPattern())) {
                template.setPattern(pattern);
                fillEmptySlots();
                template_channels(preference.getPreferenceManager().findPreference("preference_key_template_channels"));
            }
            return null;
        }

        /**
         * One entry a slot, offering no channel or any saved channel.
         */
        public void template_channels(Preference preference) {
            PreferenceGroup group = (PreferenceGroup) preference;
            // Rebuilt from scratch on every call, so the entries of a previous pattern disappear.
            group.removeAll();

            List<Channel> channels = availableChannels();
            // One longer than the channel list: index 0 is the empty choice with value "", and
            // channel i sits at index i + 1.
            CharSequence[] entries = new CharSequence[channels.size() + 1];
            CharSequence[] values = new CharSequence[channels.size() + 1];
            entries[0] = EMPTY_SLOT_ENTRY;
            values[0] = "";
            for (int i = 0; i < channels.size(); i++) {
                Channel channel = channels.get(i);
                Server server = MainActivity.settings.getStrongServer(channel.id);
                entries[i + 1] = server != null ? channel.name + " \u2014 " + server.getName() : channel.name;
                values[i + 1] = channel.id.getId();
            }

            List<String> slots = slotsOf(template.getPattern());
            for (int i = 0; i < slots.size(); i++) {
                // Null when the template has no entry for this slot; like an invalid id, it shows
                // as the empty choice.
                ChannelId channelId = template.getChannels().get(slots.get(i));
                ListPreference slot = new ListPreference(group.getContext());
                // Not persisted; the choice lives only in the template copy.
                slot.setPersistent(false);
                slot.setKey(KEY_CHANNEL_PREFIX + slots.get(i));
                slot.setTitle(String.valueOf(i + 1));
                slot.setDialogTitle(String.valueOf(i + 1));
                slot.setEntries(entries);
                slot.setEntryValues(values);
                slot.setValue(channelId != null && channelId.isValid() ? channelId.getId() : "");
                group.addPreference(slot);
                updatePreferenceOnScreen(slot);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // Only slot entries are handled here; every change still goes on to the base listener.
            if (key != null && key.startsWith(KEY_CHANNEL_PREFIX)) {
                String id = (String) newValue;
                // Stripping the prefix gives the slot id: the prefix followed by "P_2" gives
                // "P_2". An empty value stores an empty ChannelId.
                template.addChannelToPosition(key.substring(KEY_CHANNEL_PREFIX.length()),
                        id.isEmpty() ? new ChannelId() : new ChannelId(id));
                ((ListPreference) preference).setValue(id);
            }
            return super.onPreferenceChange(preference, newValue);
        }

        @Override
        public void commitChanges() {
            // A template that settings cannot find by its local id, such as a new one, is added;
            // otherwise the stored template is replaced.
            if (MainActivity.settings.getTemplate(template.getLocalId()) == null)
                MainActivity.settings.addTemplate(template);
            else
                MainActivity.settings.updateTemplate(template);
        }
    }
}
