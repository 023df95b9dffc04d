package app.stream.tracking;

/**
 * How ReportManager reports: the log tag its lines go to, and whether it reports at all.
 */
public class ReportConfig {
    public String tag = "ByteStreamingSDK";
    public boolean enabled = true;
}
