/*
 * Checks that the compiled R constants agree with the resource table that the Robolectric
 * application loads. For each field of each nested R class except styleable, the test looks the id
 * up by number and the name up by type and field, and any constant found either way must match
 * both ways.
 */
package fr.talmelix.bonjour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/**
	 * Each R.java constant either names its own resource in the packaged table, or no resource of
	 * that name exists at all.
	 */
	@Test
	public void everyDefinedResourceSitsAtItsRId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		List<String> wrong = new ArrayList<String>();
		int defined = 0;
		for (Class<?> type : R.class.getClasses()) {
			// Some styleable fields are int arrays, on which getInt would throw, and its int
			// fields are indexes rather than resource ids.
			if (type.getSimpleName().equals("styleable"))
				continue;
			for (Field field : type.getFields()) {
				String name = type.getSimpleName() + "/" + field.getName();
				int id = field.getInt(null);
				String atId;
				try {
					atId = res.getResourceName(id);
				} catch (Resources.NotFoundException e) {
					atId = null;
				}
				int byName = res.getIdentifier(field.getName(), type.getSimpleName(), "fr.talmelix.bonjour");
				// A constant found neither way, with no name at its id and a byName of 0, is
				// neither checked nor counted.
				if (atId != null || byName != 0) {
					defined++;
					if (!("fr.talmelix.bonjour:" + name).equals(atId) || byName != id)
						wrong.add(name + " -> " + atId);
				}
			}
		}
		assertEquals(new ArrayList<String>(), wrong);
		// More than 10 matches must be counted, so the test cannot pass just because every lookup
		// missed.
		assertTrue(defined > 10);
	}
}
