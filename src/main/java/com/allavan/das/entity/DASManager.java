/*
 * Builds IDASCriteria values as anonymous holders of an entity's qualified name and a list of
 * condition DataObjects, either empty, which selects every row, or taken from a CriteriaType's
 * _entity and _expr properties. Sessions are empty closures that hold no resources.
 */
package com.allavan.das.entity;

import com.allavan.das.entity.criteria.CriteriaType;

import commonj.sdo.DataObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Makes DAS criteria and sessions.</p>
 */
public class DASManager {

	/** Creates a criteria of every row of the entity. */
	public static IDASCriteria createCriteria(String entityQName) {
		return criteria(entityQName, new ArrayList<DataObject>());
	}

	/** Creates a criteria from a CriteriaType. */
	public static IDASCriteria queryForm2DASCriteria(CriteriaType criteriaType, IDASSession session) {
		// The _expr list is copied into a new ArrayList, so later changes to the CriteriaType's
		// list do not change this criteria; the session argument is never read.
		return criteria(criteriaType.getString("_entity"), new ArrayList<DataObject>(criteriaType.getList("_expr")));
	}

	/** Creates a session on the connection; it holds nothing to release. */
	public static IDASSession createDasSession(Connection conn) {
		return () -> {};
	}

	private static IDASCriteria criteria(final String entityName, final List<DataObject> exprs) {
		return new IDASCriteria() {
			public String getEntityName() {
				return entityName;
			}

			public List<DataObject> getExprs() {
				return exprs;
			}
		};
	}
}
