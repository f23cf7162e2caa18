/*
 * Inflates the login layout into itself from every constructor and adds nothing more: init only
 * logs, inflates and calls clear, and clear and update are empty.
 */
package dranozo.sdk.ui.gateslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import dranozo.sdk.R;
import dranozo.sdk.utilities.Log;

@SuppressWarnings("unused")
public class GateLoginPage extends RelativeLayout {
    private static final Log log = new Log("GateLoginPage");

    public GateLoginPage(Context context) {
        super(context);
        init();
    }

    public GateLoginPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GateLoginPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        log.info("init");
        inflate(getContext(), R.layout.gc_gate_login, this);
        clear();
        log.info("initialized");
    }

    /**
     * Empty, but init still calls it after inflating, so any code added here runs during
     * construction.
     */
    public void clear() {

    }

    public void update() {

    }
}
