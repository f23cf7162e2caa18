package dranozo.example;

import android.app.Activity;
import android.os.Bundle;

import dranozo.sdk.DranoZo;

/**
 * The example game: the part a game plays. Its first Activity hands itself to the SDK.
 */
public class ExampleGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DranoZo.setup(this, () -> System.out.println("[example] volume changed: music "
                + DranoZo.getMusicVolume() + ", sound fx " + DranoZo.getSoundFxVolume()));
    }
}
