/*
 * STAND-IN for the app's backend (not the real service): starts the backend stand-in in-process
 * before the first test of a surefire run (registered as surefire's JUnit "listener" in pom.xml),
 * so every test and the start command (AppStart) have it.
 */
package standin.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

@RunListener.ThreadSafe
public class ServerRunListener extends RunListener {
    @Override
    public void testStarted(Description description) throws Exception {
        BackendServer.start();
    }

    @Override
    public void testRunStarted(Description description) throws Exception {
        BackendServer.start();
    }
}
