/*
 * Checks three pieces without a server: how ContactOperations writes a Calendar as text, how it
 * joins a shout-out and a show title into a status line, and how MisoFriend reads a friend whose
 * JSON fields are null. The operations object gets the Robolectric application and null as its
 * second argument, and these calls work with that.
 */
package org.tornerex.program.android.sync.miso;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactOperationsTest {

    ContactOperations operations = new ContactOperations(RuntimeEnvironment.getApplication(), null);

    String format(int year, int month, int day, int hour, int minute) {
        // calendar.set leaves the current seconds and milliseconds in place, which the format does
        // not show.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute);
        return operations.formatTimestamp(calendar);
    }

    @Test
    public void formatTimestamp() {
        // Expected form: unpadded hour, two-digit minutes, am or pm, full weekday, day with an
        // ordinal suffix, full month name and year.
        assertEquals("3:05pm Monday 21st March 2011", format(2011, Calendar.MARCH, 21, 15, 5));
        assertEquals("9:30am Saturday 1st January 2011", format(2011, Calendar.JANUARY, 1, 9, 30));
        assertEquals("11:59pm Wednesday 2nd February 2011", format(2011, Calendar.FEBRUARY, 2, 23, 59));
        assertEquals("10:10am Saturday 23rd April 2011", format(2011, Calendar.APRIL, 23, 10, 10));
        // 11, 12 and 13 take th even though they end in 1, 2 and 3.
        assertEquals("1:00am Wednesday 11th May 2011", format(2011, Calendar.MAY, 11, 1, 0));
        assertEquals("2:00pm Sunday 12th June 2011", format(2011, Calendar.JUNE, 12, 14, 0));
        assertEquals("4:45pm Wednesday 13th July 2011", format(2011, Calendar.JULY, 13, 16, 45));
        // 31 takes st, like 1 and 21.
        assertEquals("8:00am Wednesday 31st August 2011", format(2011, Calendar.AUGUST, 31, 8, 0));
        // noon and midnight are 12 on the 12-hour clock
        assertEquals("12:00pm Thursday 22nd December 2011", format(2011, Calendar.DECEMBER, 22, 12, 0));
        assertEquals("12:07am Friday 30th September 2011", format(2011, Calendar.SEPTEMBER, 30, 0, 7));
    }

    @Test
    public void buildShoutoutMessage() {
        // With both parts, the shout-out is quoted and followed by "while watching" and the title.
        assertEquals("'Great' while watching Lost", operations.buildShoutoutMessage("Great", "Lost"));
        // An empty or null shout-out gives a check-in line that names the title.
        assertEquals("Checked in at Lost", operations.buildShoutoutMessage("", "Lost"));
        assertEquals("Checked in at Lost", operations.buildShoutoutMessage(null, "Lost"));
        // With neither part a fixed message is returned.
        assertEquals("No shout-out yet", operations.buildShoutoutMessage(null, null));
        // An empty title gives the bare shout-out, without quotes.
        assertEquals("Great", operations.buildShoutoutMessage("Great", ""));
    }

    @Test
    public void friendWithJsonNulls() throws Exception {
        // Every optional field is a JSON null, including the nested facebook id.
        MisoFriend friend = new MisoFriend(new org.json.JSONObject("{\"id\":102,\"username\":\"bob\",\"full_name\":null,"
                + "\"url\":null,\"tagline\":null,\"profile_image_url\":null,\"twitter\":null,\"facebook\":{\"id\":null}}"));

        assertEquals(102L, friend.getUserID());
        assertEquals("bob", friend.getUsername());
        // JSON nulls have to come back as Java null, not as the text "null".
        assertEquals(null, friend.getRealName());
        assertEquals(null, friend.getWebsite());
        assertEquals(null, friend.getTagline());
        assertEquals(null, friend.getPhoto());
        assertEquals(null, friend.getTwitter());
        assertEquals(null, friend.getFacebook());

        // A check-in time that cannot be parsed leaves the time at 0 instead of throwing.
        friend.setCheckinTime("yesterday");
        assertEquals(0L, friend.getCheckinTime());
    }
}
