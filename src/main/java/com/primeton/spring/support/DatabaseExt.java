/*
 * Adds page queries, key and sequence generation, cascaded writes and MyBatis named statements on
 * top of DatabaseUtil. Every call runs on its own connection through DatabaseUtil.execute.
 * Cascades reuse DatabaseUtil's insert, update and save on that one connection. Named statements
 * first load the mapper XML derived from the statement id into a shared Configuration, then open a
 * MyBatis session bound to the same connection.
 */
package com.primeton.spring.support;

import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.helper.DataHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.sql.DataSource;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * <p>Page queries, keys, sequences, cascades and named SQL.</p>
 */
public class DatabaseExt {

	/**
	 * Counters per sequence name, held only in memory in this JVM and starting from zero;
	 * computeIfAbsent and incrementAndGet keep concurrent callers from getting the same number.
	 */
	private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

	/** Holds the mappers loaded so far. */
	private static final Configuration CONFIGURATION = new Configuration();

	/**
	 * Built once over CONFIGURATION, so mappers parsed into it later are visible to every session
	 * this factory opens.
	 */
	private static final SqlSessionFactory SESSIONS = new SqlSessionFactoryBuilder().build(CONFIGURATION);

	public static DataObject[] queryEntitiesByTemplateWithPage(DataSource dataSource, DataObject template, DataObject pagecond) {
		return DatabaseUtil.execute(dataSource, conn -> DatabaseUtil.template(conn, template).page(pagecond));
	}

	public static DataObject[] queryEntitiesByCriteriaEntityWithPage(DataSource dataSource, DataObject criteria, DataObject pagecond) {
		return DasCriteriaUtil.queryEntitiesByCriteriaEntityWithPage(dataSource, DasCriteriaUtil.criteria(criteria), pagecond);
	}

	public static void setPrimaryKeyForce(DataObject entity, DataSource dataSource) {
		DatabaseUtil.execute(dataSource, conn -> {
			DatabaseUtil.Rows rows = new DatabaseUtil.Rows(conn, entity.getType());
			// The first primary key column gets one more than its current maximum, or 1 on an
			// empty table; e.g. ids 1, 2 and 3 give 4.
			Property key = rows.keys.get(0);
			Number max = (Number) rows.value("MAX(" + key.getName() + ")");
			// The long is converted to the key property's own type before it is set.
			entity.set(key, DataHelper.INSTANCE.convert(key, max == null ? 1 : max.longValue() + 1));
			return null;
		});
	}

	public static long getNextSequence(String name) {
		return SEQUENCES.computeIfAbsent(name, n -> new AtomicLong()).incrementAndGet();
	}

	public static void insertEntityCascade(DataSource dataSource, DataObject entity) {
		// Inserts the entity, then inserts every entity held in each of its many-valued relation
		// properties.
		cascade(dataSource, entity, DatabaseUtil::insert, DatabaseUtil::insert);
	}

	public static void deleteEntityCascade(DataSource dataSource, DataObject entity) {
		DatabaseUtil.execute(dataSource, conn -> {
			// Related rows are deleted first, found through the foreign key, so the parent's
			// delete is not blocked by rows still referring to it.
			for (Property p : relations(entity))
				DatabaseUtil.related(conn, entity, p).delete();
			DatabaseUtil.delete(conn, entity);
			return null;
		});
	}

	public static void updateEntityCascade(DataSource dataSource, DataObject entity, String[] property) {
		// Updates the entity by key, then saves each related entity, which inserts those not yet
		// in the table; with no names given, every many-valued relation is followed.
		cascade(dataSource, entity, DatabaseUtil::update, DatabaseUtil::save, property);
	}

	public static int countByNamedSql(DataSource dataSource, String nameSqlId, Object parameterObject) {
		// The statement must return a single numeric value; a null result throws in the unboxing,
		// and execute wraps that.
		return named(dataSource, nameSqlId, ExecutorType.SIMPLE, session -> ((Number) session.selectOne(nameSqlId, parameterObject)).intValue());
	}

