// Stand-in for ZoomLayout's ZoomApi (com.otaliastudios:zoomlayout), in the older form that the app
// was written for; the served 1.9.0 does not fit. Zoom is relative to the zoom that fits the content
// to the view ("real zoom" is the plain scale); a zoom limit's type is 0 for zoom, 1 for real zoom.
// Pan is the content's offset, in content units.
package com.otaliastudios.zoom;

public interface ZoomApi {

    float getMaxZoom();

    float getMinZoom();

    void setOverScrollHorizontal(boolean overScroll);

    void setOverScrollVertical(boolean overScroll);

    void setHorizontalPanEnabled(boolean enabled);

    void setVerticalPanEnabled(boolean enabled);

    void setOverPinchable(boolean overPinchable);

    void setZoomEnabled(boolean enabled);

    void setDoubleTapZoomEnabled(boolean enabled);

    /** transformation: 0 fits the content inside the view, 1 makes it cover the view, 2 keeps its size. */
    void setTransformation(int transformation, int gravity);

    void moveTo(float zoom, float x, float y, boolean animate);

    void panTo(float x, float y, boolean animate);

    void panBy(float dx, float dy, boolean animate);

    void zoomTo(float zoom, boolean animate);

    void zoomBy(float zoomFactor, boolean animate);

    void zoomIn();

    void zoomOut();

    void realZoomTo(float realZoom, boolean animate);

    void setMaxZoom(float maxZoom, int type);

    void setMinZoom(float minZoom, int type);

    boolean isZoomedOut();

    float getZoom();

    float getRealZoom();

    float getPanX();

    float getPanY();
}
