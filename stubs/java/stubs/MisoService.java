/*
 * Starts the Miso web service stand-in (stubs/server/MisoServer.java) as its own process, on a
 * copy of stubs/miso-data.txt that a test may change; as a JUnit rule around a test class.
 */
package stubs;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.rules.ExternalResource;

public class MisoService extends ExternalResource {

    Process process;

    public Path dataFile;

    @Override
    public void before() throws Exception {
        dataFile = Files.createTempFile("miso-data", ".txt");
        Files.copy(Path.of("stubs", "miso-data.txt"), dataFile, StandardCopyOption.REPLACE_EXISTING);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/server/MisoServer.java", dataFile.toString()).inheritIO().start();
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.77", 443), 1000);
                return;
            } catch (Exception e) {
                if (!process.isAlive() || i > 300) {
                    throw new IllegalStateException("the Miso stand-in did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void after() {
        process.destroy();
        try {
            process.waitFor();
            Files.deleteIfExists(dataFile);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
