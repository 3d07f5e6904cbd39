// Stand-in (test classpath only): React Native's Arguments makes its maps in native code, which
// cannot load here; this Robolectric shadow hands out React Native's own JavaOnlyMap instead.
package rnhost;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        // Real Arguments returns a WritableNativeMap.
        return new JavaOnlyMap();
    }
}
