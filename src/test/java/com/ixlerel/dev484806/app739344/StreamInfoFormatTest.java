package com.ixlerel.dev484806.app739344;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StreamInfoFormatTest {

    @Test
    public void timeFormatterShowsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("62:03", TimeFormatter.format(3723000));
    }

    @Test
    public void statusPageLineIsParsed() {
        StreamMetadata md = StreamMetadata.fromHtml(
                "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>\n");
        assertEquals(12, md.currentListeners);
        assertEquals(1, md.online);
        assertEquals(40, md.peakListeners);
        assertEquals(100, md.maxListeners);
        assertEquals(9, md.uniqueListeners);
        assertEquals(128, md.bitrate);
        assertEquals("Artist - Song, Part 2", md.getDescription());
        assertEquals("", StreamMetadata.fromHtml("0,0,0,32,0,64,").getDescription());
    }

    @Test
    public void otherPagesGiveNull() {
        assertNull(StreamMetadata.fromHtml("<html><body>Not Found</body></html>"));
        assertNull(StreamMetadata.fromHtml("a,b,c,d,e,f,g"));
        assertNull(StreamMetadata.fromHtml(null));
    }
}
