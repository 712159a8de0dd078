/*
 * Starts the application under Robolectric and checks three things: the app object is
 * UltimaApplication, Fresco was initialised during start-up, and with nothing bought the PRO
 * version stays off.
 */
package ru.vellanix.apps.ultima;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UltimaApplicationTest {

    @Test
    public void startsWithFrescoAndWithoutProForAnUnpaidUser() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UltimaApplication);
        assertTrue(Fresco.hasBeenInitialized());
        assertFalse(UltimaApplication.getPurchaseController().isPROVersionEnabled());
    }
}
