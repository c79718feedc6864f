/*
 * Builds the Android screen that shares one cloud camera with another user by email and lets the
 * owner edit or revoke access for users it is already shared with. It is the view half of a
 * view/presenter pair. onViewCreated wires the widgets and creates the presenter from the screen
 * arguments. Guest users are requested from the presenter on start and on each availability event
 * reporting AVAILABLE, and the presenter answers through the IView callbacks. Rights are five
 * linked checkboxes (health, view, audio, archive, setup) handled by one inner helper, used for
 * both the share form and the per-user edit dialog, and the presenter's paid-channel flag decides
 * which boxes are enabled and how they are linked.
 */
package dssl.client.screens.cloudchannel.share;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.screens.NestedScreen;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

/**
 * Every field except nothing set in the constructor is filled in onCreateView or onViewCreated, so
 * later lifecycle callbacks and presenter callbacks depend on those having run first.
 */
public class ShareCameraView extends NestedScreen implements ShareCameraContracts.IView  {

    private TextInputLayout shareToWhomTextLayout;
    private TextView shareToWhomTextView;
    private TextView guestUsersTitle;
    private LinearLayout guestUsersList;

    private SharedRightsComboboxManipulator rightsCombobox;

    /**
     * Supplies localized strings for the input errors and is also handed to the presenter.
     */
    private CloudDataLayerDoorway doorway;
    /**
     * Singleton whose availability state decides whether guest users are loaded in onStart.
     */
    private Cloud cloud;
    private ShareCameraContracts.IPresenter presenter;
    /**
     * Kept from onCreateView because guest rows and the edit dialog are inflated later, outside
     * that callback.
     */
    private LayoutInflater inflater;

    public ShareCameraView() {
        // Only the layout id is recorded here; the widgets are looked up in onViewCreated.
        setSectionId(R.layout.cloud_camera_share_screen);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing before the availability check means a later SessionAvailableEvent still
        // triggers a load; onStop removes the subscription so a stopped screen gets no events.
        SubscriptionWindow.getCloudSubscription().subscribe(this);
        // If the cloud is already AVAILABLE the list loads at once, otherwise onCloudAvailable
        // loads it when the event arrives; cloud and presenter must already be set by
        // onViewCreated.
        if (cloud.getAvailability() == Server.AvailabilityState.AVAILABLE) {
            presenter.getSharedCamersUsers();
        }
    }

    @Override
    public void onStop() {
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        super.onStop();
    }

