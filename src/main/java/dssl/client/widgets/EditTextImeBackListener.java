/*
 * Listener that EditTextBackEvent calls with itself and its text on Back release.
 */
package dssl.client.widgets;

public interface EditTextImeBackListener {
	public abstract void onImeBack(EditTextBackEvent ctrl, String text);
    public abstract void onLosesFocus(EditTextBackEvent ctrl);
}
