/*
 * Installs, updates or removes the device-side applications on one device and then reboots it.
 * `install` reads the device's installed apps once, picks one or two package names from the
 * target, and passes each to `installApp`. `installApp` copies the package, lets `PackageHelper`
 * write the device settings into the copy, and then updates or installs it. `uninstall` gets each
 * app id from its package and removes it through `uninstallApp`. Most device failures end the
 * process through `System.exit` with an `ExitCode` value, but reboot failures are only logged.
 */
package mps.client.smartsdk.install;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import ricoh.rxop.rxcommon.FileUtils;
import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;
import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.AppZipFileException;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

public class ApplicationInstaller {
    /**
     * Package file names, resolved against the working directory; `install` and `uninstall` choose
     * among them by `ApplicationTarget`, and `Legacy` uses the first two.
     */
    private final String PRINT_RELEASE_APP = "MpsSecurePrint.zip";
    private final String AUTHENTICATION_APP = "MpsAuthenticator.zip";
    private final String COMMON_CLIENT_APP = "MpsAuthenticator-CC.zip";
    private final String SECURE_PRINT_CAC_APP = "SecurePrint-CAC.zip";    
    
    private final DeviceManager _device;
    private final String _deviceId;
    private final List<File> _certFiles;
    private final String _serverUrl;
    private final String _pullPrintUrl;
    private final String _workflow;
    private final String _jwtSecret;
    private final String _nonExistUserLogin;
    private final PackageHelper _packageHelper = new PackageHelper();
    /**
     * Set once in the constructor: either the device's text zoom as a string, or "100" when
     * reading it throws.
     */
    private String _textZoom;

    public ApplicationInstaller(DeviceManager device, String deviceId, String serverUrl, String pullPrintUrl,
          String workflow, String jwtSecret, List<File> certFiles, String nonExistUserLogin) throws RxopException {
        _device = device;
        _deviceId = deviceId;
        _serverUrl = serverUrl;
        _pullPrintUrl = pullPrintUrl;
        _workflow = workflow;
        _jwtSecret = jwtSecret;
        _certFiles = certFiles;
        _nonExistUserLogin = nonExistUserLogin;

        System.out.println("Application installer created:\t" + System.currentTimeMillis());
        try {
            // Any exception here, including a null zoom value, falls back to "100", so
            // construction does not fail on the zoom lookup.
            _textZoom = _device.getTextZoom().toString();
        } catch (Exception ex) {
            System.err.println("Error getting text zoom. defaulting to 100%");
            _textZoom = "100";
        }
    }

