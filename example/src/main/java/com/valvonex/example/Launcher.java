package com.valvonex.example;

import com.valvonex.adserver.AdServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

/**
 * The example's start: Launcher SERVER_FOLDER APP_ID JOB ZONE_ID. It starts the stand-in ad server
 * on that folder (loopback, port from -Dport, default 8443), trusts its certificate through the
 * javax.net.ssl.trustStore settings, then runs the host (ExampleHost) through Robolectric's JUnit
 * runner. -Dexample.seconds=N keeps the app running N seconds; -Dexample.log=true prints the SDK's log.
 */
public class Launcher {
    public static void main(String[] args) throws Exception {
        // Fewer than three arguments print the usage and exit with 2. Only ZONE_ID is optional,
        // and it defaults to "0".
        if (args.length < 3) {
            System.err.println("usage: SERVER_FOLDER APP_ID JOB [ZONE_ID]   (JOB: init, banner, interstitial, native, audio)");
            System.exit(2);
        }
        AdServer server = new AdServer(new File(args[0]), Integer.getInteger("port", 8443), System.out);
        // These JVM-wide trust settings let the SDK's HTTPS calls accept the server's certificate.
        System.setProperty("javax.net.ssl.trustStore", server.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", server.getTrustStorePassword());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // ExampleHost builds both the SDK's server host and its own request URLs from this port.
        System.setProperty("example.port", String.valueOf(server.getPort()));
        System.setProperty("example.appId", args[1]);
        System.setProperty("example.job", args[2]);
        System.setProperty("example.zoneId", args.length > 3 ? args[3] : "0");

        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[host] failed: " + failure.getTrace());
        }
        server.stop();
        // Exits with 0 when ExampleHost passed and with 1 after any failure; the failure traces
        // are printed above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
