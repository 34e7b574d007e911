/*
 * Runs under Robolectric to check that HackLog's tip methods each log their own number, in call
 * order, as a verbose entry under the tag "SRX", and that CrashHelp.isApkDebugable answers false
 * in this setup.
 */
package net.selvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HackLogTest {

	@Test
	public void tipLogsItsNumberVerboseUnderSrx() {
		HackLog.tip7();
		HackLog.tip49();

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SRX");
		assertEquals(2, logs.size());
		assertEquals("7", logs.get(0).msg);
		assertEquals("49", logs.get(1).msg);
		assertEquals(Log.VERBOSE, logs.get(0).type);
	}

	@Test
	public void apkIsNotDebuggableWithoutContext() {
		assertFalse(CrashHelp.isApkDebugable());
	}
}
