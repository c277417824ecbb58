/*
 * Tests each DASTemplate call against the example rows: three people, Ann, Amy and Carl, with
 * their pets. Results are checked through the names, counts and errors the calls produce. Each
 * test gets a template on its own database name, so writes in one test do not show up in another.
 * Entities, criteria and name lists come from the Example helpers.
 */
package com.allavan.spring;

import static example.Example.create;
import static example.Example.criteria;
import static example.Example.names;
import static org.junit.Assert.*;

import com.allavan.das.entity.IDASCriteria;
import com.allavan.das.entity.criteria.CriteriaType;
import com.allavan.system.exception.EOSRuntimeException;

import commonj.sdo.DataObject;
import commonj.sdo.helper.DataFactory;

import example.Example;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** Runs DASTemplate on the example's rows. */
public class DASTemplateTest {

	private static final String PERSON = "com.demo.Person", OLDER = "com.demo.PersonSql.older", UPPER = "com.demo.PersonSql.upper";

	/**
	 * JUnit creates one instance per test method, so this counter gives each test a different
	 * database name.
	 */
	private static int databases;

	private final DASTemplate template = Example.template("test" + databases++);

	@Test
	public void dataSourceIsRequired() {
		DASDaoSupport support = new DASDaoSupport();
		// A null data source is rejected with this exact message; the support's template then
		// counts the three example people.
		assertEquals("The argument cannot be null: dataSource!", assertThrows(EOSRuntimeException.class, () -> support.setDataSource(null)).getMessage());
		support.setDataSource(template.getDataSource());
		assertEquals(3, support.getDASTemplate().countByTemplate(create("Person")));
	}

	@Test
	public void criteriaSelectRows() {
		// The two conditions are joined with AND, age > 30 and name like A%, and only Ann meets
		// both.
		IDASCriteria all = template.createCriteria(PERSON), both = template.criteriaTypeToDASCriteria(criteria(PERSON, "age", ">", "30", "name", "like", "A%"));
		assertEquals(3, template.count(all));
		assertEquals("[Ann]", names(template.queryEntitiesByCriteriaEntity(DataObject.class, both)));
		// Converting a criteria on a data source with no settings is expected to fail with
		// EOSRuntimeException.
		assertThrows(EOSRuntimeException.class, () -> new DASTemplate(new org.h2.jdbcx.JdbcDataSource()).criteriaTypeToDASCriteria(criteria(PERSON)));
	}

	@Test
	public void entitiesByKey() {
		template.insertEntity(create("Person", "id", 4, "name", "Dan"));
		template.updateEntity(create("Person", "id", 1, "name", "Anne"));
		// Id 3 exists and is updated to Carlo; id 5 does not exist, so save inserts Eve.
		template.saveEntities(new DataObject[] {create("Person", "id", 3, "name", "Carlo"), create("Person", "id", 5, "name", "Eve")});
		// The batch mixes types, and each entity is deleted by its own type's key.
		template.deleteEntityBatch(new DataObject[] {create("Pet", "id", 1), create("Pet", "id", 2), create("Person", "id", 2)});
		assertEquals("[Anne, Carlo, Dan, Eve]", people());
		// Anne keeps age 34, because the earlier update wrote only the properties set on the
		// entity.
		assertEquals(1, template.countByTemplate(create("Person", "name", "Anne", "age", 34)));
		// Inserting an existing id fails in the database, and execute keeps the SQLException as
		// the cause.
		assertTrue(assertThrows(EOSRuntimeException.class, () -> template.insertEntity(create("Person", "id", 1))).getCause() instanceof SQLException);
	}

	@Test
	public void templates() {
		// Begin 1 and length 2 skip Ann and return the next two people.
		assertEquals("[Amy, Carl]", names(template.queryEntitiesByTemplate(DataObject.class, create("Person"), 1, 2)));
		assertEquals(1, template.updateEntityByTemplate(create("Person", "age", 45), create("Person", "name", "Amy")));
		// After the update, age 45 matches Amy and Carl, so both are deleted.
		assertEquals(2, template.deleteByTemplate(create("Person", "age", 45)));
		assertEquals("[Ann]", people());
		// Asking for a result class the rows cannot be converted to fails with a message starting
		// "Can't convert class".
		assertTrue(assertThrows(RuntimeException.class, () -> template.queryEntitiesByTemplate(String.class, create("Person"))).getMessage().startsWith("Can't convert class"));
	}

	@Test
	public void expand() {
		DataObject carl = create("Person", "id", 3), rex = create("Pet"), amy = create("Person", "id", 2);
		assertEquals(1, template.expandEntity(carl));
		// No row has id 9, so 0 is returned and the entity is left unfilled.
		assertEquals(0, template.expandEntity(create("Person", "id", 9)));
		// OwnerId 1 matches two pets, and rex is filled from the first one, Rex.
		assertEquals(2, template.expandEntityByTemplate(create("Pet", "ownerId", 1), rex));
		template.expandEntityWithLock(amy);
		// Photo stays unset because it is a LOB column and default reads leave it out.
		assertEquals("Carl Rex 25 false", carl.get("name") + " " + rex.get("name") + " " + amy.get("age") + " " + rex.isSet("photo"));
		template.expandLobProperty(rex, "photo");
		assertArrayEquals(new byte[] {1, 2}, rex.getBytes("photo"));
	}

