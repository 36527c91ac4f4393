package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

/**
 * The nickname, ranking and score requests. They use the framing of ConnectionHelper and never
 * throw: any failure comes back as the result the caller treats as failure.
 */
public final class ServerApi {
    
    /**
     * Asks for the stored value of key ("nickname") of the player named in the request header.
     * Request: UTF "M7GetNickname", UTF key. Reply: int result, then UTF nickname when result > 0.
     * Above zero the nickname is appended to out; -40 means the player must register; zero (also
     * any failure) means play as guest.
     */
    public static int checkNickname(final String key, final StringBuffer out) {
        // The connection and both streams start as null so the finally block can close whatever
        // was opened before a failure.
        HttpConnection connection = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        int result = 0;
        try {
            connection = ConnectionHelper.openConnection();
            output = ConnectionHelper.openOutput(connection, 1);
            output.writeUTF("M7GetNickname");
            output.writeUTF(key);
            input = ConnectionHelper.openInput(connection);
            final int code = input.readInt();
            if (code > 0) {
                out.append(input.readUTF());
            }
            // The result is set only after the nickname has been read, so a reply cut off before
            // it yields 0 (guest) and leaves out unchanged.
            result = code;
        }
        catch (Throwable t) {
            // Throwable also catches Errors such as OutOfMemoryError, so the no-throw promise
            // covers them too.
            result = 0;
        }
        finally {
            ConnectionHelper.closeQuietly(input, output, connection);
        }
        return result;
    }
    
    /**
     * Asks for count rows of the ranking from row start (0 = the top); start -1 means from the
     * player's own row. Request: UTF "M7GetScores", int start, int count, UTF filter ("" for null).
     * Reply: int result, then when result > 0 the ScoreTable payload, which is read to its end and
     * returned in memory, so the connection is already closed. Returns null on any failure.
     */
    public static DataInputStream requestScores(final int start, final int count, final String filter) {
        HttpConnection connection = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        DataInputStream stream = null;
        try {
            connection = ConnectionHelper.openConnection();
            output = ConnectionHelper.openOutput(connection, 1);
            output.writeUTF("M7GetScores");
            output.writeInt(start);
            output.writeInt(count);
            // writeUTF throws on null, so a missing filter is sent as "".
            output.writeUTF((filter == null) ? "" : filter);
            input = ConnectionHelper.openInput(connection);
            // A result of zero or below returns null, the same as a failure.
            if (input.readInt() > 0) {
                final ByteArrayOutputStream payload = new ByteArrayOutputStream();
                final byte[] chunk = new byte[256];
                int n;
                // The payload runs to the end of the stream. It is buffered here so the finally
                // block can close the connection before the caller parses it.
                while ((n = input.read(chunk)) != -1) {
                    payload.write(chunk, 0, n);
                }
                stream = new DataInputStream(new ByteArrayInputStream(payload.toByteArray()));
            }
        }
        catch (Throwable t) {
            stream = null;
        }
        finally {
            ConnectionHelper.closeQuietly(input, output, connection);
        }
        return stream;
    }
    
    /**
     * Submits a score. Request: UTF "M7SubmitScore", int score, UTF a, UTF b ("" for null).
     * Reply: int result, UTF message. Above zero the result is the player's rank; the message is
     * appended to msg. Any failure returns -1.
     */
    public static int submitScore(final int score, final String a, final String b, final StringBuffer msg) {
        HttpConnection connection = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        int result = -1;
        try {
            connection = ConnectionHelper.openConnection();
            output = ConnectionHelper.openOutput(connection, 1);
            output.writeUTF("M7SubmitScore");
            output.writeInt(score);
            output.writeUTF((a == null) ? "" : a);
            output.writeUTF((b == null) ? "" : b);
            input = ConnectionHelper.openInput(connection);
            // The message is read before the result is stored, so a reply without it returns -1.
            final int code = input.readInt();
            msg.append(input.readUTF());
            result = code;
        }
        catch (Throwable t) {
            result = -1;
        }
        finally {
            ConnectionHelper.closeQuietly(input, output, connection);
        }
        return result;
    }
}
