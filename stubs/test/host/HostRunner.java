// The start: runs a calls file through the uni-app host stand-in (Host), one line at a time, printing each line
// before its output. mvn -q test -Dtest=HostRunner [-Dcalls=FILE]; `mvn test` alone does not run it.
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            System.out.println("> " + line);
            host.run(line);
        }
    }
}
