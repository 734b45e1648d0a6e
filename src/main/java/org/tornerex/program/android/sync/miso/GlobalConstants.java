package org.tornerex.program.android.sync.miso;

public class GlobalConstants {

    /**
     * Account type and auth token type share the same string.
     */
    public final static String ACCOUNT_NAME = "Miso Account";

    public final static String ACCOUNT_TYPE = "org.tornerex.program.android.sync.miso";

    public final static String AUTHTOKEN_TYPE = "org.tornerex.program.android.sync.miso";

    /**
     * The OAuth consumer key and secret the service gave this app.
     */
    public final static String CONSUMER_KEY = "misosync-consumer-key";

    public final static String CONSUMER_SECRET = "misosync-consumer-secret";

    public final static String CALLBACK_URL = "http://callback.example";

    /**
     * In seconds: 60 minutes x 60 seconds = 3600.
     */
    public final static long DEFAULT_SYNC_INTERVAL = 3600L; // 60 minutes x 60 seconds = 3600 seconds

    /**
     * Prefix for custom data MIME types; the full type is this plus a suffix.
     */
    public final static String MIME_TYPE_PREFIX = "org.tornerex.program.android.sync.data.";

}
