/*
 * Checks Data's static helpers directly: sort dialog positions mapped to sort keys, a JSON round
 * trip of sites, extension and MIME type lookup, and folder size with its readable form. The tests
 * share no state; only the last one touches the disk, in a temporary folder.
 */
package fr.talmelix.bonjour.defines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.talmelix.bonjour.models.Site;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of Data that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Test
	public void theSortDialogPutsTheDateFirstOutsideTheRanking() {
		// Outside the ranking, position 0 is date, so the others shift by one: 1 is note and 3 is
		// comments. In the ranking, 0 is note and 2 is comments.
		assertEquals("date", Data.sortToString(0, false));
		assertEquals("note", Data.sortToString(1, false));
		assertEquals("comments", Data.sortToString(3, false));
		assertEquals("note", Data.sortToString(0, true));
		assertEquals("comments", Data.sortToString(2, true));
	}

	@Test
	public void cachedSitesReadBackEqualAndCanBeFiltered() throws Exception {
		JSONArray json = new JSONArray("[{\"id\":3,\"titre\":\"A\",\"description\":\"d\",\"lien\":\"l\",\"image\":\"i\","
				+ "\"images\":7,\"adult\":true},{\"id\":4,\"titre\":\"B\"}]");
		// Reading, writing and reading again shows the fields survive JSONArrayFromHosts, and the
		// second site still parses with most fields absent.
		List<Site> sites = Data.HostsFromJSONArray(Data.JSONArrayFromHosts(Data.HostsFromJSONArray(json)));
		Site first = sites.get(0);
		assertEquals(3, first.getId());
		assertEquals("A", first.getTitre());
		assertEquals("i", first.getImage());
		assertEquals(7, first.getImagesCount());
		assertTrue(first.isAdult());
		sites.removeIf(Site::isAdult);
		assertEquals(4, sites.get(0).getId());
	}

	@Test
	public void typesComeFromTheExtension() throws IOException {
		// The extension comes back in lower case, with the query string dropped.
		assertEquals("png", Data.getExt("http://127.0.0.1/img/1.PNG?size=2"));
		assertEquals("image/jpeg", Data.getMimeType("http://127.0.0.1/img/1.jpg"));
		try {
			// A dot that appears only in a folder name yields no extension, so no type, and an
			// IOException is thrown.
			Data.getMimeType("http://127.0.0.1/img.d/1");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void sizesOfAFolderAndHowTheyRead() throws IOException {
		File dir = Files.createTempDirectory("cache").toFile();
		new File(dir, "sub").mkdir();
		try (FileOutputStream a = new FileOutputStream(new File(dir, "a")); FileOutputStream b = new FileOutputStream(new File(dir, "sub/b"))) {
			a.write(new byte[1024]);
			b.write(new byte[512]);
		}
		// dirSize includes files in subfolders: 1024 + 512 = 1536.
		assertEquals(1536, Data.dirSize(dir));
		// 1536 / 1024 reads as 1.5 KB; zero still reads in KB, and 5 × 1024 × 1024 bytes reads as
		// 5 MB.
		assertEquals("1.5 KB", Data.readableFileSize(1536));
		assertEquals("0 KB", Data.readableFileSize(0));
		assertEquals("5 MB", Data.readableFileSize(5 * 1024 * 1024));
	}
}
