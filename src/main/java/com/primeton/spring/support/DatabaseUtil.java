/*
 * Maps SDO entities to table rows over plain JDBC, reading table, column and key layout from
 * DatabaseMetaData each time. Public calls go through execute, which opens one connection per call
 * and wraps any failure in EOSRuntimeException; batch calls share that connection through each.
 * Rows does the work: it collects WHERE conditions and their parameters for one type's table from
 * the key, a template's set properties or a foreign key. It then builds a single INSERT, UPDATE,
 * DELETE, COUNT or SELECT from them.
 */
package com.primeton.spring.support;

import com.allavan.system.exception.EOSRuntimeException;

import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Type;
import commonj.sdo.helper.DataFactory;
import commonj.sdo.helper.DataHelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * <p>The entity calls over JDBC.</p>
 */
public class DatabaseUtil {

	/**
	 * The body that execute runs; it may throw any exception, and execute wraps it.
	 */
	interface Work<T> {
		T run(Connection conn) throws Exception;
	}

	/**
	 * One step on one entity, shared by each and by the cascades in DatabaseExt.
	 */
	interface EntityWork {
		void run(Connection conn, DataObject entity) throws Exception;
	}

	public static void insertEntity(DataSource dataSource, DataObject entity) {
		// A single entity goes through the batch path as a one-element array.
		insertEntityBatch(dataSource, new DataObject[] {entity});
	}

	public static void insertEntityBatch(DataSource dataSource, DataObject[] entities) {
		each(dataSource, entities, DatabaseUtil::insert);
	}

	public static void updateEntity(DataSource dataSource, DataObject entity) {
		updateEntityBatch(dataSource, new DataObject[] {entity});
	}

	public static void updateEntityBatch(DataSource dataSource, DataObject[] entities) {
		each(dataSource, entities, DatabaseUtil::update);
	}

	public static void saveEntity(DataSource dataSource, DataObject entity) {
		saveEntities(dataSource, new DataObject[] {entity});
	}

	public static void saveEntities(DataSource dataSource, DataObject[] entities) {
		each(dataSource, entities, DatabaseUtil::save);
	}

	public static void deleteEntity(DataSource dataSource, DataObject entity) {
		deleteEntityBatch(dataSource, new DataObject[] {entity});
	}

	public static void deleteEntityBatch(DataSource dataSource, DataObject[] entities) {
		each(dataSource, entities, DatabaseUtil::delete);
	}

	public static int updateEntityByTemplate(DataSource dataSource, DataObject updateValue, DataObject template) {
		// The template's set properties, keys included, pick the rows; updateValue's set
		// properties are written to all of them, and the changed row count is returned.
		return execute(dataSource, conn -> template(conn, template).update(updateValue, true));
	}

	public static int deleteByTemplate(DataSource dataSource, DataObject template) {
		return execute(dataSource, conn -> template(conn, template).delete());
	}

	public static int countByTemplate(DataSource dataSource, DataObject template) {
		return execute(dataSource, conn -> template(conn, template).count());
	}

	public static DataObject[] queryEntitiesByTemplate(DataSource dataSource, DataObject template) {
		return queryEntitiesByTemplate(dataSource, template, 0, Integer.MAX_VALUE);
	}

	public static DataObject[] queryEntitiesByTemplate(DataSource dataSource, DataObject template, int begin, int length) {
		return execute(dataSource, conn -> template(conn, template).query(begin, length));
	}

	public static int expandEntity(DataSource dataSource, DataObject entity) {
		// Matches on the primary key; returns how many rows matched and fills the entity from the
		// first one.
		return execute(dataSource, conn -> key(conn, entity).expand(entity));
	}

	public static int expandEntityByTemplate(DataSource dataSource, DataObject template, DataObject entity) {
		return execute(dataSource, conn -> template(conn, template).expand(entity));
	}

	public static void expandEntityWithLock(DataSource dataSource, DataObject entity) {
		execute(dataSource, conn -> {
			Rows rows = key(conn, entity);
			// Appended after the key conditions, so the SELECT that prepare builds ends with FOR
			// UPDATE.
			rows.where.append(" FOR UPDATE");
			return rows.expand(entity);
		});
	}

