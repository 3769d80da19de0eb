package hob.rdp.clipboard;

/** The display sizes offered for a session, each as "width x height". */
public final class DisplayModes {
    public static final String[] resolutions = {"640 x 480", "800 x 600", "1024 x 768", "1152 x 864", "1280 x 720", "1280 x 1024", "1366 x 768", "1600 x 1200", "1920 x 1080"};

    private DisplayModes() {
    }

    /** "1024 x 768" gives {1024, 768}. */
    public static int[] parseResolution(String resolution) {
        int x = resolution.indexOf('x');
        return new int[]{Integer.parseInt(resolution.substring(0, x).trim()), Integer.parseInt(resolution.substring(x + 1).trim())};
    }
}
