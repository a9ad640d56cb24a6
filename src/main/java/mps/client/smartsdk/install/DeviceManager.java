/*
 * Wraps one RicohJavaDevice and passes each call straight through, so every method throws the
 * library's RxopException unchanged. The device object is built once in the constructor, and all
 * later calls share it. ServletInstaller lists installed apps, installs and reboots through this
 * class.
 */
package mps.client.smartsdk.install;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.RicohJavaDevice;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

/**
 * One printer, reached through the remote-install library with the administrator credentials and
 * the remote-install password.
 */
public class DeviceManager {
    private final RicohJavaDevice _device;

    public DeviceManager(String ipOrHostname, String remoteInstallPassword, String username, String password) {
        // The argument order differs from this constructor's: the library takes username and
        // password before the remote-install password.
        _device = new RicohJavaDevice(ipOrHostname, username, password, remoteInstallPassword);
    }

    public RicohJavaDeviceApp[] getInstalledApps() throws RxopException {
        return _device.getInstalledApps();
    }

    public void install(AppZipFile app, boolean overwrite) throws RxopException {
        _device.install(app, overwrite);
    }

    public void update(AppZipFile app, boolean overwrite) throws RxopException {
        _device.update(app, overwrite);
    }

    public void uninstall(String productId) throws RxopException {
        _device.uninstall(productId);
    }

    public void reboot() throws RxopException {
        _device.reboot();
    }

    public void setAllowDeviceLock(boolean allow) throws RxopException {
        _device.setAllowDeviceLock(allow);
    }

    public Integer getTextZoom() throws RxopException {
        return _device.getTextZoom();
    }
}
