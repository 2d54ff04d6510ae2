package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.Sandbox;

/**
 * This class defines the XML version of the Portfolio Folder data provider.
 *
 *
 */
public class SampleXMLPortfolioFolder extends DefaultFieldListProvider {
	public static final long serialVersionUID = -7812222111577253568L;

	/**
	 * constructor
	 *
	 */
	public SampleXMLPortfolioFolder() {
	}

	/**
	 * returns the type of object this fieldListPrivder works with
	 *
	 * @return the type of object this fieldListPrivder works with
	 */
	@Override
	public int getFieldDataProviderId() {
		// Same provider id as SamplePortfolioFolder, so both describe portfolio folders.
		return 19;
	}

	/**
	 * returns a string representation of this class
	 *
	 * @return a string representation of this class
	 */
	@Override
	public String toString() {
		return "XMLPortfolioFolder";
	}

	/**
	 * Initializes the field list with the XML fields of a portfolio folder.
	 *
	 * @param sb the sandbox
	 */
	@Override
	public void initialize(Sandbox sb) {
		// Fields are inserted in this order: UID, name, parent name, description, then the ranking
		// fields; the parent name sits between name and description.
		insertField(new BasicHierarchicalCategory.XMLUIDField(sb, getFieldDataProviderId()));
		insertField(new BasicHierarchicalCategory.BasicNameField(getFieldDataProviderId(), 0, 1, sb));
		insertField(new BasicHierarchicalCategory.XMLParentNameField(sb, getFieldDataProviderId()));
		insertField(new BasicHierarchicalCategory.BasicDescriptionField(getFieldDataProviderId(), 1, 1, sb));
		// Ranking fields keep the same ids (3, 18, 17) as in SamplePortfolioFolder.
		insertField(new PortfolioFolder.MetricsField(getFieldDataProviderId(), 3, sb));
		insertField(new PortfolioFolder.CriteriaField(getFieldDataProviderId(), 18, sb));
		insertField(new PortfolioFolder.DescriptionField(getFieldDataProviderId(), 17, sb));
	}   // initialize()
}
