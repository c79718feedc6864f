/*
 * Applies app-setting changes from the preference screen to the global settings object and records
 * each change through SettingsEvent.log. Every handler takes the SharedPreferences and the key of
 * one changed entry, reads the new value with the current in-memory value as the default, stores
 * it on settings.app and then logs it under a key name resolved through the screen's context. A
 * few handlers also act at once on MainActivity: the cloud web page visibility, the window
 * keep-screen-on flag and the health notification level. Enabling hardware decoding below Lollipop
 * instead opens a confirmation dialog, whose buttons do the logging or revert the setting.
 */
package dssl.client.screens.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.firebase.settings.SettingsEvent;
import dssl.client.restful.Settings;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.util.DeviceBehavior;

import static dssl.client.MainActivity.settings;

public class AppSettingsChangeListener extends BasePreferenceScreen.InvokedChangeListener{

    /**
     * Screen this listener serves; it is only handed on to the hardware acceleration dialog.
     */
    private BasePreferenceScreen settingsScreen;
    /**
     * Captured from the screen once at construction and used only to resolve the key names passed
     * to SettingsEvent.log.
     */
    private Context context;

    public AppSettingsChangeListener(BasePreferenceScreen screen){
        settingsScreen = screen;
        context = screen.getContext();
    }

    public void profile(SharedPreferences sharedPreferences, String key){
        // Using the current value as the default means a missing key leaves the profile name
        // unchanged, which is the pattern every handler here follows.
        settings.app.profile_name = sharedPreferences.getString(key, settings.app.profile_name);
        SettingsEvent.log(Settings.Application.PreferenceKey.ProfileName.toString(context), settings.app.profile_name);
    }

    public void custom_fps(SharedPreferences sharedPreferences, String key){
        settings.app.fps_limit = sharedPreferences.getString(key, settings.app.fps_limit);
        SettingsEvent.log(Settings.Application.PreferenceKey.CustomFps.toString(context), settings.app.fps_limit);
    }

    public void custom_quality(SharedPreferences sharedPreferences, String key){
        settings.app.quality_limit = sharedPreferences.getString(key, settings.app.quality_limit);
        SettingsEvent.log(Settings.Application.PreferenceKey.CustomQuality.toString(context), settings.app.quality_limit);
    }

    public void request_audio(SharedPreferences sharedPreferences, String key){
        settings.app.requestAudio = sharedPreferences.getBoolean(key, settings.app.requestAudio);
        SettingsEvent.log(Settings.Application.PreferenceKey.RequestAudio.toString(context), settings.app.requestAudio);
    }

    public void show_osd_info(SharedPreferences sharedPreferences, String key){
        settings.app.show_osd = sharedPreferences.getBoolean(key, settings.app.show_osd);
        SettingsEvent.log(Settings.Application.PreferenceKey.ShowOsdInfo.toString(context), settings.app.show_osd);
    }

    public void use_fliprotate(SharedPreferences sharedPreferences, String key){
        settings.app.use_fliprotate = sharedPreferences.getBoolean(key, settings.app.use_fliprotate);
        SettingsEvent.log(Settings.Application.PreferenceKey.UseFliprotate.toString(context), settings.app.use_fliprotate);
    }

    public void lost_channels(SharedPreferences sharedPreferences, String key){
        settings.app.show_lost_channels = sharedPreferences.getBoolean(key, settings.app.show_lost_channels);
        SettingsEvent.log(Settings.Application.PreferenceKey.ShowLostChannels.toString(context), settings.app.show_lost_channels);
    }

    public void web_page_cloud(SharedPreferences sharedPreferences, String key){
        // Besides storing the flag, the new visibility is pushed to MainActivity straight away;
        // the cast requires MainActivity.context to be a MainActivity at this point.
        settings.app.show_cloud_web_page = sharedPreferences.getBoolean(key, settings.app.show_cloud_web_page);
        ((MainActivity)MainActivity.context).setCloudWebPageVisibility(settings.app.show_cloud_web_page);
        SettingsEvent.log(Settings.Application.PreferenceKey.ShowCloudWebPage.toString(context), settings.app.show_cloud_web_page);
    }

    public void rotation_priority(SharedPreferences sharedPreferences, String key) {
        // The default is the current behavior's string form, so a missing key parses back to the
        // behavior already set; the log records the enum name read back after setBehavior.
        DeviceBehavior behavior = DeviceBehavior.getBehaviorFromString(sharedPreferences.getString(key, settings.app.device_behavior.toString()));
        settings.app.setBehavior(behavior);
        SettingsEvent.log(Settings.Application.PreferenceKey.DeviceBehavior.toString(context), settings.app.device_behavior.name());
    }

    public void disabled_channels(SharedPreferences sharedPreferences, String key){
        settings.app.show_disabled_channels = sharedPreferences.getBoolean(key, settings.app.show_disabled_channels );
        SettingsEvent.log(Settings.Application.PreferenceKey.ShowDisabledChannels.toString(context), settings.app.show_disabled_channels);
    }