    @Subscribe(tagged = Subscribe.Tags.Enable)
    @UiThread
    public void onCloudAvailable(SessionAvailableEvent event) {
        // Events carrying any other state are ignored, so the current guest list stays on screen
        // when the cloud becomes unavailable.
        if (event.serverAvailabilityState == Server.AvailabilityState.AVAILABLE) {
            presenter.getSharedCamersUsers();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Clears the email field error whenever a rights box changes, so a "no rights" hint goes
        // away once the user edits the rights.
        CompoundButton.OnCheckedChangeListener listener = (c, b) -> {
            shareToWhomTextLayout.setError(null);
        };

        shareToWhomTextLayout = view.findViewById(R.id.share_camera_whom_til);
        shareToWhomTextView = view.findViewById(R.id.share_camera_whom);

        shareToWhomTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // сбрасываем ошибку при любом изменении в строке ввода
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shareToWhomTextLayout.setError(null);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        guestUsersTitle = view.findViewById(R.id.guest_users_title);
        // Hidden until finalizeEditGuestList finds at least one guest row.
        guestUsersTitle.setVisibility(View.GONE);
        guestUsersList = view.findViewById(R.id.guest_users);

        rightsCombobox = new SharedRightsComboboxManipulator(view);
        final Button shareConfirmButton = view.findViewById(R.id.share_confirm);

        rightsCombobox.healthCheckBox.setOnCheckedChangeListener(listener);
        rightsCombobox.viewCheckBox.setOnCheckedChangeListener(listener);
        rightsCombobox.audioCheckBox.setOnCheckedChangeListener(listener);
        rightsCombobox.archiveCheckBox.setOnCheckedChangeListener(listener);
        rightsCombobox.setupCheckBox.setOnCheckedChangeListener(listener);

        // Validation runs in a fixed order: the email first, then the health right, and the first
        // failure shows its message on the email field and stops the share.
        shareConfirmButton.setOnClickListener( v-> {
            String toWhom = shareToWhomTextView.getText().toString();
            shareToWhomTextLayout.setError(null);

            if (!isValidEmail(toWhom)) {
                shareToWhomTextLayout.setError(doorway.getContextString(R.string.invalid_email));
                return;
            }

            Boolean healthRight = rightsCombobox.healthCheckBox.isChecked();
            // Health is the base right that every other right pulls in through the links, so an
            // unchecked health box means nothing would be granted and the share is refused with a
            // hint.
            if (!healthRight) {
                shareToWhomTextLayout.setError(doorway.getContextString(R.string.shared_no_rights_hint));
                return;
            }

            Boolean viewRight = rightsCombobox.viewCheckBox.isChecked();
            Boolean audioRights = rightsCombobox.audioCheckBox.isChecked();
            Boolean archiveRights = rightsCombobox.archiveCheckBox.isChecked();
            Boolean setupRights = rightsCombobox.setupCheckBox.isChecked();

            // The form is cleared right after the request is handed to the presenter, without
            // waiting for its outcome.
            presenter.requestShare(toWhom, healthRight, viewRight, audioRights, archiveRights, setupRights);

            shareToWhomTextView.setText("");
            // Health is cleared first; its linked listener already unchecks the other four boxes,
            // so the following calls find them unchecked and fire no listeners.
            rightsCombobox.healthCheckBox.setChecked(false);
            rightsCombobox.viewCheckBox.setChecked(false);
            rightsCombobox.audioCheckBox.setChecked(false);
            rightsCombobox.archiveCheckBox.setChecked(false);
            rightsCombobox.setupCheckBox.setChecked(false);

        });

        // The presenter is built last, from the doorway, the cloud singleton and the screen
        // arguments, and its paid-channel flag then sets up the rights boxes.
        doorway = new CloudDataLayerDoorway();
        cloud = Cloud.getInstance();
        presenter = new ShareCameraPresenter(this, doorway, cloud, getArguments());

        rightsCombobox.enablePaidChannelCheckboxes(presenter.isPaidChannel());
    }

    @Override public void pushMessage(String message) {
        // Uses the activity context held in MainActivity rather than this screen's own context.
        Toast toast = Toast.makeText(MainActivity.context, message, Toast.LENGTH_SHORT);
        // getView can return null for toasts on newer Android versions, so the gravity is set only
        // when both the toast view and its message view exist.
        View toastView = toast.getView();
        TextView textView = toastView != null ? (TextView)toastView.findViewById(android.R.id.message) : null;
        if( textView != null)
            textView.setGravity(Gravity.CENTER);
        toast.show();
    }

    @Override
    public void discardAllUsersFromGuestList() {
        // Called before the presenter adds rows, so a reload replaces the old rows instead of
        // appending to them.
        if (guestUsersList.getChildCount() > 0 ) guestUsersList.removeAllViews();
    }

    @Override
    public void addUserToGuestList(String name, String formattedRights) {
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.cloud_camera_share_user_entry, null);
        TextView txtName = view.findViewById( R.id.guest_user_entry_name);
        TextView txtRights = view.findViewById( R.id.guest_user_entry_rights);
        txtName.setText(name);
        txtRights.setText(formattedRights);

        // Each row captures its own user name, so a tap opens the edit dialog for that user.
        view.setOnClickListener( v -> {
            guestUserRightsModify(name);
        });

        guestUsersList.addView(view);
        // Read after addView, so it is the row's position: with two rows already present, the
        // third row gets the tag "2".
        final int memIndex = guestUsersList.indexOfChild(view);
        // индекс записи в списке сохраняем в теге
        view.setTag(Integer.toString(memIndex));

    }

