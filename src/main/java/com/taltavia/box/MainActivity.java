package com.taltavia.box;

import com.facebook.react.ReactActivity;

/**
 * The React Native main screen.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        // Must match the component name the JavaScript bundle registers with AppRegistry.
        return "box";
    }
}
