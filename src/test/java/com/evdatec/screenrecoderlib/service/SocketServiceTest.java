/*
 * Plays the PC on loopback against a real SocketService. Setup opens three listening sockets and a
 * heartbeat peer that echoes beats, points LibConstant at them, runs linkToSocket, and answers its
 * link packet with a clock 10 s ahead. The tests then read what the service writes, as fixed
 * 1024-byte little-endian packets and length-prefixed video frames. They also feed packets to
 * readData and ClientRunnable and count listener calls. State is shared through LibConstant and
 * the ScreenRecorderCtrl singleton, so teardown resets listeners and the heartbeat flag before
 * closing sockets.
 */
package com.evdatec.screenrecoderlib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.Thread.ClientRunnable;
import com.evdatec.screenrecoderlib.util.Client;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.evdatec.screenrecoderlib.util.SocketDataTransfer;
import com.evdatec.screenrecoderlib.util.TimeDiff;
import com.evdatec.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import teachingpc.TeachingPc;

/**
 * The wire as the PC sees it (a bare PC on loopback): packet and frame layout, the link's
 * clock, and readData's head check and dispatch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RealSleep.class)
public class SocketServiceTest {
    /**
     * PC-side listeners; the video server must sit on the control port plus one, since that is
     * where packetsAndFrames receives its frame.
     */
    private ServerSocket ctrlServer, videoServer, heartServer;
    /**
     * PC end of the control connection accepted in link; in reads the phone's packets from it.
     */
    private Socket ctrl;
    private DataInputStream in;
    private SocketService service;

    @Before
    public void link() throws Exception {
        int[] ports = TeachingPc.freePorts();
        ctrlServer = new ServerSocket(ports[0]);
        videoServer = new ServerSocket(ports[0] + 1);
        heartServer = new ServerSocket(ports[1]);
        new Thread(() -> {
            // Echoes each 4-byte beat until a read or write fails, for example when the phone
            // closes its heartbeat socket and readFully hits end of stream.
            try (Socket heart = heartServer.accept()) {
                byte[] beat = new byte[4];
                while (true) {
                    new DataInputStream(heart.getInputStream()).readFully(beat);
                    heart.getOutputStream().write(beat);
                }
            } catch (IOException ignored) {
            }
        }).start();
        // linkToSocket connects using these static values, so they must be set before the service
        // runs.
        LibConstant.HOST_ADDRESS = "127.0.0.1";
        LibConstant.HOST_PORT = ports[0];
        LibConstant.HOST_PORT_HEART = ports[1];
        ScreenRecorderCtrl.getInstance().setClientSocketStateChangeListener(null);
        service = Robolectric.buildService(SocketService.class).create().get();
        // linkToSocket runs on its own thread because it waits for the link answer that this
        // thread writes below.
        Thread linking = new Thread(service::linkToSocket);
        linking.start();
        ctrl = ctrlServer.accept();
        in = new DataInputStream(ctrl.getInputStream());
        // Expected link packet: head 0x2018 as little-endian bytes 0x18 0x20, command 5 in bytes
        // 2-3, 0x60 at byte 4, and zeros up to 1024 bytes.
        byte[] expected = new byte[1024];
        expected[0] = 0x18;
        expected[1] = 0x20;
        expected[2] = 5;
        expected[4] = 0x60;
        assertArrayEquals(expected, read(1024));
        // the PC's clock is 10 s ahead of the phone's
        ByteBuffer answer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // Head, CMD_LINK, then the PC's time as a little-endian long; packetsAndFrames expects the
        // 10 s lead to be absorbed by TimeDiff.
        answer.putShort((short) 0x2018).putShort((short) LibConstant.CMD_LINK).putLong(System.currentTimeMillis() + 10000);
        ctrl.getOutputStream().write(answer.array());
        // The join is only a bounded wait; ISLINKED being set is the actual check.
        linking.join(5000);
        assertTrue(LibConstant.ISLINKED);
    }

    @After
    public void close() throws Exception {
        // These settings live on the singleton, so they are cleared to keep them from reaching the
        // next test.
        ScreenRecorderCtrl.getInstance().setSendHeartBeat(false);
        ScreenRecorderCtrl.getInstance().setCommandDetailListener(null);
        ScreenRecorderCtrl.getInstance().setEndCommandDetailListener(null);
        Thread.sleep(1200);
        service.CloseSocket();
        service.CloseHeartSocket();
        ctrlServer.close();
        videoServer.close();
        heartServer.close();
    }

    /**
     * Blocks until exactly size bytes arrive; each control packet is read whole at 1024 bytes.
     */
    private byte[] read(int size) throws IOException {
        byte[] bytes = new byte[size];
        in.readFully(bytes);
        return bytes;
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void packetsAndFrames() throws Exception {
        // A PC timestamp of now plus 10 s must map to a delay under 1 s, which shows the link
        // offset was applied.
        long delay = new TimeDiff().delayMs_unified(System.currentTimeMillis() + 10000);
        assertTrue("delay on the PC's clock " + delay, Math.abs(delay) < 1000);

        // Mouse packet layout: head, command, then x and y as little-endian floats.
        service.sendMouseCmd(Client.float2byte(1.5f), Client.float2byte(-2f), LibConstant.CMD_PC_CLICK);
        ByteBuffer mouse = le(read(1024));
        assertEquals(0x2018, mouse.getShort());
        assertEquals(LibConstant.CMD_PC_CLICK, mouse.getShort());
        assertEquals(1.5f, mouse.getFloat(), 0);
        assertEquals(-2f, mouse.getFloat(), 0);

        // Key packet layout: command 11, payload length 2 in bytes 4-5, the bytes 'a' 'b', then
        // zero padding.
        service.sendKeyCmd("ab".getBytes());
        assertArrayEquals(new byte[]{0x18, 0x20, 11, 0, 2, 0, 'a', 'b', 0}, Arrays.copyOf(read(1024), 9));
        // intToByte2(1) yields 1,0 at bytes 4-5, after command 6.
        service.sendScreenSize(SocketService.intToByte2(1));
        assertArrayEquals(new byte[]{0x18, 0x20, 6, 0, 1, 0, 0}, Arrays.copyOf(read(1024), 7));

        long before = System.currentTimeMillis();
        // The frame arrives on a new connection to port+1; its 4-byte length of 11 counts the
        // 8-byte time and the 3 payload bytes, not itself.
        service.video_pack_send(new byte[]{7, 8, 9});
        try (Socket video = videoServer.accept()) {
            byte[] frame = new byte[15];
            new DataInputStream(video.getInputStream()).readFully(frame);
            ByteBuffer f = le(frame);
            assertEquals(11, f.getInt());
            long time = f.getLong();
            // The stamp comes from the phone's own clock during the send and is not shifted by the
            // 10 s offset.
            assertTrue(time >= before && time <= System.currentTimeMillis());
            assertArrayEquals(new byte[]{7, 8, 9}, Arrays.copyOfRange(frame, 12, 15));
        }
    }

    @Test
    public void readDataChecksTheHeadAndDispatches() throws Exception {
        AtomicInteger starts = new AtomicInteger();
        AtomicInteger ends = new AtomicInteger();
        ScreenRecorderCtrl.getInstance().setCommandDetailListener(starts::incrementAndGet);
        ScreenRecorderCtrl.getInstance().setEndCommandDetailListener(ends::incrementAndGet);
        OutputStream out = ctrl.getOutputStream();
        // The end-of-TONG_PING packet raises neither counter; the start packet after it reaches
        // the command listener once.
        out.write(packet(0x2018, LibConstant.CMD_END_TONG_PING));
        out.write(packet(0x2018, LibConstant.CMD_START_TOU_PING));
        service.readData();
        assertEquals(1, starts.get());
        assertEquals(0, ends.get());

        out.write(packet(0x2018, LibConstant.CMD_END_TOU_PING));
        // The end listener is reached through endCommand directly, while the END_TOU_PING packet
        // stays queued for the next readData.
        ScreenRecorderCtrl.getInstance().endCommand();
        assertEquals(1, ends.get());

        // a wrong head stops reading: the start after it is left unread
        out.write(packet(0x1234, LibConstant.CMD_START_TOU_PING));
        out.write(packet(0x2018, LibConstant.CMD_START_TOU_PING));
        service.readData();
        assertEquals(1, starts.get());
        // Reading the phone's side shows the second start survived: readData consumed the queued
        // end packet and the bad head, then stopped.
        InputStream phone = service.getSocketCtrl().getInputStream();
        assertEquals(LibConstant.CMD_START_TOU_PING, SocketService.packetCmd(SocketService.readPacket(phone)));
    }

    @Test
    public void clientRunnableEndsWhenThePcClosesOrResets() throws Exception {
        // Runs once with an orderly close and once with SO_LINGER zero, which makes close send a
        // TCP reset.
        for (boolean reset : new boolean[]{false, true}) {
            Socket phone = new Socket("127.0.0.1", ctrlServer.getLocalPort());
            Socket pc = ctrlServer.accept();
            AtomicInteger cmds = new AtomicInteger();
            Thread reader = new Thread(new ClientRunnable(new SocketDataTransfer() {
                @Override
                public Socket getSocketCtrl() {
                    return phone;
                }

                @Override
                public void receiveCmd(int cmd) {
                    cmds.incrementAndGet();
                }
            }));
            // A daemon thread cannot keep the JVM alive if the reader stays stuck on a read.
            reader.setDaemon(true);
            reader.start();
            pc.getOutputStream().write(packet(0x2018, LibConstant.CMD_START_TOU_PING));
            // Waiting for the dispatch keeps the close from racing the read.
            AppHost.until("the packet read", 3000, () -> cmds.get() == 1);
            pc.setSoLinger(reset, 0);
            pc.close();
            reader.join(3000);
            assertFalse("reset " + reset, reader.isAlive());
            // Still one: neither the close nor the reset is reported as a command.
            assertEquals(1, cmds.get());
            phone.close();
        }
    }

    /**
     * Builds a 1024-byte control packet with head and command as little-endian shorts and zeros
     * after them.
     */
    private static byte[] packet(int head, int cmd) {
        return ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).putShort((short) head).putShort((short) cmd).array();
    }
}
