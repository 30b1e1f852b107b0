import pritano.PritaNo;

/**
 * Opens card 0, sends a line and prints the reply, writes one memory register and prints what
 * reads back, then closes the handle.
 */
public class PritaNoExample {
    public static void main(String[] args) throws Exception {
        PritaNo pritaNo = new PritaNo();
        if (!pritaNo.getHandle(0)) {
            System.out.println("Card 0 could not be opened");
            return;
        }
        String message = args.length > 0 ? args[0] : "@hello";
        System.out.println("Reply: " + pritaNo.sendAndReceiveData(message, 1000));

        byte[] written = { 0x12, 0x34, 0x56, 0x78 };
        pritaNo.writeMemFixAddr32bit(0, written.length, written);
        byte[] read = new byte[4];
        pritaNo.readMemoryFixAddr32bit(0, read.length, read);
        System.out.printf("Register 0: %02x %02x %02x %02x%n", read[0], read[1], read[2], read[3]);
        pritaNo.disposeHandle();
    }
}
