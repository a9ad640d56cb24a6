/*
 * Entry point of the installer: it validates the command line, runs one action against a device,
 * and ends the process with an `ExitCode` value. `install-apps` and `uninstall` first make sure
 * the device's RXSP service is awake, change its settings for the workflow and wait a minute. Only
 * then do they hand off to `ApplicationInstaller`. Several callees call `System.exit` themselves,
 * so the process can end with their code before `main` reaches its own exit.
 */
package mps.client.smartsdk.install;

import java.io.IOException;
import java.util.ArrayList;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

public class Main {
    public static void main(String[] args) {
		System.out.println("java main() start: " + System.currentTimeMillis());
        CommandLine commandLine = new CommandLine(args);
        // An invalid command line prints usage and exits with `InvalidArguments` before any device
        // connection is made.
        if (!commandLine.IsValid()) {
            System.out.println(commandLine.getUsageString());
            System.exit(ExitCode.InvalidArguments.getValue());
        }
        
        // This stays as the exit code if an action throws past its own handler, since the catch
        // below also sets `UnknownErrorOccurred`.
        int statusCode = ExitCode.UnknownErrorOccurred.getValue();
        try {
            AppTrustManager trustManager = new AppTrustManager();

            System.out.println("commandLine.getAction():" + commandLine.getAction());
            switch (commandLine.getAction())
            {
            case "certgen": {
                CertManager certGen = new CertManager(commandLine.getCertificates()); 
                // `certgen` never contacts a device; its exit code is whatever
                // `generateTrustCertData` returns.
                statusCode = certGen.generateTrustCertData();
            }
                break;
            case "install-servlet":
                statusCode = installServlet(commandLine, trustManager);
            break;
            case "install-apps":
                statusCode = installApplication(commandLine, trustManager);
                break;
            case "uninstall":
                statusCode = uninstallApplication(commandLine, trustManager);
            break;
            default:
                System.err.println("Invalid action specified. Failing installation.");
                statusCode = ExitCode.InvalidArguments.getValue();
                break;
            }
        } catch (Exception ex) {
            statusCode = ExitCode.UnknownErrorOccurred.getValue();
        }

        System.exit(statusCode);
    }

    /**
     * Returns `Success` after the servlet install and any reboot it asks for; any exception along
     * the way maps to `UnknownErrorOccurred`.
     */
    private static int installServlet(CommandLine commandLine, AppTrustManager trustManager) {
        try {
            DeviceManager device = new DeviceManager(
                commandLine.getIpOrHostname(), 
                commandLine.getRemoteInstallPassword(), 
                commandLine.getDeviceUsername(), 
                commandLine.getDevicePassword());

            ServletInstaller servletInstaller = new ServletInstaller(device);
            boolean rebootRequired = servletInstaller.install();
            if (rebootRequired) {
                servletInstaller.reboot();
            }

            return ExitCode.Success.getValue();
        } catch (Exception exception) {
            System.err.println("An error occurred while installing the servlet.  Failing installation.");
            exception.printStackTrace();
            return ExitCode.UnknownErrorOccurred.getValue();
        }
    }
    
    private static int installApplication(CommandLine commandLine, AppTrustManager trustManager) {
        try {
            DeviceManager device = new DeviceManager(
                commandLine.getIpOrHostname(), 
                commandLine.getRemoteInstallPassword(), 
                commandLine.getDeviceUsername(), 
                commandLine.getDevicePassword());

            RxspConfigurator spConfigurator = new RxspConfigurator(device, 
                commandLine.getIpOrHostname(), 
                commandLine.getDeviceUsername(), 
                commandLine.getDevicePassword(),                    
                trustManager.getTrustManager());

            // If RXSP cannot be woken, nothing is changed on the device, and the result is
            // `InstallAppFailed` rather than an exception.
            if (spConfigurator.ensureRxspIsAwake()) {
                // An empty array is passed on install, so the settings update receives no
                // installed-app information in this path.
                RicohJavaDeviceApp[] installedApps = new RicohJavaDeviceApp[0];
                
                // The settings change, followed by the one-minute wait, must finish before the
                // apps are installed.
                handleSpSettings(spConfigurator, true, commandLine.getWorkflow(), installedApps);

                // Install application
                CertManager certGen = new CertManager(commandLine.getCertificates());                
                ApplicationInstaller installer = new ApplicationInstaller(device, 
                    commandLine.getDeviceId(), commandLine.getSiteServiceUrl(), 
                    commandLine.getPullPrintUrl(), commandLine.getWorkflow(), 
                    commandLine.getJWTSecret(), certGen.getCertFiles(), commandLine.getNonExistUserLogin());
                installer.install(commandLine.getAppTarget());
                // `Success` is returned once `install` comes back, because its own failures either
                // exit the process or are only logged.
                return ExitCode.Success.getValue();
            }
            
            return ExitCode.InstallAppFailed.getValue();
        } catch (Exception e) {
            System.err.println("An error occurred while installing the application.  Failing installation.");
            e.printStackTrace();
            return ExitCode.UnknownErrorOccurred.getValue();
        }
    }
    
