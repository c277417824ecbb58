package com.allavan.das.entity.criteria;

import org.eclipse.persistence.sdo.SDODataObject;

/**
 * <p>The class that the SDO library makes CriteriaType DataObjects of.</p>
 */
public class CriteriaTypeImpl extends SDODataObject implements CriteriaType {
}
