package name.solvetia.darkness;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Loaded by name in DarkUpdater.parseCommandLine when the base URL uses HTTPS, before the first
 * connection. The JVM's default key and trust managers are used, so the javax.net.ssl.* settings
 * still apply.
 */
public class ExpensiveSSLSetup {
  public ExpensiveSSLSetup() throws Exception {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, null, null);
    // Every HttpsURLConnection created after this uses the new factory; connections created
    // earlier keep their own.
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
  }
}
