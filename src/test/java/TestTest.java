/*
 * Runs Test.main with System.out redirected into a UTF-8 buffer and expects the trimmed output to
 * be 中文测试. The original stream is restored even when main throws.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;



public class TestTest {

    @org.junit.Test
    public void printsTheGbkTextOfItsHexString() throws Throwable {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Test.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("中文测试", out.toString("UTF-8").trim());
    }
}