	/** Reads the comma-separated LOB properties. */
	public static void expandLobProperty(DataSource dataSource, DataObject entity, String lobPropertyNames) {
		execute(dataSource, conn -> {
			Rows rows = key(conn, entity);
			// Replacing selected makes the query read only the named columns, LOBs included, and
			// expand then copies only those into the entity.
			rows.selected = new ArrayList<>();
			for (String name : lobPropertyNames.split(","))
				rows.selected.add(entity.getType().getProperty(name.trim()));
			return rows.expand(entity);
		});
	}

	public static void expandRelation(DataSource dataSource, DataObject dataObject, String property) {
		expandEntitiesRelation(dataSource, new DataObject[] {dataObject}, property);
	}

	public static void expandEntitiesRelation(DataSource dataSource, DataObject[] dataObjects, String property) {
		each(dataSource, dataObjects, (conn, entity) -> {
			Property p = entity.getType().getProperty(property);
			DataObject[] found = related(conn, entity, p).query(0, Integer.MAX_VALUE);
			// A many-valued property gets the whole list; a single-valued one gets the first row,
			// or null when none matches.
			entity.set(p, p.isMany() ? Arrays.asList(found) : found.length == 0 ? null : found[0]);
		});
	}

	public static Object getRelationEntity(DataSource dataSource, DataObject dataObject, String property) {
		DataObject[] found = getRelationEntities(dataSource, dataObject, property);
		return found.length == 0 ? null : found[0];
	}

	public static DataObject[] getRelationEntities(DataSource dataSource, DataObject dataObject, String property) {
		return execute(dataSource, conn -> related(conn, dataObject, dataObject.getType().getProperty(property)).query(0, Integer.MAX_VALUE));
	}

	/** Runs the work on a connection of its own; a failure comes out as EOSRuntimeException. */
	static <T> T execute(DataSource dataSource, Work<T> work) {
		// The connection is closed after the work whether it returns or throws; no commit or
		// rollback is issued here.
		try (Connection conn = dataSource.getConnection()) {
			return work.run(conn);
		} catch (EOSRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new EOSRuntimeException(e);
		}
	}

	private static void each(DataSource dataSource, DataObject[] entities, EntityWork work) {
		// All entities share one connection, and the loop stops at the first entity that fails.
		execute(dataSource, conn -> {
			for (DataObject entity : entities)
				work.run(conn, entity);
			return null;
		});
	}

	static void insert(Connection conn, DataObject entity) throws SQLException {
		new Rows(conn, entity.getType()).insert(entity);
	}

	static int update(Connection conn, DataObject entity) throws SQLException {
		// False keeps key columns out of SET, because they appear only as WHERE conditions.
		return key(conn, entity).update(entity, false);
	}

	static void save(Connection conn, DataObject entity) throws SQLException {
		// Update first and insert only when no row had the key; e.g. saving id 5 when only ids 1
		// to 4 exist updates 0 rows, then inserts.
		if (update(conn, entity) == 0)
			insert(conn, entity);
	}

	static void delete(Connection conn, DataObject entity) throws SQLException {
		key(conn, entity).delete();
	}

	private static Rows key(Connection conn, DataObject entity) throws SQLException {
		Rows rows = new Rows(conn, entity.getType());
		// One key = value condition is added for every primary key column.
		return rows.equal(rows.keys, entity);
	}

	static Rows template(Connection conn, DataObject template) throws SQLException {
		Rows rows = new Rows(conn, template.getType());
		// Every set property of the template, keys included, becomes an equality condition, so an
		// empty template matches all rows.
		return rows.equal(rows.set(template, true), template);
	}

