/*
 * Client for the game server's HTTP commands: each public request method hands a command name and
 * arguments to send, which posts them over one connection and returns the whole answer from
 * memory, then reads its leading int status and any text. IOExceptions become -1 or null.
 * download's stream is then passed to load, which fills data with the chunk.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RemoteApi {

    private static final String SERVER_URL_PROPERTY = "Game-Server-URL";

    private final boolean flag;

    public byte[] data = null;

    public RemoteApi(boolean pFlag) {
        flag = pFlag;
    }

    public static HttpConnection openConnection() throws IOException {
        return (HttpConnection) Connector.open(GameMidlet.instance.getAppProperty(SERVER_URL_PROPERTY));
    }

    public static DataOutputStream openOutput(HttpConnection pConn, int pHeader) throws IOException {
        pConn.setRequestMethod(HttpConnection.POST);
        final DataOutputStream out = pConn.openDataOutputStream();
        // Every request body begins with this int ahead of the command; send always passes 1.
        out.writeInt(pHeader);
        return out;
    }

    public static DataInputStream openInput(HttpConnection pConn) throws IOException {
        return pConn.openDataInputStream();
    }

    // Sends a command and its arguments (Integer, or String with null sent as ""), and returns the whole answer
    private static DataInputStream send(String pCommand, Object[] pArguments) throws IOException {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream din = null;
        try {
            conn = openConnection();
            out = openOutput(conn, 1);
            out.writeUTF(pCommand);
            // Any argument that is neither Integer nor String fails the cast; writeUTF throws an
            // IOException for a string over 65535 encoded bytes, which callers turn into -1 or
            // null.
            for (int i = 0; i < pArguments.length; i++) {
                if (pArguments[i] instanceof Integer) {
                    out.writeInt(((Integer) pArguments[i]).intValue());
                } else {
                    out.writeUTF(pArguments[i] == null ? "" : (String) pArguments[i]);
                }
            }
            din = openInput(conn);
            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // The answer is copied fully into memory so the finally block can close the connection
            // while callers still parse it.
            for (int b = din.read(); b != -1; b = din.read()) {
                answer.write(b);
            }
            return new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
        } finally {
            // Each close has its own try so one failing close doesn't skip the rest, and close
            // errors never replace the return value or the first exception.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) { }
            try {
                if (din != null) {
                    din.close();
                }
            } catch (IOException e) { }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) { }
        }
    }

    public static int queryValue(String pKey, StringBuffer pSb) {
        try {
            final DataInputStream din = send("M7QueryValue", new Object[] {pKey});
            final int result = din.readInt();
            // Text follows only a positive result; an answer cut short also gives -1 through
            // EOFException, so -1 may be a server value or a failure.
            if (result > 0) {
                pSb.append(din.readUTF());
            }
            return result;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int search(String pKeyword, String pCategory, StringBuffer pSb) {
        try {
            final DataInputStream din = send("M7Search", new Object[] {pKeyword, pCategory});
            final int result = din.readInt();
            // The text is read whatever the result, so the answer must carry a string even when
            // the search fails.
            pSb.append(din.readUTF());
            return result;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int queryGame(int pGameId, String pDownloadId) {
        try {
            return send("M7QueryGame", new Object[] {new Integer(pGameId), pDownloadId}).readInt();
        } catch (IOException e) {
            return -1;
        }
    }

    public static DataInputStream download(int pStartPos, int pLen, String pContentId) {
        try {
            // The wire order is content id, start, length, unlike the parameter order.
            final DataInputStream din = send("M7Download", new Object[] {pContentId, new Integer(pStartPos), new Integer(pLen)});
            // On a positive status the stream is returned just past it, at the chunk length load
            // reads; zero or below, or an error, gives null.
            if (din.readInt() > 0) {
                return din;
            }
        } catch (IOException e) { }
        return null;
    }

    public static int submitReport(int pGameId, String pContent, String pReportId, StringBuffer pSb) {
        try {
            final DataInputStream din = send("M7SubmitReport", new Object[] {new Integer(pGameId), pContent, pReportId});
            final int result = din.readInt();
            if (result >= 0) {
                pSb.append(din.readUTF());
            }
            return result;
        } catch (IOException e) {
            return -1;
        }
    }

    // Reads the downloaded chunk: its length, then its bytes
    public int load(DataInputStream pIn) {
        try {
            // The chunk length sizes data before its bytes are read; a short chunk makes readFully
            // throw EOFException, giving -1.
            data = new byte[pIn.readInt()];
            pIn.readFully(data);
            return data.length;
        } catch (IOException e) {
            return -1;
        } finally {
            try {
                pIn.close();
            } catch (IOException e) { }
        }
    }
}