	@Test
	public void relations() {
		DataObject ann = create("Person", "id", 1), rex = create("Pet", "id", 1, "ownerId", 1);
		// Owner is single-valued and is resolved through Pet.ownerId to the Person key; pets is
		// many-valued and is resolved the other way.
		template.expandRelation(rex, "owner");
		template.expandEntitiesRelation(new DataObject[] {ann}, "pets");
		assertEquals("Ann [Rex, Tom]", rex.getDataObject("owner").get("name") + " " + names(ann.getList("pets").toArray()));
		assertEquals("Ann", template.<DataObject>getRelationEntity(rex, "owner").get("name"));
		assertEquals("[Rex, Tom]", names(template.getRelationEntities(DataObject.class, ann, "pets")));
	}

	@Test
	public void criteriaPagesAndWrites() {
		CriteriaType a = criteria(PERSON, "name", "like", "A%");
		DataObject page = page(1, 5), templatePage = page(1, 1);
		// Begin 1 over the two A-names returns Amy and sets count to 2; the template page over all
		// people sets count to 3.
		assertEquals("[Amy]", names(template.queryEntitiesByCriteriaEntityWithPage(DataObject.class, a, page)));
		assertEquals("[Amy]", names(template.queryEntitiesByTemplateWithPage(DataObject.class, create("Person"), templatePage)));
		assertEquals("2 3", page.get("count") + " " + templatePage.get("count"));
		assertEquals(2, template.updateEntityByCriteriaEntity(create("Person", "age", 60), criteria(PERSON, "age", ">=", "34")));
		assertEquals(2, template.deleteByCriteriaEntity(template.criteriaTypeToDASCriteria(criteria("com.demo.Pet", "ownerId", "=", "1"))));
		assertEquals(2, template.deleteByCriteriaEntity(criteria(PERSON, "age", "=", "60")));
	}

	@Test
	public void conditionsAndTheirErrors() {
		String[] ops = {"=", "<>", "<", "<=", ">", ">="};
		for (int i = 0; i < ops.length; i++)
			assertEquals(ops[i], 1 + i % 2, template.count(criteria(PERSON, "age", ops[i], "34")));
		CriteriaType unset = criteria(PERSON, "age", "", "25");
		// Unsetting _op makes the condition an equality, so age = 25 matches one person.
		unset.getDataObject("_expr.0").unset("_op");
		assertEquals(1, template.count(unset));
		// An unknown entity, an unknown property and an operator outside the allowed list each
		// fail.
		for (CriteriaType wrong : new CriteriaType[] {criteria("com.demo.Nobody"), criteria(PERSON, "height", "=", "1"), criteria(PERSON, "age", "!", "1")})
			assertThrows(EOSRuntimeException.class, () -> template.count(wrong));
	}

	@Test
	public void keysAndSequences() throws Exception {
		DataObject dan = create("Person", "id", 1);
		// The id of 1 already set is replaced by one more than the largest id, 3.
		template.getPrimaryKey(dan);
		assertEquals(4, dan.getInt("id"));
		// Each name counts on its own, starting at 1.
		assertEquals("1 2 1", template.getNextSequence("a") + " " + template.getNextSequence("a") + " " + template.getNextSequence("b"));
	}

	@Test
	public void cascades() {
		DataObject dan = create("Person", "id", 4, "name", "Dan");
		dan.getList("pets").addAll(Arrays.asList(create("Pet", "id", 3, "name", "Max", "ownerId", 4), create("Pet", "id", 4, "name", "Kit", "ownerId", 4)));
		template.insertEntityCascade(dan);
		dan.getDataObject("pets.0").set("name", "Maxi");
		// Naming pets updates Dan and saves both pets, which writes Maxi; the call without names
		// follows every many-valued relation, which writes Kitty.
		template.updateEntityCascade(dan, "pets");
		dan.getDataObject("pets.1").set("name", "Kitty");
		template.updateEntityCascade(dan);
		assertEquals("[Maxi, Kitty]", names(template.getRelationEntities(DataObject.class, dan, "pets")));
		template.deleteEntityCascade(dan);
		// Dan's pets are deleted before Dan, leaving the two pets that were there before.
		assertEquals("2 [Ann, Amy, Carl]", template.countByTemplate(create("Pet")) + " " + people());
	}

	@Test
	public void namedSql() {
		DataObject page = page(0, 1);
		assertEquals(3, template.countByNamedSql("com.demo.PersonSql.count", null));
		// With parameter 30, the older statement returns Ann and Carl as maps of ID and NAME.
		assertEquals("[{ID=1, NAME=Ann}, {ID=3, NAME=Carl}]", Arrays.toString(template.queryByNamedSql(Map.class, OLDER, 30)));
		assertEquals("[{ID=3, NAME=Carl}]", Arrays.toString(template.queryByNamedSql(Map.class, OLDER, 1, 1, 30)));
		// Begin 0 and length 1 return one row, while count is set to both matches.
		assertEquals("1 2", template.queryByNamedSqlWithPage(Map.class, OLDER, page, 30).length + " " + page.get("count"));
		template.executeNamedSql(UPPER, 1);
		// Ids 2 and 3 exist and 9 does not, so the batch updates 2 rows.
		assertEquals(2, template.executeNamedSqlBatch(UPPER, new Object[] {2, 9, 3}));
		assertEquals("[ANN, AMY, CARL]", people());
		// A statement id missing from the loaded mapper fails as EOSRuntimeException.
		assertThrows(EOSRuntimeException.class, () -> template.countByNamedSql("com.demo.PersonSql.nothing", null));
	}

	private String people() {
		return names(template.queryEntitiesByTemplate(DataObject.class, create("Person")));
	}

	private static DataObject page(int begin, int length) {
		// PageCond is created from the criteria schema's types; begin and length set the window,
		// and the page calls fill in count.
		DataObject page = DataFactory.INSTANCE.create("com.allavan.das.entity.criteria", "PageCond");
		page.setInt("begin", begin);
		page.setInt("length", length);
		return page;
	}
}
