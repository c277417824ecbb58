/*
 * Runs count, query, page, update and delete over the rows an IDASCriteria selects. Each
 * DataObject overload casts its argument to CriteriaType and turns it into an IDASCriteria through
 * DASManager. Each IDASCriteria overload opens one connection through DatabaseUtil.execute, where
 * rows resolves the entity's SDO type and adds one WHERE condition per expression before the row
 * operation runs. Failures leave as EOSRuntimeException.
 */
package com.primeton.spring.support;

import com.allavan.das.entity.DASManager;
import com.allavan.das.entity.IDASCriteria;
import com.allavan.das.entity.criteria.CriteriaType;
import com.allavan.system.exception.EOSRuntimeException;

import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Type;
import commonj.sdo.helper.DataHelper;
import commonj.sdo.helper.TypeHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

/**
 * <p>The criteria calls; the DataObject overloads take a CriteriaType.</p>
 */
public class DasCriteriaUtil {

	/**
	 * The only operators allowed into SQL; an expression's _op is written into the WHERE text as
	 * it is, so rows rejects anything outside this list.
	 */
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "<", "<=", ">", ">=", "like");

	public static int count(DataSource dataSource, DataObject criteria) {
		return count(dataSource, criteria(criteria));
	}

	public static int count(DataSource dataSource, IDASCriteria dasCriteria) {
		return DatabaseUtil.execute(dataSource, conn -> rows(conn, dasCriteria).count());
	}

	public static DataObject[] queryEntitiesByCriteriaEntity(DataSource dataSource, DataObject criteria) {
		return queryEntitiesByCriteriaEntity(dataSource, criteria(criteria));
	}

	public static DataObject[] queryEntitiesByCriteriaEntity(DataSource dataSource, IDASCriteria dasCriteria) {
		// Begin 0 and length Integer.MAX_VALUE read every row, because query stops only at the end
		// of the result set.
		return queryEntitiesByCriteriaEntity(dataSource, dasCriteria, 0, Integer.MAX_VALUE);
	}

	public static DataObject[] queryEntitiesByCriteriaEntity(DataSource dataSource, DataObject criteria, int begin, int length) {
		return queryEntitiesByCriteriaEntity(dataSource, criteria(criteria), begin, length);
	}

	public static DataObject[] queryEntitiesByCriteriaEntity(DataSource dataSource, IDASCriteria dasCriteria, int begin, int length) {
		return DatabaseUtil.execute(dataSource, conn -> rows(conn, dasCriteria).query(begin, length));
	}

	public static DataObject[] queryEntitiesByCriteriaEntityWithPage(DataSource dataSource, IDASCriteria dasCriteria, DataObject pagecond) {
		return DatabaseUtil.execute(dataSource, conn -> rows(conn, dasCriteria).page(pagecond));
	}

	public static int updateEntityByCriteriaEntity(DataSource dataSource, DataObject updateValue, DataObject criteria) {
		return updateEntityByCriteriaEntity(dataSource, updateValue, criteria(criteria));
	}

	public static int updateEntityByCriteriaEntity(DataSource dataSource, DataObject updateValue, IDASCriteria dasCriteria) {
		// True lets key columns of updateValue be written too, so every set property of
		// updateValue is written to every matched row.
		return DatabaseUtil.execute(dataSource, conn -> rows(conn, dasCriteria).update(updateValue, true));
	}

	public static int deleteByCriteriaEntity(DataSource dataSource, DataObject criteria) {
		return deleteByCriteriaEntity(dataSource, criteria(criteria));
	}

	public static int deleteByCriteriaEntity(DataSource dataSource, IDASCriteria dasCriteria) {
		return DatabaseUtil.execute(dataSource, conn -> rows(conn, dasCriteria).delete());
	}

	static IDASCriteria criteria(DataObject criteria) {
		// A DataObject that is not a CriteriaType throws ClassCastException here, before any
		// connection is opened.
		return DASManager.queryForm2DASCriteria((CriteriaType) criteria, null);
	}

	private static DatabaseUtil.Rows rows(Connection conn, IDASCriteria criteria) throws SQLException {
		String name = criteria.getEntityName();
		// The qualified name splits at its last dot into URI and type name, e.g. com.demo.Person
		// gives URI com.demo and type Person; with no dot, substring throws and execute wraps it.
		int dot = name.lastIndexOf('.');
		Type type = TypeHelper.INSTANCE.getType(name.substring(0, dot), name.substring(dot + 1));
		if (type == null)
			throw new EOSRuntimeException("Unknown entity: " + name);
		DatabaseUtil.Rows rows = new DatabaseUtil.Rows(conn, type);
		for (DataObject expr : criteria.getExprs()) {
			Property property = type.getProperty(expr.getString("_property"));
			// An unset _op means equality, as the test shows by unsetting it.
			String op = expr.isSet("_op") ? expr.getString("_op") : "=";
			if (property == null || !OPERATORS.contains(op))
				throw new EOSRuntimeException("Unknown property or operator: " + expr.getString("_property") + " " + op);
			// The _value text is converted to the property's instance type, so "30" is bound as an
			// int for an int age property.
			rows.add(property, op, DataHelper.INSTANCE.convert(property, expr.getString("_value")));
		}
		return rows;
	}
}