    public void install(ApplicationTarget target) {
        System.out.println("+ApplicationInstaller::install():\t" + System.currentTimeMillis());
        // Starts empty so the variable is assigned even on the error path, although each error
        // branch exits the process.
        RicohJavaDeviceApp[] installedApps = {};
        try {
            // This list is read once and shared by every `installApp` call below, so in `Legacy`
            // the second app is checked against the same snapshot as the first.
            installedApps = _device.getInstalledApps();
            _device.setAllowDeviceLock(true);
        } catch (RxopException rxe) {
            // An authentication failure exits with `InvalidCredentials`, and `System.exit` does
            // not return, so the generic `CouldNotGetDeviceAppInfo` exit below applies only to
            // other status codes.
            if (rxe.getStatusCode() == StatusCode.AUTHENTICATION_EXCEPTION) {
                System.err.println("Device credentials were invalid.");
                System.exit(ExitCode.InvalidCredentials.getValue());
            }
            System.err.println("Error getting device info.");
            rxe.printStackTrace();
            System.exit(ExitCode.CouldNotGetDeviceAppInfo.getValue());
        }
        System.out.println("Device configured :\t" + System.currentTimeMillis());
        if (target == ApplicationTarget.Legacy) {
            installApp(PRINT_RELEASE_APP, installedApps);
            try {
                // If this sleep is interrupted, the trace is printed and the second install starts
                // at once.
                Thread.sleep(1000 * 30); // Sleep for 30 sec before installing the other.
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            installApp(AUTHENTICATION_APP, installedApps);        
        } else if (target == ApplicationTarget.CommonClient) {
            installApp(COMMON_CLIENT_APP, installedApps);
        } else if (target == ApplicationTarget.SecurePrintCAC) {
            installApp(SECURE_PRINT_CAC_APP, installedApps);
        } else {
            System.err.println("No valid application target provided. No apps were installed.");
            System.exit(ExitCode.InvalidArguments.getValue());            
        }
        System.out.println("Apps installed.");
        // The reboot runs after any target that returned normally, and a failure here is only
        // reported, so the method still finishes.
        try {
            System.out.println("Rebooting after application installation....");
            _device.reboot();
            System.out.println("Reboot completed.");
        } catch (RxopException ex) {
            System.err.println("***Exception during reboot after apps were installed. Device may require a manual reboot***.");
            ex.printStackTrace();
        }
        System.out.println("-ApplicationInstaller::install()\t" + System.currentTimeMillis());
    }
    
    public void uninstall(ApplicationTarget target) {
        System.out.println("+ApplicationInstaller::uninstall()\t" + System.currentTimeMillis());
        try {
            // This and every id lookup or uninstall in the try share one handler set, so a failure
            // logs and skips the remaining steps, but the reboot below still runs.
            _device.setAllowDeviceLock(true);
            if (target == ApplicationTarget.Legacy) {
                // The id is read from the local package, so that file must still exist in the
                // working directory to uninstall.
                String printAppId = _packageHelper.idFromZip(PRINT_RELEASE_APP);
                uninstallApp(printAppId);
                // `uninstallApp` exits the process on failure, so reaching this sleep means the
                // first app was removed.
                Thread.sleep(1000 * 30); // Sleep for 30 sec before uninstalling the other.

                String authAppId = _packageHelper.idFromZip(AUTHENTICATION_APP);
                uninstallApp(authAppId);                
            } else if (target == ApplicationTarget.CommonClient) {
                String commonClientAppId = _packageHelper.idFromZip(COMMON_CLIENT_APP);
                uninstallApp(commonClientAppId);
            } else if (target == ApplicationTarget.SecurePrintCAC) {
                String securePrintCacAppId = _packageHelper.idFromZip(SECURE_PRINT_CAC_APP);
                uninstallApp(securePrintCacAppId);                
            } else {
                System.err.println("No valid application target provided. No apps were uninstalled.");
                System.exit(ExitCode.InvalidArguments.getValue());
            }
        } catch (InterruptedException iex) {
            Logger.getLogger(ApplicationInstaller.class.getName()).log(Level.SEVERE, "Interuption in uninstall thread sleep");
            iex.printStackTrace();
        } catch (Exception ex) {
            Logger.getLogger(ApplicationInstaller.class.getName()).log(Level.SEVERE, "Eror uninstalling application");
            ex.printStackTrace();
        }
        // Reached whether or not the uninstall steps threw, because both catches above only log.
        try {
            System.out.println("Rebooting after application uninstallation....");
            _device.reboot();
            System.out.println("Reboot completed.");
        } catch (RxopException ex) {
            System.err.println("***Exception during reboot after apps were uninstalled. Device may require a manual reboot***.");
            ex.printStackTrace();
        }
        System.out.println("-ApplicationInstaller::uninstall()\t" + System.currentTimeMillis());
    }
    
    public void installApp(String file, RicohJavaDeviceApp[] installedApps) {
        File tempFile = null;
        System.out.println("+ApplicationInstaller::installApp()\t" + System.currentTimeMillis());
        try {
            // Copy the application package to a new temp file; this will leave the original package untouched in case it needs to be re-installed.
            String fullPathOrigFile = Paths.get("./", file).toString();
            tempFile = File.createTempFile(UUID.randomUUID() + ".zip", null);
            tempFile.deleteOnExit();
            FileUtils.copyFile(new File(fullPathOrigFile), tempFile);
			
            AppZipFile[] apps = AppZipFile.Load(tempFile);
            // Exactly one app per package is expected; otherwise the method logs and returns
            // without installing and without exiting, so the caller carries on.
            if (apps.length != 1) {
                System.err.println("Unable to load file: " + tempFile);
                return;
            }

            boolean updated = false;
            // The id comes from the copy, which holds the same content as the package file at this
            // point.
            String id = _packageHelper.idFromZip(tempFile.getPath());
            System.out.println("Installing id: " + id + "\tfile: " + tempFile);

            // If already installed, just update it
            _packageHelper.replaceDalp(tempFile, _deviceId, _serverUrl, _pullPrintUrl, _workflow, _textZoom, _certFiles, 
                                       _jwtSecret, _nonExistUserLogin);
            // A match on product id turns the install into an update; only the first match is
            // tried, because of the `break`.
            for (RicohJavaDeviceApp app : installedApps) {
                if (app.getProductID().equals(id)) {
                    System.out.println("App already installed. Updating instead");
                    try {
                        _device.update(apps[0], true);
                        updated = true;
                    } catch (RxopException ex) {
                        // A failed update is logged and falls through to a fresh install, since
                        // `updated` stays false.
                        updated = false;
                        Logger.getLogger(ApplicationInstaller.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    break;
                }
            }
            if (!updated) {
                try {
                    // A failed install ends the process with `InstallAppFailed`.
                    _device.install(apps[0], false);
                } catch (RxopException ex) {
                    System.err.println("Failed to install app.  Failing installation.");
                    ex.printStackTrace();
                    System.exit(ExitCode.InstallAppFailed.getValue());
                }
            }
            System.out.println("app id " + id + " installation completed.");
        } catch (AppZipFileException e) {
            System.err.println("Error opening zip file.  Corrupted file? Failing installation.");
            e.printStackTrace();
            System.exit(ExitCode.ErrorUnzippingApplication.getValue());
        } catch (IOException ex) {
            System.err.println("Error opening zip file.  Corrupted file? Failing installation.");
            ex.printStackTrace();
            System.exit(ExitCode.ErrorUnzippingApplication.getValue());
        }
        System.out.println("-ApplicationInstaller::installApp()\t" + System.currentTimeMillis());
    }

    /**
     * Removes one app by id; an authentication failure exits with `InvalidCredentials`, and any
     * other device error exits with `UninstallAppFailed`, so the method returns only on success.
     */
    public void uninstallApp(String appId) {
        try {
            System.out.println("+ApplicationInstaller::uninstallApp():" + System.currentTimeMillis());
            _device.uninstall(appId);
            System.out.println("-ApplicationInstaller::uninstallApp():" + System.currentTimeMillis());
        } catch (RxopException rxe) {
            if (rxe.getStatusCode() == StatusCode.AUTHENTICATION_EXCEPTION) {
                System.err.println("Device credentials were invalid.");
                System.exit(ExitCode.InvalidCredentials.getValue());
            }
            rxe.printStackTrace();
            System.exit(ExitCode.UninstallAppFailed.getValue());
        }
    }
}
