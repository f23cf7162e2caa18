/*
 * An edit text that takes delete presses away from normal editing and reports them through a
 * public callback. onCreateInputConnection wraps the input method's connection. The wrapper
 * swallows delete key-downs and turns one-character backspaces sent as text edits into delete key
 * events, so key presses and text-style deletes both reach the same callback.
 */
package dranozo.sdk.ui.onboarding.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class CodeBoxEditText extends AppCompatEditText {
    public Callback callback;

    public CodeBoxEditText(Context context) {
        super(context);
    }

    public CodeBoxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CodeBoxEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        return new DeleteAwareInputConnection(connection, true);
    }

    private class DeleteAwareInputConnection extends InputConnectionWrapper {
        final CodeBoxEditText editText;

        public DeleteAwareInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
            this.editText = CodeBoxEditText.this;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the delete key-down is intercepted, and it is consumed even when no callback is
            // set; the key-up and all other keys pass through.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (editText.callback != null) editText.callback.deleteKeyPressed();
                return false;
            } else {
                return super.sendKeyEvent(event);
            }
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A backspace of exactly one character before the cursor is rerouted through
            // sendKeyEvent. The down event returns false, so the && stops there: the up event is
            // never sent and false is returned. Other lengths delete text normally.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    public interface Callback {
        void deleteKeyPressed();
    }
}
