// Stand-in for the game's server, not the real one: answers RemoteApi's M7... commands over HTTP
// on loopback from a small in-memory list of games and the reports it was sent.
// Start: java stubs/GameServer.java PORT [NICKNAME]
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class GameServer {

    // id, name, category, download id, content
    static final String[][] GAMES = {
        {"1", "Snake", "arcade", "snake-1", "SNAKE-CONTENT-0123456789"},
        {"2", "Space Snake", "shooter", "space-2", "SPACE-CONTENT-abcdefghij"},
        {"3", "Chess", "board", "chess-3", "CHESS-CONTENT-9876543210"},
    };

    static final Map<String, StringBuilder> reports = new HashMap<>();

    static String nickname = "player";

    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            nickname = args[1];
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            in.readInt(); // the request's header
            answer(in.readUTF(), in, new DataOutputStream(answer));
            exchange.sendResponseHeaders(200, answer.size());
            exchange.getResponseBody().write(answer.toByteArray());
            exchange.close();
        });
        server.start();
        System.out.println("Game server stand-in on http://localhost:" + args[0] + "/game");
    }

    static synchronized void answer(String command, DataInputStream in, DataOutputStream out) throws IOException {
        switch (command) {
            case "M7QueryValue":
                if (in.readUTF().equals("nickname")) {
                    out.writeInt(1);
                    out.writeUTF(nickname);
                } else {
                    out.writeInt(0);
                }
                break;
            case "M7Search": {
                String keyword = in.readUTF(), category = in.readUTF();
                StringBuilder found = new StringBuilder();
                for (String[] game : GAMES) {
                    if (game[1].contains(keyword) && (category.isEmpty() || game[2].equals(category))) {
                        found.append(found.length() > 0 ? "\n" : "").append(game[1]);
                    }
                }
                out.writeInt(found.length() > 0 ? 1 : 0);
                out.writeUTF(found.length() > 0 ? found.toString() : "No game matches " + keyword);
                break;
            }
            case "M7QueryGame": {
                String[] game = find(0, String.valueOf(in.readInt()));
                String downloadId = in.readUTF();
                out.writeInt(game != null && (downloadId.isEmpty() || game[3].equals(downloadId)) ? 1 : 0);
                break;
            }
            case "M7Download": {
                String[] game = find(3, in.readUTF());
                int start = in.readInt(), len = in.readInt();
                if (game == null) {
                    out.writeInt(0);
                    break;
                }
                byte[] content = game[4].getBytes("UTF-8");
                int from = Math.min(Math.max(start, 0), content.length);
                int count = Math.min(Math.max(len, 0), content.length - from);
                out.writeInt(1);
                out.writeInt(count);
                out.write(content, from, count);
                break;
            }
            case "M7RecommendGame":
                out.writeInt(1);
                out.writeInt(GAMES.length);
                for (String[] game : GAMES) {
                    out.writeUTF(game[1]);
                }
                break;
            case "M7SubmitReport": {
                in.readInt(); // the game id
                String content = in.readUTF(), reportId = in.readUTF();
                if (reportId.isEmpty()) {
                    reportId = String.valueOf(reports.size() + 1);
                    reports.put(reportId, new StringBuilder());
                }
                StringBuilder report = reports.get(reportId);
                if (content.isEmpty() || report == null) {
                    out.writeInt(-1);
                    break;
                }
                report.append(content);
                out.writeInt(1);
                out.writeUTF(reportId);
                break;
            }
            default:
                out.writeInt(0);
        }
    }

    static String[] find(int column, String value) {
        for (String[] game : GAMES) {
            if (game[column].equals(value)) {
                return game;
            }
        }
        return null;
    }
}
