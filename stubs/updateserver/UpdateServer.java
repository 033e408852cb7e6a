// A stand-in for the app's update server, for this project's tests and runs.
// It serves the files of one folder (the "version" file and the package it names) over HTTP on localhost.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer
{
    private final File folder;
    private final HttpServer server;

    /**
     * Serves folder on localhost at port; port 0 takes a free one (see getPort).
     */
    public UpdateServer(File folder, int port) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                serve(exchange);
            }
        });
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(folder, name);
        if (name.length() == 0 || !file.isFile() || !"GET".equals(exchange.getRequestMethod()))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * java stubs/updateserver/UpdateServer.java [port] [folder]: port 8765 and this folder unless given.
     */
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/updateserver");
        UpdateServer server = new UpdateServer(folder, port);
        server.start();
        System.out.println("Update server: http://localhost:" + server.getPort() + "/ serving " + folder.getAbsolutePath());
    }
}
