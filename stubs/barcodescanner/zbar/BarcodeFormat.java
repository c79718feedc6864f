// Stand-in for the ZBar barcode scanner's formats (barcodescanner.zbar), which no registry serves
// in this package.
package barcodescanner.zbar;

public final class BarcodeFormat {

    public static final BarcodeFormat QRCODE = new BarcodeFormat();

    private BarcodeFormat() {
    }
}
