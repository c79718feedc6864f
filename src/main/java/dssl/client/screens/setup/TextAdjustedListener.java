package dssl.client.screens.setup;

public interface TextAdjustedListener {
    /**
     * Reports the text size chosen after adjusting text to fit, with the id of the view that
     * adjusted it.
     */
    void onTextAdjusted(float size, int viewId);
}
