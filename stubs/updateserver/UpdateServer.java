// Replacement for the update server (the origin that ApkUpdates asks): an HTTPS server on this
// machine that serves the files of one folder, under a certificate for the update host's name.
package updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
  private final HttpsServer server;

  /** Serves folder's files at https://<host>:port/<name>, with the key in a PKCS12 keystore. */
  public UpdateServer(File folder, File keyStore, char[] password, int port) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(keyStore)) {
      keys.load(input, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      File file = new File(folder, exchange.getRequestURI().getPath());
      if (!file.isFile() || !file.getParentFile().equals(folder)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
          Files.copy(file.toPath(), body);
        }
      }
      exchange.close();
    });
    server.start();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
