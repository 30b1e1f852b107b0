/*
 * Tests PritaNo's card calls: opening handles, memory and I/O register transfers, line sends,
 * replies with a time limit, and the exceptions raised for refused parameters and a closed handle.
 * Before each test, open gets a handle to card 0; afterwards, close disposes of it.
 */
package pritano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs PritaNo on the cardbuscpp stand-in (stubs/cardbuscpp), with card 0 opened for each test.
 */
public class PritaNoTest {
    /**
     * JUnit builds a new test instance for each test method, so each test has its own PritaNo.
     */
    private final PritaNo pritaNo = new PritaNo();

    @Before
    public void open() {
        assertTrue(pritaNo.getHandle(0));
    }

    @After
    public void close() {
        pritaNo.disposeHandle();
    }

    @Test
    public void getHandleOpensOnlyCardZero() {
        assertFalse(pritaNo.getHandle(1));
    }

    @Test
    public void memoryRegisterKeepsTheLastWordWritten() throws Exception {
        byte[] written = { 1, 2, 3, 4, 5, 6, 7, 8 };
        assertEquals(8, pritaNo.writeMemFixAddr32bit(8, 8, written));
        byte[] read = new byte[8];
        assertEquals(8, pritaNo.readMemoryFixAddr32bit(8, 8, read));
        // A fixed 32-bit address keeps only the last word written, so eight bytes written leave 5
        // 6 7 8, and an eight-byte read returns that word twice.
        assertArrayEquals(new byte[] { 5, 6, 7, 8, 5, 6, 7, 8 }, read);
    }

    @Test
    public void ioBytesComeBack() throws Exception {
        assertEquals(3, pritaNo.writeIoFixAddr8bit(0, 3, new byte[] { 'a', 'b', 'c' }));
        byte[] read = new byte[8];
        // Asking for 8 bytes returns 3, the count of bytes actually read back.
        assertEquals(3, pritaNo.readIoFixAddr8bit(0, 8, read));
        assertEquals("abc", new String(read, 0, 3));
    }

    @Test
    public void sendDataSendsALongMessageWholeWithCrLf() throws Exception {
        pritaNo.sendData("a message longer than sixteen bytes");
        byte[] read = new byte[64];
        // The returned count trims the buffer, so the check covers the whole message plus CR LF
        // and nothing more.
        int count = pritaNo.readIoFixAddr8bit(0, 64, read);
        assertEquals("a message longer than sixteen bytes\r\n", new String(read, 0, count));
    }

    @Test
    public void sendAndReceiveDataGivesTheReplyOrTimeout() throws Exception {
        assertEquals("PING", pritaNo.sendAndReceiveData("@PING", 2000));
        // Bytes after the CR or LF that ends the reply are not part of it.
        assertEquals("PING", pritaNo.sendAndReceiveData("@PING\r\nmore", 2000));
        // Each call's timer thread ends once the reply is in, so none pile up.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number by default; each one gets
            // up to a second to end.
            if (thread.getName().startsWith("Timer-")) {
                thread.join(1000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
        // With no reply, a 100 ms limit yields the string "Timeout" rather than an exception.
        assertEquals("Timeout", pritaNo.sendAndReceiveData("no reply", 100));
    }

    @Test
    public void badParametersThrowWithTheNativeMessages() {
        PritanoBadParameterException e = assertThrows(PritanoBadParameterException.class,
                () -> pritaNo.readMemoryFixAddr32bit(2, 4, new byte[4]));
        // The message joins the three native texts as first ": " second " (" third ")".
        assertEquals("readMemory32bitFixAddr: address outside the space (2)", e.getMessage());
        e = assertThrows(PritanoBadParameterException.class,
                () -> pritaNo.writeIoFixAddr8bit(0, 5, new byte[4]));
        assertEquals("writeIo8bitFixAddr: byte count out of range (5)", e.getMessage());
    }

    @Test
    public void closedHandleThrowsNoHandle() {
        // close then disposes of the handle a second time.
        pritaNo.disposeHandle();
        assertThrows(PritanoNoHandleException.class, () -> pritaNo.readIoFixAddr8bit(0, 1, new byte[1]));
        assertThrows(PritanoNoHandleException.class, () -> pritaNo.sendAndReceiveData("@PING", 100));
    }
}
