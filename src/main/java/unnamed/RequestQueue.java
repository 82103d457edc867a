/*
 * Runs one background worker thread that performs network requests one at a time, in the order
 * they were queued. Each queue method, synchronized on the instance, appends one entry to four
 * parallel vectors and notifies the worker. run takes the head entry under the same lock, then
 * makes the remote call outside it and reports back to the GameCanvas listener through callbacks
 * or setStatus codes, unless stopped has been set. Arguments travel as pipe-delimited strings
 * built by the queue methods and split again in run. The constructor starts the thread, so the
 * queue is live as soon as it is built.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable {

    /**
     * run compares types with ==, so entries must hold these exact instances; an equal new Integer
     * would match no branch and the request would be dropped silently.
     */
    private static final Integer TYPE_DOWNLOAD = new Integer(-1),
                TYPE_NICKNAME = new Integer(-2),
                TYPE_CHECK_REPORT = new Integer(-3),
                TYPE_QUERY_ID = new Integer(-4),
                TYPE_RECOMMEND = new Integer(-5),
                TYPE_SEARCH = new Integer(-6),
                TYPE_SUBMIT = new Integer(-7);

    /**
     * Read by the worker without a lock; once true, results from calls still in flight are
     * discarded, and the loop exits at its next check.
     */
    public volatile boolean stopped = false;

    /**
     * Kept in step: every queue method adds exactly one element to each vector, and run removes
     * index 0 from all four together, so the same index across vectors describes one request.
     */
    private Vector types = new Vector(),
            listeners = new Vector(),
            arguments = new Vector(),
            sequences = new Vector();

    /**
     * Static, so numbering is shared by every RequestQueue; pre-increment gives the first request
     * 1.
     */
    private static int sequence = 0;
    
    public RequestQueue() {
        new Thread(this).start();
    }

    public final synchronized void queueNickname(GameCanvas pActionListener) {

        types.addElement(TYPE_NICKNAME);
        listeners.addElement(pActionListener);
        arguments.addElement(null);
        sequences.addElement(new Integer(++sequence));

        this.notify();
    }    
    
    /**
     * Game 42 with download "abc" becomes "42|abc"; without a download ID it is just "42", and run
     * splits at the first '|'.
     */
    public final synchronized void queueQueryId(int pGameId, String pDownloadId,GameCanvas pActionListener) {

        types.addElement(TYPE_QUERY_ID);
        listeners.addElement(pActionListener);
        String temp = Integer.toString(pGameId);
        if (pDownloadId != null) {
            temp = temp + "|" + pDownloadId;
        }
        arguments.addElement(temp);
        sequences.addElement(new Integer(++sequence));

        this.notify();
    }

    /**
     * Keyword "race" with category "cars" becomes "race|cars"; run splits at the last '|', so a
     * pipe inside the keyword survives when a category is given.
     */
    public final synchronized void queueSearch(String pKeyword, String pCategory, GameCanvas pActionListener) {

        types.addElement(TYPE_SEARCH);
        listeners.addElement(pActionListener);
        if (pCategory != null) {
            pKeyword = pKeyword + "|" + pCategory;
        }
        arguments.addElement(pKeyword);
        sequences.addElement(new Integer(++sequence));

        this.notify();
    }

    public final synchronized void queueRecommend(GameCanvas pActionListener) {

        types.addElement(TYPE_RECOMMEND);
        listeners.addElement(pActionListener);
        arguments.addElement(null);
        sequences.addElement(new Integer(++sequence));

        this.notify();
    }
    
    public final synchronized void queueDownload(String pDownloadID, int pStartPos, int pLen, GameCanvas pActionListener) {

        types.addElement(TYPE_DOWNLOAD);
        listeners.addElement(pActionListener);
        // For example "X|0|512"; run takes the ID up to the first '|', so an ID containing '|'
        // would be parsed wrongly.
        arguments.addElement(pDownloadID + "|" + pStartPos + "|" + pLen);
        sequences.addElement(new Integer(++sequence));

        this.notify();
    }
    
    /**
     * Returns the number given to this request; it is read while the lock is still held, so a
     * later call cannot change it first.
     */
    public final synchronized int queueSubmit(int pGameID, String pContent, String pReportID, GameCanvas pActionListener) {
        types.addElement(TYPE_SUBMIT);
        listeners.addElement(pActionListener);
        // A null content becomes "", so the argument always has at least "gameID|content", e.g.
        // "7|bad|r1" or "7|".
        if (pContent == null) {
			pContent = "";
		}
        String temp = String.valueOf(pGameID) + "|" + pContent;
        if (pReportID != null) {
			temp = temp + "|" + pReportID;
		}
        arguments.addElement(temp);
        sequences.addElement(new Integer(++sequence));

        this.notify();
        return sequence;
    }


    /**
     * Fetches the nickname on the worker thread before the main call of the query, download,
     * recommend and submit requests; a failed lookup is ignored here, unlike the nickname request,
     * which reports onNicknameError.
     */
    private void deliverNickname(GameCanvas pActionListener) {

        final StringBuffer sb = new StringBuffer();
        final int result = RemoteApi.queryValue("nickname", sb);

        if (!stopped) {
            if (result > 0) {
                pActionListener.setNickname(sb.toString());
            }
        }
    }

    public final void run() {

        while (!stopped) {
        	Integer queryType;
        	GameCanvas actionListener;
        	String arguStr;
            synchronized (this) {
                // The loop re-checks the size after each wake-up, and stopped is checked after
                // every wait, so a notify made while stopping ends the thread.
                while (types.size() == 0) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {}
                    if (stopped) {
						return;
					}
                }
                // The head is copied and removed inside the lock so that producers can keep
                // queuing while the slow network call below runs unlocked.
                queryType = (Integer) types.elementAt(0);
                actionListener = (GameCanvas) listeners.elementAt(0);
                arguStr = (String) arguments.elementAt(0);

                types.removeElementAt(0);
                listeners.removeElementAt(0);
                arguments.removeElementAt(0);
                sequences.removeElementAt(0);
            }
            
            if (queryType == TYPE_NICKNAME) {

                final StringBuffer sb = new StringBuffer();
                final int result = RemoteApi.queryValue("nickname", sb);

                if (!stopped) {
                    if (result > 0) {
                        actionListener.onNickname(sb.toString());
                    } else {
                        actionListener.onNicknameError(result);
                    }
                }

            } else if (queryType == TYPE_SEARCH) {

                String keyword = arguStr;
                String category = null;
                final int delim = arguStr.lastIndexOf('|');
                // delim > 0 rather than != -1: a string starting with '|' is sent whole as the
                // keyword with no category.
                if (delim > 0) {
                    keyword = arguStr.substring(0, delim);
                    category = arguStr.substring(delim+1);
                }
                final StringBuffer sb = new StringBuffer();
                final int result = RemoteApi.search(keyword, category, sb);
                if (!stopped) {
                    final String data = sb.toString();
                    // On failure the code and server text are stored in the listener's fields
                    // before status 47, so whatever handles that status can read them.
                    if (result <= 0) {
                        actionListener.errorCode = result;
                        actionListener.errorChars = data.toCharArray();
                        actionListener.setStatus(47);
                        continue;
                    } else {
                        actionListener.onSearchResult(data);
                    }
                }
            } else if (queryType == TYPE_QUERY_ID) {

                deliverNickname(actionListener);

                final int delim = arguStr.indexOf("|");
                int gameId;
                String downloadId = null;
                if (delim != -1) {
                    gameId = Integer.parseInt(arguStr.substring(0, delim));
                    downloadId = arguStr.substring(delim+1);
                } else {
                    gameId = Integer.parseInt(arguStr);
                }
                // A positive result gives status 51; zero or negative gives 52.
                final int result = RemoteApi.queryGame(gameId, downloadId);
                if (!stopped) {
                    if (result > 0) {
                        actionListener.setStatus(51);
                    } else {
                        actionListener.setStatus(52);
                    }
                }
                
            } else if (queryType == TYPE_DOWNLOAD) {

                deliverNickname(actionListener);

                // For "X|0|512": delim1 = 1 and delim2 = 3, so startPos = 0, len = 512 and
                // contentID = "X".
                final int delim1 = arguStr.indexOf("|");
                final int delim2 = arguStr.indexOf("|", delim1+1);
                final int startPos = Integer.parseInt(arguStr.substring(delim1+1, delim2));
                final int len = Integer.parseInt(arguStr.substring(delim2+1));
                final String contentID = arguStr.substring(0,delim1);
                int resultCode;
                // A null stream and a negative load result both fall through to status 53; the
                // continue on success skips that failure status.
                final DataInputStream din = RemoteApi.download(startPos, len, contentID);
                if (din != null) {
                    final RemoteApi wrapper = new RemoteApi(false);
                    resultCode = wrapper.load(din);
                    if (resultCode > -1) {
                        if (!stopped) {
                            actionListener.onDownloaded(wrapper);
                            continue;
                        }
                    }
                }
                
                 if (!stopped) {
                    actionListener.setStatus(53);
                }
            } else if (queryType == TYPE_RECOMMEND) {
                DataOutputStream out = null;
                DataInputStream din = null;
                Vector outVector = null;
                HttpConnection conn = null;
                deliverNickname(actionListener);
                try {
                    conn = RemoteApi.openConnection();
                    out = RemoteApi.openOutput(conn, 1);
                    // The request name goes out first; the reply is an int code, then, if
                    // positive, a count and that many UTF strings.
                    out.writeUTF("M7RecommendGame");
                    din = RemoteApi.openInput(conn);

                    int responseCode = din.readInt();

                    if (responseCode > 0) {
                        int amount = din.readInt();
                        outVector = new Vector(amount);
                        for (int i = 0; i < amount; i++) {
                            outVector.addElement(din.readUTF());
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a read cut short, discards partial results so the
                    // listener sees status 58, never a truncated list.
                    outVector = null;
                } finally {
                    // Each resource is closed in its own try so that one failing close does not
                    // keep the others open.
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
                if (!stopped) {
                    // Status 56 follows delivery of a non-empty list, 57 means a positive code
                    // with zero entries, and 58 covers both errors and a non-positive response
                    // code.
                    if (outVector != null) {
                        if (outVector.size() > 0) {
                            actionListener.onRecommended(outVector);
                            actionListener.setStatus(56);
                        } else {
                            actionListener.setStatus(57);
                        }
                    } else {
                        actionListener.setStatus(58);
                    }
                }
            } else if (queryType == TYPE_SUBMIT) {
                deliverNickname(actionListener);
                final StringBuffer sb = new StringBuffer();
                // For "7|bad|r1": delim1 = 1 and delim2 = 5, giving gameID 7, content "bad" and
                // reportID "r1"; with no second pipe everything after the first is content.
                final int delim1 = arguStr.indexOf("|");
                final int delim2 = arguStr.indexOf("|", delim1+1);
                final int gameID = Integer.parseInt(arguStr.substring(0, delim1));
                String content = null;
                String reportID = null;
                if (delim2 != -1) {
                    content = arguStr.substring(delim1+1, delim2);
                    reportID = arguStr.substring(delim2+1);
                } else {
                    content = arguStr.substring(delim1+1);
                }

                final int result = RemoteApi.submitReport(gameID, content, reportID, sb);

                if (!stopped) {
                    // Unlike the other requests, zero counts as success here; only a negative
                    // result gives status 60.
                    if (result >= 0) {
                        actionListener.onReportSubmitted(sb.toString());
                    } else {
                        actionListener.setStatus(60);
                    }
                }
            }
        }
    }
}
