/*
 * Tests SelsariaClientImpl's framing and status parsing directly, without Bluetooth. It covers the
 * CRC against its known check value and the exact bytes of a plain frame and of a checksummed
 * frame. It then checks that one message is split and rejoined between a Framer built with false
 * and one built with true, both holding the same secret. Last, it parses a Wi-Fi status report
 * that contains an entry the parser must skip.
 */
package selsaria.espressif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import selsaria.espressif.response.SelsariaStatusResponse;

import java.math.BigInteger;
import java.util.List;

public class SelsariaClientImplTest {
    @Test
    public void crc16HasTheXmodemCheckValue() {
        // The CRC-16/XMODEM check value for the ASCII digits "123456789" is 0x31C3, so this one
        // assertion pins the polynomial, the initial value and the absence of bit reflection.
        assertEquals(0x31C3, SelsariaClientImpl.crc16("123456789".getBytes()));
    }

    @Test
    public void framesHaveTheProtocolsExactBytes() {
        SelsariaClientImpl.Framer framer = new SelsariaClientImpl.Framer(false);
        // With no security mode set, the version frame is the type byte 0x1C followed by three
        // zero bytes and has no checksum bytes; this first pack also uses sequence 0.
        assertArrayEquals(new byte[]{0x1C, 0x00, 0x00, 0x00}, framer.pack(SelsariaClientImpl.CTRL_VERSION, new byte[0], 20).get(0));
        // Mode 0x01 makes data frames carry the two checksum bytes and sets byte 1 to 0x02; the
        // sequence keeps counting on this Framer, so the next frame carries 1.
        framer.setSecurityMode(0x01);
        // CRC-16/XMODEM of [sequence 1, length 1, 'A'] is 0x5CE4, sent low byte first.
        assertArrayEquals(new byte[]{0x4D, 0x02, 0x01, 0x01, 0x41, (byte) 0xE4, 0x5C},
                framer.pack(SelsariaClientImpl.DATA_CUSTOM, new byte[]{0x41}, 20).get(0));
    }

    @Test
    public void encryptedMessagesAreSplitToTheLimitAndJoined() throws Exception {
        SelsariaClientImpl.Framer phone = new SelsariaClientImpl.Framer(false);
        SelsariaClientImpl.Framer device = new SelsariaClientImpl.Framer(true);
        // Both sides get the same secret directly, so this test checks splitting and encryption
        // without the key negotiation.
        phone.setSecret(BigInteger.valueOf(123456789));
        device.setSecret(BigInteger.valueOf(123456789));
        phone.setSecurityMode(0x13);
        byte[] message = new byte[100];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) i;
        }
        List<byte[]> frames = phone.pack(SelsariaClientImpl.DATA_CUSTOM, message, 20);
        // At a 20-byte limit, the 100 bytes go out in nine frames, about 11 payload bytes each,
        // because every frame also carries its header and checksum.
        assertEquals(9, frames.size());
        for (byte[] frame : frames.subList(0, frames.size() - 1)) {
            assertTrue(frame.length <= 20 && frame[1] == 0x13);
            // The receiving Framer returns null for each fragment it is still collecting and
            // returns data only once the message is complete.
            assertNull(device.unpack(frame));
        }
        assertArrayEquals(message, device.unpack(frames.get(frames.size() - 1)));
    }

    @Test
    public void statusReportSkipsUnknownEntries() {
        SelsariaStatusResponse response = new SelsariaStatusResponse(
                new byte[]{3, 0, 1, 0x02, 2, 'A', 'P', 0x7E, 3, 9, 9, 9, 0x08, 1, 6});
        assertEquals("3 0 1 AP 6", response.getOpMode() + " " + response.getStaConnectionStatus() + " "
                + response.getSoftAPConnectionCount() + " " + response.getStaSSID() + " " + response.getSoftAPChannel());
    }
}
