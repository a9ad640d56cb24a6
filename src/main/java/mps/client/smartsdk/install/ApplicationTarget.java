/*
 * The three app sets that install and uninstall jobs act on.
 */
package mps.client.smartsdk.install;

/**
 * The app set to install or uninstall; the command line names it exactly as written here.
 */
public enum ApplicationTarget {
    Legacy,
    CommonClient,
    SecurePrintCAC
}
