package com.torlelin.image.agent.qtpaddin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * An ObjectID written to JSON and parsed back.
 */
class ObjectIDTest {

	@Test
	void anIdTravelsAsJsonWithItsTypesAsNumbersAndComesBackEqual() {
		ObjectID id = ObjectID.getObjectIDBuilder().setDeviceName("phone").setIdType(ObjectID.IdType.MOBJECT)
				.setInitSource(ObjectID.InitSource.FROM_POINT).setWebId(7).build();

		String json = id.stringify();

		// Enum types go out as their numbers in quoted strings. An index that was never set goes
		// out as -1.
		assertTrue(json.contains("\"id_type\":\"5\"") && json.contains("\"source\":\"0\""), json);
		assertTrue(json.contains("\"index\":-1"), json);
		ObjectID back = ObjectID.parse(json);
		assertEquals(id, back);
		// Equal ids must hash alike, or a parsed id would miss its entry in a hash map.
		assertEquals(id.hashCode(), back.hashCode());
	}
}
