package app.stream.tracking;

/**
 * How ReportManager reports; it has no settings here.
 */
public class ReportConfig {
}
