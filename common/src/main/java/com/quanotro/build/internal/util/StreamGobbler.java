/*
 * Drains one process stream on its own thread and echoes each line to standard output or standard
 * error, depending on the stream type given at construction. Before start, the caller must supply
 * the stream and a shared two-slot flag array. Slot 0 is only read here, so whoever shares the
 * array ends the loop through it. Slot 1 is raised here when an error line is neither matched by
 * the ignore list nor covered by ignoreError. Lines of the INPUT type are read and dropped.
 */
package com.quanotro.build.internal.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamGobbler extends Thread
{
    public final static int ERROR = 0;
    public final static int OUTPUT = 1;
    public final static int INPUT = 2;

    protected InputStream is;
    protected int type;
    /**
     * Shared with the owner of this thread; run dereferences it with no null check, so setFinished
     * must be called before start.
     */
    protected boolean[] finished = null;
    protected boolean ignoreError = false;
    /**
     * Parallel to ignoreErrorReplaceLines: the replacement for ignoreErrorLines[i] is
     * ignoreErrorReplaceLines[i].
     */
    protected String[] ignoreErrorLines = null;
    protected String[] ignoreErrorReplaceLines = null;

    @SuppressWarnings("unused")
    private StreamGobbler()
    {
        
    }

    public StreamGobbler(int type)
    {
        this.type = type;
    }
    
    /**
     * Returns the replacement paired with the last entry whose trimmed text equals the trimmed
     * line, ignoring case, or the line unchanged if no entry matches; needs ignoreErrorLines set
     * and a replace array reaching every matching index.
     */
    private String getIgnorableErrorReplaceLine(String line)
    {
        int i, lineNum;
        String ignoreErrorLine;

        lineNum = -1;
        for (i = 0; i < this.ignoreErrorLines.length; i++) {
            ignoreErrorLine = this.ignoreErrorLines[i];
            if (ignoreErrorLine.trim().equalsIgnoreCase(line.trim()))
                lineNum = i;
        }

        if (lineNum != -1)
            return this.ignoreErrorReplaceLines[lineNum];

        return line;
    }

    /**
     * A line is ignorable when its trimmed text contains any trimmed entry as a case-sensitive
     * substring, so an entry "warning" matches "  deprecation warning: x"; with no list set,
     * nothing is ignored.
     */
    private boolean isIgnorableErrorLine(String line)
    {
        int i;
        String ignoreErrorLine;
        
        if (this.ignoreErrorLines != null) {
            for (i = 0; i < this.ignoreErrorLines.length; i++) {
                ignoreErrorLine = this.ignoreErrorLines[i];
                if (line.trim().indexOf(ignoreErrorLine.trim()) != -1)
                    return true;
            }
        }
        
        return false;
    }
    
    public boolean isIgnoreError()
    {
        return this.ignoreError;
    }
    
    @Override
    public void run()
    {
        try 
        {
            InputStreamReader isr = new InputStreamReader(this.is);
            BufferedReader br = new BufferedReader(isr);
            // Starting at null means that if slot 0 is already set before the first pass, the loop
            // never reads at all.
            String line = null;
            // finished[0] stops the reader at the end of the stream; finished[1] signals that an
            // error line was seen
            while (!this.finished[0] || line != null) 
            {
                // After slot 0 is set, the loop still continues while reads return lines, so
                // buffered output is drained until a read returns null.
                line = br.readLine();
                if (line != null) {
                    if (this.type == OUTPUT)
                        this.debug(line);
                    
                    if (this.type == ERROR) {
                        if (!isIgnorableErrorLine(line)) {
                            this.error(line);                        
                            // An unignored error line is always printed; ignoreError only keeps it
                            // from raising the shared error flag.
                            if (!this.ignoreError)
                                this.finished[1] = true;
                        }
                    }   
                }
                
                // only an idle stream waits before the next read
                if (line == null) try
                {
                    // BufferedReader.readLine returns null only at end of stream, so from then on
                    // the thread polls slot 0 every 100 ms until it is set.
                    sleep(100);
                }
                catch (InterruptedException ie)
                {
                    // ignore interrupt and keep reading
                }
            }
        } 
        catch (IOException ioe) 
        {
            // A read failure prints its message and stack trace and ends the thread without
            // touching either flag.
            this.error(ioe.getMessage(), ioe);
        }
    }
    
    public void setFinished(boolean[] finished)
    {
        this.finished = finished;
    }

    public void setIgnoreError(boolean flag)
    {
        this.ignoreError = flag;
    }
    
    public void setIgnoreErrorLines(String[] lines)
    {
        this.ignoreErrorLines = lines;
    }

    public void setIgnoreErrorReplaceLines(String[] lines)
    {
        this.ignoreErrorReplaceLines = lines;
    }
    
    public void setInputStream(InputStream is)
    {
        this.is = is;
    }
    
    @SuppressWarnings("unused")
    private void info(String msg)
    {
        System.out.println(msg);
    }

    private void debug(String msg)
    {
        System.out.println(msg);
    }

    private void error(String msg)
    {
        System.err.println(msg);
    }
    
    private void error(String msg, Throwable e)
    {
        System.err.println(msg);
        e.printStackTrace();
    }
}
