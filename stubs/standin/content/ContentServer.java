// Stand-in for the app's content server, which holds the files that the app's data names by URL
// (online music, caption fonts, intro/outro templates, card pictures) and can't be reached here. It
// serves the files of a folder of this machine over HTTP on a loopback port: GET /NAME answers the
// folder's file NAME, 404 for a missing one, and counts the requests for each name. The app's data
// then names http://127.0.0.1:PORT/NAME.
package standin.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

public class ContentServer extends NanoHTTPD {
    private final File dir;
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    public ContentServer(File dir, int port) {
        super("127.0.0.1", port);
        this.dir = dir;
    }

    /** How many requests have named the file. */
    public int requests(String name) {
        return requests.getOrDefault(name, 0);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String name = session.getUri().substring(1);
        requests.merge(name, 1, Integer::sum);
        File file = new File(dir, name);
        try {
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(name), new FileInputStream(file),
                    file.length());
        } catch (FileNotFoundException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
    }
}
