package com.taltavia.box;

import android.app.Application;

import com.dornelio.DorneLioPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.solvivel.SolviVelPackage;

import java.util.Arrays;
import java.util.List;

/**
 * Hosts React Native and registers the two native modules with it. React Native loads its native
 * libraries itself when the main screen starts.
 */
public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support off, so the app runs its bundled JavaScript and never a dev
            // server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Tests read this list by reflection, so a package left out here is missing there as
            // well.
            return Arrays.asList(new MainReactPackage(), new DorneLioPackage(), new SolviVelPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
