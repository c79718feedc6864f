/*
 * Shows one cloud channel's details (name, coordinates, login, IP, vendor, model and timezone) in
 * text fields and lets the owner edit and resend some of them. The presenter is created once in
 * onCreateView, and each onResume asks it to refill the table through the setters. Apply validates
 * the fields, gathers them into a map keyed by server JSON names, and hands the map to the
 * presenter, whose answer is shown in a colored label. Shared channels get a read-only, reduced
 * form. Tapping the timezone opens PickTimezoneSubview, which gets the same presenter and reports
 * the chosen zone back to it.
 */
package dssl.client.screens.cloudchannel.specifics;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkManager;

import com.google.android.material.textfield.TextInputLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.common.listeners.SettingsSnackbarPermissionListener;
import dssl.client.restful.Cloud;
import dssl.client.screens.NestedScreen;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.util.ResourceUtils;
import dssl.client.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ChannelSpecificsView extends NestedScreen implements ChannelSpecificsContracts.IView {
    //maps the input fields to the json fields sent to the server
    private static final Map<Integer,String> textEditToJsonField;

    /**
     * Every field whose hint animation is switched off by lockAnimationAndUnsupportedFields and
     * back on by unlockAnimationIfNeeded.
     */
    private static final ArrayList<Integer> allTextInputLayouts;
    /**
     * Fields whose editing is turned off in lockAnimationAndUnsupportedFields.
     */
    private static final ArrayList<Integer> disabledTextInputLayouts;

    static {
        Map<Integer,String> temp = new HashMap<>();
        temp.put(R.id.specifics_login, "dev_login");
        temp.put(R.id.specifics_coordinates, "device_coordinates");
        temp.put(R.id.specifics_name, "device_name");

        // The map is static and shared by all instances, so it is wrapped read-only after filling.
        textEditToJsonField = Collections.unmodifiableMap(temp);

        allTextInputLayouts = new ArrayList<Integer>(Arrays.asList(
            R.id.specifics_name, R.id.specifics_coordinates, R.id.specifics_vendor,
            R.id.specifics_model, R.id.specifics_ip_address, R.id.specifics_timezone,
            R.id.specifics_login)
        );
        disabledTextInputLayouts = new ArrayList<Integer>(Arrays.asList(
            R.id.specifics_vendor, R.id.specifics_model, R.id.specifics_ip_address
        ));
    }

    private TextInputLayout nameField;
    private TextInputLayout coordinatesField;
    private TextInputLayout loginField;
    private TextInputLayout ipAddressField;
    private TextInputLayout vendorField;
    private TextInputLayout modelField;

    /**
     * Holds the decorated timezone text built by setTimzone, which is stripped again before it is
     * used.
     */
    private TextInputLayout timezonesTextView;
    /**
     * Root view from the base screen; it stays null until onCreateView runs, and every later
     * lookup goes through it.
     */
    private ViewGroup containedView = null;
    /**
     * Kept so changePassword can inflate the dialog body after onCreateView has returned.
     */
    private LayoutInflater inflater;

    private ChannelSpecificsContracts.IPresenter presenter;

    public ChannelSpecificsView() {
        setSectionId(R.layout.cloud_channel_specifics_screen);
    }

    /**
     * When fine location is granted, asks the presenter to write the current location into the
     * coordinates field; it passes this screen's layout and the location permission group to the
     * base listener.
     */
    private class LocationPermissionListener extends SettingsSnackbarPermissionListener {
        LocationPermissionListener() {
            super(ChannelSpecificsView.this.dsslScreenLayout, "android.permission-group.LOCATION");
        }

        @Override
        public void onPermissionGranted(String permission) {
            ChannelSpecificsView.this.presenter.insertCurrentLocationToCoordinates();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, since every findViewById below searches this root.
        containedView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;

        nameField = (TextInputLayout)containedView.findViewById(R.id.specifics_name);
        coordinatesField = (TextInputLayout)containedView.findViewById(R.id.specifics_coordinates);
        loginField = (TextInputLayout)containedView.findViewById(R.id.specifics_login);
        ipAddressField = (TextInputLayout)containedView.findViewById(R.id.specifics_ip_address);
        vendorField = (TextInputLayout)containedView.findViewById(R.id.specifics_vendor);
        modelField = (TextInputLayout)containedView.findViewById(R.id.specifics_model);
        timezonesTextView = (TextInputLayout)containedView.findViewById(R.id.specifics_timezone);

        final TextView coordinatesHintTxtView = (TextView)containedView.findViewById(R.id.specifics_coordinates_hint);
        // Clearing the error on each keystroke removes a validation message as soon as the user
        // starts correcting the field.
        nameField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable edt) {
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameField.setError(null);
            }
        });
        coordinatesField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable edt) {
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                coordinatesField.setError(null);
            }
        });
        // The coordinates end icon requests fine location, and on grant LocationPermissionListener
        // fills the field.
        coordinatesField.setEndIconOnClickListener((View view) ->
            checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, new LocationPermissionListener())
         );
        loginField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable edt) {
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginField.setError(null);
            }
        });

        // Runs before the presenter first fills the fields in onResume, and the animationLocked
        // flag makes repeated calls do nothing.
        lockAnimationAndUnsupportedFields();

        //apply button
        final Button applyButton = (Button)containedView.findViewById(R.id.specifics_apply);
        applyButton.setOnClickListener(v -> {
            applyChanges();
        });

        final Button changePasswordButton = (Button)containedView.findViewById(R.id.change_password);
        changePasswordButton.setOnClickListener(v -> {
            changePassword();
        });

        final ImageButton showTextButton = (ImageButton)containedView.findViewById(R.id.specifics_coordinates_show_info);
        // Toggles the hint: GONE or INVISIBLE becomes VISIBLE, and VISIBLE becomes GONE.
        showTextButton.setOnClickListener(v -> {
            //invert visibility of coordinatesHint
            if ((coordinatesHintTxtView.getVisibility() == View.GONE)
                || (coordinatesHintTxtView.getVisibility() == View.INVISIBLE)) {
                coordinatesHintTxtView.setVisibility(View.VISIBLE);
            } else {
                coordinatesHintTxtView.setVisibility(View.GONE);
            }
        });

        // The presenter is built only on the first view creation, so a recreated view reuses it
        // and its state.
        if (presenter == null) {
            //presenter takes all the CloudChannel information, provides functions to ask layout to refill it (via receiving information)
            //and provides edit request interface if needed
            this.presenter = new ChannelSpecificsPresenter(this, new CloudDataLayerDoorway(),
                    Cloud.getInstance(), WorkManager.getInstance(requireContext()), getArguments());
        }

        // A shared channel can be viewed only: name and coordinates are locked, the location icon
        // and the info toggle are off, and login, IP, apply and change password are hidden.
        if (presenter.isSharedChannel()) {
            //name = disable, coordinates = disable, login = hide, ip = hide, apply = hide, change password = hide
            nameField.getEditText().setEnabled(false);
            coordinatesField.getEditText().setEnabled(false);
            coordinatesField.setEndIconVisible(false);
            loginField.setVisibility(View.GONE);
            ipAddressField.setVisibility(View.GONE);
            applyButton.setVisibility(View.GONE);
            changePasswordButton.setVisibility(View.GONE);
            showTextButton.setEnabled(false);
        }

        //uneditable ip-fields
        ipAddressField.getEditText().setEnabled(false);
        vendorField.getEditText().setEnabled(false);
        modelField.getEditText().setEnabled(false);

        // The picker opens only for an own channel with timezones available; otherwise the field
        // is just disabled.
        if (presenter.areTimezonesAvailable() && !presenter.isSharedChannel()) {
            //launch "subview" if clicked on timezone if own channel
            timezonesTextView.getEditText().setOnClickListener((view) -> {
               PickTimezoneSubview navigateTo = new PickTimezoneSubview();
               // The field holds text like "Moscow (UTC +03:00)", which is stripped before it is
               // mapped to an index so the picker can scroll to the current zone.
               int presentTimezoneIdx = presenter.getTimezoneIndex( presenter.stripTimezone(timezonesTextView.getEditText().getText().toString()));
               Bundle args = navigateTo.getArguments();
               // fillTimezones in the picker reads this key to set its starting list position.
               args.putSerializable("beginning_idx", presentTimezoneIdx);
               navigateTo.setArguments(args);
               // The picker reports the chosen zone straight to this presenter through
               // passTimezoneFromFragment.
               navigateTo.passPresenter(presenter);
               getNavigation().navigateTo(navigateTo);
            });
        } else {
            //otherwise the timezone field is not editable
            timezonesTextView.getEditText().setEnabled(false);
        }

        return containedView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refills on every resume, including the return from the timezone picker.
        presenter.requestRefillTable();
        this.containedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setName(String name) {
        nameField.getEditText().setText(name);
    }

    @Override
    public void setCoordinates(String coordinates) {
        coordinatesField.getEditText().setText(coordinates);
    }

    @Override
    public void setLogin(String login) {
        loginField.getEditText().setText(login);
    }

    @Override
    public void setIp(String ip) {
        ipAddressField.getEditText().setText(ip);
    }

    @Override
    public void setVendor(String vendor) {
        vendorField.getEditText().setText(vendor);
    }

    @Override
    public void setModel(String model) {
        modelField.getEditText().setText(model);
    }

    @Override
    public void setTimzone(String humanFriendly, String colonized) {
        String timezone;
        if (colonized != null && !colonized.isEmpty()) {
            timezone = humanFriendly + " (UTC " + colonized + ")";
        } else {
            timezone = humanFriendly;
        }

        timezonesTextView.getEditText().setText(timezone);
    }

    @Override
    public void pushToastMessage(String message) {
        Toast.makeText(MainActivity.context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void pushLabelMessage(String message, LabelMessageType type) {
        // Each type picks a label color; any other type leaves the label unchanged.
        switch (type) {
            case SUCCESS:
                setEditLabel(message, ResourceUtils.safeGetColor(R.color.colorSuccess));
                break;
            case ERROR:
                setEditLabel(message, ResourceUtils.safeGetColor(R.color.colorError));
                break;
            case PLAINTEXT:
                setEditLabel(message, ResourceUtils.safeGetColor(R.color.textColorPrimary));
                break;
            default:
                break;
        }
    }

    /**
     * Replays the appear animation on each call, so a repeated message is still visible as new.
     */
    private void setEditLabel(String text, int color) {
        final TextView applyTextView = (TextView)containedView.findViewById(R.id.specifics_apply_state);

        applyTextView.startAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.show_drag_and_drop));
        applyTextView.setText(text);
        applyTextView.setTextColor(color);
    }

    /**
     * Opens a dialog for a new password and its confirmation. The positive listener passed to the
     * builder does nothing; the real one is set after show(), because then the button exists and
     * can keep the dialog open on invalid input.
     */
    private void changePassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
        builder.setTitle(MainActivity.context.getString(R.string.change_password));

        builder.setPositiveButton(MainActivity.context.getString(R.string.confirm), (dialog, which) -> {}); //just stub
        builder.setNegativeButton(MainActivity.context.getString(R.string.cancel), (dialog, which) -> {});

        View changePassword = inflater.inflate(R.layout.change_password_layout, null);
        builder.setView(changePassword);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        if (window != null) {
            params.copyFrom(alertDialog.getWindow().getAttributes());
            // Caps the width at 1200 px: a 1440 px wide screen gives 1200, an 800 px one gives
            // 800.
            params.width = Math.min(containedView.getWidth(), 1200);
            alertDialog.getWindow().setAttributes(params);
        }

        InputMethodManager imm = (InputMethodManager)MainActivity.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the soft keyboard so the password fields can be typed into at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((view) -> { //override listener so the dialog stays open on invalid input
            TextInputLayout errorHolder = (TextInputLayout)alertDialog.findViewById(R.id.change_password_input_til);
            errorHolder.setError(null);

            TextView newPwsText = (TextView)alertDialog.findViewById(R.id.change_password_input);
            TextView confPwsText = (TextView)alertDialog.findViewById(R.id.confirm_password_input);

            String newPws = newPwsText.getText().toString();
            String confPws = confPwsText.getText().toString();
            // Empty is checked before mismatch, and both errors are shown on the first input's
            // layout only.
            if (newPws.isEmpty()) {
                errorHolder.setError(MainActivity.context.getString(R.string.password_empty));
                return;
            } else if (!newPws.equals(confPws)) {
                errorHolder.setError(MainActivity.context.getString(R.string.passwords_not_match));
                return;
            }

            // An empty answer means the request was sent; anything else is error text shown as a
            // toast.
            final String answer = presenter.requestChangePassword(newPws);
            if (!answer.isEmpty()) {
                //if empty, then edit sent -- update fields in another way
                MainActivity.runOnMainThread(() -> Toast.makeText(MainActivity.context, answer, Toast.LENGTH_LONG).show());
            }
            alertDialog.dismiss();

            InputMethodManager imm1 = (InputMethodManager) MainActivity.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggles the keyboard again, closing the one opened when the dialog was shown.
            imm1.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        });
    }

    /**
     * Clears all three errors and stops at the first failure, so at most one error shows. Login is
     * not checked.
     */
    private boolean validateFields() {
        //name cannot be empty, coordinates must have a certain format. Use Utils to validate coordinates
        nameField.setError(null);
        coordinatesField.setError(null);
        loginField.setError(null);

        String name = nameField.getEditText().getText().toString();
        if (name.isEmpty()) {
            nameField.setError(MainActivity.context.getString(R.string.empty_device_name));
            return false;
        }

        String coordinates = coordinatesField.getEditText().getText().toString();
        if (!Utils.validateCoordinates(coordinates)) {
            coordinatesField.setError(MainActivity.context.getString(R.string.illegal_coordinates));
            return false;
        }

        return true;
    }

    private void applyChanges() {
        if (!validateFields()) {
            return;
        }

        // Without the camera information nothing is sent, and the user is told to wait for the
        // cloud connection.
        if (!presenter.haveReceivedInformationAboutCamera()) {
            Timber.d(this.getClass().getSimpleName(), "Failed to edit information: failed to get CloudCamera instance");
            setEditLabel(MainActivity.context.getString(R.string.wait_for_connection_to_cloud_few_sec), ResourceUtils.safeGetColor(R.color.colorError));
        } else {
            //we have cloud camera instance and can edit :)
            Map<String, String> encodedFields = new HashMap<>();
            // Produces e.g. {"device_name": ..., "device_coordinates": ..., "dev_login": ...} from
            // the current texts.
            for (Map.Entry<Integer,String> entry : textEditToJsonField.entrySet() ) {
                TextInputLayout field = (TextInputLayout)containedView.findViewById(entry.getKey());
                encodedFields.put(entry.getValue(), field.getEditText().getText().toString());
            }
            if (presenter.areTimezonesAvailable()) {
                // Strips the "(UTC …)" decoration and converts the localized name back before
                // sending.
                String timezone = presenter.stripTimezone(timezonesTextView.getEditText().getText().toString());
                encodedFields.put("device_timezone", presenter.unlocalizeTimezone(timezone));
            }

            final String answer = presenter.requestEditDevice(encodedFields);
            // An empty answer means the edit was sent; anything else is the error to display.
            if (answer.isEmpty()) {
                //no error - edit has been sent
                setEditLabel(MainActivity.context.getString(R.string.edit_sent_to_cloud),  ResourceUtils.safeGetColor(R.color.textColorPrimary));
            } else {
                //edit wasn't sent
                setEditLabel(answer, ResourceUtils.safeGetColor(R.color.colorError));
            }
        }
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.camera_specifics);
    }

    /**
     * True between lockAnimationAndUnsupportedFields and unlockAnimationIfNeeded, so each method
     * does work at most once per lock.
     */
    boolean animationLocked = false;

    private void lockAnimationAndUnsupportedFields()
    {
        if (animationLocked) return;

        for (Integer editId : allTextInputLayouts) {
            TextInputLayout field = (TextInputLayout)containedView.findViewById(editId);
            field.setHintAnimationEnabled(false);
        }

        for (Integer editId : disabledTextInputLayouts) {
            TextInputLayout field = (TextInputLayout)containedView.findViewById(editId);
            field.getEditText().setEnabled(false);
        }

        animationLocked = true;
    }

    /**
     * Called by the presenter through IView. It turns only the hint animation back on; the fields
     * disabled during locking stay disabled.
     */
    @Override
    public void unlockAnimationIfNeeded()
    {
        if (!animationLocked) return;

        for (Integer editId : allTextInputLayouts) {
            TextInputLayout field = (TextInputLayout)containedView.findViewById(editId);
            field.setHintAnimationEnabled(true);
        }

        animationLocked = false;
    }
}
