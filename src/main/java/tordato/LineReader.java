package tordato;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A BufferedReader whose readLine treats a lone \r, a lone \n and a \r\n pair each as one line
 * end.
 */
public class LineReader extends BufferedReader {
    /**
     * This is kept across calls because a \r\n pair can be split between two readLine calls.
     */
    private boolean lastWasCr = false;
    
 
    public LineReader(Reader in) {
      this(in, 1024);
    }


    public LineReader(Reader in, int size) {
      super(in, size);
    }

    /**
     * 除了能够处理\n和\r行结束符意外，还可处理\r\n形式的行结束符
     */
    @Override
    public String readLine() throws IOException {
      // Characters come one at a time from the inherited buffered read().
      StringBuffer line = new StringBuffer("");
      
      while (true) {
        int ch = read();

        if (ch == -1) {
          // Reached end of stream.
          if (line.length() == 0) {
            // No characters were read, so return null.
            return null;
          }
          else {
            // There are some characters in the buffer, so return them as a
            // full or partial line. This is technically incorrect as neither
            // of the three widely used line terminator symbols was
            // encountered, but this is
            // the behavior of BufferedReader.
            return line.toString();
          }
        }
        else if (ch == '\n') {
          // Received \n. Return the line if the last character was not
          // \r, otherwise ignore this \n. Reset the last-was-\r flag.
          if (lastWasCr) {
            lastWasCr = false;
            // This is the \n of a \r\n pair. Its line was already returned at the \r.
            continue;
          }
          else {
            return line.toString();
          }
        }
        else if (ch == '\r') {
          // Received \r. Return the line and set the last-was-\r flag.
          lastWasCr = true;
          return line.toString();
        }
        else {
          // Received a regular character. Add to the buffer.
          // Reset the last-was-\r flag.
          lastWasCr = false;
          line.append((char) ch);
        }
      }
    }
  }
