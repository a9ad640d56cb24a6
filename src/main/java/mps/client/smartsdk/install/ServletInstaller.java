/*
 * Compares the device's installed product IDs with the ID in RxspServlet.zip from the working
 * directory, and installs that package only when the ID is absent. The boolean from install tells
 * the caller whether a reboot is needed; reboot is a separate call the caller makes afterwards.
 */
package mps.client.smartsdk.install;

import java.io.File;
import java.io.IOException;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.AppZipFileException;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

/**
 * Installs the RXSP settings servlet, read from the working directory, unless the device already
 * has it. Device errors are thrown to the caller.
 */
public class ServletInstaller {
    private final String SERVLET_APP = "RxspServlet.zip";

    private final DeviceManager _device;
    private final PackageHelper _packageHelper = new PackageHelper();

    public ServletInstaller(DeviceManager device) {
        _device = device;
    }

    /**
     * Returns true when the servlet was installed and the device must reboot, false when it was
     * already installed.
     */
    public boolean install() throws IOException, RxopException, AppZipFileException {
        // The package is read first, so a package with no DALP or no product id fails with an
        // IOException before the device is contacted.
        String id = _packageHelper.idFromZip(SERVLET_APP);
        for (RicohJavaDeviceApp app : _device.getInstalledApps()) {
            // Matching is exact and case-sensitive on the product ID; the version of the installed
            // copy is not compared.
            if (app.getProductID().equals(id)) {
                System.out.println("Servlet " + id + " is already installed.");
                return false;
            }
        }
        AppZipFile[] apps = AppZipFile.Load(new File(SERVLET_APP));
        // overwrite is false; the loop above has already ruled out an installed copy with this ID.
        _device.install(apps[0], false);
        System.out.println("Servlet " + id + " installed.");
        return true;
    }

    public void reboot() throws RxopException {
        System.out.println("Rebooting after servlet installation....");
        _device.reboot();
    }
}
