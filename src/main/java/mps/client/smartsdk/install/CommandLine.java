/*
 * Parses the installer's arguments into the action, the device address, decoded credentials, app
 * target, service settings and certificate paths. The first argument picks a parser, and each
 * parser checks the argument count and fills fields. The result is kept as a single validity flag,
 * and the getters return the fields afterwards. Any exception during parsing, such as a bad index
 * or a bad target name, makes the whole command line invalid rather than escaping the constructor.
 */
package mps.client.smartsdk.install;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class CommandLine {
    /**
     * False whenever parsing returned false or threw; fields set before the failure keep their
     * values.
     */
    private boolean _isValid;

    private String _action;
    private String _deviceId;
    private String _deviceUsername;
    private String _devicePassword;
    private String _remoteInstallPassword;
    private String _ipAddress;
    private ApplicationTarget _appTarget;
    private String _siteServiceUrl;
    private String _pullPrintUrl;
    private String _workflow;
    private String _jwtSecret; // used for CAC installations
    private String _nonExistUserLogin;
    private ArrayList<String> _certificates;

    /**
     * Catching every exception here is what turns out-of-range argument indexes and decoding
     * errors into an invalid result.
     */
    public CommandLine(String[] args) {
        try {
            _isValid = ParseCommandLine(args);
        } catch (Exception ex) {
            _isValid = false;
        }
    }

    public boolean IsValid() {
        return _isValid;
    }

    public String getUsageString() {
        return
              "Usage: java -jar smartsdk-installer.jar <command>\n\n" +
              "where <command> is one of the following:\n\n" +
              "install-servlet <ip-address-or-hostname> <credential-string>\n" +
              "\tInstalls the RXSP servlet to the device.\n\n" +
              "install-apps <ip-address-or-hostname> <credential-string> <application-target> <device-id> <site-service-url> <pull-print-url> <workflow> [trustcert1, trustcert2, ...]\n" +
              "\tInstalls the authentication/pull print app(s) to the device.\n\n" +
              "uninstall <ip-address-or-hostname> <credential-string> <application-target>\n" +
              "\tUninstalls the authentication/pull print app(s) from the device.\n\n" +
              "certgen [trustcert1, trustcert2, ...]\n" + 
              "\tGenerates encoded certificates for use in a DALP file.\n\n" +
              "Arguments:\n" +
              "\tip-address-or-hostname = IP Address or hostname of the device to perform the operation on.\n" +
              "\tcredential-string = A string containing the administrator username, administrator password, and remote installation password--base64 encoded and colon separated. Ex: b64Username:b64Password:b64RemoteInstallPassword\n" +
              "\tapplication-target = The target application to install. Choices are: Legacy, CommonClient\n" +
              "\tdevice-id = ID of the device on which the operation is being performed.\n" +
              "\tsite-service-url = Base URL of the site service responsible for serving content to the device. Ex: https://my-site-service-url:4321/\n" +
              "\tpull-print-url = URL of the pull print application. Ex: https://pull-print.example/MfpPullPrintApp/ricoh/\n" +
              "\tworkflow = Workflow to configure for the device. Options: Card, UserPassword, Card_UserPassword\n" +              
              "\ttrustcert = Path to a certificate to tell the device to trust.\n";
    }
    
    public String getAction() {
        return _action;
    }

    public String getDeviceId() {
        return _deviceId;
    }
    
    public String getDeviceUsername() {
        return _deviceUsername;
    }

    public String getDevicePassword() {
        return _devicePassword;
    }

    public String getRemoteInstallPassword() {
        return _remoteInstallPassword;
    }
    
    public String getIpOrHostname() {
        return _ipAddress;
    }

    public ApplicationTarget getAppTarget() {
        return _appTarget;
    }
    
    public String getSiteServiceUrl() {
        return _siteServiceUrl;
    }

    public String getPullPrintUrl() {
        return _pullPrintUrl;
    }
    
    public String getWorkflow() {
        return _workflow;
    }

    public String getJWTSecret() {
        return _jwtSecret;
    }

    public String getNonExistUserLogin() {
        return _nonExistUserLogin;
    }    
    public List<String> getCertificates() {
        return _certificates;
    }
    
    /**
     * Takes every argument from `startingPoint` to the end, with no checks, so it always succeeds.
     * A start at or past the end gives an empty list, for example `parseCerts(args, 9)` with ten
     * arguments yields one path.
     */
    private boolean parseCerts(String[] args, int startingPoint) {
        _certificates = new ArrayList<>();
        for (int i = startingPoint; i < args.length; i++) {
            _certificates.add(args[i]);
        }
        return true;
    }
    
    private boolean parseCreds(String creds) {
        try {
            // Split on ':', so "dXNlcg==:cGFzcw==" gives two parts: the username and the password.
            // The missing third part leaves the remote-install password as "". A part that
            // contains ':' after decoding must stay base64-encoded to survive this split.
            String[] b64creds = creds.split(":");
            _deviceUsername = (b64creds.length > 0) ? new String (Base64.decodeBase64(b64creds[0].getBytes("utf-8"))) : "";
            _devicePassword = (b64creds.length > 1) ? new String (Base64.decodeBase64(b64creds[1].getBytes("utf-8"))) : "";
            _remoteInstallPassword = (b64creds.length > 2) ? new String (Base64.decodeBase64(b64creds[2].getBytes("utf-8"))) : "";
        } catch (Exception ex) {
            return false;
        }
        
        return true;
    }
    
    private boolean parseAppTarget(String appTarget) {
        try {
            // `valueOf` matches the enum constant name exactly and is case-sensitive, so "legacy"
            // fails. Both an unknown name and null end in the catch and return false.
            _appTarget = ApplicationTarget.valueOf(appTarget);
        } catch (Exception ex) {
            return false;
        }
        
        return true;
    }
    
    private boolean parseInstallApps(String[] args) {
        for (int i = 0; i < args.length; i++) {
            // Credentials and secret are not written to the log
            System.out.println("Command line input: " + ((i == 2 || i == 8) ? "****" : args[i]));
        }
        if (args.length > 7) {
            _ipAddress = args[1];
            _deviceId = args[4];
            _siteServiceUrl = args[5];
            _pullPrintUrl = args[6];

            // In CAC mode args[8] holds the JWT secret; otherwise it holds the non-existing user login.
           _workflow = args[7];
           if (_workflow.equalsIgnoreCase("CAC")) {
                // In this branch `_nonExistUserLogin` is left null, while the other branch sets
                // `_jwtSecret` to "" instead.
                _jwtSecret = args[8];
                // The `&&` chain stops at the first failure, so later fields such as the target or
                // certificates stay unset when credentials fail to decode.
                return parseCreds(args[2]) 
                    && parseAppTarget(args[3])
                    && parseCerts(args, 9);           
           } 
           else {
               _jwtSecret = "";
               _nonExistUserLogin = args[8];
               return parseCreds(args[2]) 
                    && parseAppTarget(args[3])
                    && parseCerts(args, 9);                  
           }
        }
        return false;
    }
    
    private boolean parseInstallServlet(String[] args) {
        // Exactly three arguments: the action, the host and the credential string; extra arguments
        // make the line invalid.
        if (args.length == 3) {
            _ipAddress = args[1];
            return parseCreds(args[2]);
        }
        
        return false;
    }
    
    private boolean parseUninstall(String[] args) {
        // Exactly four arguments; the app target must name an `ApplicationTarget` constant.
        if (args.length == 4) {
            _ipAddress = args[1];
            return parseCreds(args[2]) &&
                   parseAppTarget(args[3]);
        }
        
        return false;                
    }
    
    private boolean ParseCommandLine(String[] args) {
        boolean isValid = false;

        // A lone action with no further arguments is rejected here, so `certgen` needs at least
        // one certificate path.
        if (args.length > 1) {
            // Lowercasing lets "INSTALL-APPS" match, and `Main` switches on this lowercased value
            // as well.
            _action = args[0].toLowerCase();
            switch (_action) {
            case "certgen":
                isValid = parseCerts(args, 1);
                break;
            case "install-apps":
                isValid = parseInstallApps(args);
                break;
            case "install-servlet":
                isValid = parseInstallServlet(args);
                break;
            case "uninstall":
                isValid = parseUninstall(args);
            break;
            default:
                isValid = false;
                break;
            }
        }
        return isValid;
    }
}
