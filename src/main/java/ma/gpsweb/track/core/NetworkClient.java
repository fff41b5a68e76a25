package ma.gpsweb.track.core;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkClient {
    /**
     * Milliseconds: 5 s to connect, 40 s to read.
     */
    static int connectTimeout = 5000, readTimeout = 40000;

    /**
     * Reads the response from the input stream and return it as a string.
     */
    public static String readStream(InputStream in) throws IOException {
        // Lines are rejoined with "\n" and the final newline is dropped. For example, "a\r\nb\n"
        // becomes "a\nb", and an empty stream gives "".
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = "";
        String result = "";
        while((line = reader.readLine()) != null) {
            result += line + "\n";
        }; in.close();
        return ("".equals(result)?result:result.substring(0, result.length() -1));
    }

    /**
     * Sends request the server and returns the response
     * @param request Request string
     */
    public static String postRequest(String request) {
        URL url;
        String response = null;
        String cred = null;

        try {
            url = new URL(AppConstants.serverUrl);

            // Getting http connection object.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("User-Agent", "");
            // The credentials are encoded again on every request.
            cred = Base64Encoder.encodeCredentials(AppConstants.apiUser, AppConstants.apiPassword);
            connection.setRequestProperty("Authorization", "Basic " + cred);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            connection.setRequestMethod("POST");

            // Postting request over http connection.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.connect();
            DataOutputStream request_stream = new DataOutputStream(connection.getOutputStream());
            // The JSON body is sent as UTF-8.
            request_stream.write(request.getBytes("UTF-8"));
            request_stream.flush();

            // Releasing resources
            request_stream.close();

            // Reading response from server.
            InputStream in = connection.getInputStream();

            // If opened an input stream then reading data from it.
            if (in != null)
                response = readStream(in);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return response;
    }
}
