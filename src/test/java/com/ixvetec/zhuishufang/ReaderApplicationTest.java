/*
 * Checks under Robolectric that the Application built from the manifest is this class and has
 * registered itself in onCreate.
 */
package com.ixvetec.zhuishufang;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderApplicationTest {
    @Test
    public void startsFromTheManifest() {
        assertSame(RuntimeEnvironment.getApplication(), ReaderApplication.getsInstance());
    }
}
