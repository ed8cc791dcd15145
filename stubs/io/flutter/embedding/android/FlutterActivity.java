// Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves. It draws
// nothing: onCreate creates the engine and lets the subclass configure its channels.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine whose messenger carries the Dart side's calls; null before onCreate. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
