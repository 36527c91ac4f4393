/*
 * STAND-IN SCORE SERVER. This is not the game's server (that one is not part of this project and
 * is not rebuilt). It is a plain Java SE program that answers the requests the game's online mode
 * sends (unnamed.ConnectionHelper, unnamed.ServerApi, unnamed.ServerTask), so that mode can be
 * played and tested on this machine. Everything is kept in memory and lost when it stops.
 *
 * Start:  java -cp target/game-server.jar scoreserver.ScoreServer [port]     (default 8642)
 * It listens on 127.0.0.1 only. The game finds it through the JAD property
 *         SCORESERVERURL: http://127.0.0.1:8642/
 *
 * Wire format (Java DataOutput, big-endian; UTF = u2 length + modified UTF-8). Every request is
 * a POST whose body is: int version (1), UTF player name ("" if none), UTF language ("" or EN, FR,
 * IT, DE, ES), UTF command, then the command's arguments. The player is the name in the header.
 * Every reply is HTTP 200 with a body starting with int result; a malformed request gets HTTP 400.
 *
 *   M7Register      UTF name [, UTF password]  -> int r: 1 registered, 0 same name and password
 *                   again (log in), -1000 name taken, -1001 name empty or longer than 15,
 *                   -1002 name has a character that is not a letter, digit or '_',
 *                   -1003 password (when sent) empty, longer than 10 or not digits
 *   M7GetNickname   UTF key                    -> int r: 1 then UTF nickname (player registered,
 *                   key "nickname"), -40 player unknown (must register), 0 unknown key
 *   M7SubmitScore   int score, UTF a, UTF b    -> int r, UTF message: r = the player's rank
 *                   (1 = best) after keeping the player's best score; -1 without a player name.
 *                   The message is empty, so the game shows its own text.
 *   M7GetScores     int start, int count, UTF filter -> int r (1, or 0 if count < 1), then the
 *                   table: UTF filter, int number of ranked players, int the player's rank (0 if
 *                   not ranked), int the player's row in this table (-1 if absent), int n, then n x
 *                   {int rank, UTF name, int score, UTF ""}. start is a 0-based row; -1 = from the
 *                   player's own row (empty table when the player is not ranked).
 *   M7RateGame      int rating                 -> int r: 1 kept (rating 1..10), 0 refused
 *   M7RecommendGame                            -> int r: 1, then int 0 (an empty list of UTF)
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
    public static final int DEFAULT_PORT = 8642;

    private static HttpServer server;

    /** name -> password ("" when the client sent none). */
    private static Map<String, String> players = new HashMap<String, String>();
    /** The best score of each player, best first; equal scores keep the order they were reached. */
    private static List<Row> ranking = new ArrayList<Row>();
    private static List<String> ratings = new ArrayList<String>();
    private static List<String> recommendations = new ArrayList<String>();

    private static final class Row {
        final String name;
        int score;

        Row(String name, int score) {
            this.name = name;
            this.score = score;
        }
    }

    private ScoreServer() {
    }

    /**
     * Starts a fresh, empty server on 127.0.0.1:port (0 = any free port) and returns the port.
     */
    public static synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already running");
        }
        players = new HashMap<String, String>();
        ranking = new ArrayList<Row>();
        ratings = new ArrayList<String>();
        recommendations = new ArrayList<String>();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ScoreServer::handle);
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        port = start(port);
        System.out.println("Stand-in score server on http://127.0.0.1:" + port + "/");
        System.out.println("JAD property: SCORESERVERURL: http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] reply;
            try {
                reply = answer(readAll(exchange.getRequestBody()));
            } catch (IOException | RuntimeException e) {
                reply = null;
            }
            if (reply == null) {
                System.out.println("[scoreserver] bad request");
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream body = exchange.getResponseBody();
            body.write(reply);
            body.close();
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1) {
            bytes.write(chunk, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Returns the reply body, or null when the request is not understood. */
    private static synchronized byte[] answer(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        if (in.readInt() != 1) {
            return null;
        }
        String player = in.readUTF();
        String language = in.readUTF();
        String command = in.readUTF();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int result;
        if (command.equals("M7Register")) {
            String name = in.readUTF();
            // operator 3 sends no password: the body ends after the name
            String password = in.available() > 0 ? in.readUTF() : null;
            result = register(name, password);
            out.writeInt(result);
        } else if (command.equals("M7GetNickname")) {
            String key = in.readUTF();
            if (!key.equals("nickname")) {
                result = 0;
                out.writeInt(result);
            } else if (player.length() > 0 && players.containsKey(player)) {
                result = 1;
                out.writeInt(result);
                out.writeUTF(player);
            } else {
                result = -40;
                out.writeInt(result);
            }
        } else if (command.equals("M7SubmitScore")) {
            int score = in.readInt();
            in.readUTF();
            in.readUTF();
            result = submit(player, score);
            out.writeInt(result);
            out.writeUTF("");
        } else if (command.equals("M7GetScores")) {
            int start = in.readInt();
            int count = in.readInt();
            String filter = in.readUTF();
            result = count < 1 ? 0 : 1;
            out.writeInt(result);
            if (result > 0) {
                writeTable(out, player, start, count, filter);
            }
        } else if (command.equals("M7RateGame")) {
            int rating = in.readInt();
            result = (rating >= 1 && rating <= 10) ? 1 : 0;
            if (result > 0) {
                ratings.add(player + ":" + rating);
            }
            out.writeInt(result);
        } else if (command.equals("M7RecommendGame")) {
            recommendations.add(player);
            result = 1;
            out.writeInt(result);
            out.writeInt(0);
        } else {
            return null;
        }
        System.out.println("[scoreserver] " + command + " player=\"" + player + "\" lang=\"" + language
                + "\" -> " + result);
        out.flush();
        return bytes.toByteArray();
    }

    private static int register(String name, String password) {
        if (name.length() < 1 || name.length() > 15) {
            return -1001;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return -1002;
            }
        }
        if (password != null) {
            if (password.length() < 1 || password.length() > 10) {
                return -1003;
            }
            for (int i = 0; i < password.length(); i++) {
                if (password.charAt(i) < '0' || password.charAt(i) > '9') {
                    return -1003;
                }
            }
        }
        String stored = players.get(name);
        if (stored != null) {
            // the same name and password again is a log-in; a name without password cannot be reclaimed
            return (password != null && password.equals(stored)) ? 0 : -1000;
        }
        players.put(name, password == null ? "" : password);
        return 1;
    }

    private static int submit(String player, int score) {
        if (player.length() == 0) {
            return -1;
        }
        int index = indexOf(player);
        Row row;
        if (index < 0) {
            row = new Row(player, score);
            ranking.add(row);
            index = ranking.size() - 1;
        } else {
            row = ranking.get(index);
            if (score <= row.score) {
                return index + 1;
            }
            row.score = score;
        }
        // move the row up past every lower score
        ranking.remove(index);
        while (index > 0 && ranking.get(index - 1).score < row.score) {
            index--;
        }
        ranking.add(index, row);
        return index + 1;
    }

    private static int indexOf(String player) {
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).name.equals(player)) {
                return i;
            }
        }
        return -1;
    }

    private static void writeTable(DataOutputStream out, String player, int start, int count, String filter)
            throws IOException {
        int own = player.length() > 0 ? indexOf(player) : -1;
        int first = start == -1 ? (own < 0 ? ranking.size() : own) : Math.max(start, 0);
        int last = (int) Math.min((long) first + count, ranking.size());
        out.writeUTF(filter);
        out.writeInt(ranking.size());
        out.writeInt(own + 1);
        out.writeInt(own >= first && own < last ? own - first : -1);
        out.writeInt(Math.max(last - first, 0));
        for (int i = first; i < last; i++) {
            Row row = ranking.get(i);
            out.writeInt(i + 1);
            out.writeUTF(row.name);
            out.writeInt(row.score);
            out.writeUTF("");
        }
    }
}
