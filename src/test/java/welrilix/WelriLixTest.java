/*
 * Runs welrilix.Main as a separate JVM against a local BuildServer over HTTPS and checks its exit
 * code, its output, the APK it saves and the form it sent. setUp gives each test a temporary
 * directory with an accounts file for builder/builderpw and a zip holding a one-byte classes.dex.
 */
package welrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.BuildServer;

public class WelriLixTest {
    private BuildServer server;
    private Path dir;
    private Path apk;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("welrilix");
        Path accounts = dir.resolve("accounts.txt");
        Files.write(accounts, Arrays.asList("builder builderpw"));
        server = new BuildServer(0, accounts);
        apk = dir.resolve("game.apk");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(1);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes build.properties with the gateway login, key, target class and options; only the
     * password varies, which gives the refusal case.
     */
    private Path properties(String pw) throws Exception {
        Path props = dir.resolve("build.properties");
        Files.write(props, Arrays.asList("gateway_id=builder", "gateway_pw=" + pw, "gamekey=KEY1",
                "targetclass=com.example.Main", "jarsign=1", "dex-encryption=1"));
        return props;
    }

    private String[] run(int port, String... args) throws Exception {
        // The child JVM trusts the keystore at stubs/build-server.p12 so that it accepts the local
        // server, and welrilix.url sends the upload there; the relative paths need the project
        // root as working directory and compiled classes in target/classes.
        String[] command = {"java", "-cp", "target/classes", "-Djavax.net.ssl.trustStore=stubs/build-server.p12",
                "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Dwelrilix.url=https://localhost:" + port + "/xGame/build", "welrilix.Main"};
        // copyOf pads the command with nulls, which the arraycopy then fills with args.
        command = Arrays.copyOf(command, command.length + args.length);
        System.arraycopy(args, 0, command, command.length - args.length, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a child that fills its pipe cannot
        // block forever; stderr is merged in.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(process.waitFor()), output};
    }

    @Test
    public void uploadSavesTheServersApkAndSendsEveryField() throws Exception {
        String[] result = run(server.port(), apk.toString(), properties("builderpw").toString());
        // The whole output is the failure message, which shows what the tool printed.
        assertEquals(result[1], "0", result[0]);
        assertTrue(result[1].contains("[*] Start AppGuard Build"));
        // The result is expected next to the input with _appguarded added, holding the original
        // classes.dex and an assets/appguard.properties with the chosen key and options.
        try (ZipFile saved = new ZipFile(dir.resolve("game_appguarded.apk").toFile())) {
            assertTrue(saved.getEntry("classes.dex") != null);
            String options = new String(saved.getInputStream(saved.getEntry("assets/appguard.properties")).readAllBytes());
            assertTrue(options.contains("key=KEY1") && options.contains("dex-encryption=1"));
        }
        // Field order is checked too: nine text fields, then the file.
        assertEquals(Arrays.asList("id", "pw", "key", "xsign", "jarsign", "unity-encryption", "dex-encryption",
                "dex-shrinking", "targetclass", "file"), Arrays.asList(server.lastForm.keySet().toArray()));
        assertEquals("builderpw", server.lastForm.get("pw"));
        // The file field is expected as its name and byte size.
        assertEquals("game.apk:" + Files.size(apk), server.lastForm.get("file"));
    }

    @Test
    public void badInputAndRefusalsAreReported() throws Exception {
        String props = properties("wrong").toString();
        // No arguments must print the usage line; each bad case after that must exit with 1 and
        // its own message.
        assertTrue(run(server.port())[1].contains("Usage: must need 2 params"));
        String[] noProperties = run(server.port(), apk.toString(), dir.resolve("none").toString());
        assertEquals("1", noProperties[0]);
        assertTrue(noProperties[1].contains("[-] File Not Found : " + dir.resolve("none")));
        // game.zip was never created, so this case is a missing input that is not an .apk.
        String[] invalid = run(server.port(), dir.resolve("game.zip").toString(), props);
        assertEquals("1", invalid[0]);
        assertTrue(invalid[1].contains("[-] Invalid .APK file!"));
        String[] refused = run(server.port(), apk.toString(), props);
        assertEquals("1", refused[0]);
        assertTrue(refused[1].contains("[-] Fail to send file"));
        // With the server stopped, the same send failure is expected, and no output file may be
        // left.
        server.stop();
        String[] noServer = run(server.port(), apk.toString(), properties("builderpw").toString());
        assertEquals("1", noServer[0]);
        assertTrue(noServer[1].contains("[-] Fail to send file"));
        assertFalse(new File(dir.toFile(), "game_appguarded.apk").exists());
    }
}
