/*
 * Integration tests that lay out a temporary install folder with fake JREs and drive
 * ega_hpx_725_1I through its UpgradeHelper hook and its version helpers. upgradeFolder builds the
 * shared layout: jre and jre_new, whose bin/java scripts report chosen versions, a jreupgrade.sh
 * that touches an "upgraded" marker, and a class file that the helper is expected to delete.
 * Assertions then read back the marker, the folders and agent/logs/autoupgrade.log. The marker may
 * appear only after postInstallProcessing returns, so appears polls for it instead of checking
 * once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ega_hpx_725_1ITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String HOTSPOT_64 = "Java HotSpot(TM) 64-Bit Server VM (build 16.3-b01, mixed mode)";

	/**
	 * Creates agent/logs up front so the autoupgrade.log that the tests read has its folder.
	 */
	private File install() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "agent/logs").mkdirs();
		return dir;
	}

	// A fake JRE: bin/java prints the given lines to stderr, as java -version does.
	private File jre(File dir, String name, String... lines) throws Exception {
		File bin = new File(dir, name + "/bin");
		bin.mkdirs();
		StringBuilder script = new StringBuilder("#!/bin/sh\n");
		for (String line : lines) {
			// Each line is wrapped in single quotes, so a line must not itself contain one.
			script.append("echo '").append(line).append("' >&2\n");
		}
		File java = new File(bin, "java");
		Files.write(java.toPath(), script.toString().getBytes(StandardCharsets.UTF_8));
		// Without the execute bit the helper could not run the script to read its version output.
		java.setExecutable(true);
		// Returns the JRE root, not bin, because the helper methods take JRE folders.
		return new File(dir, name);
	}

	private File upgradeFolder(String oldVersion, String newVersion) throws Exception {
		File dir = install();
		jre(dir, "jre", "java version \"" + oldVersion + "\"");
		jre(dir, "jre_new", "java version \"" + newVersion + "\"");
		Files.write(new File(dir, "jreupgrade.sh").toPath(),
				("#!/bin/sh\ntouch " + dir + "/upgraded\n").getBytes(StandardCharsets.UTF_8));
		// An empty class file whose deletion both postInstallProcessing tests assert.
		new File(dir, "ega_hpx_725_1I.class").createNewFile();
		return dir;
	}

	private static boolean appears(File file, long millis) throws InterruptedException {
		// Checks every 100 ms until the deadline, and the return after the loop gives one last
		// check.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (file.exists()) {
				return true;
			}
		}
		return file.exists();
	}

	private static String log(File dir) throws Exception {
		return new String(Files.readAllBytes(new File(dir, "agent/logs/autoupgrade.log").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void newerJreNewIsUpgradedTo() throws Exception {
		File dir = upgradeFolder("1.5.0_06", "1.6.0_20");
		UpgradeHelper helper = new ega_hpx_725_1I(dir + "/");
		helper.postInstallProcessing();
		// Waits up to 5000 ms for the marker that jreupgrade.sh touches, which proves that the
		// script ran.
		assertTrue(appears(new File(dir, "upgraded"), 5000));
		assertTrue(new File(dir, "jre_new/bin/java").exists());
		assertFalse(new File(dir, "ega_hpx_725_1I.class").exists());
		assertTrue(log(dir).contains("flag = false"));
	}

	@Test
	public void olderJreNewIsDeleted() throws Exception {
		File dir = upgradeFolder("1.6.0_20", "1.5.0_06");
		File deep = new File(dir, "jre_new/lib/i386/client");
		deep.mkdirs();
		new File(deep, "libjvm.so").createNewFile();
		UpgradeHelper helper = new ega_hpx_725_1I(dir + "/");
		helper.postInstallProcessing();
		assertFalse(new File(dir, "jre_new").exists());
		// A missing marker after 1000 ms shows that no upgrade script was started for an older
		// jre_new.
		assertFalse(appears(new File(dir, "upgraded"), 1000));
		assertTrue(log(dir).contains("This JRE is not compatible for this box"));
		assertFalse(new File(dir, "ega_hpx_725_1I.class").exists());
	}

	@Test
	public void getJDKVersionReadsTheQuotedVersion() throws Exception {
		File dir = install();
		ega_hpx_725_1I helper = new ega_hpx_725_1I(dir + "/");
		assertEquals("1.6.0_20", helper.getJDKVersion(jre(dir, "sun", "java version \"1.6.0_20\"", HOTSPOT_64).getPath()));
		// A line that starts with "openjdk version" rather than "java version" yields null, as
		// does a folder with no bin/java.
		assertNull(helper.getJDKVersion(jre(dir, "openjdk", "openjdk version \"17.0.2\"").getPath()));
		assertNull(helper.getJDKVersion(new File(dir, "nojava").getPath()));
	}

	@Test
	public void isValidVersionOnlyForANewerJre() throws Exception {
		File dir = upgradeFolder("1.5.0_06", "1.6.0_20");
		ega_hpx_725_1I helper = new ega_hpx_725_1I(dir + "/");
		assertTrue(helper.isValidVersion(new File(dir, "jre_new").getPath()));
		assertFalse(helper.isValidVersion(new File(dir, "jre").getPath()));
		File noJre = install();
		File jreNew = jre(noJre, "jre_new", "java version \"1.6.0_20\"");
		// With no jre folder to compare against, even a newer jre_new is rejected.
		assertFalse(new ega_hpx_725_1I(noJre + "/").isValidVersion(jreNew.getPath()));
		// 1.8.0_101 must count as newer than 1.8.0_99, so update numbers compare as numbers:
		// compared as text, "101" would sort before "99".
		File update = upgradeFolder("1.8.0_99", "1.8.0_101");
		assertTrue(new ega_hpx_725_1I(update + "/").isValidVersion(new File(update, "jre_new").getPath()));
	}

	@Test
	public void isSameJREComparesTheBits() throws Exception {
		File dir = install();
		ega_hpx_725_1I helper = new ega_hpx_725_1I(dir + "/");
		String old64 = jre(dir, "jre", "java version \"1.5.0_06\"", HOTSPOT_64).getPath();
		String new64 = jre(dir, "jre_new", "java version \"1.6.0_20\"", HOTSPOT_64).getPath();
		String new32 = jre(dir, "jre32", "java version \"1.6.0_20\"", "Java HotSpot(TM) Client VM (build 16.3-b01, mixed mode)").getPath();
		assertTrue(helper.isSameJRE(old64, new64));
		// The Client VM line lacks "64-Bit", so these two JREs differ in bits even though their
		// versions match.
		assertFalse(helper.isSameJRE(old64, new32));
	}
}
