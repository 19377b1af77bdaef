package quran.tilawatequran.azkarsabahsaadelghamidi;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the response headers of a remote file. A server that names its stream in icy-name
 * gives that name as the text now playing and icy-br as the bitrate; other files have no
 * metadata.
 */
class HtmlFetchTask extends TrackInfoTask<String> {

    HtmlFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    StreamMetadata fetch(String uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Icy-MetaData", "1");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            String name = connection.getHeaderField("icy-name");
            if (name == null) {
                return StreamMetadata.empty();
            }
            String bitrate = connection.getHeaderField("icy-br");
            return new StreamMetadata(0, 1, 0, 0, 0,
                    bitrate != null ? Integer.parseInt(bitrate.trim()) : 0, name);
        } finally {
            connection.disconnect();
        }
    }
}
