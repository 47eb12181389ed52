package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the content server's cache bundles, {@code /v2/cache/<name>.zip}, that the app
 * downloads and unzips (FileUtils.downloadFileAndUnzip): the zip of the folder {@code cache/<name>}
 * beside the products file, made at each request, with the folder's files at its root; 404 for
 * a name with no folder.
 */
class CacheEndpoint implements HttpHandler {

    static final String PATH = "/v2/cache/";

    private final File folder;

    CacheEndpoint(File folder) {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length()).replaceAll("\\.zip$", "");
        File bundle = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !bundle.isDirectory()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            add(out, bundle, "");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, zip.size());
        try (OutputStream body = exchange.getResponseBody()) {
            zip.writeTo(body);
        }
    }

    private static void add(ZipOutputStream out, File directory, String prefix) throws IOException {
        File[] files = directory.listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                add(out, file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }
}