    @Override
    public  void finalizeEditGuestList() {
        // Title and list are shown only when at least one row exists; after a discard with no rows
        // added, both become GONE.
        if (guestUsersList.getChildCount() > 0 ) {
            guestUsersTitle.setVisibility(View.VISIBLE);
            guestUsersList.setVisibility(View.VISIBLE);
        } else {
            guestUsersTitle.setVisibility(View.GONE);
            guestUsersList.setVisibility(View.GONE);
        }
        // Forces a redraw of both views after their visibility changes.
        guestUsersTitle.invalidate();
        guestUsersList.invalidate();
    }

    /**
     * Finds the five rights boxes under whatever root view it is given, so the same code serves
     * the share form and the edit dialog; as a RightsRepresenter, the presenter can also set the
     * boxes through it.
     */
    private class SharedRightsComboboxManipulator implements ShareCameraContracts.RightsRepresenter {
        CheckBox healthCheckBox;
        CheckBox viewCheckBox;
        CheckBox audioCheckBox;
        CheckBox archiveCheckBox;
        CheckBox setupCheckBox;

        SharedRightsComboboxManipulator(View view) {
            healthCheckBox = view.findViewById(R.id.share_camera_health);
            viewCheckBox = view.findViewById(R.id.share_camera_view);
            audioCheckBox = view.findViewById(R.id.share_camera_audio);
            archiveCheckBox = view.findViewById(R.id.share_camera_archive);
            setupCheckBox = view.findViewById(R.id.share_camera_settings);
        }

        /**
         * Health and setup stay enabled in both modes, and view, audio and archive are enabled
         * only on a paid channel. The listeners installed here replace any earlier ones on the
         * same boxes. CompoundButton fires a listener only when the state actually changes, which
         * is what stops the chains below. For example, on a paid channel, checking setup checks
         * archive, whose listener checks health and view.
         */
        void enablePaidChannelCheckboxes(boolean set) {
            viewCheckBox.setEnabled(set);
            audioCheckBox.setEnabled(set);
            archiveCheckBox.setEnabled(set);

            if (set) {
                // связанные права: включение права включает нужные ему, снятие права снимает зависящие от него
                healthCheckBox.setOnCheckedChangeListener((view, checked) -> {
                    if (!checked) {
                        archiveCheckBox.setChecked(false);
                        audioCheckBox.setChecked(false);
                        viewCheckBox.setChecked(false);
                        setupCheckBox.setChecked(false);
                    }
                });

                // Unchecking view unchecks audio, archive and setup; checking it pulls in health.
                viewCheckBox.setOnCheckedChangeListener((view, checked) -> {
                    if (checked) {
                        healthCheckBox.setChecked(true);
                    } else {
                        audioCheckBox.setChecked(false);
                        archiveCheckBox.setChecked(false);
                        setupCheckBox.setChecked(false);
                    }
                });
                // Audio needs view and health; losing audio also removes setup, which needs audio.
                audioCheckBox.setOnCheckedChangeListener((view, checked) -> {
                    if (checked) {
                        healthCheckBox.setChecked(true);
                        viewCheckBox.setChecked(true);
                    } else {
                        setupCheckBox.setChecked(false);
                    }
                });
                archiveCheckBox.setOnCheckedChangeListener((view, checked) -> {
                    if (checked) {
                        healthCheckBox.setChecked(true);
                        viewCheckBox.setChecked(true);
                    } else {
                        setupCheckBox.setChecked(false);
                    }
                });
                // On a paid channel, unchecking setup leaves the other boxes as they are.
                setupCheckBox.setOnCheckedChangeListener((view, checked) -> {
                    if (checked) {
                        archiveCheckBox.setChecked(true);
                        audioCheckBox.setChecked(true);
                        viewCheckBox.setChecked(true);
                        healthCheckBox.setChecked(true);
                    }
                });

            } else {
                // на бесплатном канале связаны только права на состояние и на настройку
                healthCheckBox.setOnCheckedChangeListener((view, checked) -> {
                    if (!checked) {
                        archiveCheckBox.setChecked(false);
                        audioCheckBox.setChecked(false);
                        viewCheckBox.setChecked(false);
                        setupCheckBox.setChecked(false);
                    }
                });

                setupCheckBox.setOnCheckedChangeListener((view, checked) -> {
                    if (checked) {
                        archiveCheckBox.setChecked(true);
                        audioCheckBox.setChecked(true);
                        viewCheckBox.setChecked(true);
                        healthCheckBox.setChecked(true);
                    } else {
                        archiveCheckBox.setChecked(false);
                        audioCheckBox.setChecked(false);
                        viewCheckBox.setChecked(false);
                    }
                });
            }
        }

