// Stand-in card reader (stubs/), not a real PC/SC service: a javax.smartcardio provider with one
// reader that holds a tachograph driver card while the file named by -Dstubs.cardReader.card exists.
// The file is a driver-card download (blocks: FID, type 0-3, length, bytes; type 0/1 generation 1,
// 2/3 generation 2, odd types the signature of the block before), and the card answers the
// program's commands from it: SELECT of the master file, the tachograph applications and their
// files, READ BINARY (B0 and the B1 form with an offset object), PERFORM HASH OF FILE and
// PSO: COMPUTE DIGITAL SIGNATURE, which returns the signature stored for the hashed file.
// server.py compiles it into an agent jar named in jvm.args; premain puts this provider first, so
// the program's own TerminalFactory.getInstance("PC/SC", null) finds it.
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public final class CardReaderStandIn extends Provider {
    static final String READER = "Stand-in card reader 0";
    static final byte[] G1_AID = {(byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};
    static final byte[] G2_AID = {(byte) 0xFF, 0x53, 0x4D, 0x52, 0x44, 0x54};

    public CardReaderStandIn() {
        super("CardReaderStandIn", "1.0", "Stand-in PC/SC card reader (stubs/)");
        put("TerminalFactory.PC/SC", Factory.class.getName());
    }

    public static void premain(String args) {
        Security.insertProviderAt(new CardReaderStandIn(), 1);
    }

    static Path cardFile() {
        String name = System.getProperty("stubs.cardReader.card", "");
        return name.isEmpty() ? null : Path.of(name);
    }

    static boolean cardPresent() {
        Path file = cardFile();
        return file != null && Files.isRegularFile(file);
    }

    /** Waits until the card's presence is `wanted` or `timeout` ms pass (0: no limit). */
    static boolean waitFor(boolean wanted, long timeout) throws CardException {
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (cardPresent() != wanted && System.currentTimeMillis() < end) {
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new CardException("interrupted", e); }
        }
        return cardPresent() == wanted;
    }

    public static final class Factory extends TerminalFactorySpi {
        public Factory(Object params) {}

        @Override protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static final class Terminals extends CardTerminals {
        final Terminal terminal = new Terminal();

        @Override public List<CardTerminal> list(State state) {
            boolean listed = switch (state) {
                case ALL -> true;
                case CARD_PRESENT -> cardPresent();
                case CARD_ABSENT -> !cardPresent();
                // javax.smartcardio's CARD_INSERTION and CARD_REMOVAL list the terminals whose
                // card changed since the last waitForChange; here they always give an empty list.
                default -> false; // insertions and removals are not tracked
            };
            return listed ? List.of(terminal) : List.of();
        }

        @Override public boolean waitForChange(long timeout) throws CardException {
            // In javax.smartcardio a negative timeout throws IllegalArgumentException. Here it is
            // not rejected: the end time has already passed, so the current presence is returned
            // at once.
            return waitFor(!cardPresent(), timeout);
        }
    }

    static final class Terminal extends CardTerminal {
        @Override public String getName() { return READER; }

        @Override public boolean isCardPresent() { return cardPresent(); }

        /**
         * A negative timeout is not rejected here either, unlike javax.smartcardio, which throws
         * IllegalArgumentException.
         */
        @Override public boolean waitForCardPresent(long timeout) throws CardException { return waitFor(true, timeout); }

        @Override public boolean waitForCardAbsent(long timeout) throws CardException { return waitFor(false, timeout); }

        @Override public Card connect(String protocol) throws CardException {
            if (!cardPresent()) throw new CardNotPresentException("No card present in " + READER);
            try {
                return new DriverCard(Files.readAllBytes(cardFile()));
            } catch (Exception e) {
                throw new CardException("The card file cannot be read: " + e.getMessage(), e);
            }
        }
    }

    /** One file of the card: its bytes and the signature stored with them (null if none). */
    record Ef(byte[] data, byte[] signature) {}

    static final class DriverCard extends Card {
        // Key: application (0 master file, 1 generation 1, 2 generation 2) * 0x10000 + FID.
        final Map<Integer, Ef> files = new HashMap<>();
        final CardChannel channel = new Channel(this);
        int application = 0;
        Ef selected;
        Ef hashed;

        DriverCard(byte[] image) {
            int pos = 0;
            Integer last = null;
            while (pos + 5 <= image.length) {
                int fid = u16(image, pos), type = image[pos + 2] & 255, length = u16(image, pos + 3);
                if (type > 3 || pos + 5 + length > image.length || type % 2 == 1 && last == null) {
                    throw new IllegalArgumentException("bad block at " + pos);
                }
                byte[] bytes = Arrays.copyOfRange(image, pos + 5, pos + 5 + length);
                if (type % 2 == 1) {
                    files.put(last, new Ef(files.get(last).data(), bytes));
                } else {
                    last = (type == 2 ? 2 : fid == 0x0002 || fid == 0x0005 ? 0 : 1) * 0x10000 + fid;
                    files.put(last, new Ef(bytes, null));
                }
                pos += 5 + length;
            }
            if (pos != image.length) throw new IllegalArgumentException("truncated block at " + pos);
        }

        static int u16(byte[] b, int at) { return (b[at] & 255) << 8 | b[at + 1] & 255; }

        static byte[] sw(int sw) { return new byte[]{(byte) (sw >> 8), (byte) sw}; }

        static byte[] answer(byte[] data, int sw) {
            byte[] out = Arrays.copyOf(data, data.length + 2);
            out[data.length] = (byte) (sw >> 8);
            out[data.length + 1] = (byte) sw;
            return out;
        }

        boolean holds(int application) {
            return files.keySet().stream().anyMatch(key -> key >> 16 == application);
        }

        byte[] respond(CommandAPDU c) {
            int ins = c.getINS(), p1 = c.getP1(), p2 = c.getP2();
            byte[] data = c.getData();
            if (c.getCLA() == 0x80 && ins == 0x2A && p1 == 0x90 && p2 == 0) {
                hashed = selected;
                return sw(selected == null ? 0x6986 : 0x9000);
            }
            if (c.getCLA() != 0) return sw(0x6E00);
            switch (ins) {
                case 0xA4:
                    if (p1 == 0 && Arrays.equals(data, new byte[]{0x3F, 0x00})) {
                        application = 0;
                    } else if (p1 == 4 && (Arrays.equals(data, G1_AID) && holds(1) || Arrays.equals(data, G2_AID) && holds(2))) {
                        application = Arrays.equals(data, G1_AID) ? 1 : 2;
                    } else if (p1 == 2 && data.length == 2 && files.containsKey(application * 0x10000 + u16(data, 0))) {
                        selected = files.get(application * 0x10000 + u16(data, 0));
                        return sw(0x9000);
                    } else {
                        return sw(p1 == 0 || p1 == 2 || p1 == 4 ? 0x6A82 : 0x6A86);
                    }
                    selected = null;
                    return sw(0x9000);
                case 0xB0:
                    return read(p1 << 8 | p2, c.getNe(), false);
                case 0xB1:
                    if (data.length != 4 || data[0] != 0x54 || data[1] != 2) return sw(0x6A80);
                    return read(u16(data, 2), c.getNe() - 3, true);
                case 0x2A:
                    if (p1 != 0x9E || p2 != 0x9A) return sw(0x6A86);
                    if (hashed == null || hashed.signature() == null) return sw(0x6985);
                    return answer(hashed.signature(), 0x9000);
                default:
                    return sw(0x6D00);
            }
        }

        /** READ BINARY of `wanted` bytes at `offset`; 6282 when the file ends first, B1 replies wrapped in tag 53. */
        byte[] read(int offset, int wanted, boolean wrapped) {
            if (selected == null) return sw(0x6986);
            byte[] file = selected.data();
            if (offset >= file.length) return sw(0x6B00);
            int n = Math.min(wanted, file.length - offset);
            byte[] bytes = Arrays.copyOfRange(file, offset, offset + n);
            if (wrapped) {
                byte[] head = n < 0x80 ? new byte[]{0x53, (byte) n} : n < 0x100 ? new byte[]{0x53, (byte) 0x81, (byte) n}
                    : new byte[]{0x53, (byte) 0x82, (byte) (n >> 8), (byte) n};
                byte[] body = Arrays.copyOf(head, head.length + n);
                System.arraycopy(bytes, 0, body, head.length, n);
                bytes = body;
            }
            return answer(bytes, n < wanted ? 0x6282 : 0x9000);
        }

        /**
         * A fixed two-byte ATR is returned, not one taken from the card file.
         */
        @Override public ATR getATR() { return new ATR(new byte[]{0x3B, 0x00}); }

        @Override public String getProtocol() { return "T=1"; }

        @Override public CardChannel getBasicChannel() { return channel; }

        @Override public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("The stand-in card has no logical channels");
        }

        /**
         * Both exclusive calls do nothing here. In javax.smartcardio, beginExclusive gives one
         * thread sole access to the card; here nothing keeps other callers out.
         */
        @Override public void beginExclusive() {}

        @Override public void endExclusive() {}

        @Override public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("The stand-in reader takes no control commands");
        }

        /**
         * The reset flag is ignored and the card stays usable. In javax.smartcardio, card calls on
         * a disconnected Card or its channels throw IllegalStateException.
         */
        @Override public void disconnect(boolean reset) {}
    }

    static final class Channel extends CardChannel {
        final DriverCard card;

        Channel(DriverCard card) { this.card = card; }

        @Override public Card getCard() { return card; }

        @Override public int getChannelNumber() { return 0; }

        @Override public ResponseAPDU transmit(CommandAPDU command) { return new ResponseAPDU(card.respond(command)); }

        @Override public int transmit(ByteBuffer command, ByteBuffer response) {
            byte[] bytes = new byte[command.remaining()];
            command.get(bytes);
            byte[] answer = card.respond(new CommandAPDU(bytes));
            response.put(answer);
            return answer.length;
        }

        @Override public void close() { throw new IllegalStateException("The basic channel cannot be closed"); }
    }
}
