/*
 * fromHtml returns null for any body it cannot read, while empty() returns a separate all-zero
 * instance, so null and EMPTY mean different things to callers.
 */
package com.ixlerel.dev484806.app739344;

/**
 * The figures of a SHOUTcast-style status page (7.html).
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String description;

    private StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * The one shared "no metadata" instance; callers compare with it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The stream's current song title.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Reads the line "currentlisteners,status,peak,max,unique,bitrate,songtitle", with or without
     * the surrounding HTML tags. Null when the body is not such a line.
     */
    public static StreamMetadata fromHtml(String html) {
        if (html == null) {
            return null;
        }
        // Tags are stripped, then the split stops at seven fields so commas in the title stay:
        // "<body>3,1,9,50,4,128,Band, Song</body>" gives the title "Band, Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas, as in an empty body, means the text is not a status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
