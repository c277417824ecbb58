package com.allavan.spring;

import javax.sql.DataSource;

/**
 * <p>
 * The DAS dao support.
 * </p>
 */
public class DASDaoSupport {

	private DASTemplate eosDasTemplate;

	public void setDataSource(DataSource dataSource) {
		// Each call replaces the template; a null data source is rejected by the DASTemplate
		// constructor.
		this.eosDasTemplate = new DASTemplate(dataSource);
	}

	public DataSource getDataSource() {
		return this.eosDasTemplate.getDataSource();
	}
	
	/**
	 * Gets the DAS template.
	 *
	 * @return the DAS template
	 */
	public DASTemplate getDASTemplate(){
		return this.eosDasTemplate;
	}
	

}
