package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host app's run of a script of calls: mvn -q test -Dtest=HostExample -Dcalls=FILE
 * (-Dlog=true also prints the Android log). NATIVE graphics draw the screens that shot saves; it runs
 * alone in its JVM (not part of mvn test), so its sandbox is the only one there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    @Test
    public void run() throws Exception {
        if (System.getProperty("log") != null) {
            ShadowLog.stream = System.out;
        }
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            host.run(line);
        }
    }
}
