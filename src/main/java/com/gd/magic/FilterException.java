package com.gd.magic;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Wraps a cause only to print its trace without runtime, Groovy and generated frames.
 */
public class FilterException extends Throwable{

    public FilterException(Throwable cause) {
        super(cause);
    }

    /**
     * Tests a frame's toString: JDK, Groovy runtime, .groovy sources, generated code and the
     * service method dispatcher.
     */
    private boolean isInternalFrame(String sf) {
        if(sf.startsWith("sun.")) {
            return true;
        }
        else if(sf.startsWith("java.")) {
            return true;
        }
        else if(sf.startsWith("groovy.")) {
            return true;
        }
        else if(sf.startsWith("gjdk.")) {
            return true;
        }
        else if(sf.startsWith("org.codehaus.groovy.")) {
            return true;
        }
        else if(sf.endsWith(".groovy)")) {
            return true;
        }
        else if(sf.endsWith("(<generated>)")) {
            return true;
        }
        else if (sf.startsWith("com.gd.magic.groovy.ServiceMetaClass.invokeMethod")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * This form prints only the one-line toString, with no frames.
     */
    public void printStackTrace(PrintStream s) {
        synchronized (s) {
            s.println(this);
        }
    }

    /**
     * Prints the wrapped cause and its kept frames, then each nested cause in turn.
     */
    public void printStackTrace(PrintWriter s) {
        synchronized (s) {
            s.println(getCause());
            StackTraceElement[] mine = getCause().getStackTrace();
            for (StackTraceElement traceElement : mine) {
                String sf = traceElement.toString();
                if (isInternalFrame(sf)) {
                    continue;
                }
                s.println("\tat " + sf);
            }

            // Print cause, if any
            Throwable ourCause = getCause().getCause();
            if (ourCause != null) {
                FilterException fe = new FilterException(getCause().getCause());
                fe.printCausedByTrace(s, mine);
            }
        }
    }

    /**
     * Frames shared with the enclosing trace are counted from the bottom and shown as "... n
     * more". E.g. 10 frames with the last 7 shared print frames 0 to 2, then "... 7 more".
     */
    private void printCausedByTrace(PrintWriter s, StackTraceElement[] calleeTrace) {
        Throwable t = getCause();
        StackTraceElement[] mine = t.getStackTrace();
        int m = mine.length - 1, n = calleeTrace.length - 1;
        while (m >= 0 && n >= 0 && mine[m].equals(calleeTrace[n])) {
            m--;
            n--;
        }
        int framesInCommon = mine.length - 1 - m;

        s.println("Caused by: " + this);
        for (int i = 0; i <= m; i++) {
            String sf = mine[i].toString();
            if (isInternalFrame(sf)) {
                continue;
            }
            s.println("\tat " + sf);
        }

        if (framesInCommon != 0)
            s.println("\t... " + framesInCommon + " more");

        // Print cause, if any
        Throwable ourCause = t.getCause();
        if (ourCause != null) {
            FilterException fe = new FilterException(t.getCause());
            fe.printCausedByTrace(s, mine);
        }

    }

}