	public static Object[] queryByNamedSql(DataSource dataSource, String nameSqlId, Object parameterObject) {
		return queryByNamedSql(dataSource, nameSqlId, 0, Integer.MAX_VALUE, parameterObject);
	}

	public static Object[] queryByNamedSql(DataSource dataSource, String nameSqlId, int begin, int length, Object parameterObject) {
		// RowBounds skips the first begin rows and stops after length.
		return named(dataSource, nameSqlId, ExecutorType.SIMPLE, session -> session.selectList(nameSqlId, parameterObject, new RowBounds(begin, length)).toArray());
	}

	public static Object[] queryByNamedSqlWithPage(DataSource dataSource, String nameSqlId, DataObject pageCond, Object parameterObject) {
		// Count is taken by running the full query and taking its length, then the statement runs
		// again for the window, so it executes twice on two connections.
		pageCond.setInt("count", queryByNamedSql(dataSource, nameSqlId, parameterObject).length);
		return queryByNamedSql(dataSource, nameSqlId, pageCond.getInt("begin"), pageCond.getInt("length"), parameterObject);
	}

	public static void executeNamedSql(DataSource dataSource, String nameSqlId, Object parameterObject) {
		named(dataSource, nameSqlId, ExecutorType.SIMPLE, session -> session.update(nameSqlId, parameterObject));
	}

	public static int executeNamedSqlBatch(DataSource dataSource, String nameSqlId, Object[] parameterObjects) {
		return named(dataSource, nameSqlId, ExecutorType.BATCH, session -> {
			for (Object parameterObject : parameterObjects)
				session.update(nameSqlId, parameterObject);
			// With BATCH the update calls only queue statements; flushStatements executes them and
			// every result's counts are summed, e.g. ids 2, 9 and 3 with no row 9 give 1 + 0 + 1 =
			// 2.
			int rows = 0;
			for (BatchResult result : session.flushStatements())
				for (int count : result.getUpdateCounts())
					rows += count;
			return rows;
		});
	}

	/** Runs first on the entity, then then on each entity of the relations. */
	private static void cascade(DataSource dataSource, DataObject entity, DatabaseUtil.EntityWork first, DatabaseUtil.EntityWork then, String... names) {
		DatabaseUtil.execute(dataSource, conn -> {
			first.run(conn, entity);
			for (Property p : relations(entity, names))
				for (Object related : entity.getList(p))
					then.run(conn, (DataObject) related);
			return null;
		});
	}

	/** The named relation properties, or all many-valued ones when none is named. */
	private static List<Property> relations(DataObject entity, String... names) {
		List<Property> relations = new ArrayList<>();
		// Without names, a relation is a many-valued property whose type is not a data type; with
		// names, any listed property qualifies.
		for (Property p : (List<Property>) entity.getType().getProperties())
			if (names.length == 0 ? p.isMany() && !p.getType().isDataType() : Arrays.asList(names).contains(p.getName()))
				relations.add(p);
		return relations;
	}

	/** Runs the work in a MyBatis session, loading the id's mapper first if it is not loaded yet. */
	private static <T> T named(DataSource dataSource, String nameSqlId, ExecutorType type, Function<SqlSession, T> work) {
		return DatabaseUtil.execute(dataSource, conn -> {
			// The mapper resource is the id without its last segment, e.g.
			// com.demo.PersonSql.older loads com/demo/PersonSql.xml.
			String resource = nameSqlId.substring(0, nameSqlId.lastIndexOf('.')).replace('.', '/') + ".xml";
			// The check and the parse run under one lock, so only one thread at a time can load a
			// given mapper into the shared Configuration.
			synchronized (CONFIGURATION) {
				if (!CONFIGURATION.isResourceLoaded(resource))
					try (InputStream in = Resources.getResourceAsStream(resource)) {
						new XMLMapperBuilder(in, CONFIGURATION, resource, CONFIGURATION.getSqlFragments()).parse();
					}
			}
			// The session runs on the connection execute opened and is closed before execute
			// closes that connection.
			try (SqlSession session = SESSIONS.openSession(type, conn)) {
				return work.apply(session);
			}
		});
	}
}
