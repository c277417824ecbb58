/*
 * Sets up an H2 in-memory database, fills it with sample data and queries it back through a
 * DASTemplate. The static block registers the XSD types first, so create and criteria can build
 * the com.demo entities and the criteria objects. template uses create to seed a fresh database.
 * main then runs three kinds of query on it and uses names to print the results.
 */
package example;

import com.allavan.das.entity.criteria.CriteriaType;
import com.allavan.spring.DASDaoSupport;
import com.allavan.spring.DASTemplate;

import commonj.sdo.DataObject;
import commonj.sdo.helper.DataFactory;
import commonj.sdo.helper.XSDHelper;

import java.util.Arrays;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;

/**
 * <p>Stores Persons and Pets in an H2 in-memory database and finds them again; the tests share its setup.</p>
 */
public class Example {

	static {
		// This runs when the class is loaded, before any DataFactory.create call, because create
		// and criteria fail for type names that have not been defined.
		for (String xsd : new String[] {"com/allavan/das/entity/criteria/criteria.xsd", "com/demo/demo.xsd"})
			XSDHelper.INSTANCE.define(Example.class.getClassLoader().getResourceAsStream(xsd), null);
	}

	/** A template on a new database of three Persons and two Pets of Ann. */
	public static DASTemplate template(String database) {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its connections close,
		// and the INIT script creates the tables that the batch insert below needs.
		dataSource.setURL("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:com/demo/schema.sql'");
		DASDaoSupport support = new DASDaoSupport();
		support.setDataSource(dataSource);
		support.getDASTemplate().insertEntityBatch(new DataObject[] {create("Person", "id", 1, "name", "Ann", "age", 34),
				create("Person", "id", 2, "name", "Amy", "age", 25), create("Person", "id", 3, "name", "Carl", "age", 45),
				create("Pet", "id", 1, "name", "Rex", "ownerId", 1, "photo", new byte[] {1, 2}), create("Pet", "id", 2, "name", "Tom", "ownerId", 1)});
		return support.getDASTemplate();
	}

	/** A com.demo entity with the given property names and values. */
	public static DataObject create(String type, Object... values) {
		DataObject entity = DataFactory.INSTANCE.create("com.demo", type);
		// values alternate property name and value, so ("id", 1, "name", "Ann") sets two
		// properties; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i += 2)
			entity.set((String) values[i], values[i + 1]);
		return entity;
	}

	/** A CriteriaType with a condition for each property, operator and value. */
	public static CriteriaType criteria(String entity, String... exprs) {
		CriteriaType criteria = (CriteriaType) DataFactory.INSTANCE.create("com.allavan.das.entity.criteria", "CriteriaType");
		criteria.set("_entity", entity);
		// exprs are read in triples of property, operator and value, so ("name", "like", "R%")
		// adds one _expr child.
		for (int i = 0; i < exprs.length; i += 3) {
			DataObject expr = criteria.createDataObject("_expr");
			expr.set("_property", exprs[i]);
			expr.set("_op", exprs[i + 1]);
			expr.set("_value", exprs[i + 2]);
		}
		return criteria;
	}

	public static String names(Object[] entities) {
		// Each entity is reduced to its name property, printing for example [Rex].
		return Arrays.toString(Arrays.stream(entities).map(entity -> ((DataObject) entity).get("name")).toArray());
	}

	public static void main(String[] args) {
		// Builds and seeds a database named example, which the three queries below share.
		DASTemplate template = template("example");
		System.out.println("Persons by template: " + names(template.queryEntitiesByTemplate(DataObject.class, create("Person"))));
		System.out.println("Pets by criteria: " + names(template.queryEntitiesByCriteriaEntity(DataObject.class, criteria("com.demo.Pet", "name", "like", "R%"))));
		System.out.println("Persons by named SQL: " + Arrays.toString(template.queryByNamedSql(Map.class, "com.demo.PersonSql.older", 30)));
	}
}
