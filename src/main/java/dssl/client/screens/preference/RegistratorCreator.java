package dssl.client.screens.preference;

import android.widget.Toast;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.db.entity.ServerEntity;
import dssl.client.restful.CloudTrassirModel;
import dssl.client.restful.DeviceFactory;
import dssl.client.restful.LocalTrassirModel;
import dssl.client.restful.Registrator;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Base of the screens that add a server: one typed in or found on the local network, or one listed
 * by the cloud account. The new server is enabled and saved through Settings, which lists it in
 * the Setup headers, and its details are opened.
 */
public abstract class RegistratorCreator extends RegistratorManipulator {

    // the running "already added" check of a local server, so a second click does not add it twice
    private Disposable localServerCheck = null;

    /**
     * Adds the local server unless an added server already has its address and SDK port.
     */
    protected void createLocalTrassir(final LocalTrassirModel model) {
        // A click while a check is still running is ignored.
        if (localServerCheck != null && !localServerCheck.isDisposed())
            return;

        // A stored server that is not added counts as none. Only when nothing passes the filter
        // does completion add the server, on the main thread.
        localServerCheck = getServerRepository()
                .getLocalServer(model.getAddress(), model.getSdkPort())
                .filter(ServerEntity::isAdded)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        entity -> Toast.makeText(MainActivity.context, R.string.hint_server_already_added, Toast.LENGTH_LONG).show(),
                        Timber::e,
                        () -> addServer(getDeviceFactory().createRegistrator(model)));
    }

    /**
     * A cloud server is added without the duplicate check.
     */
    protected void createCloudTrassir(CloudTrassirModel model) {
        addServer(getDeviceFactory().createCloudTrassir(model));
    }

    private void addServer(Registrator registrator) {
        // Enabled before it is saved, so it is stored as a connection in use.
        registrator.enable();
        MainActivity.settings.addServer(registrator);

        // The server stays added when the screen has been left in the meantime.
        if (!isAdded())
            return;

        // The details replace the navigation root, so going back does not return to the adding
        // screens.
        RegistratorDetails details = RegistratorDetails.newInstance(registrator.getName());
        details.registrator = registrator;
        navigation.setRootFragment(details);
    }

    private static DeviceFactory getDeviceFactory() {
        return TrassirApp.getInstance().getAppComponent().getDeviceFactory();
    }
}
