package dssl.client.screens.setup;

public interface TextAdjustedListener {
    /**
     * Reports the text size and line count chosen after adjusting text to fit.
     */
    void onTextAdjusted(float size, int lines);
}
