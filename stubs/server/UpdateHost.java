// Stand-in for the vendor's update host: a JDK HTTPS file server on loopback, port 0, with a
// self-signed certificate for vendor.example made at run time by the JDK's keytool. It serves the
// files its caller names, with their Content-Length, and answers 404 for anything else.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateHost implements AutoCloseable {
  public static final String HOST = "vendor.example";
  private final HttpsServer https;
  private final X509Certificate cert;
  private final Map<String, Path> files = new ConcurrentHashMap<>();

  public UpdateHost() throws Exception {
    char[] pw = "update-host".toCharArray();
    File dir = Files.createTempDirectory("update-host").toFile();
    File ks = new File(dir, "host.p12");
    Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
        "-genkeypair", "-alias", "host", "-keyalg", "EC", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
        "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
        "-storepass", new String(pw), "-keypass", new String(pw)).redirectErrorStream(true).start();
    String log = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IOException("keytool failed: " + log);
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(ks)) { store.load(in, pw); }
    ks.delete();
    dir.delete();
    cert = (X509Certificate) store.getCertificate("host");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/", this::handle);
    https.start();
  }

  /** The self-signed certificate that a client must trust. */
  public X509Certificate certificate() { return cert; }

  /** Serves {@code file} at /{@code name}. */
  public void serve(String name, Path file) { files.put("/" + name, file); }

  /** https://vendor.example:PORT/name — the name must point at this machine (e.g. jdk.net.hosts.file). */
  public String url(String name) { return "https://" + HOST + ":" + https.getAddress().getPort() + "/" + name; }

  private void handle(HttpExchange ex) throws IOException {
    Path f = files.get(ex.getRequestURI().getPath());
    if (f == null || !Files.isRegularFile(f)) {
      ex.sendResponseHeaders(404, -1);
      ex.close();
      return;
    }
    ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
    long n = Files.size(f); // 0 would mean chunked to the JDK server; -1 is an empty body
    ex.sendResponseHeaders(200, n == 0 ? -1 : n);
    try (OutputStream os = ex.getResponseBody()) { Files.copy(f, os); }
  }

  @Override public void close() { https.stop(0); }
}
