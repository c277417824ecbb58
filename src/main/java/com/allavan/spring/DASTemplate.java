/*
 * Wraps one JDBC DataSource and forwards entity, criteria, count and named-SQL operations to the
 * static helpers DatabaseUtil, DasCriteriaUtil and DatabaseExt, handing that data source to the
 * helper so callers never pass it themselves. The data source is fixed in the constructor and is
 * the only field. Methods that return rows take a Class argument and pass the helper's raw array
 * through castArray, which copies it into an array of that component type.
 * criteriaTypeToDASCriteria is the one method that opens and closes a connection and a DAS session
 * itself, always in a fixed order.
 */
package com.allavan.spring;

import com.allavan.das.entity.DASManager;
import com.allavan.das.entity.IDASCriteria;
import com.allavan.das.entity.IDASSession;
import com.allavan.das.entity.criteria.CriteriaType;
import com.allavan.system.exception.EOSRuntimeException;
import com.primeton.spring.support.DasCriteriaUtil;
import com.primeton.spring.support.DatabaseExt;
import com.primeton.spring.support.DatabaseUtil;

import commonj.sdo.DataObject;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * <p>The DAS template.</p>
 */
public class DASTemplate {
	
	/**
	 * Assigned only by the constructor and never reassigned in this class; every delegating call
	 * below hands this same instance to its helper, so all operations of one template run against
	 * one database.
	 */
	private DataSource dataSource;
	
	/**
	 * Fails fast on a null data source, so the delegations below never receive null from this
	 * class; since the constructor declares no throws clause, EOSRuntimeException must be
	 * unchecked.
	 */
	public DASTemplate(DataSource dataSource){
		if(null == dataSource){
			throw new EOSRuntimeException("The argument cannot be null: dataSource!");
		}
		this.dataSource = dataSource;
	}

