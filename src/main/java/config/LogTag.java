package config;

/**
 * Tag of every log line the app writes.
 */
public abstract class LogTag {
    public static final String tag = "tMojis";
}
