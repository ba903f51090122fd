// Stand-in for the studio servers (see StandInServer): what answers one area of them.
package standin;

import java.io.IOException;

/** Answers the requests under one area of the stand-in server (the first segment of the path). */
public interface Handler {
    void handle(Exchange exchange) throws IOException;
}
