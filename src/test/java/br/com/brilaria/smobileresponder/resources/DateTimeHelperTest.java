/*
 * Checks DateTimeHelper's two conversions: DTS strings to and from text in the DateTimeFormat of
 * the signed-in configuration, and dates to and from ticks.
 */
package br.com.brilaria.smobileresponder.resources;

import br.com.brilaria.smobileresponder.dataContracts.configuration.MobileConfiguration;
import br.com.brilaria.smobileresponder.manager.ApplicationManager;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DateTimeHelperTest {
    @Test
    public void dtsIsShownAndStoredInTheConfiguredFormat() throws Exception {
        // Signing in with this configuration sets the display format that the conversions below
        // use.
        ApplicationManager.signIn("token", new MobileConfiguration(new JSONObject().put("DateTimeFormat", "dd/MM/yyyy HH:mm:ss")));

        assertEquals("10/05/2024 18:05:00", DateTimeHelper.localDTStoDateString("20240510180500ES"));
        assertEquals("20240510180500ES", DateTimeHelper.localDateStringToDTS("10/05/2024 18:05:00"));
        // Input that is too short for a DTS, empty, or missing the time part yields null instead
        // of throwing.
        assertNull(DateTimeHelper.localDTStoDate("2024"));
        assertNull(DateTimeHelper.localDTStoDateString(""));
        assertNull(DateTimeHelper.localDateStringToDTS("10/05/2024"));
    }

    @Test
    public void ticksCountHundredNanosecondsFromYearOne() {
        // 621355968000000000 ticks map to the Unix epoch, and one second adds 10,000,000 ticks, so
        // one tick is 100 ns. The round trip of now loses no milliseconds.
        assertEquals(0, DateTimeHelper.getDateFromTicks(621355968000000000L).getTime());
        assertEquals(621355968010000000L, DateTimeHelper.getDateTicks(new Date(1000)));
        Date now = new Date();
        assertEquals(now, DateTimeHelper.getDateFromTicks(DateTimeHelper.getDateTicks(now)));
    }
}
