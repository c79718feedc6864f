// Stand-in for the ZBar barcode scanner view (barcodescanner.zbar), which no registry serves in
// this package. A camera scanner is a device, so this is a plain view that says so: it has no
// camera to decode from and never hands a result to its handler by itself.
package barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        TextView text = new TextView(context);
        text.setText("No camera scanner");
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setFormats(List<BarcodeFormat> formats) {
    }

    public void setResultHandler(ResultHandler handler) {
    }

    public void startCamera() {
    }

    public void resumeCameraPreview(ResultHandler handler) {
    }

    public void stopCamera() {
    }
}
