package com.allavan.das.entity.criteria;

import commonj.sdo.DataObject;

/**
 * <p>The instance class of the criteria schema's CriteriaType: every DataObject of that type is one.</p>
 */
public interface CriteriaType extends DataObject {
}
