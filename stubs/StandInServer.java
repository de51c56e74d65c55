// Stand-in for the four outside servers that GUpdater talks to: the public-IP service, DtDNS, DynDNS and MyIP.
// It is not those services: it answers their routes just enough for the client to run on this machine,
// with the accounts in stubs/accounts, and keeps each host's current address in memory.
// Start (port 80 needs root): java stubs/StandInServer.java stubs/accounts
// and point the client's host names at it with -Djdk.net.hosts.file=stubs/hosts.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    private static final List<String[]> accounts = new ArrayList<>(); // type, host, login, password
    private static final Map<String, String> addresses = new HashMap<>(); // host -> current address

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/accounts")))
            if (!line.isBlank() && !line.startsWith("#"))
                accounts.add(line.trim().split("\\s+"));

        try (ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Stand-in listening on 127.0.0.1:80");
            while (true) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(3000); // a client that sends no request is dropped
                    handle(socket);
                } catch (IOException | RuntimeException e) {
                    System.out.println("Connection closed: " + e);
                }
            }
        }
    }

    private static void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        if (requestLine == null)
            return;
        String authorization = "";
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty())
            if (line.toLowerCase().startsWith("authorization: basic "))
                authorization = new String(Base64.getDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8);

        String target = requestLine.split(" ")[1];
        String path = target.split("\\?")[0];
        Map<String, String> query = new HashMap<>();
        if (target.contains("?"))
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }

        String date = "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)) + "\r\n";
        String host = "";
        String result;
        String response;

        switch (path) {
            case "/": // public-IP service: the caller's address
                result = socket.getInetAddress().getHostAddress();
                response = "HTTP/1.1 200 OK\r\n" + date + "Content-Type: text/plain\r\n"
                        + "Content-Length: " + result.length() + "\r\nConnection: close\r\n\r\n" + result;
                break;

            case "/api/autodns.cfm": // DtDNS: the message is on line 8, the date on line 2
                host = query.get("id");
                if (find("dtdns", host, null, query.get("pw"))) {
                    addresses.put(host, query.get("ip"));
                    result = "Host " + host + " now points to " + query.get("ip") + ".";
                    response = "HTTP/1.1 200 OK\r\nServer: stand-in\r\n" + date + "Connection: close\r\n"
                            + "Content-Type: text/html\r\n\r\n<html>\r\n<body>\r\n" + result + "\r\n</body>\r\n</html>\r\n";
                } else {
                    result = "refused";
                    response = "HTTP/1.1 403 Forbidden\r\n" + date + "Connection: close\r\n\r\n";
                }
                break;

            case "/nic/update": // DynDNS: the date on line 1, the result on the last line
                host = query.get("hostname");
                String[] credentials = authorization.split(":", 2);
                String password = credentials.length > 1 ? credentials[1] : "";
                String ip = query.get("myip");
                if (!find("dyndns", null, credentials[0], password))
                    result = "badauth";
                else if (!find("dyndns", host, credentials[0], password))
                    result = "nohost";
                else
                    result = (ip.equals(addresses.put(host, ip)) ? "nochg " : "good ") + ip;
                response = "HTTP/1.1 200 OK\r\n" + date + "Server: stand-in\r\nContent-Type: text/plain\r\n"
                        + "Connection: close\r\n\r\n" + result + "\r\n";
                break;

            case "/cgi-bin/cgi_updateip": // MyIP: the result code is the title, on line 7
                host = query.get("hostname") + "." + query.get("domainname");
                String login = query.get("accountname").replace(".myip.us", "");
                if (find("myip", host, login, query.get("password"))) {
                    addresses.put(host, query.get("ipaddress"));
                    result = "1015";
                } else {
                    result = "1012";
                }
                response = "HTTP/1.1 200 OK\r\n" + date + "Server: stand-in\r\nContent-Type: text/html\r\n"
                        + "Connection: close\r\n\r\n<HTML><HEAD>\r\n<TITLE>" + result + "</TITLE>\r\n"
                        + "</HEAD><BODY>" + result + "</BODY></HTML>\r\n";
                break;

            default:
                result = "not found";
                response = "HTTP/1.1 404 Not Found\r\n" + date + "Connection: close\r\n\r\n";
        }

        if (!path.equals("/"))
            System.out.println(path + " " + host + " -> " + result);
        socket.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
    }

    // Is there an account of this type that matches every field given (null matches any)?
    private static boolean find(String type, String host, String login, String password) {
        for (String[] account : accounts)
            if (account[0].equals(type) && (host == null || account[1].equals(host))
                    && (login == null || account[2].equals(login)) && account[3].equals(password))
                return true;
        return false;
    }
}
