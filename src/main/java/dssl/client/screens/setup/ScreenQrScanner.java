/*
 * Turns the screen into a camera scanner restricted to QR codes and accepts only codes matching
 * QR_REGEX. A match is stored in MainActivity.qr_answer and the screen navigates back. A mismatch
 * shows a toast and scanning resumes. onCreateView builds the scanner and compiles the pattern,
 * onResume starts the camera and onPause stops it.
 */
package dssl.client.screens.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import barcodescanner.zbar.BarcodeFormat;
import barcodescanner.zbar.Result;
import barcodescanner.zbar.ZBarScannerView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.NestedScreen;
import dssl.client.screens.Screen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScreenQrScanner extends NestedScreen implements ZBarScannerView.ResultHandler {
    /**
     * Two runs of non-whitespace separated by one whitespace character or underscore: "ABC123
     * key9" and "ABC123_key9" match, while "ABC123" and "a b c" do not.
     */
    public static final String QR_REGEX = "^\\S+[\\s_]\\S+$";

    private ZBarScannerView mScannerView;
    private List<BarcodeFormat> formatWhiteList = new ArrayList<BarcodeFormat>() {{
                add(BarcodeFormat.QRCODE);
            }
    };
    private Pattern goodQrPattern;

    public ScreenQrScanner() {
        super();

        setSectionId(R.layout.dummy_camera_layout);
        addFlag(Screen.ScreenFlag.TRANSPARENT_NAVIGATION_BAR);
        addFlag(Screen.ScreenFlag.NO_BOTTOM_BAR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is discarded; the scanner view becomes the screen's content.
        super.onCreateView(inflater, container, savedInstanceState);
        mScannerView = new ZBarScannerView(getActivity());
        mScannerView.setFormats(this.formatWhiteList);
        this.goodQrPattern = Pattern.compile(QR_REGEX);
        return mScannerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        String answer = rawResult.getContents();
        Matcher goodMatcher = this.goodQrPattern.matcher(answer);
        if (!goodMatcher.find()) {
            String hint = getResources().getString(R.string.bad_qr_image);
            Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();
            // Re-arms scanning with this handler after a rejected code so the user can try
            // another.
            mScannerView.resumeCameraPreview(this);
        } else {
            MainActivity mainActivity = (MainActivity) requireActivity();
            // Because of the ^ and $ anchors, group(0) is the entire scanned text.
            mainActivity.qr_answer = goodMatcher.group(0);
            getNavigation().contentNavigateBack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; onResume starts it again.
        mScannerView.stopCamera();
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.airlink_qr_hint_title);
    }
}
