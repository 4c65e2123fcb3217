package monterey.util;

import java.io.IOException;
import java.net.ServerSocket;

public class NetworkUtils {

    /**
     * True when a server socket can bind the port on all local addresses right now.
     */
    public static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