	/**
	 * Gets the dataSource.
	 *
	 * @return the dataSource
	 */
	public DataSource getDataSource() {
		// Returns the exact instance given to the constructor; DASDaoSupport.getDataSource reads
		// it through here.
		return dataSource;
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#insertEntity(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public void insertEntity(DataObject entity) throws EOSRuntimeException {
		DatabaseUtil.insertEntity(this.dataSource, entity);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#insertEntityBatch(javax.sql.DataSource, commonj.sdo.DataObject[])
	 */
	public void insertEntityBatch(DataObject[] entities) throws EOSRuntimeException{
		// The batch forms take the whole array in one call; the DataObject[] is handed over as
		// given, with no copying or null filtering in this class.
		DatabaseUtil.insertEntityBatch(this.dataSource, entities);
	}
	
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#updateEntity(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public void updateEntity(DataObject entity) throws EOSRuntimeException {
		DatabaseUtil.updateEntity(this.dataSource, entity);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#updateEntityBatch(javax.sql.DataSource, commonj.sdo.DataObject[])
	 */
	public void updateEntityBatch(DataObject[] entities) throws EOSRuntimeException {
		
		DatabaseUtil.updateEntityBatch(this.dataSource, entities);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#updateEntityByTemplate(javax.sql.DataSource, commonj.sdo.DataObject, commonj.sdo.DataObject)
	 */
	public int updateEntityByTemplate(DataObject updateValue, DataObject template) throws EOSRuntimeException {
		
		// updateValue is passed before template, matching the helper's parameter order, and the
		// helper's int is returned unchanged.
		return DatabaseUtil.updateEntityByTemplate(this.dataSource, updateValue, template);
	}
	
	/**
	 * @see com.primeton.spring.support.DasCriteriaUtil#updateEntityByCriteriaEntity(javax.sql.DataSource, commonj.sdo.DataObject, commonj.sdo.DataObject)
	 */
	public int updateEntityByCriteriaEntity(DataObject updateValue, DataObject criteria) throws EOSRuntimeException {
		// Two overloads share this name; the compile-time type of the second argument, DataObject
		// or IDASCriteria, decides which DasCriteriaUtil method runs, not its runtime type.
		return DasCriteriaUtil.updateEntityByCriteriaEntity(this.dataSource, updateValue, criteria);
	}
	
	/**
	 * @see com.primeton.spring.support.DasCriteriaUtil#updateEntityByCriteriaEntity(javax.sql.DataSource, commonj.sdo.DataObject, com.allavan.das.entity.IDASCriteria)
	 */
	public int updateEntityByCriteriaEntity(DataObject updateValue, IDASCriteria dasCriteria) throws EOSRuntimeException {
		return DasCriteriaUtil.updateEntityByCriteriaEntity(this.dataSource, updateValue, dasCriteria);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#saveEntity(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public void saveEntity(DataObject entity) throws EOSRuntimeException {
		DatabaseUtil.saveEntity(this.dataSource, entity);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#saveEntities(javax.sql.DataSource, commonj.sdo.DataObject[])
	 */
	public void saveEntities(DataObject[] entities) throws EOSRuntimeException {
		DatabaseUtil.saveEntities(this.dataSource, entities);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#deleteEntity(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public void deleteEntity(DataObject entity) throws EOSRuntimeException {
		DatabaseUtil.deleteEntity(this.dataSource, entity);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#deleteEntityBatch(javax.sql.DataSource, commonj.sdo.DataObject[])
	 */
	public void deleteEntityBatch(DataObject[] entities) throws EOSRuntimeException {
		
		DatabaseUtil.deleteEntityBatch(this.dataSource, entities);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#deleteByTemplate(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public int deleteByTemplate(DataObject template) throws EOSRuntimeException {
		// Returns the helper's int as is; the template and criteria based deletes report a number,
		// while the single and batch entity deletes above return nothing.
		return DatabaseUtil.deleteByTemplate(this.dataSource, template);
	}
	
	/**
	 * @see com.primeton.spring.support.DasCriteriaUtil#deleteByCriteriaEntity(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public int deleteByCriteriaEntity(DataObject criteria) throws EOSRuntimeException {
		return DasCriteriaUtil.deleteByCriteriaEntity(this.dataSource, criteria);
	}
	
	/**
	 * @see com.primeton.spring.support.DasCriteriaUtil#deleteByCriteriaEntity(javax.sql.DataSource, com.allavan.das.entity.IDASCriteria)
	 */
	public int deleteByCriteriaEntity(IDASCriteria dasCriteria) throws EOSRuntimeException {
		return DasCriteriaUtil.deleteByCriteriaEntity(this.dataSource, dasCriteria);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#expandEntity(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public int expandEntity(DataObject entity) throws EOSRuntimeException {
		// expandEntity passes the helper's int back, whereas expandEntityWithLock below returns
		// nothing.
		return DatabaseUtil.expandEntity(this.dataSource, entity);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#expandEntityByTemplate(javax.sql.DataSource, commonj.sdo.DataObject, commonj.sdo.DataObject)
	 */
	public int expandEntityByTemplate(DataObject template, DataObject entity){
		// The argument order here is template first, then entity, and it is forwarded unchanged to
		// the helper.
		return DatabaseUtil.expandEntityByTemplate(this.dataSource, template, entity);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#expandEntityWithLock(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public void expandEntityWithLock(DataObject entity) throws EOSRuntimeException {
		DatabaseUtil.expandEntityWithLock(this.dataSource, entity);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#expandRelation(javax.sql.DataSource, commonj.sdo.DataObject, java.lang.String)
	 */
	public void expandRelation(DataObject dataObject, String property) throws EOSRuntimeException {
		DatabaseUtil.expandRelation(this.dataSource, dataObject, property);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#expandEntitiesRelation(javax.sql.DataSource, commonj.sdo.DataObject[], java.lang.String)
	 */
	public void expandEntitiesRelation(DataObject[] dataObjects, String property) throws EOSRuntimeException {
		DatabaseUtil.expandEntitiesRelation(this.dataSource, dataObjects, property);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#getRelationEntity(javax.sql.DataSource, commonj.sdo.DataObject, java.lang.String)
	 */
	public <T> T getRelationEntity(DataObject dataObject, String property) throws EOSRuntimeException {
		// The cast to T is unchecked and erased, so a mismatched type is not caught here; a
		// ClassCastException appears only where the caller assigns the result to a concrete type.
		return (T)DatabaseUtil.getRelationEntity(this.dataSource, dataObject, property);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#getRelationEntities(javax.sql.DataSource, commonj.sdo.DataObject, java.lang.String)
	 */
	public <T> T[] getRelationEntities(Class<T> componentType,DataObject dataObject, String property) throws EOSRuntimeException {
		// The helper's DataObject[] is copied into a new T[] by castArray; for example, with
		// componentType DataObject.class and three rows, the caller gets a fresh DataObject[3]
		// holding the same three objects.
		DataObject[] dataObjects = DatabaseUtil.getRelationEntities(this.dataSource, dataObject, property); 
		return castArray(componentType, dataObjects);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#queryEntitiesByTemplate(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public <T> T[] queryEntitiesByTemplate(Class<T> componentType, DataObject template) throws EOSRuntimeException {
		DataObject[] dataObjects = DatabaseUtil.queryEntitiesByTemplate(this.dataSource, template); 
		return castArray(componentType, dataObjects);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#queryEntitiesByTemplate(javax.sql.DataSource, commonj.sdo.DataObject, int, int)
	 */
	public <T> T[] queryEntitiesByTemplate(Class<T> componentType, DataObject template, int begin, int length) throws EOSRuntimeException {
		// begin and length are forwarded untouched; no range checking happens in this class.
		DataObject[] dataObjects = DatabaseUtil.queryEntitiesByTemplate(this.dataSource, template, begin, length);
		return castArray(componentType, dataObjects);
	}
	
	/**
	 * @see com.primeton.spring.support.DasCriteriaUtil#queryEntitiesByCriteriaEntity(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public <T> T[] queryEntitiesByCriteriaEntity(Class<T> componentType, DataObject criteria) throws EOSRuntimeException {
		DataObject[] dataObjects = DasCriteriaUtil.queryEntitiesByCriteriaEntity(this.dataSource, criteria); 
		return castArray(componentType, dataObjects);
	}
	
	/**
	 * @see com.primeton.spring.support.DasCriteriaUtil#queryEntitiesByCriteriaEntity(javax.sql.DataSource, com.allavan.das.entity.IDASCriteria)
	 */
	public <T> T[] queryEntitiesByCriteriaEntity(Class<T> componentType, IDASCriteria dasCriteria) throws EOSRuntimeException {
		DataObject[] dataObjects = DasCriteriaUtil.queryEntitiesByCriteriaEntity(this.dataSource, dasCriteria); 
		return castArray(componentType, dataObjects);
	}
	
	/**
	 * @see com.primeton.spring.support.DasCriteriaUtil#queryEntitiesByCriteriaEntity(javax.sql.DataSource, commonj.sdo.DataObject, int, int)
	 */
	public <T> T[] queryEntitiesByCriteriaEntity(Class<T> componentType, DataObject criteria, int begin, int length) throws EOSRuntimeException {
		DataObject[] dataObjects = DasCriteriaUtil.queryEntitiesByCriteriaEntity(this.dataSource, criteria, begin, length);
		return castArray(componentType, dataObjects);
	}
	
	/**
	 * @see com.primeton.spring.support.DasCriteriaUtil#queryEntitiesByCriteriaEntity(javax.sql.DataSource, com.allavan.das.entity.IDASCriteria, int, int)
	 */
	public <T> T[] queryEntitiesByCriteriaEntity(Class<T> componentType, IDASCriteria dasCriteria, int begin, int length) throws EOSRuntimeException {
		DataObject[] dataObjects = DasCriteriaUtil.queryEntitiesByCriteriaEntity(this.dataSource, dasCriteria, begin, length);
		return castArray(componentType, dataObjects);
	}
	
	/**
	 * @see com.primeton.spring.support.DasCriteriaUtil#count(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public int count(DataObject criteria) throws EOSRuntimeException {
		// count has the same DataObject versus IDASCriteria overload pair as the update, delete
		// and query methods; the static argument type selects the helper method.
		return DasCriteriaUtil.count(this.dataSource, criteria);
	}
	
	/**
	 * @see com.primeton.spring.support.DasCriteriaUtil#count(javax.sql.DataSource, com.allavan.das.entity.IDASCriteria)
	 */
	public int count(IDASCriteria dasCriteria) throws EOSRuntimeException {
		return DasCriteriaUtil.count(this.dataSource, dasCriteria);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#countByTemplate(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public int countByTemplate(DataObject template) throws EOSRuntimeException {
		return DatabaseUtil.countByTemplate(this.dataSource, template);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseUtil#expandLobProperty(javax.sql.DataSource, commonj.sdo.DataObject, java.lang.String)
	 */
	public void expandLobProperty(DataObject entity, String lobPropertyNames) throws EOSRuntimeException {
		DatabaseUtil.expandLobProperty(this.dataSource, entity, lobPropertyNames);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#setPrimaryKeyForce(commonj.sdo.DataObject, javax.sql.DataSource)
	 */
	public void getPrimaryKey(DataObject entity){
		// Returns nothing; the helper receives the entity first and the data source second, the
		// reverse of the argument order the other delegations use.
		DatabaseExt.setPrimaryKeyForce(entity, this.dataSource);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#getNextSequence(java.lang.String)
	 */
	public long getNextSequence(String name) throws Exception{
		// The template's data source is not passed on; the helper gets the sequence name alone,
		// and this is the only method here declaring the checked Exception, so callers must catch
		// or rethrow it.
		return DatabaseExt.getNextSequence(name);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#queryEntitiesByTemplateWithPage(javax.sql.DataSource, commonj.sdo.DataObject, commonj.sdo.DataObject)
	 */
	public <T> T[] queryEntitiesByTemplateWithPage(Class<T> componentType, DataObject template,
			DataObject pagecond) throws EOSRuntimeException {
		// pagecond is passed by reference, so the helper works on the same object the caller
		// holds.
		DataObject[] dataObjects = DatabaseExt.queryEntitiesByTemplateWithPage(this.dataSource, template, pagecond);
		return castArray(componentType, dataObjects);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#queryEntitiesByCriteriaEntityWithPage(javax.sql.DataSource, commonj.sdo.DataObject, commonj.sdo.DataObject)
	 */
	public <T> T[] queryEntitiesByCriteriaEntityWithPage(Class<T> componentType, DataObject criteria,
			DataObject pagecond) throws EOSRuntimeException {
		// The DataObject criteria form of the paged query goes to DatabaseExt, while the
		// IDASCriteria form below goes to DasCriteriaUtil, so the two overloads run in different
		// helpers.
		DataObject[] dataObjects = DatabaseExt.queryEntitiesByCriteriaEntityWithPage(this.dataSource, criteria, pagecond);
		return castArray(componentType, dataObjects);
	}
	
	/**
	 * @see com.primeton.spring.support.DasCriteriaUtil#queryEntitiesByCriteriaEntityWithPage(javax.sql.DataSource, com.allavan.das.entity.IDASCriteria, commonj.sdo.DataObject)
	 */
	public <T> T[] queryEntitiesByCriteriaEntityWithPage(Class<T> componentType, IDASCriteria dasCriteria,
			DataObject pagecond) throws EOSRuntimeException {
		DataObject[] dataObjects = DasCriteriaUtil.queryEntitiesByCriteriaEntityWithPage(this.dataSource, dasCriteria, pagecond);
		return castArray(componentType, dataObjects);
	}
	
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#insertEntityCascade(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public void insertEntityCascade(DataObject entity){
		DatabaseExt.insertEntityCascade(this.dataSource, entity);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#deleteEntityCascade(javax.sql.DataSource, commonj.sdo.DataObject)
	 */
	public void deleteEntityCascade(DataObject entity){
		DatabaseExt.deleteEntityCascade(this.dataSource, entity);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#updateEntityCascade(javax.sql.DataSource, commonj.sdo.DataObject, java.lang.String[])
	 */
	public void updateEntityCascade(DataObject entity, String... property){
		// The varargs property list arrives as a String[]; calling with no names passes an empty
		// array, not null.
		DatabaseExt.updateEntityCascade(this.dataSource, entity, property);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#countByNamedSql(javax.sql.DataSource, java.lang.String, java.lang.Object)
	 */
	public int countByNamedSql(String nameSqlId, Object parameterObject) throws EOSRuntimeException{
		return DatabaseExt.countByNamedSql(this.dataSource, nameSqlId, parameterObject);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#queryByNamedSql(javax.sql.DataSource, java.lang.String, java.lang.Object)
	 */
	public <T> T[] queryByNamedSql(Class<T> componentType, String nameSqlId, Object parameterObject) throws EOSRuntimeException{
		// Named-SQL results come back as Object[] rather than DataObject[], so castArray is what
		// gives them a typed array; if the rows are not instances of componentType, castArray
		// throws.
		Object[] res = DatabaseExt.queryByNamedSql(this.dataSource, nameSqlId, parameterObject);
		return castArray(componentType, res);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#queryByNamedSql(javax.sql.DataSource, java.lang.String, int, int, java.lang.Object)
	 */
	public <T> T[] queryByNamedSql(Class<T> componentType, String nameSqlId, int begin, int length, Object parameterObject) throws EOSRuntimeException{
		Object[] res = DatabaseExt.queryByNamedSql(this.dataSource, nameSqlId, begin, length, parameterObject);
		return castArray(componentType, res);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#queryByNamedSqlWithPage(javax.sql.DataSource, java.lang.String, commonj.sdo.DataObject, java.lang.Object)
	 */
	public <T> T[] queryByNamedSqlWithPage(Class<T> componentType, String nameSqlId, DataObject pageCond, Object parameterObject) throws EOSRuntimeException{
		Object[] res = DatabaseExt.queryByNamedSqlWithPage(this.dataSource, nameSqlId, pageCond, parameterObject);
		return castArray(componentType, res);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#executeNamedSql(javax.sql.DataSource, java.lang.String, java.lang.Object)
	 */
	public void executeNamedSql(String nameSqlId, Object parameterObject) throws EOSRuntimeException{
		DatabaseExt.executeNamedSql(this.dataSource, nameSqlId, parameterObject);
	}
	
	/**
	 * @see com.primeton.spring.support.DatabaseExt#executeNamedSqlBatch(javax.sql.DataSource, java.lang.String, java.lang.Object[])
	 */
	public int executeNamedSqlBatch(String nameSqlId, Object[] parameterObjects) {
		// Unlike executeNamedSql, this batch form returns the helper's int to the caller.
		return DatabaseExt.executeNamedSqlBatch(this.dataSource, nameSqlId, parameterObjects);
	}
	/**
	 * Cast array.
	 * 
	 * @param componentType the target component type, or null to return the source array as is
	 * @param dataObjects the source array
	 * @return a new array of the given component type holding the source elements
	 * @param <T> the generic type
	 */
    private <T> T[] castArray(Class<T> componentType, Object[] dataObjects){
    	// A null componentType skips the copy: the helper's array itself is returned under an
    	// unchecked cast, so its runtime type stays whatever the helper created.
    	if(componentType==null)
    		return (T[])dataObjects;
    	
           // Array.newInstance builds an array whose runtime component type is componentType,
           // which lets the result be held in, say, a Foo[] variable without a ClassCastException;
           // a plain cast of new Object[n] would not allow that.
           T[] ts = (T[]) Array.newInstance(componentType, dataObjects.length);
           try {
                  // System.arraycopy checks each element against the destination component type
                  // and throws ArrayStoreException at the first one that does not fit; null
                  // elements are always storable, and a zero-length source yields an empty array
                  // of the right type.
                  System.arraycopy(dataObjects, 0, ts, 0, dataObjects.length);
           } catch(ArrayStoreException ase) {
        	   String sourceClassName="";
        	   // The class reported is that of element 0; if that slot is null the source name
        	   // stays empty in the message.
        	   if(dataObjects!=null && dataObjects.length>0 && dataObjects[0]!=null){
        		   sourceClassName=dataObjects[0].getClass().getName();
        	   }
        	   // The ArrayStoreException is replaced by an unchecked RuntimeException whose
        	   // message names both classes, for example Can't convert class "a.B" to "c.D".; the
        	   // ArrayStoreException is not attached as its cause.
        	   throw new RuntimeException("Can't convert class \"" + sourceClassName + "\" to \"" + componentType.getName() + "\".");
           }
           // Reached only after every element was copied, so the array is fully populated and
           // shares its element references with the source array.
           return ts;
    }
    
    /**
     * Creates the criteria.
     *
     * @param entityQName the entity's qualified name
     * @return the criteria
     */
    public IDASCriteria createCriteria(String entityQName){
    	// Delegates to DASManager with the qualified name alone; no connection or data source from
    	// this template is used in building the criteria.
    	return DASManager.createCriteria(entityQName);
    }
    
    /**
     * Turning a CriteriaType into an IDASCriteria needs a live DAS session, so this method takes a
     * connection from the data source, builds a session on it, runs the conversion and closes both
     * in the finally block whatever the conversion does.
     */
    public IDASCriteria criteriaTypeToDASCriteria(CriteriaType criteriaType){
    	IDASSession session=null;
    	Connection conn=null;
    	try{
    		try {
				// The checked SQLException is wrapped in the unchecked EOSRuntimeException so the
				// method needs no throws clause; if this call fails, conn and session are still
				// null and the finally block closes nothing.
				conn=this.dataSource.getConnection();
			} catch (SQLException e) {throw new EOSRuntimeException(e);}
			// The session is built on the connection just obtained, which is why it is closed
			// before the connection in the finally block.
			session=DASManager.createDasSession(conn);
			// The return value is computed before finally runs, so the conversion happens while
			// the session and connection are still open.
			return DASManager.queryForm2DASCriteria(criteriaType,session);
    	}finally{
			// Each close is guarded separately and any Throwable it throws is dropped, so a
			// failing session close still lets the connection close, and neither replaces the
			// returned criteria or an exception already in flight.
			if(session!=null){
				try{
					session.close();
				}catch(Throwable e){}
			}
			if(conn!=null){
				try{
					conn.close();
				}catch(Throwable e){}
			}
    	}
    }
    
    
}
