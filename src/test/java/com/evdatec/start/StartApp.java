package com.evdatec.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evdatec.eduscreenshare2.MainActivity;
import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import teachingpc.TeachingPc;

/**
 * The start: runs the app on its host, Robolectric. The host's part only: the teaching-PC
 * stand-in on this machine, MainActivity, and the services the app asked Android to start.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        int[] ports = TeachingPc.freePorts();
        File folder = Files.createTempDirectory("teaching-pc").toFile();
        TeachingPc pc = new TeachingPc(ports[0], ports[1], folder);
        pc.start();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Robolectric records startService calls without creating the services, so without
            // this step the services that MainActivity started during setup would never run.
            AppHost.createStartedServices();
            String network = text(main, R.id.tv_network);
            String state = text(main, R.id.tv_connect_statues);
            String version = text(main, R.id.tv_appversion);
            System.out.println("teaching PC stand-in: 127.0.0.1 port " + ports[0] + ", heartbeat " + ports[1]
                    + ", QR code: {\"ip\":\"127.0.0.1\",\"port\":" + ports[0] + ",\"equip\":\"PC\",\"heart\":" + ports[1] + "}");
            System.out.println("main screen: " + network + " | " + state + " | " + text(main, R.id.tv_info) + " | " + version);
            // Nothing has scanned a code at this point, so the status line must still show the
            // scan-to-login text.
            assertEquals(main.getString(R.string.scan_login), state);
            assertTrue(version.startsWith(main.getString(R.string.version)));
        } finally {
            pc.close();
        }
    }

    /**
     * The view must be a TextView; an id with no view gives a NullPointerException.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
