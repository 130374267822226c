package bst;

import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends print text to a network printer. init() sets the printer; request() returns "" once the
 * text was delivered, else the failure's text.
 */
public class TcpClient {
    private static TcpClient instance;
    private String ip;
    private int port;

    public static synchronized TcpClient getInstance() {
        if (instance == null) {
            instance = new TcpClient();
        }
        return instance;
    }

    public void init(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String request(String text) {
        try (Socket socket = new Socket(ip, port)) {
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes("GBK"));
            out.flush();
            return "";
        } catch (Exception e) {
            return e.toString();
        }
    }
}
