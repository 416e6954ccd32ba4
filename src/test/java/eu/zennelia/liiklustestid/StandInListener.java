package eu.zennelia.liiklustestid;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import javax.net.ssl.SSLContext;

import standin.StandInServer;

/**
 * Starts the stand-in server (stubs/) before the first test of a run and stops it after the last,
 * so that neither the test command nor the start command needs anything started by hand.
 * Surefire registers it (pom.xml, listener).
 */
public class StandInListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInServer.start();
        // Robolectric puts Conscrypt first among the JVM's providers, and the JDK's TLS classes
        // fail to initialise under it: they initialise here, before the first test.
        SSLContext.getDefault().createSSLEngine();
    }

    @Override
    public void testRunFinished(Result result) {
        StandInServer.stop();
    }
}