        @Override
        public void setHealthRights(boolean set) {
            healthCheckBox.setChecked(set);
        }

        @Override
        public void setViewRights(boolean set) {
            viewCheckBox.setChecked(set);
        }

        @Override
        public void setAudioRights(boolean set) {
            audioCheckBox.setChecked(set);
        }

        @Override
        public void setArchiveRights(boolean set) {
            archiveCheckBox.setChecked(set);
        }

        @Override
        public void setSetupRights(boolean set) {
            setupCheckBox.setChecked(set);
        }
    }
    /**
     * Opens a dialog for one guest user, with the rights boxes prefilled. It offers revoking
     * access, saving edited rights, or cancelling.
     */
    private void guestUserRightsModify(String userName) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainActivity.context, R.style.ThemeOverlay_Trassir_Dialog_Alert_DangerousNeutralAction);

        @SuppressLint("InflateParams")
        View diagContent = inflater.inflate(R.layout.cloud_camera_share_edit_user,null);
        SharedRightsComboboxManipulator manipulator = new SharedRightsComboboxManipulator(diagContent);
        // The presenter fills the boxes before the linking listeners are installed on the next
        // line, so the loaded rights are shown as they are, without being altered by the links.
        presenter.requestFillRightsRepresenter(manipulator, userName);
        manipulator.enablePaidChannelCheckboxes(presenter.isPaidChannel());

        dlgBuilder    .setTitle(userName)
                .setNeutralButton(MainActivity.context.getString(R.string.forbid_access), (dialog, which) -> {
                    askCloseAccessUser( (dialog1, which1) -> {
                        presenter.requestDeleteUser(userName);
                        dialog.dismiss();
                    });
                })
                .setPositiveButton(MainActivity.context.getString(R.string.confirm_edit_guest_user_rights), (dialog, which) -> {

                    Boolean healthRight = manipulator.healthCheckBox.isChecked();
                    // Saving with health unchecked is treated as revoking access: it asks for
                    // confirmation and deletes the user instead of saving empty rights.
                    if (!healthRight) {
                        askCloseAccessUser( (dialog1, which1) -> {
                            presenter.requestDeleteUser(userName);
                            dialog.dismiss();
                        });
                        return;
                    }
                    Boolean viewRight = manipulator.viewCheckBox.isChecked();
                    Boolean audioRights = manipulator.audioCheckBox.isChecked();
                    Boolean archiveRights = manipulator.archiveCheckBox.isChecked();
                    Boolean setupRights = manipulator.setupCheckBox.isChecked();

                    // Reached only when health is checked; the current state of all five boxes is
                    // sent as the new rights.
                    presenter.requestEditUserRights(userName, healthRight, viewRight, audioRights, archiveRights, setupRights);

                    dialog.dismiss();
                })
                .setNegativeButton(MainActivity.context.getString(R.string.cancel), (dialog, which) -> {});

        dlgBuilder.setView(diagContent);
        AlertDialog dialog = dlgBuilder.create();
        dialog.show();
    }

    /**
     * A generic OK/Cancel confirmation dialog. The callback runs only on OK, and Cancel closes the
     * dialog with no action.
     */
    private void askCloseAccessUser(DialogInterface.OnClickListener yesClickCallback) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainActivity.context);
        dlgBuilder    .setTitle(MainActivity.context.getString(R.string.forbid_access))
                .setMessage(MainActivity.context.getString(R.string.are_you_sure))
                .setPositiveButton(MainActivity.context.getString(R.string.ok), yesClickCallback)
                .setNegativeButton(MainActivity.context.getString(R.string.cancel), (dialog, which) -> {});
        dlgBuilder.show();
    }

    @Override
    public String getScreenTitle() { return MainActivity.context.getString(R.string.share_with_another_user); }

    private static boolean isValidEmail(CharSequence target) {
        // A null input is rejected before the pattern is applied.
        if (target == null) return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

}