    private static int uninstallApplication(CommandLine commandLine, AppTrustManager trustManager) {
        // Declared outside the try so the uninstall step below can reuse the same device
        // connection.
        DeviceManager device = null;
        try {
            device = new DeviceManager(commandLine.getIpOrHostname(), 
                    commandLine.getRemoteInstallPassword(),
                    commandLine.getDeviceUsername(), 
                    commandLine.getDevicePassword());
        } catch (Exception e) {
            System.err.println("An error occurred while creating device.  Failing installation.");
            e.printStackTrace();
            return ExitCode.UnknownErrorOccurred.getValue();     
        }
        
        // Failures in this block, other than the `System.exit` calls inside, are logged, and the
        // uninstall still goes ahead.
        try {
			
            RxspConfigurator spConfigurator = new RxspConfigurator(device, 
                commandLine.getIpOrHostname(), 
                commandLine.getDeviceUsername(),
                commandLine.getDevicePassword(), 
                trustManager.getTrustManager());

            if (spConfigurator.ensureRxspIsAwake()) {
                RicohJavaDeviceApp[] installedApps = {};
                try {
                    installedApps = device.getInstalledApps();
                } catch (RxopException rxe) {
                    // An authentication error ends the process with `InvalidCredentials`; any
                    // other error ends it with `CouldNotGetDeviceAppInfo`, so the settings update
                    // runs only with a real list.
                    if (rxe.getStatusCode() == StatusCode.AUTHENTICATION_EXCEPTION) {
                        System.err.println("Device credentials were invalid.");
                        System.exit(ExitCode.InvalidCredentials.getValue());
                    }
                    System.err.println("Error getting device info.");
                    rxe.printStackTrace();
                    System.exit(ExitCode.CouldNotGetDeviceAppInfo.getValue());
                }
                handleSpSettings(spConfigurator, false, commandLine.getWorkflow(), installedApps);
            }
        } catch (Exception e) {
            System.err.println("Error encountered in unconfiguring SP modes.  Uninstallation will continue.");
            e.printStackTrace();
        }

        try {
            // Uninstalling uses only the device and the target, so the other settings are passed
            // as empty values. The constructor still queries the text zoom, but it falls back to
            // "100" if that fails.
            ApplicationInstaller installer = new ApplicationInstaller(device, "", "", "", "", "", new ArrayList<>(), "");
            installer.uninstall(commandLine.getAppTarget());
            return ExitCode.Success.getValue();
        } catch (Exception e) {
            System.err.println("An error occurred while uninstalling the application.  Failing installation.");
            e.printStackTrace();
            return ExitCode.UnknownErrorOccurred.getValue();
        }    
    }
	
    /**
     * Applies the install or uninstall settings for the workflow, then waits 60 seconds; an
     * interrupted wait is logged and the caller continues.
     */
    private static void handleSpSettings(RxspConfigurator spConfigurator, boolean isInstall, String workflow, RicohJavaDeviceApp[] installedApps) throws IOException, RxopException {
        spConfigurator.updateSPConfiguration(isInstall, workflow, installedApps);

        try {
            Thread.sleep(1000 * 60); // Sleep for 1 min.
        } catch (InterruptedException intex) {
            System.err.println("Interrupt when sleeping after setting SP modes. Will attempt to continue install");
            intex.printStackTrace();
        }
    }
}
