/*
 * Stand-in for an OpenTSDB server, which needs HBase and can't be had here: not OpenTSDB's code.
 * As the real one does, it serves one port: a connection whose first line is an HTTP request gets
 * /q answered (ascii output only), any other is read as telnet-style commands, of which only
 * "put <metric> <seconds> <value> <tag=value>..." is kept, in memory.
 * Start: java -cp <stubs/opentsdb/target/classes> opentsdb.standin.TsdbServer <port>
 */
package opentsdb.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TsdbServer {

    private static class Point {
        String metric;
        long timestamp;
        double value;
        Map<String, String> tags = new TreeMap<>();
    }

    private final ServerSocket serverSocket;
    private final List<Point> points = new ArrayList<>();

    public TsdbServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        TsdbServer server = new TsdbServer(Integer.parseInt(args[0]));
        System.out.println("Stand-in OpenTSDB listening on port " + server.getPort());
        server.start();
    }

    /** Accepts connections on a daemon thread, each served on a thread of its own. */
    public TsdbServer start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread t = new Thread(() -> serve(socket), "tsdb-connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "tsdb-acceptor");
        acceptor.start();
        return this;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String line = in.readLine();
            if (line != null && line.matches("[A-Z]+ \\S+ HTTP/1\\.[01]")) {
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    // headers are not needed
                }
                http(line.split(" ")[1], out);
                return;
            }
            for (; line != null; line = in.readLine()) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("put")) {
                    String error = put(f);
                    if (error != null) {
                        out.write(("put: " + error + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                } else if (!f[0].isEmpty()) {
                    out.write(("unknown command: " + f[0] + ".  Try `help'.\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // the peer went away
        }
    }

    private String put(String[] f) {
        if (f.length < 5) {
            return "illegal argument: not enough arguments (need least 4, got " + (f.length - 1) + ")";
        }
        Point p = new Point();
        try {
            p.metric = f[1];
            p.timestamp = Long.parseLong(f[2]);
            p.value = Double.parseDouble(f[3]);
        } catch (NumberFormatException e) {
            return "invalid value: " + e.getMessage();
        }
        for (int i = 4; i < f.length; i++) {
            String[] kv = f[i].split("=", 2);
            if (kv.length != 2) {
                return "invalid tag: " + f[i];
            }
            p.tags.put(kv[0], kv[1]);
        }
        synchronized (points) {
            points.add(p);
        }
        return null;
    }

    private void http(String target, OutputStream out) throws IOException {
        int status = 200;
        String body;
        Map<String, String> params = new HashMap<>();
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        if (target.contains("?")) {
            for (String kv : target.substring(target.indexOf('?') + 1).split("&")) {
                String[] p = kv.split("=", 2);
                params.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
        }
        try {
            if (!path.equals("/q") || !params.containsKey("m") || !params.containsKey("start")) {
                throw new IllegalArgumentException("only /q?start=..&m=..&ascii is served");
            }
            body = query(params);
        } catch (IllegalArgumentException | ParseException e) {
            status = 400;
            body = e.getMessage() + "\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request") + "\r\nContent-Type: text/plain\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /**
     * m=aggregator:metric{tag=value,...}: the points of the metric between start and end
     * (yyyy/MM/dd-HH:mm:ss, this server's zone) whose tags include the query's, one line per
     * timestamp with the aggregate and the tags all those points share.
     */
    private String query(Map<String, String> params) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
        long start = df.parse(params.get("start")).getTime() / 1000;
        long end = params.containsKey("end") ? df.parse(params.get("end")).getTime() / 1000 : Long.MAX_VALUE;
        String m = params.get("m");
        String aggregator = m.substring(0, m.indexOf(':'));
        String metric = m.substring(m.indexOf(':') + 1, m.contains("{") ? m.indexOf('{') : m.length());
        Map<String, String> wanted = new HashMap<>();
        if (m.contains("{")) {
            for (String kv : m.substring(m.indexOf('{') + 1, m.lastIndexOf('}')).split(",")) {
                if (!kv.isEmpty()) {
                    wanted.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                }
            }
        }
        Map<Long, List<Point>> byTime = new TreeMap<>();
        synchronized (points) {
            for (Point p : points) {
                if (p.metric.equals(metric) && p.timestamp >= start && p.timestamp <= end
                        && p.tags.entrySet().containsAll(wanted.entrySet())) {
                    byTime.computeIfAbsent(p.timestamp, k -> new ArrayList<>()).add(p);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long, List<Point>> e : byTime.entrySet()) {
            double sum = 0;
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            // With no query parameter other than m, start and end read, any output format asked
            // for still gets this ascii form.
            Map<String, String> shared = new TreeMap<>(e.getValue().get(0).tags);
            for (Point p : e.getValue()) {
                sum += p.value;
                min = Math.min(min, p.value);
                max = Math.max(max, p.value);
                shared.entrySet().retainAll(p.tags.entrySet());
            }
            double value;
            switch (aggregator) {
            case "sum":
                value = sum;
                break;
            case "avg":
                value = sum / e.getValue().size();
                break;
            case "min":
                value = min;
                break;
            case "max":
                value = max;
                break;
            default:
                throw new IllegalArgumentException("No such name for 'aggregator': '" + aggregator + "'");
            }
            sb.append(metric).append(' ').append(e.getKey()).append(' ')
                    .append(value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value));
            for (Map.Entry<String, String> tag : shared.entrySet()) {
                sb.append(' ').append(tag.getKey()).append('=').append(tag.getValue());
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