	/** The rows that the relation property holds, through the foreign key. */
	static Rows related(Connection conn, DataObject entity, Property property) throws SQLException {
		boolean many = property.isMany();
		Rows from = new Rows(conn, entity.getType()), to = new Rows(conn, property.getType());
		// For a many-valued property the entity is the parent and the property's type is the child
		// holding the foreign key; for a single-valued one it is the reverse, e.g. Pet.owner makes
		// Person the parent.
		Rows parent = many ? from : to, child = many ? to : from;
		// The cross reference lists the foreign key columns in the child table that point at the
		// parent's key columns.
		try (ResultSet rs = conn.getMetaData().getCrossReference(null, null, parent.table, null, null, child.table)) {
			while (rs.next()) {
				Property pk = parent.column(rs.getString("PKCOLUMN_NAME")), fk = child.column(rs.getString("FKCOLUMN_NAME"));
				// Each key pair gives one condition on the target table: for many, the child's
				// foreign key equals the entity's key value; for single, the target's key equals
				// the entity's foreign key value, e.g. Ann's pets give Pet.ownerId = 1.
				to.add(many ? fk : pk, "=", entity.get(many ? pk : fk));
			}
		}
		return to;
	}

	/** The rows of an entity type's table that meet the conditions added. */
	static class Rows {
		/**
		 * JDBC types left out of the default reads, so large objects are read only when a caller
		 * sets selected, as expandLobProperty does.
		 */
		static final List<Integer> LOBS = Arrays.asList(Types.BLOB, Types.CLOB, Types.NCLOB);
		final Connection conn;
		final Type type;
		final String table;
		/**
		 * Single-valued data properties keyed by upper-cased name, so column names match whatever
		 * case the database reports.
		 */
		final Map<String, Property> properties = new HashMap<>();
		final List<Property> columns = new ArrayList<>(), keys = new ArrayList<>();
		/** The columns that queries read: all but the LOB columns by default. */
		List<Property> selected = new ArrayList<>();
		final StringBuilder where = new StringBuilder();
		final List<Object> params = new ArrayList<>();

		Rows(Connection conn, Type type) throws SQLException {
			DatabaseMetaData md = conn.getMetaData();
			String name = type.getName();
			this.conn = conn;
			this.type = type;
			// The table name takes the case the database stores unquoted identifiers in, e.g.
			// Person becomes PERSON when identifiers are stored upper case; the metadata lookups
			// below need that exact case.
			this.table = md.storesUpperCaseIdentifiers() ? name.toUpperCase() : md.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
			for (Property p : (List<Property>) type.getProperties())
				if (!p.isMany() && p.getType().isDataType())
					properties.put(p.getName().toUpperCase(), p);
			try (ResultSet rs = md.getColumns(null, null, table, null)) {
				while (rs.next()) {
					Property p = column(rs.getString("COLUMN_NAME"));
					// Columns with no matching property are skipped; columns keeps table order,
					// which sets the order of the INSERT and UPDATE lists.
					if (p == null)
						continue;
					columns.add(p);
					if (!LOBS.contains(rs.getInt("DATA_TYPE")))
						selected.add(p);
				}
			}
			try (ResultSet rs = md.getPrimaryKeys(null, null, table)) {
				while (rs.next())
					keys.add(column(rs.getString("COLUMN_NAME")));
			}
		}

		Property column(String name) {
			return properties.get(name.toUpperCase());
		}

		Rows add(Property property, String op, Object value) {
			where.append(params.isEmpty() ? " WHERE " : " AND ").append(property.getName()).append(' ').append(op).append(" ?");
			params.add(value);
			return this;
		}

		Rows equal(List<Property> properties, DataObject entity) {
			for (Property p : properties)
				add(p, "=", entity.get(p));
			return this;
		}

		/** The set data properties of the entity, with or without the key. */
		List<Property> set(DataObject entity, boolean withKeys) {
			// Streaming over columns keeps table order; a property that was never set is neither
			// written nor matched.
			return columns.stream().filter(p -> entity.isSet(p) && (withKeys || !keys.contains(p))).collect(Collectors.toList());
		}

