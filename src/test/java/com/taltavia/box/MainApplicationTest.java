/*
 * Builds JsBridge from the test application, whose ReactNativeHost packages are asked for their
 * modules, and checks that the names DorneLio and SolviVel give the two module classes. A name
 * with no module gives null, which fails instanceof.
 */
package com.taltavia.box;

import static org.junit.Assert.assertTrue;

import com.dornelio.DorneLioModule;
import com.solvivel.SolviVelModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rnhost.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void theApplicationRegistersBothModulesByName() throws Exception {
        JsBridge js = new JsBridge(RuntimeEnvironment.getApplication());
        assertTrue(js.module("DorneLio") instanceof DorneLioModule);
        assertTrue(js.module("SolviVel") instanceof SolviVelModule);
    }
}
