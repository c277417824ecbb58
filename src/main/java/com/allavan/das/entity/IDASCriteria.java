package com.allavan.das.entity;

import commonj.sdo.DataObject;

import java.util.List;

/**
 * <p>What a criteria selects: the rows of an entity that meet all of its conditions.</p>
 */
public interface IDASCriteria {

	/** @return the entity's qualified name */
	String getEntityName();

	/** @return the ExprType conditions */
	List<DataObject> getExprs();
}