		void insert(DataObject entity) throws SQLException {
			List<Property> set = set(entity, true);
			// %s takes each column name and ? adds one placeholder per column, e.g. id and name
			// give INSERT INTO PERSON (id, name) VALUES (?, ?).
			execute("INSERT INTO " + table + " (" + join(set, "%s") + ") VALUES (" + join(set, "?") + ")", set.stream().map(entity::get).toArray());
		}

		int update(DataObject values, boolean withKeys) throws SQLException {
			List<Property> set = set(values, withKeys);
			// The SET values bind first and the WHERE params after them, matching their order in
			// the SQL text.
			return execute("UPDATE " + table + " SET " + join(set, "%s = ?"), set.stream().map(values::get).toArray());
		}

		int delete() throws SQLException {
			return execute("DELETE FROM " + table);
		}

		int count() throws SQLException {
			// The count honours the conditions, because prepare appends where to every statement.
			return ((Number) value("COUNT(*)")).intValue();
		}

		Object value(String expression) throws SQLException {
			try (PreparedStatement ps = prepare("SELECT " + expression + " FROM " + table); ResultSet rs = ps.executeQuery()) {
				// Only the first row is read; an aggregate without GROUP BY returns one row, so
				// MAX over an empty table gives null, which setPrimaryKeyForce turns into 1.
				rs.next();
				return rs.getObject(1);
			}
		}

		/** Reads at most length rows from row begin into new entities. */
		DataObject[] query(int begin, int length) throws SQLException {
			List<DataObject> found = new ArrayList<>();
			try (PreparedStatement ps = prepare("SELECT " + join(selected, "%s") + " FROM " + table); ResultSet rs = ps.executeQuery()) {
				// Rows before begin are read and skipped, and the loop ends once length entities
				// are built, e.g. begin 1 and length 2 over Ann, Amy, Carl give Amy and Carl; no
				// ORDER BY is sent.
				for (int row = 0; found.size() < length && rs.next(); row++) {
					if (row < begin)
						continue;
					DataObject entity = DataFactory.INSTANCE.create(type);
					for (int i = 1; i <= selected.size(); i++) {
						Property p = selected.get(i - 1);
						Class<?> c = p.getType().getInstanceClass();
						// Byte[] and String properties are read with the matching getter so BLOB
						// and CLOB columns arrive in that form; other values are converted to the
						// property's type, and SQL NULL stays null.
						Object value = c == byte[].class ? rs.getBytes(i) : c == String.class ? rs.getString(i) : rs.getObject(i);
						entity.set(p, value == null ? null : DataHelper.INSTANCE.convert(p, value));
					}
					found.add(entity);
				}
			}
			return found.toArray(new DataObject[0]);
		}

		/** Fills the entity from the first row; returns the number of rows. */
		int expand(DataObject entity) throws SQLException {
			DataObject[] found = query(0, Integer.MAX_VALUE);
			// Only selected properties are copied, so LOB properties stay unset by default.
			if (found.length > 0)
				for (Property p : selected)
					entity.set(p, found[0].get(p));
			return found.length;
		}

		DataObject[] page(DataObject pageCond) throws SQLException {
			// Count runs as a separate COUNT with the same conditions and is written into pageCond
			// before the window query runs.
			pageCond.setInt("count", count());
			return query(pageCond.getInt("begin"), pageCond.getInt("length"));
		}

		private int execute(String sql, Object... values) throws SQLException {
			try (PreparedStatement ps = prepare(sql, values)) {
				return ps.executeUpdate();
			}
		}

		/** Prepares the statement with the values, then the WHERE clause. */
		private PreparedStatement prepare(String sql, Object... values) throws SQLException {
			// The WHERE clause is appended to every statement, and its params bind after the
			// statement's own values.
			PreparedStatement ps = conn.prepareStatement(sql + where);
			int i = 0;
			for (Object value : values)
				ps.setObject(++i, value);
			for (Object value : params)
				ps.setObject(++i, value);
			return ps;
		}

		private static String join(List<Property> properties, String format) {
			return properties.stream().map(p -> String.format(format, p.getName())).collect(Collectors.joining(", "));
		}
	}
}
