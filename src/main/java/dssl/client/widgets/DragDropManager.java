/*
 * Drags a bitmap snapshot of a view around the activity window in a popup and reports to a
 * listener as the finger enters, leaves or is released over registered drop-zone views.
 * startDragging draws the source view into a bitmap with corner marks, shows it in a PopupWindow
 * at the view's position, saves the window's callback and installs its own. That callback runs
 * each touch event through checkDropZones, keeps the popup under the finger, and on up or cancel
 * dismisses the popup and restores the saved callback. The listener field doubles as the
 * active-drag flag and is cleared once a drop or cancel is reported.
 */
package dssl.client.widgets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;

import dssl.client.extensions.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DragDropManager {

    public interface DropZoneListener{
        void onDragZoneEntered(View v, Object item);
        void onDragZoneLeft(View v, Object item);
        void onDropped(View v, Object item);
        void onDragCancel(Object item);
    }

    private Activity mActivity;
    private DropZoneListener dropzonelistener = null;
    private PopupWindow popup;

    private List<View> dropzones;
    /**
     * Per-zone finger state kept in step with dropzones: 0 means the finger is outside the zone, 1
     * means it is inside and an enter event has been reported.
     */
    private Map<View, Integer> dropzonestates;

    /**
     * Payload of the current drag, passed unchanged to every listener call.
     */
    private Object item;
    private Paint stroke_paint = null;
    /**
     * Reused for each zone's bounds so the per-event loop allocates no rectangles.
     */
    private Rect rect;

    public DragDropManager(Activity activity){
        mActivity = activity;
        dropzones = new ArrayList<View>();
        dropzonestates = new HashMap<View, Integer>();
        rect = new Rect();
        stroke_paint = new Paint();
        stroke_paint.setStrokeWidth(3);
        stroke_paint.setStyle(Paint.Style.STROKE);
        stroke_paint.setColor(Color.WHITE);
    }

    /**
     * A newly added zone starts in state 0, so its first contact reports an enter.
     */
    public void addDropZone(View v){
        dropzones.add(v);
        dropzonestates.put(v, 0);
    }

    public void clearZones(){
        dropzones.clear();
        dropzonestates.clear();
    }

    public void clearZone(View v){
        dropzones.remove(v);
        dropzonestates.remove(v);
    }

    private void checkDropZones(MotionEvent event){
        int state = 0;
        int isOutsideScreen = 0;
        for(View v : dropzones){
            Point p = ViewUtils.getLocationInWindow(v);
            // The drawing rect is in the view's own coordinates, so it is shifted by the view's
            // location from ViewUtils.getLocationInWindow before it is compared with the event's
            // raw coordinates.
            v.getDrawingRect(rect);
            rect.offset(p.x, p.y);
            // if event contain in rect
            boolean contains = rect.contains((int)event.getRawX(), (int)event.getRawY());
            // Counts the zones that miss a release point, for the cancel test after the loop.
            if (!contains && event.getAction() == MotionEvent.ACTION_UP){
                isOutsideScreen++;
            }
            state = dropzonestates.get(v);
            switch (state) {
            case 0:
                if (contains){
                    dropzonelistener.onDragZoneEntered(v, item);
                    dropzonestates.put(v, 1);
                }
                break;
            // Inside a zone, a release reports a drop, resets that zone to 0 and clears the
            // listener, which ends the drag and skips the cancel check below.
            case 1:
                if (!contains) {
                    dropzonelistener.onDragZoneLeft(v, item);
                    dropzonestates.put(v, 0);
                }
                else if (dropzonelistener != null && contains && event.getAction() == MotionEvent.ACTION_UP) {
                    dropzonelistener.onDropped(v, item);
                    dropzonestates.put(v, 0);
                    dropzonelistener = null;
                }
                break;
            }
        }

        // With three zones and a release outside all of them, the count reaches 3 and the drag is
        // cancelled. With no zones registered, 0 equals 0, so the first event of any action
        // cancels the drag.
        if (isOutsideScreen == dropzones.size() && dropzonelistener != null){
            dropzonelistener.onDragCancel(item);
            dropzonelistener = null;
        }

    }

    /**
     * Window callback installed only while a drag runs; apart from touch handling its methods
     * return false or null or do nothing, and none forwards to the saved callback.
     */
    private Window.Callback callback = new Window.Callback() {

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) { return false; }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) { return false; }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // Zones are checked first so a drop or cancel is reported before the popup is
            // dismissed and the callback restored.
            checkDropZones(event);

            // On touch down the popup's top-left corner is placed at the finger.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                popup.update((int)event.getRawX(), (int)event.getRawY(), -1, -1);
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Centres the popup on the finger: a 200 by 100 popup with the finger at (500,
                // 400) moves to (400, 350); the -1 sizes keep the popup's current size.
                float new_x = event.getRawX() + (-1)*popup.getWidth()/2;
                // offset new x by half the popup width
                float new_y = event.getRawY() + (-1)*popup.getHeight()/2;
                // offset new y by half the popup height
                popup.update((int)new_x, (int)new_y, -1, -1);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL && dropzonelistener != null) {
                dropzonelistener.onDragCancel(item);
                dropzonelistener = null;
            }
            // Ends the gesture whether or not a drop or cancel was reported; after the saved
            // callback is back, this manager no longer sees window events.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                popup.dismiss();
                mActivity.getWindow().setCallback(callbackDefault);
            }


            return false;
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event){ return false; }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) { return false; }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) { return false; }

        @Override
        public View onCreatePanelView(int featureId) { return null;}

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) { return false; }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) { return false; }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) { return false; }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) { return false; }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {}

        @Override
        public void onContentChanged() {}

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {}

        @Override
        public void onAttachedToWindow() {}

        @Override
        public void onDetachedFromWindow() {}

        @Override
        public void onPanelClosed(int featureId, Menu menu) {}

        @Override
        public boolean onSearchRequested() { return false; }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) { return false; }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) { return null; }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type){ return null; }

        @Override
        public void onActionModeStarted(ActionMode mode){}

        @Override
        public void onActionModeFinished(ActionMode mode){}
    };

    /**
     * Window callback saved by startDragging and put back when the gesture ends.
     */
    private Window.Callback callbackDefault;

    /**
     * True from startDragging until a drop or cancel is reported.
     */
    public boolean isDragging(){
        return dropzonelistener != null;
    }

    /**
     * The popup is the source view's size times scale: a 300 by 200 view with scale 0.5 gives a
     * 150 by 100 popup, while the snapshot is first drawn at full size and then scaled down.
     */
    public void startDragging(View sourceview, Object item, DropZoneListener listener, float scale){

        dropzonelistener = listener;
        this.item = item;

        ImageView imageView = new ImageView(mActivity);

        int width = (int)(sourceview.getWidth()*scale);
        int height = (int)(sourceview.getHeight()*scale);
        imageView.measure(width, height);

        Bitmap bitmap = Bitmap.createBitmap(
                sourceview.getWidth(),
                sourceview.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        sourceview.draw(canvas);

        // Corner marks are a tenth of the shorter side, 20 pixels for a 300 by 200 view.
        float cornerStrokeLength = Math.min(0.1f*sourceview.getWidth(), 0.1f*sourceview.getHeight());

        canvas.drawLine(0, 0, cornerStrokeLength, 0, stroke_paint);
        canvas.drawLine(0, 0, 0, cornerStrokeLength, stroke_paint);

        canvas.drawLine(sourceview.getWidth(), 0, sourceview.getWidth()-cornerStrokeLength, 0, stroke_paint);
        // Right and bottom marks use width-1 and height-1 so they fall on the last pixel column
        // and row inside the bitmap.
        canvas.drawLine(sourceview.getWidth()-1, 0, sourceview.getWidth()-1, cornerStrokeLength, stroke_paint);

        canvas.drawLine(sourceview.getWidth()-1, sourceview.getHeight()-1, sourceview.getWidth()-cornerStrokeLength, sourceview.getHeight()-1, stroke_paint);
        canvas.drawLine(sourceview.getWidth()-1, sourceview.getHeight(), sourceview.getWidth()-1, sourceview.getHeight()-cornerStrokeLength, stroke_paint);

        canvas.drawLine(0, sourceview.getHeight()-1, cornerStrokeLength, sourceview.getHeight()-1, stroke_paint);
        canvas.drawLine(0, sourceview.getHeight(), 0, sourceview.getHeight()-cornerStrokeLength, stroke_paint);

        imageView.setBackgroundDrawable(new BitmapDrawable(sourceview.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, false)));
        // 220 of 255 leaves the dragged image slightly see-through.
        imageView.getBackground().setAlpha(220);
        popup = new PopupWindow(imageView, width, height);
        popup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        Point p = ViewUtils.getLocationInWindow(sourceview);
        popup.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, p.x, p.y);

        // The current callback must be saved before it is replaced, because the touch handler
        // restores it at the end of the gesture.
        callbackDefault = mActivity.getWindow().getCallback();
        mActivity.getWindow().setCallback(callback);

    }

}
