// Stand-in for the device maker's remote-install library (no registry serves it): an app installed on a printer.
package ricoh.rxop.rxinst;

public class RicohJavaDeviceApp {
    private final String _productId;

    RicohJavaDeviceApp(String productId) {
        _productId = productId;
    }

    public String getProductID() {
        return _productId;
    }
}