    public void allow_rtsp_archive_stream(SharedPreferences sharedPreferences, String key){
        settings.app.allow_rtsp_archive_streaming = sharedPreferences.getBoolean(key, settings.app.allow_rtsp_archive_streaming );
        SettingsEvent.log(Settings.Application.PreferenceKey.RtspArchive.toString(context), settings.app.allow_rtsp_archive_streaming);
    }

    public void hardware_decoder(SharedPreferences sharedPreferences, String key){
        settings.app.hardwareAcceleratedVideo = sharedPreferences.getBoolean(key, settings.app.hardwareAcceleratedVideo);
        // Below API 21 (Lollipop), turning hardware decoding on needs the user's confirmation, so
        // logging is left to the dialog buttons; turning it off, or any change on newer systems,
        // is logged right away.
        if (settings.app.hardwareAcceleratedVideo && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            FragmentManager fm = ((AppCompatActivity)MainActivity.context).getSupportFragmentManager();
            ChangeHardwareAccelerationAlert changeHwAccel = new ChangeHardwareAccelerationAlert();
            // The dialog receives its inputs through plain fields rather than arguments;
            // setRetainInstance(true) keeps this same instance across configuration changes so the
            // fields are not lost on rotation.
            changeHwAccel.sharedPreferences = sharedPreferences;
            changeHwAccel.preferenceKey = key;
            changeHwAccel.settings = settingsScreen;
            changeHwAccel.setRetainInstance(true);
            changeHwAccel.show(fm, ChangeHardwareAccelerationAlert.class.getSimpleName());
        } else {
            SettingsEvent.log(Settings.Application.PreferenceKey.UseHardwareDecoder.toString(context), settings.app.hardwareAcceleratedVideo);
        }
    }

    public void keep_aspect_ratio(SharedPreferences sharedPreferences, String key){
        settings.app.aspect_ratio = sharedPreferences.getBoolean(key, settings.app.aspect_ratio );
        SettingsEvent.log(Settings.Application.PreferenceKey.KeepAspectRatio.toString(context), settings.app.aspect_ratio);
    }

    public void keep_screen_on(SharedPreferences sharedPreferences, String key){
        settings.app.keep_screen_on = sharedPreferences.getBoolean(key, settings.app.keep_screen_on );
        // The flag is changed immediately on MainActivity's window so the choice applies without a
        // restart; disabling clears a flag set earlier.
        if (settings.app.keep_screen_on) {
            ((Activity)MainActivity.context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            ((Activity)MainActivity.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        SettingsEvent.log(Settings.Application.PreferenceKey.KeepScreenOn.toString(context), settings.app.keep_screen_on);
    }

    public void health_notify_level(SharedPreferences sharedPreferences, String key) {
        settings.app.health_notification_level = sharedPreferences.getString(key, settings.app.health_notification_level);
        // Runs after the field is updated so MainActivity reacts to the new level, not the old
        // one.
        MainActivity.onChangeHealthNotificationLevel();
        SettingsEvent.log(Settings.Application.PreferenceKey.HealthNotifications.toString(context), settings.app.health_notification_level);
    }

    public void hide_buttons_timeout(SharedPreferences sharedPreferences, String key) {
        settings.app.hide_buttons_timeout = sharedPreferences.getString(key, settings.app.hide_buttons_timeout);
        SettingsEvent.log(Settings.Application.PreferenceKey.HideButtonsTimeout.toString(context), settings.app.hide_buttons_timeout);
    }

    /**
     * Confirmation dialog for hardware decoding on old systems. The fields must be assigned before
     * show(), because the No button writes through sharedPreferences and preferenceKey.
     */
    public static class ChangeHardwareAccelerationAlert extends DialogFragment
    {
        SharedPreferences sharedPreferences;
        String preferenceKey;
        BasePreferenceScreen settings;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
            builder.setMessage(R.string.message_alert_hardware_acceleration_api_16)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // Yes keeps the value hardware_decoder already stored, which is true on
                        // this path, and logs it.
                        SettingsEvent.log(Settings.Application.PreferenceKey.UseHardwareDecoder.toString(this.getContext()), MainActivity.settings.app.hardwareAcceleratedVideo);
                        this.dismiss();
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> {
                        // No reverts both copies of the setting, so the in-memory flag and the
                        // persisted preference both read false before the value is logged.
                        MainActivity.settings.app.hardwareAcceleratedVideo = false;
                        sharedPreferences.edit().putBoolean(preferenceKey, false).apply();
                        SettingsEvent.log(Settings.Application.PreferenceKey.UseHardwareDecoder.toString(this.getContext()), MainActivity.settings.app.hardwareAcceleratedVideo);
                        this.dismiss();
                    });

            return builder.create();
        }
    }
}
