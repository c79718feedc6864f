/*
 * Shows and edits how one cloud channel is published, and leaves every request and decision to the
 * presenter it creates. On each start it asks the presenter for the current description. The
 * presenter then calls back ready, displayDescription, the switch setter and the methods for the
 * state text, the links and the save button. User edits go the other way: the switch and the save
 * button both collect every field through requestEdit and hand them to the presenter.
 * settingSwitch tells a switch change made from code apart from one made by the user.
 */
package dssl.client.screens.cloudchannel.publish;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Cloud;
import dssl.client.screens.NestedScreen;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

/**
 * Publishing of one cloud channel: the switch turns the public link on or off, the fields describe
 * the public page and the embedded player, and the links are shown once the channel has one.
 */
public class PublishCameraView extends NestedScreen implements PublishCameraContracts.IView {

    /**
     * Created in onViewCreated, so onStart, the listeners and requestEdit all rely on the view
     * having been created first.
     */
    private PublishCameraContracts.IPresenter presenter;

    private View loadingView;
    private View contentView;
    private CompoundButton mainSwitch;
    private TextView stateText;
    private View settingsView;
    private EditText titleEdit;
    private EditText descriptionEdit;
    private EditText additionalTextEdit;
    private EditText additionalLinkEdit;
    private EditText resXEdit;
    private EditText resYEdit;
    private CheckBox allowArchiveCheckBox;
    private CheckBox allowAudioCheckBox;
    private View linksView;
    private TextView linkText;
    private TextView iframeText;
    private Button saveButton;

    /**
     * Raised while the switch is set from the cloud's state, so that it sends no edit back.
     */
    private boolean settingSwitch = false;

    public PublishCameraView() {
        setSectionId(R.layout.cloud_camera_publish_screen);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        loadingView = view.findViewById(R.id.publish_loading);
        contentView = view.findViewById(R.id.publish_content);
        mainSwitch = view.findViewById(R.id.publish_switch);
        stateText = view.findViewById(R.id.publish_state);
        settingsView = view.findViewById(R.id.publish_settings);
        titleEdit = view.findViewById(R.id.publish_title);
        descriptionEdit = view.findViewById(R.id.publish_description);
        additionalTextEdit = view.findViewById(R.id.publish_additional_text);
        additionalLinkEdit = view.findViewById(R.id.publish_additional_link);
        resXEdit = view.findViewById(R.id.publish_res_x);
        resYEdit = view.findViewById(R.id.publish_res_y);
        allowArchiveCheckBox = view.findViewById(R.id.publish_allow_archive);
        allowAudioCheckBox = view.findViewById(R.id.publish_allow_audio);
        linksView = view.findViewById(R.id.publish_links);
        linkText = view.findViewById(R.id.publish_link);
        iframeText = view.findViewById(R.id.publish_iframe);
        saveButton = view.findViewById(R.id.publish_save);

        // The channel id comes with the arguments that the channel settings screen sets.
        presenter = new PublishCameraPresenter(this, new CloudDataLayerDoorway(), Cloud.getInstance(), getArguments());

        // Fires for setChecked from code as well as for taps; the flag check stops code changes
        // from sending an edit.
        mainSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (settingSwitch) {
                return;
            }
            showSharingSettingsView(checked);
            // A channel without a link gets one made when it is switched on; turning it off keeps
            // the link for a later publication.
            requestEdit(checked, checked && !presenter.isChannelAlreadyPublished());
        });
        // Saving keeps the channel published and never asks for a new link.
        saveButton.setOnClickListener(v -> requestEdit(true, false));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asked on every start, so the form is reloaded whenever the screen comes back.
        presenter.requestPublishingDescription();
    }

    private void requestEdit(boolean isActive, boolean recreate) {
        // Every field is sent with each edit, not only the one that changed; both sizes go through
        // parseSize.
        presenter.requestEditPublishing(isActive, recreate,
                titleEdit.getText().toString(),
                descriptionEdit.getText().toString(),
                additionalTextEdit.getText().toString(),
                additionalLinkEdit.getText().toString(),
                parseSize(resXEdit), parseSize(resYEdit),
                allowArchiveCheckBox.isChecked(), allowAudioCheckBox.isChecked());
    }

    /**
     * An empty or unreadable size counts as 0.
     */
    private static int parseSize(EditText edit) {
        try {
            // Spaces around the text are trimmed first: " 640 " gives 640. "abc", a blank field or
            // a number beyond int range such as 3000000000 throws, and the result is 0.
            return Integer.parseInt(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void setPublishCameraMainSwitch(boolean state) {
        // setChecked calls the switch listener synchronously, so the flag is raised only around
        // that call. The listener returns at once, and no edit goes back to the presenter.
        settingSwitch = true;
        mainSwitch.setChecked(state);
        settingSwitch = false;
    }

    @Override
    public void showSharingSettingsView(boolean show) {
        settingsView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void pushPublishingMessage(String error_msg) {
        Toast.makeText(MainActivity.context, error_msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void ready() {
        // Swaps the loading view for the form.
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void displayDescription(String title, String description, String additional_text, String additional_link, int res_x, int res_y, boolean is_allow_archive, boolean is_allow_audio) {
        titleEdit.setText(title);
        descriptionEdit.setText(description);
        additionalTextEdit.setText(additional_text);
        additionalLinkEdit.setText(additional_link);
        // Sizes are written as decimal text, so a 0 shows as "0" and parseSize reads it back
        // unchanged.
        resXEdit.setText(String.valueOf(res_x));
        resYEdit.setText(String.valueOf(res_y));
        // The check boxes have no listeners, so setting them sends nothing; only requestEdit reads
        // their state.
        allowArchiveCheckBox.setChecked(is_allow_archive);
        allowAudioCheckBox.setChecked(is_allow_audio);
    }

    @Override
    public void setStateTextError(String success_text) {
        // Sets the same label as setStateText; only the color differs, the error color here and
        // the success color there.
        stateText.setTextColor(ContextCompat.getColor(MainActivity.context, R.color.colorError));
        stateText.setText(success_text);
    }

    @Override
    public void setStateText(String success_text) {
        stateText.setTextColor(ContextCompat.getColor(MainActivity.context, R.color.colorSuccess));
        stateText.setText(success_text);
    }

    @Override
    public void showSaveButton(boolean show) {
        saveButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLinkText(String link_string) {
        linkText.setText(link_string);
    }

    @Override
    public void setIFrameText(String link_string) {
        iframeText.setText(link_string);
    }

    @Override
    public void showLinksView(boolean show) {
        linksView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.publish);
    }
}
