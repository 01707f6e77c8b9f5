// Stand-in for the Darkness modpack's update server, which these machines lack: it serves the
// files under a root folder to the updater. Not part of the updater.
//   GET <path>          the file <root>/<path>; 404 when there is none
//   POST checksums.cgi  body: paths, one a line; reply: each file's 32-byte SHA-256, in order
//   POST sizes.cgi      the same request; reply: each file's size in decimal, one a line
// Start: java stubs/UpdateServer.java <root folder> <port>   (port 0 picks a free one)
// It serves HTTPS instead with a PKCS12 keystore and its password as two more arguments.
// It prints the base URL it serves.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
  public static void main(String[] args) throws Exception {
    File root = new File(args[0]);
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(),
                                                      Integer.parseInt(args[1]));
    HttpServer server;
    if(args.length >= 4) {
      char[] password = args[3].toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(new FileInputStream(args[2]), password);
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      HttpsServer httpsServer = HttpsServer.create(address, 0);
      httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
      server = httpsServer;
    }
    else server = HttpServer.create(address, 0);
    server.createContext("/", exchange -> {
      try {
        handle(root, exchange);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println((args.length >= 4 ? "https" : "http")+"://localhost:"+server.getAddress().getPort()+"/");
  }
  static void handle(File root, HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath().substring(1);
    if(exchange.getRequestMethod().equals("POST")
       && (path.equals("checksums.cgi") || path.equals("sizes.cgi"))) {
      BufferedReader body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(),
                                                                     StandardCharsets.UTF_8));
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      String line;
      while((line = body.readLine()) != null) {
        File file = new File(root, line);
        if(!file.isFile()) {
          exchange.sendResponseHeaders(404, -1);
          return;
        }
        if(path.equals("sizes.cgi")) {
          reply.write((file.length()+"\n").getBytes(StandardCharsets.UTF_8));
        }
        else {
          MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
          DigestInputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), sha256);
          in.transferTo(OutputStream.nullOutputStream());
          in.close();
          reply.write(sha256.digest());
        }
      }
      // -1 sends Content-Length 0; 0 would mean a chunked reply.
      exchange.sendResponseHeaders(200, reply.size() == 0 ? -1 : reply.size());
      reply.writeTo(exchange.getResponseBody());
    }
    else {
      File file = new File(root, path);
      if(!file.isFile()) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
      Files.copy(file.toPath(), exchange.getResponseBody());
    }
  }
}
