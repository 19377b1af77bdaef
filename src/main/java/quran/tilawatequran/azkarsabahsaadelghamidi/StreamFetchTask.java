package quran.tilawatequran.azkarsabahsaadelghamidi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's server:
 * "current listeners,status,peak,max,unique listeners,bitrate,song".
 */
class StreamFetchTask extends TrackInfoTask<String> {

    /**
     * Told the stream link with a result code (negative on failure) and then the metadata,
     * which may be null.
     */
    interface Listener {
        void onStreamLinkResult(String streamLink, int result);

        void onMetadataFetched(StreamMetadata metadata);
    }

    StreamFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    StreamMetadata fetch(String streamUri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // The server answers with the stream itself unless the client looks like a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        StringBuilder page = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line);
            }
            reader.close();
        } finally {
            connection.disconnect();
        }
        // The song title may itself hold commas, so it takes the rest of the line.
        String[] fields = page.toString().replaceAll("<[^>]*>", "").split(",", 7);
        if (fields.length < 7) {
            throw new Exception("No stream status at " + connection.getURL());
        }
        return new StreamMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
                number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }
}
